/*
 * Decides screen protection and root handling from flags in DevStore, with shared mode overriding
 * the personal settings the server sent. save() stores the server's protection object, and the
 * query methods read those flags or the shared-mode ones. apply() turns the flags into FLAG_SECURE
 * and recents-snapshot settings on an activity. checkRoot() combines the blockRooted flag with a
 * once-per-process root probe and acts only when the blocked state changes.
 */
package ru.elletix.app.shared;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

import org.json.JSONObject;

import ru.elletix.app.lock.AppLock;

/**
 * Защита экрана (FLAG_SECURE, снимок в списке недавних) и реакция на рут
 * по настройкам текущего режима.
 */
public final class Protect {
    private Protect() {}

    /** Сохраняет настройки защиты личного устройства из ответа сервера. */
    public static void save(Context ctx, JSONObject p) {
        // A reply without protection settings keeps the ones stored earlier.
        if (p == null) return;
        // pNoBio is stored inverted, so a reply without a "bio" field leaves biometrics allowed.
        DevStore.putAll(ctx,
                "pKnown", true,
                "pNoShots", p.optBoolean("noScreenshots", false),
                "pBlockRooted", p.optBoolean("blockRooted", false),
                "pStrict", p.optBoolean("strict", false),
                "pNoBio", !p.optBoolean("bio", true)); // сервер присылает разрешение биометрии.
    }

    /**
     * В общем режиме запрет скриншотов включён, пока не выключен явно;
     * в личном — по настройке сервера.
     */
    public static boolean noShots(Context ctx) {
        if (ctx == null) return false;
        if (SharedMode.on(ctx)) {
            // A missing sNoShots key counts as on; only an explicit false turns it off.
            return !DevStore.get(ctx).has("sNoShots") || DevStore.flag(ctx, "sNoShots");
        }
        return DevStore.flag(ctx, "pNoShots");
    }

    public static boolean blockRooted(Context ctx) {
        if (SharedMode.on(ctx)) {
            return !DevStore.get(ctx).has("sBlockRooted") || DevStore.flag(ctx, "sBlockRooted");
        }
        return DevStore.flag(ctx, "pBlockRooted");
    }

    public static boolean strict(Context ctx) {
        // Shared mode is always strict, whatever pStrict says.
        return SharedMode.on(ctx) || DevStore.flag(ctx, "pStrict");
    }

    /** Биометрия: только в личном режиме и если не запрещена. */
    public static boolean bioAllowed(Context ctx) {
        return !SharedMode.on(ctx) && !DevStore.flag(ctx, "pNoBio");
    }

    public static void apply(Activity a) {
        if (a == null) return;
        try {
            // The SharedMode and AppLock overlays force FLAG_SECURE even when screenshots are
            // otherwise allowed.
            if (noShots(a) || SharedMode.showing() || AppLock.showing()) {
                a.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            } else {
                a.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
            }
        } catch (Throwable ignored) {}
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            try {
                // Recents snapshots stay off in shared mode even if screenshots are allowed; this
                // call exists only on API 33 and above.
                a.setRecentsScreenshotEnabled(!noShots(a) && !SharedMode.on(a)
                        && !AppLock.protectsRecents(a));
            } catch (Throwable ignored) {}
        }
    }

    /** Признаки рута, кэшируются на процесс. */
    private static Boolean rootedCache = null;
    /**
     * The first result is kept for the whole process, so later changes on the device are not
     * picked up before a restart.
     */
    public static synchronized boolean rooted() {
        if (rootedCache != null) return rootedCache;
        boolean su = false;
        for (String p : RootRules.PATHS) {
            try { if (new File(p).exists()) { su = true; break; } } catch (Throwable ignored) {}
        }
        rootedCache = RootRules.rooted(Build.TAGS, su,
                sysProp("ro.debuggable"), sysProp("ro.secure"));
        return rootedCache;
    }

    private static String sysProp(String k) {
        try {
            Object o = Class.forName("android.os.SystemProperties")
                    .getMethod("get", String.class).invoke(null, k);
            // Any reflection failure yields null, which is passed on as is to RootRules.rooted.
            return (o instanceof String) ? (String) o : null;
        } catch (Throwable t) { return null; }
    }

    /**
     * При включённой блокировке на руте стирает локальные данные и показывает
     * экран блокировки; при снятии блокировки прячет его.
     */
    public static void checkRoot(AppCompatActivity act) {
        if (act == null) return;
        boolean now = blockRooted(act) && rooted();
        // Only transitions act, so repeated calls in the same state don't wipe again or re-show
        // the screen.
        if (now == SharedMode.rootBlocked()) return;
        SharedMode.setRootBlocked(now);
        if (now) {
            // Local data is wiped before the block screen is shown.
            Wipe.localData(act.getApplicationContext());
            SharedMode.show(act, SharedView.rooted(act));
        } else {
            SharedMode.hideNow(act);
            if (SharedMode.on(act)) SharedMode.showWho(act, false);
        }
    }
}
