package ru.elletix.app.push;

import javax.inject.Named;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.internal.AndroidTestEnvironment;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.ShadowProvider;
import org.robolectric.pluginapi.Sdk;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * RobolectricTestRunner that, as Android does, creates the manifest's content providers before the
 * Application's onCreate (Robolectric 4.18 leaves AndroidTestEnvironment.installContentProviders off):
 * FirebaseInitProvider then makes the default FirebaseApp that push/Push.init looks for.
 */
public class ProvidersRunner extends RobolectricTestRunner {
    public ProvidersRunner(Class<?> c) throws InitializationError {
        super(c, defaultInjector().bind(AndroidSandbox.TestEnvironmentSpec.class,
                new AndroidSandbox.TestEnvironmentSpec(Env.class)).build());
    }

    public static class Env extends AndroidTestEnvironment {
        public Env(@Named("runtimeSdk") Sdk runtimeSdk, @Named("compileSdk") Sdk compileSdk,
                ShadowProvider[] shadowProviders, TestEnvironmentLifecyclePlugin[] plugins) {
            super(runtimeSdk, compileSdk, shadowProviders, plugins);
            setInstallContentProviders(true);
        }
    }
}
