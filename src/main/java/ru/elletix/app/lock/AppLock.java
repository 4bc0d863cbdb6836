/*
 * Decides when the app's local PIN or biometric lock must cover the screen, and drives the native
 * overlay that enforces it. All state lives in static fields shared across the process: the locked
 * flag, the background timestamp, the current activity, the overlay and a deferred navigation
 * path. The activity lifecycle callbacks (attach, onStart, onStop and the others) feed that state,
 * and show/hideNow attach or remove the overlay on the main thread. Wrong-PIN counting persists
 * cooldown anchors through LockStore. refresh, report and flushBlocked run on IO to pull server
 * policy and push the device's lock state, then call evaluate back on the main thread to enable
 * the lock or prompt for a PIN.
 */
package ru.elletix.app.lock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.elletix.app.BuildConfig;
import ru.elletix.app.shared.DeviceKey;
import ru.elletix.app.shared.Pauses;
import ru.elletix.app.shared.Protect;
import ru.elletix.app.shared.SharedMode;
import ru.elletix.app.shared.Wipe;

/**
 * Coordinator for the local app lock.
 *
 * Tied together here:
 *   - deciding when the app should lock itself;
 *   - attaching/detaching the native {@link LockView} overlay above the WebView;
 *   - wiring biometrics + PIN attempts, attempt counting and blocks;
 *   - talking to the server for protection context, policy (`required`,
 *     `maxMinutes`) and blocked-attempt reports;
 *   - enforcing the server policy when a PIN already exists.
 *
 * Network work runs on {@link #IO}. State is persisted via {@link LockStore}.
 */
public final class AppLock {

    /* ---- threading ---------------------------------------------------- */

    /** Network pool. */
    static final ExecutorService IO = Executors.newFixedThreadPool(2);
    /** Single-thread executor for small sequential background work. */
    static final ExecutorService CPU = Executors.newSingleThreadExecutor();
    /** Main-thread handler, shared. */
    static final Handler MAIN = new Handler(Looper.getMainLooper());

    /* ---- runtime state (process-wide, not persisted) ------------------ */

    private static volatile boolean locked = true;           // default: locked at cold start
    /**
     * Set by onStop and cleared by onStart, onUnlocked and onSetupDone. lockedNow measures the
     * inactivity window against it.
     */
    private static volatile long bgAt = 0;                   // elapsed() at full background, 0 = foreground
    /**
     * A weak reference, so a finished activity is not kept alive by this static field. attach and
     * onStart replace it each time.
     */
    private static WeakReference<AppCompatActivity> actRef = new WeakReference<>(null);
    /**
     * The only route back into the WebView: deferred paths, the login page and the post-setup
     * question all open through it.
     */
    private static Host host;
    /**
     * At most one overlay at a time. Non-null means show has taken ownership; evaluate does
     * nothing while it is set.
     */
    private static LockView view;
    /**
     * Holds only the latest deferred path. onUnlocked consumes it once; logout, forgetForShared
     * and wipeLocal drop it.
     */
    private static String pendingPath;
    /** Throttle network refreshes driven by WebView navigation. */
    private static long lastRefresh = 0;
    /** SHA-256 (first 8 bytes, hex) of the last-seen session cookie — detect login/logout. */
    private static String lastCookieSig = null;
    /**
     * Never reset, so the SCREEN_OFF receiver is registered once and stays for the life of the
     * process.
     */
    private static boolean receiverOn = false;

    /**
     * Implemented by the activity that owns the WebView; AppLock never navigates by itself.
     */
    public interface Host {
        /** Navigate the WebView to a site path. */
        void openPath(String path);
    }

    /** Fixed block length: 15 minutes. */
    static final long BLOCK_MS = 15 * 60 * 1000L;

    /**
     * Static-only utility; instances are never created.
     */
    private AppLock() {}

    /* ====================================================================
     *  Policy reads.
     * ================================================================== */

    static boolean enabled(Context c) {
        // Shared mode hard-disables the lock regardless of stored state.
        if (SharedMode.on(c)) return false;
        // The stored flag alone is not enough: without a saved PIN the lock counts as off, so the
        // overlay can never appear with nothing to check against.
        return LockStore.flag(c, "enabled") && Pin.has(c);
    }

    static String method(Context c) {
        // Any stored value other than "bio", including an empty one, is treated as PIN.
        return "bio".equals(LockStore.str(c, "method")) ? "bio" : "pin";
    }

    static boolean bioOn(Context c) {
        // Biometrics need all three conditions: the chosen method, available hardware and
        // permission from the protection settings. If any one fails, the flow uses the PIN.
        return "bio".equals(method(c)) && Bio.available(c) && Protect.bioAllowed(c);
    }

    /** Server cap on the inactivity window in minutes. */
    static int maxMinutes(Context c) {
        // The stored number is cast to int, so only the exact values 1, 5 and 15 pass the check
        // below.
        int cap = (int) LockStore.num(c, "maxMinutes");
        // For example, a stored cap of 10 gives 0, which means no limit is applied.
        return (cap == 1 || cap == 5 || cap == 15) ? cap : 0; // 0 = no cap
    }

