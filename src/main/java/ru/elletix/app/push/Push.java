/*
 * Sets up the RuStore universal push client once per process. init creates the notification
 * channel, then builds up to two providers: RuStore when the manifest meta-data holds a non-empty
 * project id, and FCM when a FirebaseApp already exists. Both fields, either of which may be null,
 * are passed to the SDK init, and then the SDK listeners are registered, with new tokens forwarded
 * to PushReg.onNewToken. Each step catches its own failure and logs only the exception class name,
 * so a failing provider does not stop the later steps.
 */
package ru.elletix.app.push;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.FirebaseApp;

import ru.rustore.sdk.pushclient.common.logger.DefaultLogger;
import ru.rustore.sdk.universalpush.RuStoreUniversalPushClient;
import ru.rustore.sdk.universalpush.firebase.provides.FirebasePushProvider;
import ru.rustore.sdk.universalpush.providers.PushServiceProvider;
import ru.rustore.sdk.universalpush.rustore.providers.RuStorePushProvider;

/**
 * RuStore Universal Push: поставщики RuStore и FCM плюс постоянные слушатели SDK.
 * Любая недоступность сервисов только логируется.
 */
public final class Push {

    private static final String TAG = "KlPush";

    /** meta-data-ключ с Project ID консоли RuStore. */
    static final String META_RUSTORE_PROJECT = "ru.rustore.sdk.pushclient.project_id";

    private static volatile boolean inited;
    /**
     * Null whenever the provider could not be created; volatile makes the values written in init
     * visible to other threads.
     */
    static volatile PushServiceProvider rustore;
    static volatile PushServiceProvider fcm;

    private Push() {
    }

    /** Повторный вызов ничего не делает. */
    public static synchronized void init(Application app) {
        if (inited) return;
        // The flag is set before any work, so a failure partway through is not retried by later
        // calls; synchronized keeps two concurrent callers from both passing the check.
        inited = true;

        PushShow.channel(app);

        // 1) RuStore — только если в манифесте задан Project ID.
        try {
            String pid = meta(app, META_RUSTORE_PROJECT);
            // An empty project id is treated like a missing one.
            if (pid != null && !pid.isEmpty())
                rustore = new RuStorePushProvider(app, pid, new DefaultLogger(TAG), null);
        } catch (Throwable t) {
            Log.w(TAG, "RuStore push недоступен: " + t.getClass().getSimpleName());
            rustore = null;
        }

        // 2) FCM — только если есть инициализированный FirebaseApp.
        try {
            // An empty app list means Firebase was not initialised, so no FCM provider is created.
            if (!FirebaseApp.getApps(app).isEmpty()) fcm = new FirebasePushProvider(app);
        } catch (Throwable t) {
            Log.w(TAG, "FCM недоступен: " + t.getClass().getSimpleName());
            fcm = null;
        }

        // 3) Инициализация SDK и слушатели.
        try {
            // The SDK init runs even when both providers are null.
            RuStoreUniversalPushClient.INSTANCE.init(app, rustore, fcm, null);
            Context ac = app.getApplicationContext();
            RuStoreUniversalPushClient.INSTANCE.setOnNewTokenListener(
                    (provider, token) -> PushReg.onNewToken(ac, provider, token));

            // Message and deleted-message callbacks are deliberately empty here.
            RuStoreUniversalPushClient.INSTANCE.setOnMessageReceiveListener(
                    message -> { });
            RuStoreUniversalPushClient.INSTANCE.setOnDeletedMessagesListener(
                    provider -> { });
            RuStoreUniversalPushClient.INSTANCE.setOnPushClientErrorListener(
                    (provider, errors) -> Log.w(TAG, "ошибка провайдера "
                            + provider + ": " + (errors == null ? 0 : errors.size())));
        } catch (Throwable t) {
            Log.w(TAG, "universal push init: " + t.getClass().getSimpleName());
        }
    }

    // ─── внутреннее ───

    /** Значение meta-data манифеста строкой или null. */
    static String meta(Context c, String name) {
        try {
            // Only NameNotFoundException is caught here, and a missing bundle or key gives null.
            // Any stored type is turned into text, so a numeric value stored as an Integer comes
            // back as its decimal string.
            ApplicationInfo ai = c.getPackageManager().getApplicationInfo(
                    c.getPackageName(), PackageManager.GET_META_DATA);
            Bundle b = ai.metaData;
            if (b == null) return null;
            Object v = b.get(name);
            if (v == null) return null;
            return String.valueOf(v);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
