/*
 * Shows the pushes that nothing else handles. channel creates the app's push channel
 * "elletix_events" (high importance, the default notification sound, vibration); creating it again
 * keeps whatever the user has changed since. show takes the title and body from the notification
 * block, else from the data keys "title" and "body"; it hands security-login pushes to SecurityPush
 * and posts any other push with a title or body as a notification whose tap opens the push's url
 * inside the app, or /home when the url is missing or not on the site. A push sent again with the
 * same kind and id replaces its notification.
 */
package ru.elletix.app.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.util.Collections;
import java.util.Map;

import ru.elletix.app.R;
import ru.elletix.app.calls.Nav;

final class PushShow {

    static final String CHANNEL = "elletix_events";

    private PushShow() {
    }

    /** Канал «Записи и сообщения»: со звуком, всплывающий. */
    static void channel(Context c) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        if (nm == null) return;
        NotificationChannel ch = new NotificationChannel(CHANNEL,
                c.getString(R.string.kl_push_channel), NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription(c.getString(R.string.kl_push_channel_desc));
        ch.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build());
        ch.enableVibration(true);
        nm.createNotificationChannel(ch);
    }

    /** Показать пуш: вход в кабинет — кнопками SecurityPush, остальное — уведомлением со ссылкой. */
    static void show(Context c, String title, String body, Map<String, String> data) {
        Map<String, String> d = data != null ? data : Collections.emptyMap();
        String t = text(title != null ? title : d.get("title"));
        String b = text(body != null ? body : d.get("body"));
        if (SecurityPush.show(c, t, b, data)) return;
        // Пуш без текста (служебный) не показываем.
        if (t == null && b == null) return;
        if (t == null) t = c.getString(R.string.app_name);
        if (b == null) b = "";
        int id = PushPaths.notificationId(d.get("kind"), d.get("id"), System.nanoTime());
        channel(c);

        NotificationCompat.Builder nb = new NotificationCompat.Builder(c, CHANNEL)
                .setSmallIcon(R.drawable.kl_ic_push)
                .setColor(ContextCompat.getColor(c, R.color.kl_push_color))
                .setContentTitle(t)
                .setContentText(b)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(b))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setAutoCancel(true)
                .setContentIntent(Nav.pending(c, id, PushPaths.safe(d.get("url"))));
        try {
            if (NotificationManagerCompat.from(c).areNotificationsEnabled()) {
                NotificationManagerCompat.from(c).notify(id, nb.build());
            }
        } catch (SecurityException ignored) {
            // нет разрешения на уведомления
        }
    }

    private static String text(String s) {
        return s == null || s.trim().isEmpty() ? null : s.trim();
    }
}
