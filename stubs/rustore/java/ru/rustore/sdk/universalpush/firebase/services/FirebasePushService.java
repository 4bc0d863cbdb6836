/*
 * Stand-in of the RuStore universal push SDK, which is not served here: written from the app's calls
 * (push/FcmService), own code on top of the real FirebaseMessagingService. Passes what FCM delivers
 * to the universal client under the name "fcm": new tokens, every message's data, and the notice
 * that messages were deleted on the server.
 */
package ru.rustore.sdk.universalpush.firebase.services;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import ru.rustore.sdk.universalpush.RuStoreUniversalPushClient;
import ru.rustore.sdk.universalpush.firebase.provides.FirebasePushProvider;

public class FirebasePushService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        RuStoreUniversalPushClient.INSTANCE.onNewToken(FirebasePushProvider.NAME, token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        RuStoreUniversalPushClient.INSTANCE.onMessageReceived(FirebasePushProvider.NAME, message.getData());
    }

    @Override
    public void onDeletedMessages() {
        RuStoreUniversalPushClient.INSTANCE.onDeletedMessages(FirebasePushProvider.NAME);
    }
}
