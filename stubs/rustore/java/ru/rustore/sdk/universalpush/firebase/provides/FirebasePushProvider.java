/*
 * Stand-in of the RuStore universal push SDK, which is not served here: written from the app's calls
 * (push/Push), own code on top of the real Firebase Messaging. The FCM network under the name "fcm":
 * start asks Firebase for the current token and hands it, or the failure, to the client; later
 * tokens and messages come through FirebasePushService.
 */
package ru.rustore.sdk.universalpush.firebase.provides;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Collections;

import ru.rustore.sdk.universalpush.RuStoreUniversalPushClient;
import ru.rustore.sdk.universalpush.providers.PushServiceProvider;

public class FirebasePushProvider implements PushServiceProvider {

    public static final String NAME = "fcm";

    public FirebasePushProvider(Context context) {
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void start(Context context) {
        RuStoreUniversalPushClient client = RuStoreUniversalPushClient.INSTANCE;
        try {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                if (task.isSuccessful()) client.onNewToken(NAME, task.getResult());
                else if (task.getException() != null)
                    client.onError(NAME, Collections.singletonList(task.getException()));
            });
        } catch (Throwable t) {
            client.onError(NAME, Collections.singletonList(t));
        }
    }
}