    /**
     * The inactivity window actually applied = the user's pick, pinned to 1/5/15.
     * Any other stored `minutes` value falls back to 5, then is clamped down
     * to the server cap.
     */
    static int minutes(Context c) {
        // Worked example: stored 15 with a cap of 5 gives 5; stored 0 (unset) gives 5; stored 1
        // with a cap of 5 stays 1.
        int m = (int) LockStore.num(c, "minutes");
        if (m != 1 && m != 5 && m != 15) m = 5;
        int cap = maxMinutes(c);
        if (cap > 0 && m > cap) m = cap;
        return m;
    }

    static boolean screenOff(Context c) {
        return LockStore.flag(c, "screenOff");
    }

    /** True when the server has mandated локальная блокировка for this user. */
    static boolean required(Context c) {
        // Strict protection only forces the lock outside shared mode. Even when this returns true,
        // enabled() still reports false in shared mode.
        return LockStore.flag(c, "required") || (!SharedMode.on(c) && Protect.strict(c));
    }

    /* ====================================================================
     *  Process-level anchors.
     * ================================================================== */

    /**
     * True iff the lock overlay should be up right now — either because we
     * are cold-started while a session exists, or because the background
     * idle timer has expired.
     */
    public static boolean lockedNow(Context c) {
        Context app = c.getApplicationContext();
        if (!enabled(app)) return false;
        // Only a definite FALSE skips the lock. An unknown (null) session state falls through to
        // the checks below.
        if (LockApi.hasSession() == Boolean.FALSE) return false; // nothing to lock if logged out
        if (locked) return true;
        long bg = bgAt;
        // The long arithmetic avoids int overflow. Example: with 5 minutes, bgAt=100000 and
        // now=400000, the difference is 300000, which reaches 300000, so the app is locked.
        if (bg > 0 && LockStore.elapsed() - bg >= minutes(app) * 60L * 1000L) return true;
        return false;
    }

    /**
     * Persisted count of consecutive wrong PINs. Only resetFails brings it back to 0.
     */
    static int fails(Context c) { return (int) LockStore.num(c, "fails"); }

    /** Server-corrected "now" in epoch ms, computed from a recorded anchor + elapsed time;
     *  returns -1 if no anchor exists for the current boot. */
    private static long serverNow(Context c) {
        long srvMs = LockStore.num(c, "srvMs");
        long srvEl = LockStore.num(c, "srvEl");
        int srvBoot = (int) LockStore.num(c, "srvBoot");
        long now = LockStore.elapsed();
        // Returns -1 when there is no server anchor, when the elapsed clock is behind the anchor,
        // or when the boot count changed since recording. In each case the anchor no longer maps
        // onto the current clock.
        if (srvMs <= 0 || now < srvEl || srvBoot != LockStore.bootCount(c)) return -1;
        // Example: srvMs=1000000, srvEl=50000 and now=80000 give 1030000.
        return srvMs + (now - srvEl);
    }

    /** Milliseconds left on the current cooldown, or 0 when none is active.
     *  Clears the block anchors once the cooldown has run out. */
    static long blockRemaining(Context c) {
        long blkWall = LockStore.num(c, "blkWall");
        long blkSrv = LockStore.num(c, "blkSrv");
        // With neither a wall anchor nor a server anchor, there is no active cooldown and nothing
        // to clear.
        if (blkWall <= 0 && blkSrv <= 0) return 0;

        // A missing or oversized stored duration falls back to the fixed block length.
        long blkDur = LockStore.num(c, "blkDur");
        // Example: a stored 0, or anything above BLOCK_MS, becomes 15 minutes.
        if (blkDur <= 0 || blkDur > BLOCK_MS) blkDur = BLOCK_MS;

        long now = LockStore.elapsed();
        long wallNow = System.currentTimeMillis();
        int curBoot = LockStore.bootCount(c);
        long blkEl = LockStore.num(c, "blkEl");
        int blkBoot = (int) LockStore.num(c, "blkBoot");

        // Remaining time from the local anchors only (no server anchor).
        long localRemaining = Pauses.remaining(blkDur, blkEl, blkBoot, blkWall, now, curBoot, wallNow, 0, -1);

        // After a reboot or an elapsed-clock reset, re-anchor the block to the
        // current boot, keeping the time already served.
        if (blkWall > 0 && (curBoot != blkBoot || now < blkEl)) {
            // Example: blkDur=900000 and localRemaining=600000 give consumed=300000, so the new
            // anchors sit 300000 ms before now. The rest of this call keeps using the values read
            // above; the rewritten anchors take effect on the next call.
            long consumed = blkDur - Math.max(0, Math.min(blkDur, localRemaining));
            LockStore.putAll(c,
                    "blkBoot", curBoot,
                    "blkEl", now - consumed,
                    "blkWall", wallNow - consumed);
        }

        // Remaining time including the server-corrected anchor; remember the
        // server-side end of the block if it was not known yet.
        long sNow = serverNow(c);
        // The server anchor goes in as the last two arguments; the first call passed 0 and -1 to
        // mean none.
        long remaining = Pauses.remaining(blkDur, blkEl, blkBoot, blkWall, now, curBoot, wallNow, blkSrv, sNow);
        // The server-side end is stored only once, the first time a cooldown is active, blkSrv is
        // unset and a server clock can be derived.
        if (remaining > 0 && blkSrv <= 0 && sNow > 0) {
            LockStore.put(c, "blkSrv", sNow + remaining);
        }
        if (remaining <= 0) {
            // Cooldown over → clear only its anchors; `pendingBlocked` is left as is.
            LockStore.putAll(c,
                    "blkWall", 0, "blkEl", 0, "blkBoot", 0,
                    "blkSrv", 0, "blkDur", 0);
            return 0;
        }
        return remaining;
    }

