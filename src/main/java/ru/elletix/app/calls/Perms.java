/*
 * Permissions and system screens of the work phone. maker gives the vendor key the other classes
 * compare against ("xiaomi", "huawei", "honor", "samsung", …, else "other"). list builds the
 * checklist for CallsPlugin.status: one item per request id with required and granted; a switch
 * that Android cannot report (autostart, MIUI pop-ups, the recorder) counts as granted once the
 * user has been sent there (the visited_* flags CallsPlugin sets). The intent helpers give the
 * screens to open, in the order to try them, without FLAG_ACTIVITY_NEW_TASK, since CallsPlugin
 * starts them for a result (openSettings adds the flag itself).
 */
package ru.elletix.app.calls;

import android.Manifest;
import android.app.NotificationManager;
import android.app.role.RoleManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.telecom.TelecomManager;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Разрешения рабочего телефона и экраны настроек производителей. */
public final class Perms {
    private Perms() {}

    /** Ключ производителя: xiaomi (и Redmi/POCO), huawei, honor, samsung, oppo, realme, oneplus, vivo… или other. */
    public static String maker() {
        String m = (Build.MANUFACTURER == null ? "" : Build.MANUFACTURER).toLowerCase(Locale.ROOT);
        String b = (Build.BRAND == null ? "" : Build.BRAND).toLowerCase(Locale.ROOT);
        if (m.contains("xiaomi") || b.equals("redmi") || b.equals("poco")) return "xiaomi";
        for (String k : new String[] { "huawei", "honor", "samsung", "oneplus", "realme", "oppo",
                "vivo", "meizu", "asus", "google", "motorola", "nokia", "sony", "tecno", "infinix" })
            if (m.contains(k)) return k;
        return "other";
    }

    /** Есть ли у производителя свой экран автозапуска. */
    private static boolean hasAutostart(String m) {
        switch (m) {
            case "xiaomi": case "huawei": case "honor": case "oppo": case "realme": case "oneplus":
            case "vivo": case "meizu": case "asus": case "tecno": case "infinix":
                return true;
            default:
                return false;
        }
    }

