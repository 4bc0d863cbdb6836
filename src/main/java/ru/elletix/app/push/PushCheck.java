/*
 * Decides after a cabinet page load whether to warn that push notifications may not reach the
 * user, and opens the matching settings screen. maybeShow applies the cheap gates: run-once flag,
 * cabinet URL, a 3-day interval stored as checkAt in the "kl_push" preferences, and on API 33+ the
 * askedNotif flag written by PushOpen.maybeAsk unless the permission is already granted. It then
 * schedules show after 2.5 s. show works out three problems (notifications off, silent channel,
 * background restriction on some makers) and writes checkAt only when a dialog is actually built,
 * so a check that finds nothing does not start the 3-day wait. The settings helpers build intents
 * in order of preference, and launchFirst starts the first one that does not throw.
 */
package ru.elletix.app.push;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import ru.elletix.app.calls.Perms;
import ru.elletix.app.lock.AppLock;

import java.util.ArrayList;
import java.util.List;

/**
 * Проверка доставки пушей в кабинете: уведомления выключены, канал без звука
 * или (Huawei/Honor/Xiaomi) нет разрешения на работу в фоне. Диалог не чаще
 * раза в 3 дня и не больше одного раза за запуск.
 */
public final class PushCheck {

    /**
     * Same preferences file that PushOpen.maybeAsk writes askedNotif into.
     */
    private static final String SP = "kl_push";
    private static final long EVERY_MS = 3L * 24 * 3600 * 1000;
    private static final long DELAY_MS = 2500;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Per-process flag touched only on the main thread; show clears it when it cannot display, so
     * the check can run again in the same launch.
     */
    private static boolean doneThisRun;

    private PushCheck() {
    }