    /**
     * Count one wrong PIN. At the hard level the local data is wiped; otherwise a
     * cooldown may be started and queued for reporting. Returns the cooldown
     * duration (ms) to impose now, or -1 if the wipe was triggered.
     */
    static long registerFail(Context c) {
        // The counter is incremented here and written back in each branch below, together with any
        // cooldown anchors.
        int n = fails(c) + 1;
        Context app = c.getApplicationContext();
        // The hard threshold is decided by Pauses. The count is stored before the wipe starts;
        // callers receive -1 and must not start a cooldown.
        if (Pauses.hard(n)) {
            LockStore.put(c, "fails", n);
            wipeAfterFails(app);
            return -1;
        }
        // A zero duration means this attempt carries no cooldown, and only the counter is saved.
        long dur = Pauses.pauseMs(n);
        if (dur > 0) {
            long srvNow = serverNow(c);
            // Anchors the cooldown on the wall clock, the elapsed clock, the boot count and (when
            // known) the server clock, so blockRemaining can keep it across clock changes and
            // reboots. pendingBlocked queues the server report.
            LockStore.putAll(c,
                    "fails", n,
                    "blkWall", System.currentTimeMillis(),
                    "blkEl", LockStore.elapsed(),
                    "blkBoot", LockStore.bootCount(c),
                    "blkDur", dur,
                    "blkSrv", srvNow > 0 ? srvNow + dur : 0,
                    "pendingBlocked", true);
            // Sent from the IO pool with the application context, so the network call stays off
            // the caller's thread.
            IO.execute(() -> flushBlocked(app));
        } else {
            LockStore.put(c, "fails", n);
        }
        return dur;
    }

    static void resetFails(Context c) {
        LockStore.putAll(c, "fails", 0,
                "blkWall", 0, "blkEl", 0, "blkBoot", 0, "blkSrv", 0,
                "blkDur", 0);
    }

    /** After 20 wrong PINs: wipe local data and sign out. Force re-login. */
    private static void wipeAfterFails(Context c) {
        // Runs entirely on IO because it makes a network call and wipes storage. The toast is
        // posted back to the main thread at the end.
        IO.execute(() -> {
            // Best-effort server-side notification.
            JSONObject body = new JSONObject();
            try {
                body.put("installId", LockStore.installId(c));
                body.put("stage", "wiped");
            } catch (Exception ignored) {}
            // The server is notified only when a session is definitely present, but the local wipe
            // below runs either way.
            if (LockApi.hasSession() == Boolean.TRUE) {
                LockApi.call("POST", "/blocked", body, DeviceKey.get(c));
            }
            Wipe.all(c, "pin20");
            // Toasts must be shown from the main thread. The try block keeps a failing toast from
            // breaking anything else.
            MAIN.post(() -> {
                try {
                    Toast.makeText(c, "20 раз подряд неверный ПИН — данные crmapp на телефоне стёрты. Войдите заново.", Toast.LENGTH_LONG).show();
                } catch (Exception ignored) {}
            });
        });
    }

    /* ====================================================================
     *  MainActivity integration points.
     * ================================================================== */

    /**
     * Remembers the activity and host, registers the SCREEN_OFF receiver once
     * per process and applies the recents policy. Does NOT attach UI — that is
     * {@link #onStart}'s job.
     */
    public static void attach(AppCompatActivity act, Host h) {
        // Always replaced, even when the receiver is already registered, so the latest activity
        // and host win.
        actRef = new WeakReference<>(act);
        host = h;
        if (!receiverOn) {
            receiverOn = true;
            IntentFilter f = new IntentFilter(Intent.ACTION_SCREEN_OFF);
            // Registered on the application context with RECEIVER_NOT_EXPORTED, so it outlives
            // individual activities and takes only system-delivered broadcasts.
            ContextCompat.registerReceiver(
                    act.getApplicationContext(),
                    new BroadcastReceiver() {
                        @Override public void onReceive(Context ctx, Intent intent) {
                            if (!Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) return;
                            // This only arms the flag. The overlay appears on the next onStart,
                            // through lockedNow.
                            if (enabled(ctx) && screenOff(ctx)) {
                                locked = true;
                            }
                        }
                    },
                    f,
                    ContextCompat.RECEIVER_NOT_EXPORTED);
        }
        applyRecents(act);
    }

