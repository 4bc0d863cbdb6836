/*
 * Wraps the Android dialer role and telecom calls in stateless static helpers: checking and
 * requesting or releasing the role, keeping a launcher alias in step with the role, looking up
 * contacts, choosing a SIM and placing calls. Most methods catch every Throwable and return false,
 * null, -1 or an empty string instead, so failures show up as these values. Calls go through
 * place, which falls back to systemDial when CALL_PHONE is missing or telecom fails. workSim and
 * simLabel both read the same Sims selection mode to decide which SIM counts as the work one.
 */
package ru.elletix.app.calls;

import android.Manifest;
import android.app.role.RoleManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.PhoneNumberUtils;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Обвязка телеком-роли звонилки.
 *
 * Статические помощники без состояния: проверить/запросить роль, найти контакт
 * по номеру, выбрать SIM, набрать номер. Алиас лаунчера звонилки включается и
 * выключается по статусу роли через {@code setComponentEnabledSetting}.
 */
public final class Dialer {
    private Dialer() {}

    /**
     * Class name of the launcher component that syncLauncher enables or disables; it is resolved
     * against this app's own package name.
     */
    static final String LAUNCHER_ALIAS = "ru.elletix.app.calls.DialerLauncher";

    /** Мы ли звонилка? Роль через RoleManager (API 29+), иначе TelecomManager. */
    public static boolean ours(Context ctx) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                RoleManager rm = ctx.getSystemService(RoleManager.class);
                // If the role exists but is not available on this device, control falls through to
                // the TelecomManager default-dialer check below.
                if (rm != null && rm.isRoleAvailable(RoleManager.ROLE_DIALER)) {
                    return rm.isRoleHeld(RoleManager.ROLE_DIALER);
                }
            }
            TelecomManager tm = (TelecomManager) ctx.getSystemService(Context.TELECOM_SERVICE);
            return tm != null && ctx.getPackageName().equals(tm.getDefaultDialerPackage());
        } catch (Throwable t) {
            // Any platform failure reads as "not the dialer", so syncLauncher then disables the
            // alias.
            return false;
        }
    }

    /** Устройство вообще умеет звонить (есть роль звонилки или телеком с телефонией). */
    static boolean available(Context ctx) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                RoleManager rm = ctx.getSystemService(RoleManager.class);
                // On API 29+ only role availability counts; the telephony feature is not checked
                // here.
                return rm != null && rm.isRoleAvailable(RoleManager.ROLE_DIALER);
            }
            return ctx.getSystemService(Context.TELECOM_SERVICE) != null
                    && ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        } catch (Throwable t) { return false; }
    }

    /** Intent запроса телеком-роли (до API 29 — системный диалог смены звонилки); null, если RoleManager недоступен. */
    static Intent requestIntent(Context ctx) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            RoleManager rm = ctx.getSystemService(RoleManager.class);
            // Null is possible only on API 29+; below that an intent is always built.
            return rm != null ? rm.createRequestRoleIntent(RoleManager.ROLE_DIALER) : null;
        }
        return new Intent(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER)
                .putExtra(TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME, ctx.getPackageName());
    }

    /** Где снять телеком-роль: настройки приложений по умолчанию (API 29+) или диалог смены на системную звонилку; в конце — общие настройки. */
    static List<Intent> releaseIntents(Context ctx) {
        // Ordered from the most specific screen to general Settings, which is always last, so the
        // list is never empty.
        List<Intent> out = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            out.add(new Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS));
        } else {
            String sys = systemDialer(ctx);
            // The change-dialer entry is added only when a system dialer package is known; it
            // names that package, not ours.
            if (sys != null) out.add(new Intent(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER)
                    .putExtra(TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME, sys));
            out.add(new Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS));
        }
        out.add(new Intent(Settings.ACTION_SETTINGS));
        return out;
    }

    /** Системная (заводская) звонилка или null. */
    static String systemDialer(Context ctx) {
        try {
            TelecomManager tm = (TelecomManager) ctx.getSystemService(Context.TELECOM_SERVICE);
            // Returns whatever telecom reports, which may itself be null; an exception also yields
            // null.
            if (tm != null) return tm.getSystemDialerPackage();
        } catch (Throwable ignored) {}
        return null;
    }

    /** Включить/выключить алиас DialerLauncher по фактическому статусу роли. */
    static void syncLauncher(Context ctx) {
        try {
            boolean held = ours(ctx);
            PackageManager pm = ctx.getPackageManager();
            ComponentName cn = new ComponentName(ctx.getPackageName(), LAUNCHER_ALIAS);
            // getComponentEnabledSetting can report the DEFAULT state, which matches neither
            // value, so the first sync always writes an explicit state.
            int want = held ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                            : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
            int have = pm.getComponentEnabledSetting(cn);
            // Writes only on change; DONT_KILL_APP keeps the running process alive when the
            // component state flips.
            if (have != want) pm.setComponentEnabledSetting(cn, want,
                    PackageManager.DONT_KILL_APP);
        } catch (Throwable ignored) {}
    }

    /** Снимок состояния: роль звонилки и готовность SMS. */
    static JSONObject json(Context ctx) {
        // Each put runs in order; if one throws, keys already written stay and the partial object
        // is returned.
        JSONObject o = new JSONObject();
        try {
            o.put("available", available(ctx));
            o.put("held", ours(ctx));
            o.put("sdk", Build.VERSION.SDK_INT);
            o.put("sms", SmsSender.ready(ctx));
        } catch (Exception ignored) {}
        return o;
    }

    // ---- контакты / SIM / набор ----------------------------------------

    /** Экстренный ли номер (через TelephonyManager/PhoneNumberUtils, при ошибке — по эвристике). */
    static boolean isEmergency(Context ctx, String number) {
        if (number == null || number.isEmpty()) return false;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null) return tm.isEmergencyNumber(number);
            }
            return PhoneNumberUtils.isEmergencyNumber(number);
        } catch (Throwable t) {
            // Запасная эвристика: не более трёх цифр и начинается на 1 или 0.
            String d = number.replaceAll("\\D", "");
            // Example: "1-1-2" strips to "112" (3 digits, starts with 1) and returns true; "03"
            // returns true; "911" returns false; a string with no digits strips to empty and
            // returns false.
            return d.length() <= 3 && (d.startsWith("1") || d.startsWith("0"));
        }
    }

    /** Имя контакта и ярлык типа номера по номеру. Нет READ_CONTACTS/имени — null. */
    static String[] contact(Context ctx, String number) {
        if (number == null || number.isEmpty()) return null;
        if (!Calls.hasPerm(ctx, Manifest.permission.READ_CONTACTS)) return null;
        // The number is URL-encoded into the PhoneLookup filter URI; the projection order fixes
        // column indexes 0 (name), 1 (type), 2 (label) read below.
        try (Cursor c = ctx.getContentResolver().query(Uri.withAppendedPath(
                        ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
                new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME,
                        ContactsContract.PhoneLookup.TYPE, ContactsContract.PhoneLookup.LABEL},
                null, null, null)) {
            // Only the first matching row is used.
            if (c != null && c.moveToFirst()) {
                String name = c.getString(0);
                // Локализованный ярлык типа (мобильный/рабочий/…) — из Phone.* по type+label.
                String label = null;
                try {
                    // For a custom type the stored label string is returned; for standard types a
                    // localized resource label is returned.
                    CharSequence tl = ContactsContract.CommonDataKinds.Phone.getTypeLabel(
                            ctx.getResources(), c.getInt(1), c.getString(2));
                    if (tl != null) label = tl.toString();
                } catch (Exception ignored) {}
                // A blank name returns null even when a label was found; the label in the result
                // may be null.
                return (name != null && !name.trim().isEmpty()) ? new String[]{name.trim(), label} : null;
            }
        } catch (Exception ignored) {}
        return null;
    }

    /** ID подписки SIM по PhoneAccountHandle; -1, если определить не удалось. */
    static int subIdOf(Context ctx, PhoneAccountHandle h) {
        if (h == null) return -1;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null) {
                    // API 30+ asks TelephonyManager directly; an invalid ID falls through to the
                    // parse below.
                    int sid = tm.getSubscriptionId(h);
                    if (sid != SubscriptionManager.INVALID_SUBSCRIPTION_ID) return sid;
                }
            }
        } catch (Throwable ignored) {}
        // Fallback treats the handle ID as a number, e.g. "2" gives 2; a non-numeric or too-long
        // ID throws and gives -1.
        try { return Integer.parseInt(h.getId()); } catch (Exception ignored) { return -1; }
    }

    /** Короткая подпись SIM под handle («SIM 1 · рабочая»/«· личная»); пусто, если SIM одна. */
    static String simLabel(Context ctx, PhoneAccountHandle h) {
        if (h == null) return "";
        try {
            List<Sims.Sim> all = Sims.list(ctx);
            // With fewer than two SIMs no label is shown at all.
            if (all.size() < 2) return "";
            String mode = Sims.selected(ctx, all);
            for (Sims.Sim x : all) {
                if (h.equals(x.handle)) {
                    // Mode "ask" adds no role; a mode equal to this SIM's id marks it work,
                    // anything else personal. Example: mode is the second SIM's id and h is the
                    // first SIM's handle, so the result is "SIM " + slot + " · личная".
                    String role = Sims.ASK.equals(mode) ? ""
                            : x.id.equals(mode) ? " · рабочая" : " · личная";
                    return "SIM " + x.slot + role;
                }
            }
        } catch (Throwable ignored) {}
        return "";
    }

    /** Если SIM ≥2 и рабочая выбрана — её handle. */
    static PhoneAccountHandle workSim(Context ctx) {
        try {
            List<Sims.Sim> all = Sims.list(ctx);
            if (all.size() < 2) return null;                 // одна SIM — нечего выбирать
            String mode = Sims.selected(ctx, all);
            for (Sims.Sim x : all) {
                // Mode "ask" or a mode matching no SIM id falls out of the loop and returns null.
                if (x.id.equals(mode)) return x.handle;      // иначе — null
            }
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Позвонить через TelecomManager.placeCall (нужен CALL_PHONE). true — вызов передан в телеком;
     * иначе открывается системный набор с номером и возвращается false.
     * handle — SIM для вызова или null; для экстренных номеров SIM не задаётся.
     */
    static boolean place(Context ctx, String phone, PhoneAccountHandle handle) {
        // A blank number returns false without opening any dialer.
        if (phone == null || phone.trim().isEmpty()) return false;
        String num = phone.trim();
        Uri uri = Uri.fromParts(PhoneAccount.SCHEME_TEL, num, null);
        if (Calls.hasPerm(ctx, Manifest.permission.CALL_PHONE)) {
            try {
                TelecomManager tm = (TelecomManager) ctx.getSystemService(Context.TELECOM_SERVICE);
                if (tm != null) {
                    Bundle extras = new Bundle();
                    // Экстренный номер — SIM не навязываем.
                    if (handle != null && !isEmergency(ctx, num))
                        extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, handle);
                    // true only means the request reached telecom, not that the call connected.
                    tm.placeCall(uri, extras);
                    return true;
                }
            } catch (Throwable ignored) {}
        }
        // Also reached when TelecomManager is null or placeCall throws, not only when CALL_PHONE
        // is missing.
        systemDial(ctx, num);                                // нет разрешения или ошибка — системный набор
        return false;
    }

    /** Открыть системный набор с номером (запасной путь). */
    static void systemDial(Context ctx, String number) {
        Intent in = new Intent(Intent.ACTION_DIAL,
                Uri.fromParts(PhoneAccount.SCHEME_TEL, number, null));
        // Needed because ctx may be a non-Activity context, such as a service or the application.
        in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Адресно — в системную звонилку, если это не мы; при ошибке — без пакета.
        String sys = systemDialer(ctx);
        // Never targets this app, so the fallback dial cannot loop back into our own dialer.
        if (sys != null && !sys.equals(ctx.getPackageName())) in.setPackage(sys);
        try { ctx.startActivity(in); } catch (Throwable t) {
            // Retries as an implicit intent with any dialer; a second failure is silently dropped.
            try { in.setPackage(null); ctx.startActivity(in); } catch (Throwable ignored) {}
        }
    }
}
