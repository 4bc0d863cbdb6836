/*
 * Receives FCM messages for the RuStore universal push client. The superclass handles every
 * message first; then messages that the universal push manager does not recognise are shown
 * through PushShow with the notification title and body (null when there is no notification block)
 * and the data map. Any exception during the check or display is swallowed, so one bad message
 * does not break the service.
 */
package ru.elletix.app.push;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import ru.rustore.sdk.universalpush.RuStoreUniversalPushManager;
import ru.rustore.sdk.universalpush.firebase.services.FirebasePushService;

/**
 * FCM-сервис RuStore Universal Push: сообщения не в формате SDK показываем сами.
 */
public class FcmService extends FirebasePushService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        try {
            Map<String, String> data = message.getData();
            // Универсальные сообщения оставляем SDK, своё показываем только для остальных.
            if (!RuStoreUniversalPushManager.INSTANCE.isUniversalPushMessage(data)) {
                RemoteMessage.Notification n = message.getNotification();
                PushShow.show(this,
                        n != null ? n.getTitle() : null,
                        n != null ? n.getBody() : null,
                        data);
            }
        } catch (Throwable ignored) {
            // Сбой показа не крашит сервис
        }
    }
}