    /**
     * Called from {@code MainActivity.onStart}. If the timer expired
     * while we were out in the background, present the lock view.
     */
    public static void onStart(AppCompatActivity act) {
        actRef = new WeakReference<>(act);
        // The overlay belongs to an older activity instance, for example after recreation, and
        // cannot be reused in the new window.
        if (view != null && view.act != act) {
            // Activity recreated under the old overlay; drop the stale view.
            LockView v = view; view = null;
            v.cancelFlow();
            // Re-locks so the new activity shows an unlock flow instead of silently losing the
            // lock.
            if (enabled(act)) locked = true;
        }
        // Shared mode: dismiss overlay immediately and do not present anything.
        if (SharedMode.on(act)) {
            // Cancels any running flow before removing it, so callbacks waiting on the overlay are
            // not left pending.
            if (view != null) { view.cancelFlow(); hideNow(act); }
            return;
        }
        // Timer-based lock. Zero bgAt means "not in background" (cold start is
        // handled via the `locked = true` default).
        long awayMs = (bgAt > 0) ? (LockStore.elapsed() - bgAt) : -1;
        // awayMs on the line above is taken before bgAt is cleared: it is the background
        // duration in ms, or -1 when the app was not backgrounded. It is handed to forUnlock.
        boolean mustLock = lockedNow(act);
        // Cleared after lockedNow has read it, so later checks while in the foreground do not
        // count the old background time again.
        bgAt = 0;
        if (mustLock) {
            locked = true;
            // An unlock flow that is already showing is kept. A verify or setup flow is cancelled
            // and replaced, because unlocking takes priority.
            if (view == null || !view.isUnlockFlow()) {
                if (view != null) view.cancelFlow();
                show(act, LockView.forUnlock(act, awayMs));
            }
        }
        applyRecents(act);
        // Throttled server refresh on start.
        refresh(act, false);
    }

    public static void onResume(AppCompatActivity act) {
        if (view != null) view.onResumed();
    }

    public static void onStop(AppCompatActivity act) {
        // Rotation and other configuration changes do not count as going to the background, so
        // they do not start the inactivity timer.
        if (act.isChangingConfigurations()) return;
        bgAt = LockStore.elapsed();
        if (view != null) view.onStopped();
    }

    public static boolean onBack(AppCompatActivity act) {
        if (view == null) return false;
        // If the overlay handles Back itself, for example to step back inside a flow, that is all.
        // Otherwise the whole task goes to the background, so Back never reveals the content
        // beneath the overlay.
        if (view.onBack()) return true;
        act.moveTaskToBack(true);
        return true;
    }

    /**
     * True whenever an overlay of any kind is owned, not only an unlock flow.
     */
    public static boolean showing() { return view != null; }

    /**
     * Either locked by timer, or an unlock flow is currently active — queue
     * the target so it opens *after* verification. Returns true if queued.
     */
    public static boolean deferPath(Context c, String path) {
        // The same condition as closedForVault's locked branch. A second deferral overwrites the
        // first, and only the newest path opens after unlock.
        if (lockedNow(c) || (view != null && view.isUnlockFlow())) {
            pendingPath = path;
            return true;
        }
        return false;
    }

    /**
     * Called after each page (re-)load in the WebView. Cheap: inspect
     * the session cookie and force a refresh when it changed.
     */
    public static void onPageLoaded(AppCompatActivity act, String url) {
        // Only pages under the app's own site prefix are inspected; other URLs and null are
        // ignored.
        if (url == null || !url.startsWith("https://crm.example/")) return;
        if (SharedMode.on(act)) return;
        String cookie = LockApi.sessionCookie();
        if (cookie == null) return;
        String sig = sha(cookie);
        // lastCookieSig is updated inside refresh, not here, so the next page load compares
        // against the session that was last refreshed.
        boolean cookieChanged = !sig.equals(lastCookieSig);
        // Always (re)pull identity when no user bound — covers fresh install.
        boolean needIdentity = LockStore.str(act, "userKey").isEmpty();
        // A forced refresh bypasses the two-minute throttle in refresh.
        if (cookieChanged || needIdentity) refresh(act, true);
    }

    /* ====================================================================
     *  Overlay lifecycle. Only called from the main thread.
     * ================================================================== */