    /** Проверка после загрузки страницы; при {@code secured} или {@code busy} ничего не делаем. */
    public static void maybeShow(Activity a, String url, boolean secured, boolean busy) {
        if (a == null || secured || busy || doneThisRun) return;
        if (!PushOpen.inCabinet(url)) return;
        SharedPreferences p = a.getSharedPreferences(SP, Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        long lastAt = p.getLong("checkAt", 0);
        // The now >= lastAt test treats a clock set back before lastAt as an elapsed interval:
        // lastAt=1000 and now=500 skips the return and the check goes ahead.
        if (lastAt > 0 && now - lastAt < EVERY_MS && now >= lastAt) return;
        // На Android 13+ ждём, пока разрешение на уведомления уже спрашивали (или оно уже дано).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !p.getBoolean("askedNotif", false)
                && ContextCompat.checkSelfPermission(a, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return;
        doneThisRun = true;
        // The Activity is captured for the delay, which is why show first checks whether it is
        // finishing or destroyed.
        MAIN.postDelayed(() -> show(a), DELAY_MS);
    }

    private static void show(Activity a) {
        // The dialog is not shown over the lock screen or on a dying activity.
        if (a.isFinishing() || a.isDestroyed() || AppLock.showing()) {
            doneThisRun = false; // в этом запуске можно попробовать ещё раз
            return;
        }
        Context app = a.getApplicationContext();
        boolean allowed = NotificationManagerCompat.from(app).areNotificationsEnabled();
        // The channel is inspected only when notifications are allowed at all.
        boolean channelQuiet = allowed && channelQuiet(app);
        boolean needsBackground = needsBackground(app);
        SharedPreferences p = app.getSharedPreferences(SP, Context.MODE_PRIVATE);
        // Всё в порядке — показывать нечего.
        if (allowed && !channelQuiet && (!needsBackground || p.getLong("bgAt", 0) > 0)) return;
        // Stamped before building, so "Не сейчас" or a failed show still waits the full 3 days.
        p.edit().putLong("checkAt", System.currentTimeMillis()).apply();

        AlertDialog.Builder b = new AlertDialog.Builder(a);
        // A notification problem takes priority; the background permission is then offered only as
        // the neutral button.
        if (!allowed || channelQuiet) {
            b.setTitle(allowed
                    ? "Уведомления приходят без звука"
                    : "Уведомления выключены")
                    .setMessage(allowed
                            ? "Уведомления о записях приходят беззвучно. Включите звук и показ на экране для «Записи и сообщения»."
                            : "Без них вы не узнаете о новых записях, переносах и сообщениях клиентов. Включите уведомления Elletix.")
                    .setPositiveButton("Включить",
                            (d, w) -> openNotifications(a, channelQuiet));
            if (needsBackground) b.setNeutralButton("Разрешить работу в фоне",
                    (d, w) -> openBackground(a));
        } else {
            b.setTitle("Разрешите работу в фоне")
                    .setMessage("Иначе телефон может задерживать уведомления о новых записях. "
                            + "Откроем нужный экран — найдите там Elletix и разрешите работу в фоне.\n\n"
                            + Perms.autostartHint())
                    .setPositiveButton("Разрешить работу в фоне",
                            (d, w) -> openBackground(a));
        }
        b.setNegativeButton("Не сейчас", null);
        // Exceptions from create or show are swallowed; checkAt has already been stored.
        try {
            AlertDialog d = b.create();
            d.setCanceledOnTouchOutside(true);
            d.show();
        } catch (Throwable ignored) {
        }
    }

    static boolean channelQuiet(Context c) {
        // Before Android O there are no channels, so the channel never counts as quiet.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false;
        try {
            NotificationManager nm = c.getSystemService(NotificationManager.class);
            if (nm == null) return false;
            NotificationChannel ch =
                    nm.getNotificationChannel(PushShow.CHANNEL);
            // PushShow.channel is expected to create "elletix_events"; if it is still missing,
            // the channel is not treated as quiet.
            if (ch == null) { // канал ещё не создан — заведём и проверим на месте
                PushShow.channel(c);
                ch = nm.getNotificationChannel(PushShow.CHANNEL);
            }
            if (ch == null) return false;
            // Quiet means importance below default or no sound, so an IMPORTANCE_LOW channel
            // counts as quiet.
            return ch.getImportance() < NotificationManager.IMPORTANCE_DEFAULT
                    || ch.getSound() == null;
        } catch (Throwable e) {
            return false;
        }
    }

    /** Только Huawei/Honor/Xiaomi без исключения из оптимизации батареи. */
    static boolean needsBackground(Context c) {
        String maker = Perms.maker();
        // Only these three exact maker strings from Perms.maker can need the background prompt.
        if (!"huawei".equals(maker) && !"honor".equals(maker)
                && !"xiaomi".equals(maker)) return false;
        try {
            // Background access is needed when Perms.battery reports false; an exception counts as
            // no need.
            return !Perms.battery(c);
        } catch (Throwable e) {
            return false;
        }
    }

    private static void openNotifications(Activity a, boolean channelQuietAtStart) {
        List<Intent> intents = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Для беззвучного канала сначала настройки самого канала,
            // затем уведомления приложения целиком.
            if (channelQuietAtStart) intents.add(new Intent(
                    Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, a.getPackageName())
                    .putExtra(Settings.EXTRA_CHANNEL_ID, PushShow.CHANNEL));
            intents.add(new Intent(
                    Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, a.getPackageName()));
        } else {
            // Before O the package and uid are passed under the "app_package" and "app_uid" extra
            // keys.
            intents.add(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra("app_package", a.getPackageName())
                    .putExtra("app_uid", a.getApplicationInfo().uid));
        }
        // App details is the last fallback when no notification screen opens.
        intents.add(Perms.appDetails(a));
        launchFirst(a, intents);
    }

    private static void openBackground(Activity a) {
        // Помечаем попытку: повторно этот повод диалог не покажет.
        a.getSharedPreferences(SP, Context.MODE_PRIVATE)
                .edit().putLong("bgAt", System.currentTimeMillis()).apply();
        List<Intent> intents = new ArrayList<>();
        // MIUI: сначала экран энергосбережения для приложения.
        if ("xiaomi".equals(Perms.maker()))
            intents.add(new Intent().setClassName("com.miui.powerkeeper",
                    "com.miui.powerkeeper.ui.HiddenAppsConfigActivity")
                    .putExtra("package_name", a.getPackageName())
                    .putExtra("package_label", "Elletix"));
        intents.addAll(Perms.autostart(a));
        launchFirst(a, intents);
    }

    private static void launchFirst(Activity a, List<Intent> intents) {
        // The first intent that starts ends the loop; if all of them throw, nothing happens.
        for (Intent i : intents) {
            try {
                a.startActivity(i);
                return;
            } catch (Throwable ignored) {
            }
        }
    }
}