    /**
     * Чек-лист для статуса: [{id, required, granted[, visited]}]; id — те же, что принимает
     * CallsPlugin.request. Обязательные: журнал звонков, уведомления, окно поверх других,
     * батарея, полноэкранные уведомления (API 34+), автозапуск и всплывающие окна MIUI.
     */
    static JSArray list(Context c) {
        JSArray a = new JSArray();
        String m = maker();
        add(a, "calllog", true, Calls.hasPerm(c, Manifest.permission.READ_CALL_LOG)
                && Calls.hasPerm(c, Manifest.permission.READ_PHONE_STATE));
        add(a, "notifications", true, NotificationManagerCompat.from(c).areNotificationsEnabled());
        add(a, "overlay", true, Overlay.can(c));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) add(a, "fullscreen", true, fullscreen(c));
        add(a, "battery", true, battery(c));
        if (hasAutostart(m)) visit(a, c, "autostart", true, "visited_autostart", null);
        if ("xiaomi".equals(m)) visit(a, c, "xiaomi_popup", true, "visited_xiaomi_popup", null);
        add(a, "contacts", false, Calls.hasPerm(c, Manifest.permission.READ_CONTACTS));
        add(a, "call", false, Calls.hasPerm(c, Manifest.permission.CALL_PHONE));
        add(a, "sms", false, Calls.hasPerm(c, Manifest.permission.SEND_SMS));
        add(a, "mic", false, Calls.hasPerm(c, Manifest.permission.RECORD_AUDIO));
        add(a, "camera", false, Calls.hasPerm(c, Manifest.permission.CAMERA));
        add(a, "audio", false, RecFinder.audioPerm(c));
        visit(a, c, "recorder", false, "visited_recorder", null);
        visit(a, c, "a11y", false, "visited_a11y", KlRecordService.enabled(c));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) add(a, "screening", false, screening(c));
        return a;
    }

    private static JSObject add(JSArray a, String id, boolean required, boolean granted) {
        JSObject o = new JSObject();
        o.put("id", id);
        o.put("required", required);
        o.put("granted", granted);
        a.put(o);
        return o;
    }

    /** Пункт, который Android не сообщает: выдан, если пользователь уже ходил на экран (или known). */
    private static void visit(JSArray a, Context c, String id, boolean required, String flag, Boolean known) {
        boolean visited = Store.flag(c, flag, false);
        add(a, id, required, known != null ? known : visited).put("visited", visited);
    }

    private static boolean screening(Context c) {
        try {
            RoleManager rm = c.getSystemService(RoleManager.class);
            return rm != null && rm.isRoleHeld(RoleManager.ROLE_CALL_SCREENING);
        } catch (Throwable t) { return false; }
    }

    /** Экран «О приложении». */
    public static Intent appDetails(Context c) {
        return pkg(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, c);
    }

    /** Настройки уведомлений приложения. */
    static Intent notificationSettings(Context c) {
        Intent i = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) return i.putExtra(Settings.EXTRA_APP_PACKAGE, c.getPackageName());
        return i.putExtra("app_package", c.getPackageName()).putExtra("app_uid", c.getApplicationInfo().uid);
    }

    /** Экран настройки action для нашего пакета (package:…), как Calls.settingsIntent, но без NEW_TASK. */
    static Intent pkg(String action, Context c) {
        return new Intent(action).setData(Uri.parse("package:" + c.getPackageName()));
    }

    /** Полноэкранные уведомления разрешены (до API 34 — всегда). */
    static boolean fullscreen(Context c) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return true;
        try {
            NotificationManager nm = c.getSystemService(NotificationManager.class);
            return nm == null || nm.canUseFullScreenIntent();
        } catch (Throwable t) { return true; }
    }

    /** Приложение вне оптимизации батареи. */
    public static boolean battery(Context c) {
        PowerManager pm = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
        return pm == null || pm.isIgnoringBatteryOptimizations(c.getPackageName());
    }

    /** Куда вести за исключением из оптимизации батареи — по порядку. */
    static List<Intent> batteryList(Context c) {
        List<Intent> out = new ArrayList<>();
        out.add(pkg(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, c));
        if ("xiaomi".equals(maker())) out.add(new Intent().setClassName("com.miui.powerkeeper",
                "com.miui.powerkeeper.ui.HiddenAppsConfigActivity")
                .putExtra("package_name", c.getPackageName()).putExtra("package_label", "Elletix"));
        out.add(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
        out.add(appDetails(c));
        return out;
    }

    /** Экраны автозапуска оболочки производителя; в конце — «О приложении». */
    public static List<Intent> autostart(Context c) {
        List<Intent> out = new ArrayList<>();
        switch (maker()) {
            case "xiaomi":
                out.add(cls("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
                break;
            case "huawei":
                out.add(cls("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"));
                out.add(cls("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"));
                break;
            case "honor":
                out.add(cls("com.hihonor.systemmanager", "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity"));
                out.add(cls("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"));
                break;
            case "oppo": case "realme": case "oneplus":
                out.add(cls("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"));
                out.add(cls("com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity"));
                out.add(cls("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"));
                out.add(cls("com.oneplus.security", "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity"));
                break;
            case "vivo":
                out.add(cls("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"));
                out.add(cls("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"));
                break;
            case "asus":
                out.add(cls("com.asus.mobilemanager", "com.asus.mobilemanager.MainActivity"));
                break;
            case "meizu":
                out.add(new Intent("com.meizu.safe.security.SHOW_APPSEC")
                        .addCategory(Intent.CATEGORY_DEFAULT).putExtra("packageName", c.getPackageName()));
                break;
            default:
                break;
        }
        out.add(appDetails(c));
        return out;
    }

    /** MIUI: «Другие разрешения» (всплывающие окна в фоне, экран блокировки). */
    static List<Intent> xiaomiPopup(Context c) {
        List<Intent> out = new ArrayList<>();
        for (String k : new String[] { "com.miui.permcenter.permissions.PermissionsEditorActivity",
                "com.miui.permcenter.permissions.AppPermissionsEditorActivity" })
            out.add(new Intent("miui.intent.action.APP_PERM_EDITOR").setClassName("com.miui.securitycenter", k)
                    .putExtra("extra_pkgname", c.getPackageName()));
        out.add(appDetails(c));
        return out;
    }

    /** Где включить запись разговоров: настройки записи MIUI, настройки звонков, сама звонилка. */
    static List<Intent> recorder(Context c) {
        List<Intent> out = new ArrayList<>();
        if ("xiaomi".equals(maker())) out.add(cls("com.android.phone", "com.android.phone.settings.CallRecordSetting"));
        out.add(new Intent(TelecomManager.ACTION_SHOW_CALL_SETTINGS));
        String sys = Dialer.systemDialer(c);
        if (sys != null) {
            Intent open = c.getPackageManager().getLaunchIntentForPackage(sys);
            if (open != null) out.add(open.setFlags(0));
        }
        return out;
    }

    /** Спецвозможности: карточка нашей службы (API 33+), иначе общий список. */
    static List<Intent> a11y(Context c) {
        List<Intent> out = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) out.add(new Intent(Settings.ACTION_ACCESSIBILITY_DETAILS_SETTINGS)
                .putExtra(Intent.EXTRA_COMPONENT_NAME,
                        new ComponentName(c, KlRecordService.class).flattenToString()));
        out.add(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
        return out;
    }

    /** Где искать разрешение работы в фоне на этом телефоне (текст для людей, не null). */
    public static String autostartHint() {
        switch (maker()) {
            case "xiaomi":
                return "Xiaomi: «Безопасность» → «Разрешения» → «Автозапуск» — включите Elletix; в «Контроле активности» выберите «Нет ограничений».";
            case "huawei": case "honor":
                return "«Диспетчер телефона» → «Запуск приложений»: у Elletix выключите «Управлять автоматически» и оставьте включёнными все переключатели.";
            case "samsung":
                return "«Настройки» → «Приложения» → Elletix → «Батарея»: выберите «Без ограничений».";
            case "oppo": case "realme": case "oneplus":
                return "«Настройки» → «Приложения» → Elletix: разрешите автозапуск и работу в фоне.";
            case "vivo":
                return "«i Manager» → «Менеджер приложений» → «Автозапуск»: включите Elletix.";
            default:
                return "«Настройки» → «Приложения» → Elletix → «Батарея»: снимите ограничения работы в фоне.";
        }
    }

    private static Intent cls(String pkg, String cls) {
        return new Intent().setComponent(new ComponentName(pkg, cls));
    }
}