    static void show(AppCompatActivity act, LockView v) {
        // Any previous overlay is detached first, so at most one overlay is ever attached.
        hideNow(act);
        view = v;
        ViewGroup content = act.findViewById(android.R.id.content);
        if (content == null) return;
        // FLAG_SECURE keeps the window out of screenshots while the overlay is up. hideNow later
        // hands the window flags back to Protect.apply.
        act.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        // Hide the WebView subtree from TalkBack while the overlay is up.
        for (int i = 0; i < content.getChildCount(); i++) {
            // This hides the existing content from accessibility services while the overlay is up;
            // hideNow restores it to AUTO.
            content.getChildAt(i).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        }
        content.addView(v, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        v.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        // The overlay is raised above the WebView and takes focus before attached() is called on
        // it.
        v.bringToFront();
        v.requestFocus();
        v.attached();
    }

    static void hideNow(AppCompatActivity act) {
        // The field is cleared before detaching, so anything called from detached() already sees
        // that no overlay is showing.
        LockView v = view; view = null;
        if (v != null) {
            v.detached();
            ViewParent p = v.getParent();
            if (p instanceof ViewGroup) ((ViewGroup) p).removeView(v);
        }
        if (act != null) {
            ViewGroup content = act.findViewById(android.R.id.content);
            if (content != null) {
                for (int i = 0; i < content.getChildCount(); i++) {
                    content.getChildAt(i).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
                }
            }
            // Window protection is reapplied from the account settings after the overlay's
            // FLAG_SECURE is no longer needed.
            Protect.apply(act);
        }
    }

    static void hide(LockView v) {
        // Requests from an overlay that has already been replaced are ignored, so they cannot
        // remove the current one.
        if (view != v) return;
        hideNow(v.act);
    }

    static void onUnlocked(LockView v) {
        // State is cleared before hiding: the flag, the background mark and the fail counter with
        // its cooldown anchors.
        locked = false;
        bgAt = 0;
        resetFails(v.act);
        hide(v);
        // Open the path that was deferred while locked.
        String path = pendingPath; pendingPath = null;
        if (path != null && host != null) host.openPath(path);
        // Report the lock state in the background.
        report(v.act.getApplicationContext(), false);
    }

    static void applyRecents(AppCompatActivity act) {
        // setRecentsScreenshotEnabled exists only on API 33 and newer; older devices are left
        // unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            try {
                // The no-screenshots protection drops thumbnails too even when
                // the native app lock itself is off.
                act.setRecentsScreenshotEnabled(!enabled(act) && !Protect.noShots(act)
                        && !SharedMode.on(act));
            } catch (Throwable ignored) {
                // Window policy rejecting recents thumbnail control is non-fatal.
            }
        }
    }

    /** True while the native app lock is armed for this process. */
    public static boolean protectsRecents(Context c) {
        // Kept separate from enabled so callers outside the package can ask the same question.
        return enabled(c);
    }

    /**
     * True when the lock is off, or when it is on and the app is currently
     * locked or an unlock flow is showing.
     */
    public static boolean closedForVault(Context c) {
        // Returns true when the lock is off, so only an enabled, unlocked, flow-free state returns
        // false.
        if (!enabled(c)) return true;
        return lockedNow(c) || (view != null && view.isUnlockFlow());
    }

    /**
     * Forget this account/device protection state before entering a shared
     * account: the overlay is dismissed and the stored protection is reset.
     */
    public static void forgetForShared(AppCompatActivity act) {
        // The flow is cancelled before the overlay is removed, so pending Done callbacks are not
        // left hanging.
        if (view != null) { view.cancelFlow(); hideNow(act); }
        LockStore.resetProtection(act);
        // Unlocks the process along with the stored reset, so the shared account does not meet a
        // leftover overlay.
        locked = false;
        pendingPath = null;
        applyRecents(act);
    }

    /**
     * Clear process-local protection state for remote-wipe or manual data
     * clearing.
     */
    public static void wipeLocal(Context c) {
        // Safe to call from a background thread: storage is reset at once and the overlay teardown
        // is posted to the main thread.
        LockStore.resetProtection(c.getApplicationContext());
        locked = false;
        pendingPath = null;
        // Clearing the signature makes the next page load count as a new session and refresh
        // again.
        lastCookieSig = null;
        MAIN.post(AppLock::dropView);
    }

    private static void dropView() {
        // view is read inside the posted task, so the overlay current at that moment is the
        // one removed.
        LockView v = view;
        if (v != null) { v.cancelFlow(); hideNow(v.act); }
    }

    /** Re-apply recents policy and re-evaluate after account-protection changes. */
    public static void onProtect(AppCompatActivity act) {
        applyRecents(act);
        // Runs immediately on the calling thread, so the new protection state may prompt for PIN
        // setup.
        evaluate();
    }

    /* ====================================================================
     *  Internal entry points used by LockView (package-private).
     * ================================================================== */

    static AppCompatActivity activity() { return actRef.get(); }

    static void verify(AppCompatActivity act, String title, Done done) {
        // With the lock off there is nothing to verify, and the callback succeeds at once without
        // showing anything.
        if (!enabled(act)) { done.done(true); return; }
        show(act, LockView.forVerify(act, title, done));
    }

    static void setup(AppCompatActivity act, String title, Done done) {
        // Setup shows regardless of the enabled state, because enabling happens only in
        // onSetupDone.
        show(act, LockView.forSetup(act, title, done));
    }

    static void changePin(AppCompatActivity act, Done done) {
        show(act, LockView.forChange(act, done));
    }

    /** Called from LockView after a successful PIN set. */
    static void onSetupDone(Context c) {
        // A newly set PIN counts as an unlock for this session.
        locked = false;
        bgAt = 0;
        // minutes(c) writes the snapped and capped value, so an invalid or missing stored value is
        // fixed here.
        LockStore.putAll(c,
                "enabled", true,
                "minutes", minutes(c));
        AppCompatActivity act = activity();
        if (act != null) applyRecents(act);
        // Forced, so the new state is sent even within the 24-hour throttle.
        report(c.getApplicationContext(), true);
        // Offer the personalization question right after the PIN is set.
        Host h = host;
        // The question is offered only when a host exists and it has not been answered yet.
        if (h != null && !PinQuestion.personalDone(c)) {
            PinQuestion.offerAfterPin(h::openPath);
        }
    }

    /** Called from LockView on disable. */
    static void disable(Context c) {
        // The PIN is removed first, so enabled() is false right away even before the flags below
        // are written.
        Pin.clear(c);
        LockStore.putAll(c,
                "enabled", false,
                "method", "pin",
                "screenOff", false);
        // A disabled lock keeps no fail count and no cooldown.
        resetFails(c);
        // Turned off by the user: the setup prompt is not offered again.
        markAsked(c, LockStore.str(c, "userKey"));
        AppCompatActivity act = activity();
        if (act != null) applyRecents(act);
        report(c.getApplicationContext(), true);
    }

    /**
     * Logout = clear WebView cookies + local protection state, dismiss the
     * overlay, then navigate to /login.
     */
    static void logout(LockView v) {
        try {
            CookieManager cm = CookieManager.getInstance();
            // Removes every WebView cookie and flushes the store, so the session is gone before
            // the login page loads.
            cm.removeAllCookies(null);
            cm.flush();
        } catch (Throwable ignored) {}
        // Clear everything tied to the previous identity — userKey included.
        LockStore.resetProtection(v.act);
        locked = false;
        pendingPath = null;
        // hide only removes the overlay if v is still the current one.
        hide(v);
        Host h = host;
        // Navigates to login last, once storage and the overlay have been cleared.
        if (h != null) h.openPath("/login");
    }

    /* ====================================================================
     *  Server sync. All network ops go through {@link #IO}.
     * ================================================================== */

    private static String sha(String s) {
        try {
            // Keeps the first 8 bytes of the SHA-256 digest as 16 hex characters, enough to tell
            // sessions apart. Any failure returns an empty string.
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] b = md.digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 8; i++) sb.append(String.format("%02x", b[i]));
            return sb.toString();
        } catch (Exception e) { return ""; }
    }

    /**
     * Throttled pull of protection + policy.
     * Runs on {@link #IO}; applies results on the main thread.
     */
    static void refresh(AppCompatActivity act, boolean force) {

        Context appCtx = act.getApplicationContext();
        if (SharedMode.on(appCtx)) return;
        String cookie = LockApi.sessionCookie();
        if (cookie == null) return; // not logged in
        String sig = sha(cookie);
        long now = LockStore.elapsed();
        // Example: the same cookie refreshed 60000 ms ago skips the network and only runs
        // evaluate; at 120000 ms or more, or with force set, the server is called.
        if (!force && sig.equals(lastCookieSig) && lastRefresh > 0 && now - lastRefresh < 120_000) {
            // Same session within 2 min — skip the network.
            MAIN.post(AppLock::evaluate);
            return;
        }
        // Both are set before the request starts, so further calls during the request fall into
        // the throttled branch.
        lastRefresh = now;
        lastCookieSig = sig;
        IO.execute(() -> {
            // A GET on the base path, with no body, returns identity, protection and policy.
            LockApi.Res r = LockApi.call("GET", "", null);
            // Record the server time so "server now" can be derived later,
            // even if the phone's wall clock is wrong/changed.
            if (r.serverDate > 0) {
                // The elapsed time and boot count are recorded next to the server's date, which is
                // the anchor serverNow and blockRemaining rely on.
                LockStore.putAll(appCtx,
                        "srvMs", r.serverDate,
                        "srvEl", LockStore.elapsed(),
                        "srvBoot", LockStore.bootCount(appCtx));
            }
            // A failed response leaves the stored identity unchanged, but the queued block report
            // and the state report still run.
            if (r.ok()) applyIdentity(appCtx, r.json);
            flushBlocked(appCtx);
            report(appCtx, false);
            MAIN.post(() -> {
                AppCompatActivity a = activity();
                // Protection is reapplied only after a successful answer; evaluate runs either
                // way.
                if (a != null && r.ok()) {
                    Protect.apply(a);
                    Protect.checkRoot(a);
                    applyRecents(a);
                }
                evaluate();
                // Re-render the lock view header with the fresh data.
                LockView lv = view;
                if (lv != null) lv.refreshHeader();
            });
        });
    }

    /** Persist server protection fields into LockStore. */
    private static void applyIdentity(Context c, JSONObject j) {
        String userKey = j.optString("userKey", "");
        // User keys are 16-64 lowercase hex characters; ignore anything else.
        if (!userKey.matches("^[a-f0-9]{16,64}$")) return;
        String prev = LockStore.str(c, "userKey");
        // The first key on a device (prev empty) is simply stored. A different key resets the
        // previous user's protection, unlocks the process and takes down its overlay.
        if (!prev.isEmpty() && !prev.equals(userKey)) {
            // New user on the same device → reset the previous protection first.
            LockStore.resetProtection(c);
            locked = false;
            MAIN.post(AppLock::dropView);
        }
        Protect.save(c, j.optJSONObject("protect"));
        JSONObject pol = j.optJSONObject("policy");
        JSONObject rec = j.optJSONObject("recover");
        StringBuilder requiredByText = new StringBuilder();
        JSONArray requiredBy = (pol != null) ? pol.optJSONArray("requiredBy") : null;
        if (requiredBy != null) {
            // At most five entries, each clipped on its own, one per line; the joined text is then
            // cut to 300 characters.
            for (int i = 0; i < Math.min(requiredBy.length(), 5); i++) {
                if (i > 0) requiredByText.append('\n');
                requiredByText.append(clip(requiredBy.optString(i, ""), 300));
            }
        }
        // As in maxMinutes, any value other than 1, 5 or 15 is stored as 0 (no cap).
        int cap = (pol != null) ? pol.optInt("maxMinutes", 0) : 0;
        // Every text field is clipped to a fixed length after its control characters are removed.
        // Missing or JSON-null recovery contacts are stored as empty strings.
        LockStore.putAll(c,
                "userKey", userKey,
                "name",     clip(j.optString("name", ""), 60),
                "initials", clip(j.optString("initials", ""), 3),
                "role",     clip(j.optString("role", ""), 30),
                "place",    clip(j.optString("place", ""), 60),
                "required", pol != null && pol.optBoolean("required", false),
                "maxMinutes", (cap == 1 || cap == 5 || cap == 15) ? cap : 0,
                "requiredBy", requiredByText.length() > 300 ? requiredByText.substring(0, 300) : requiredByText.toString(),
                // Recovery contacts as served by the server.
                "recBot",   (rec != null && !rec.isNull("bot"))   ? clip(rec.optString("bot", ""), 40)  : "",
                "recEmail", (rec != null && !rec.isNull("email")) ? clip(rec.optString("email", ""), 80) : "");
        // Enabling needs a PIN, so a required lock without a PIN is left to evaluate, which
        // prompts for setup.
        if (required(c) && Pin.has(c) && !LockStore.flag(c, "enabled")) {
            // Server forced lock, already have PIN — enable silently.
            LockStore.put(c, "enabled", true);
        }
        // Re-snap minutes to the effective value under the new cap.
        if ((int) LockStore.num(c, "minutes") != minutes(c)) {
            // Example: a stored 15 under a new cap of 5 is rewritten as 5.
            LockStore.put(c, "minutes", minutes(c));
        }
    }

    private static String clip(String s, int n) {
        if (s == null) return "";
        // Each control character becomes a space, for example a newline, so multi-line server text
        // stays on one line before trimming and cutting.
        String t = s.replaceAll("[\\p{Cntrl}]", " ").trim();
        return t.length() > n ? t.substring(0, n) : t;
    }

    /**
     * Run once a fresh server answer is in. Enable the lock when it is required
     * and a PIN exists, or prompt for PIN setup when no PIN exists yet (always
     * when required, otherwise once per user key).
     */
    private static void evaluate() {
        AppCompatActivity act = activity();
        // No prompt is shown over an existing overlay or in a finishing activity.
        if (act == null || view != null || act.isFinishing()) return;
        if (SharedMode.on(act)) return;
        if (SharedMode.showing()) return; // shared chooser owns the screen
        // Only a definite TRUE session proceeds; an unknown state waits for a later evaluation.
        if (LockApi.hasSession() != Boolean.TRUE) return;
        String userKey = LockStore.str(act, "userKey");
        if (userKey.isEmpty()) return;
        // With a PIN saved, nothing is shown: a disabled lock is only re-enabled when required.
        if (Pin.has(act)) {
            // When the server requires the app PIN, re-enable a disabled lock.
            if (!enabled(act) && required(act)) {
                LockStore.put(act, "enabled", true);
            }
            return;
        }
        boolean forced = required(act);
        if (!forced) {
            // Ask once per user key.
            String asked = LockStore.str(act, "askedKeys");
            // Commas wrap both sides so only whole keys match. Example: asked "ab,cd" becomes
            // ",ab,cd,", which contains ",cd," but not ",c,".
            if (("," + asked + ",").contains("," + userKey + ",")) return;
        }
        // A null title is passed when setup is forced, and a dismiss label otherwise. An
        // unsuccessful setup records the key, as disable does, so the user is not asked again.
        setup(act, forced ? null : "Позже", success -> {
            if (!success) markAsked(act, userKey);
        });
    }

    /** Records userKey in askedKeys, so the setup prompt is not offered to that user again. */
    private static void markAsked(Context c, String userKey) {
        String asked = LockStore.str(c, "askedKeys");
        if (!userKey.isEmpty() && !("," + asked + ",").contains("," + userKey + ","))
            LockStore.put(c, "askedKeys", (asked.isEmpty() ? "" : asked + ",") + userKey);
    }

    /**
     * POST full protection state to the server. Throttled with a
     * signature check (skip when nothing changed and not forced).
     */
    static void report(Context c, boolean force) {
        IO.execute(() -> {
            // Without a definite session nothing is sent and the throttle marks stay unchanged.
            if (LockApi.hasSession() != Boolean.TRUE) return;
            boolean enabled = enabled(c);
            String bio = Bio.kind(c);
            String meth = method(c);
            int mins = minutes(c);
            boolean scr = screenOff(c);
            // Include userKey + app version so a user or version change
            // triggers a fresh report even within the 24h throttle window.
            String ver = BuildConfig.VERSION_NAME;
            // Any change in these values produces a new signature, which bypasses the 24-hour
            // throttle.
            String sig = enabled + "|" + meth + "|" + bio + "|" + mins + "|" + scr
                    + "|" + ver + "|" + LockStore.str(c, "userKey");
            long last = LockStore.num(c, "reportedAt");
            long now = System.currentTimeMillis();
            // The report is skipped only when it is not forced, nothing changed and a successful
            // report was made less than 24 hours ago.
            if (!force && sig.equals(LockStore.str(c, "reportSig"))
                    && now - last < 24 * 60 * 60 * 1000L && last > 0) return;
            JSONObject j = new JSONObject();
            try {
                j.put("installId", LockStore.installId(c));
                j.put("enabled", enabled);
                // Method, biometric kind and minutes are sent as JSON null when the lock is off.
                j.put("method", enabled ? meth : JSONObject.NULL);
                boolean bioOn = enabled && "bio".equals(meth);
                j.put("bioKind", bioOn ? bio : JSONObject.NULL);
                j.put("minutes", enabled ? mins : JSONObject.NULL);
                j.put("screenOff", enabled && scr);
                j.put("model", Build.MANUFACTURER + " " + Build.MODEL);
                j.put("appVersion", ver);
            } catch (Exception ignored) {}
            LockApi.Res r = LockApi.call("POST", "", j);
            // Marks are saved only after success, so a failed report is retried on the next call.
            if (r.ok()) {
                LockStore.putAll(c, "reportSig", sig, "reportedAt", System.currentTimeMillis());
            }
        });
    }

    /**
     * Deliver a queued "pause" block report if a session exists.
     * Safe to call from any background thread.
     */
    static void flushBlocked(Context c) {
        // Returns early when nothing is queued or no definite session exists; the queue is kept
        // for a later call.
        if (!LockStore.flag(c, "pendingBlocked")) return;
        if (LockApi.hasSession() != Boolean.TRUE) return;
        long wallSaved = LockStore.num(c, "blkWall");
        // An unconfirmed block older than 24h is dropped.
        if (wallSaved > 0 && System.currentTimeMillis() - wallSaved > 24L * 60 * 60 * 1000) {
            LockStore.put(c, "pendingBlocked", false);
            return;
        }
        JSONObject j = new JSONObject();
        try {
            j.put("installId", LockStore.installId(c));
            // This queue is only for local cooldowns. Full wipes are reported by
            // AppLock.wipeAfterFails() directly.
            j.put("stage", "pause");
        } catch (Exception ignored) {}
        // The device key is passed as the extra argument named idem.
        String idem = DeviceKey.get(c);
        LockApi.Res r = LockApi.call("POST", "/blocked", j, idem);
        // Successful delivery, a contract rejection, or a rate limit clears
        // the queue; other failures keep it alive.
        if (r.ok() || r.code == 400 || r.code == 429) {
            LockStore.put(c, "pendingBlocked", false);
        }
    }

    /** Callback for lock flows. */
    interface Done { void done(boolean ok); }

    /** Ask the server to send the app-PIN reset code via the bot or email.
     *  Blocking network call. Returns {error, null} on failure or {null, sentTo}
     *  on success. Server error codes are translated so the UI never shows them. */
    static String[] recoverStart(Context c, String channel) {
        JSONObject body = new JSONObject();
        try { body.put("step", "start"); body.put("installId", LockStore.installId(c)); body.put("channel", channel); } catch (Exception ignore) {}
        // This call blocks, so callers must run it off the main thread.
        LockApi.Res r = LockApi.call("POST", "/recover", body);
        // A code of 0 means no response arrived, which is reported as a connection problem.
        if (r.code == 0) return new String[] { "Нет соединения с crmapp.example — проверьте интернет.", null };
        // When the server omits sentTo, a default label for the chosen channel is used.
        if (r.ok()) return new String[] { null, r.json.optString("sentTo", "email".equals(channel) ? "почту" : "бот") };
        // Known error codes map to fixed messages; any other error gets the generic one.
        switch (r.error()) {
            case "no_channel": return new String[] { "email".equals(channel) ? "Почта не указана в аккаунте." : "Бот не подключён или не ответил — попробуйте почту.", null };
            case "rate": return new String[] { "Код уже отправлен — подождите несколько минут.", null };
            case "auth": return new String[] { "Вход в кабинет истёк — выйдите и войдите заново по паролю.", null };
            case "session_mode": return new String[] { "Открыт демо-режим или просмотр — выйдите из него.", null };
            default: return new String[] { "Не получилось отправить код — попробуйте позже.", null };
        }
    }

    /** Verify the reset code with the server. Returns null on success or
     *  a human error message mapped from the server's error codes. */
    static String recoverVerify(Context c, String code) {
        JSONObject body = new JSONObject();
        try { body.put("step", "verify"); body.put("installId", LockStore.installId(c)); body.put("code", code); } catch (Exception ignore) {}
        // This call blocks like recoverStart, and code 0 again means no response.
        LockApi.Res r = LockApi.call("POST", "/recover", body);
        if (r.code == 0) return "Нет соединения с crmapp.example — проверьте интернет.";
        if (r.ok()) return null;
        switch (r.error()) {
            case "tries": return "Слишком много попыток — отправьте новый код.";
            case "expired": return "Код устарел — отправьте новый.";
            case "rate": return "Слишком часто — подождите несколько минут.";
            // Any unrecognized error is shown as a wrong code.
            default: return "Неверный код — проверьте сообщение.";
        }
    }
}
