/*
 * Runs shared-device mode: a full-screen overlay over the main WebView lets a staff member pick
 * themselves and enter a PIN, and the resulting session lives only in static fields of this
 * process. Activity lifecycle calls (attach, onStart, onStop, onBack, touch) decide which overlay
 * is shown and drive a main-thread timer that ends the session once the return interval passes
 * without touches. Login stores the member key, name and a vault key, then opens a pending path or
 * claims a pending call; leaving zeroes the key, expires session cookies and returns to the
 * picker. Per-member PIN blobs, failure streaks and pauses live in DevStore member records, and
 * the roster is refreshed on the IO executor with results applied on the main thread.
 */
package ru.elletix.app.shared;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.elletix.app.calls.Nav;
import ru.elletix.app.lock.PinQuestion;
import ru.elletix.app.vault.VaultKeys;

/**
 * Режим общего рабочего устройства: выбор сотрудника, сессия в памяти
 * процесса и таймер возврата к экрану выбора.
 */
public final class SharedMode {

    /**
     * All state is static; the class is never instantiated.
     */
    private SharedMode() {}

    /** Мост к WebView главного экрана. */
    private static Host host;

    /**
     * Implemented by the main screen and stored by attach; login, leave, enter and exit use it to
     * reach the WebView and to navigate, and every use checks for null because it stays null until
     * attach runs.
     */
    public interface Host {
        WebView webView();

        /** Перейти на путь в WebView. */
        void openPath(String path);
    }

    static Host host() { return host; }

    /**
     * IO runs network and storage work (roster fetch, failure reports, call claims, device
     * registration) two tasks at a time; results come back through MAIN because the overlay and
     * the WebView are only touched on the main thread.
     */
    static final ExecutorService IO = Executors.newFixedThreadPool(2);
    static final ExecutorService CPU = Executors.newSingleThreadExecutor();
    static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** Слабая ссылка — SharedMode не держит Activity, иначе она течёт при пересоздании. */
    private static WeakReference<AppCompatActivity> actRef = new WeakReference<>(null);

    /** Текущий экран поверх WebView (выбор сотрудника, ПИН и т. п.). */
    private static SharedView view;

    /** Ключ хранилища вошедшего сотрудника — только в памяти. */
    private static byte[] vaultExtra;
    /** Ключ активного входа — в памяти, не на диске. */
    private static volatile String curKey;
    /**
     * Meaningful only while curKey is set; currentName returns null instead of this value when
     * there is no session.
     */
    private static String curName = "";
    /** Куда вести после ПИНа. */
    private static String pendingPath;
    /** Звонок, который нужно закрепить за сотрудником после входа. */
    private static String pendingCall;

    /**
     * lastTouch and curSince are DevStore.elapsed() readings, both set to the same instant at
     * login; touch moves lastTouch forward, and both feed SharedRules.returnLeft.
     */
    private static long lastTouch;
    private static long curSince;
    /**
     * Set through setRootBlocked; while true, showWho does nothing and onStart shows only the
     * rooted lock screen.
     */
    private static boolean rootBlocked;

    /**
     * One shared Runnable instance, so removeCallbacks cancels exactly the pending tick before a
     * new one is posted; a fresh lambda each time would leave older ticks queued.
     */
    private static final Runnable timer = SharedMode::checkTimer;

    // ── Флаг и состояние ────────────────────────────────────────────────────

    public static boolean on(Context c) {
        // Reads through the application context so the answer does not depend on which Activity
        // asks.
        return DevStore.flag(c.getApplicationContext(), "shared");
    }

    static AppCompatActivity activity() { return actRef.get(); }

    public static boolean showing() { return view != null; }

    static int returnMin(Context c) {
        // The stored number goes through SharedRules.returnMin here, the same call saveRoster
        // applies to the server policy before storing it.
        return SharedRules.returnMin((int) DevStore.num(c, "returnMin"));
    }

    // ── Сессия ──────────────────────────────────────────────────────────────

    static boolean live() {
        // Without a member key there is no session to measure.
        if (curKey == null) return false;
        AppCompatActivity a = activity();
        // When no Activity is alive to read settings from, a return interval of 10 is assumed, the
        // same default saveRoster stores.
        long left = SharedRules.returnLeft(a != null ? returnMin(a) : 10,
            lastTouch, curSince, DevStore.elapsed());
        // Only an exact 0 from returnLeft means expired; a negative value counts as live, and
        // checkTimer rechecks that case after a minute.
        return left != 0;
    }

    static long leftMs(Context c) {
        // Same calculation as live, but with the stored interval and the raw remainder returned.
        if (curKey == null) return 0;
        return SharedRules.returnLeft(returnMin(c), lastTouch, curSince,
            DevStore.elapsed());
    }

    static String currentName() { return curKey != null ? curName : null; }

    /** Холодный старт процесса. Сессия не живёт между процессами. */
    public static void coldStart(Context c) {
        // Only on shared devices: clearing curKey forces the picker, and the cookies are expired
        // so the WebView cannot resume the previous member's server session.
        if (!on(c)) return;
        curKey = null;
        expireSessionCookie();
    }

    // ── Жизненный цикл экрана ───────────────────────────────────────────────

    public static void attach(AppCompatActivity a, Host host) {
        // Protect.apply runs before any overlay is shown; the picker appears only when shared mode
        // is on and nobody is logged in, and the root check runs last regardless of the flag.
        actRef = new WeakReference<>(a);
        SharedMode.host = host;
        Protect.apply(a);
        if (on(a)) {
            applyUa(host.webView(), true);
            if (curKey == null) showWho(a, false);
        }
        Protect.checkRoot(a);
    }

    public static void onStart(AppCompatActivity a) {
        // The weak reference is refreshed on every start, since a recreated Activity is a new
        // object.
        actRef = new WeakReference<>(a);
        // Экран, привязанный к прежней Activity (после пересоздания), отцепляем.
        if (view != null && view.act != a) {
            // The overlay remembers its Activity in view.act; after recreation it must be
            // detached, otherwise showWho and the branches below would treat a view on a dead
            // window as current.
            SharedView old = view;
            view = null;
            old.detached();
        }

        Protect.apply(a);

        // The root block wins over everything else, even when the shared flag is off.
        if (rootBlocked) {
            // Устройство с root: только экран блокировки, таймер не нужен.
            if (view == null) show(a, SharedView.rooted(a));
            return;
        }
        if (!on(a)) return;

        // Three cases: an expired session is ended (leave also shows the picker); no session and
        // no overlay shows the picker; an existing overlay is told it resumed. A live session
        // without an overlay simply continues.
        if (curKey != null && !live()) {
            // Время возврата истекло, пока экран был закрыт.
            leave(a, /*timedOut=*/ false);
        } else if (curKey == null && view == null) {
            showWho(a, false);
        } else if (view != null) {
            view.onResumed();
        }
        // Removing first keeps one pending tick however often onStart runs; the first check comes
        // 15 s later.
        MAIN.removeCallbacks(timer);
        MAIN.postDelayed(timer, 15000);
    }

    public static void onStop(AppCompatActivity a) {
        // При смене конфигурации Activity сразу вернётся — таймер не трогаем.
        if (a.isChangingConfigurations()) return;
        // Stopping cancels the tick; expiry that happens while stopped is caught by the live()
        // check in onStart.
        MAIN.removeCallbacks(timer);
        if (view != null) view.onStopped();
    }

    /** Касание продлевает сессию. */
    public static void touch() {
        // Ignored without a session; onLoggedIn sets lastTouch itself at login.
        if (curKey != null) lastTouch = DevStore.elapsed();
    }

    public static boolean onBack(AppCompatActivity a) {
        // Returning false lets the caller handle Back normally when no overlay is shown.
        if (view == null) return false;
        // The overlay gets first chance, for example to step back inside its own flow.
        if (view.onBack()) return true;
        // «Назад» в корне экрана сворачивает приложение; экран остаётся на месте.
        a.moveTaskToBack(true);
        return true;
    }

    private static void checkTimer() {
        AppCompatActivity a = activity();
        // The tick stops rescheduling when the Activity is gone, the mode is off or nobody is
        // logged in; onStart and onLoggedIn start it again.
        if (a == null || !on(a) || curKey == null) return;
        long left = SharedRules.returnLeft(returnMin(a), lastTouch, curSince,
            DevStore.elapsed());
        if (left == 0) {
            leave(a, /*timedOut=*/ false);
            return;
        }
        // Next tick: a negative remainder rechecks after 60 s; otherwise the remainder is clamped
        // to 1–30 s, e.g. 200000 → 30000, 12000 → 12000, 400 → 1000.
        MAIN.postDelayed(timer, left < 0 ? 60_000 :
            Math.max(1000, Math.min(left, 30_000)));
    }

    // ── Один экран на всех ──────────────────────────────────────────────────

    static void show(AppCompatActivity a, SharedView v) {
        // Only one overlay exists at a time; the previous one is detached and removed before the
        // new one is recorded.
        hideNow(a);   // прежний экран убираем, прежде чем показать новый
        view = v;
        ViewGroup host = a.findViewById(android.R.id.content);
        if (host == null) return;

        // FLAG_SECURE is added whenever an overlay is shown; hideNow leaves the window flags to
        // Protect.apply afterwards.
        a.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        // Основное дерево скрываем от служб доступности, пока поверх наш экран.
        for (int i = 0; i < host.getChildCount(); i++) {
            host.getChildAt(i).setImportantForAccessibility(
                View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        }
        // -1 is MATCH_PARENT for both dimensions, so the overlay covers the whole content area and
        // sits above the WebView.
        host.addView(v, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        v.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        v.bringToFront();
        v.requestFocus();
        // attached() is called last, once the view is in the hierarchy and focused.
        v.attached();
    }

    static void hideNow(AppCompatActivity a) {
        SharedView old = view;
        // view is cleared before detached() runs, so code triggered from detached() sees no
        // current overlay.
        view = null;
        if (old != null) {
            old.detached();
            if (old.getParent() instanceof ViewGroup)
                ((ViewGroup) old.getParent()).removeView(old);
        }
        if (a != null) {
            ViewGroup host = a.findViewById(android.R.id.content);
            // Resets accessibility on every child of the content area, undoing what show set; the
            // overlay itself is already removed at this point.
            if (host != null) for (int i = 0; i < host.getChildCount(); i++)
                host.getChildAt(i).setImportantForAccessibility(
                    View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
            Protect.apply(a);
        }
    }

    static void hide(SharedView v) {
        // A stale overlay that was already replaced cannot hide the current one.
        if (view != v) return;
        hideNow(v.act);
    }

    // ── Кто на смене ────────────────────────────────────────────────────────

    static void showWho(AppCompatActivity a, boolean claim) {
        if (rootBlocked) return;
        // An existing picker on the same Activity is reused and only its claim mode changes;
        // anything else is replaced with a new picker.
        if (view == null || view.act != a || !view.isWho()) {
            show(a, SharedView.who(a, claim));
        } else {
            view.setClaim(claim);
        }
        // The roster is refreshed every time the picker is requested, whether or not a new view
        // was created.
        loadRoster(a);
    }

    // ── Вход ────────────────────────────────────────────────────────────────

    static void onLoggedIn(SharedView v, String key, String name, byte[] token,
                           boolean newDevice) {
        AppCompatActivity a = v.act;
        // curKey is set first so touch and live work for everything below; lastTouch and curSince
        // share one reading so the full interval counts from login.
        curKey = key;
        curName = name != null ? name : "";
        lastTouch = curSince = DevStore.elapsed();
        // The previous key is zeroed in place before being replaced.
        if (vaultExtra != null) java.util.Arrays.fill(vaultExtra, (byte) 0);
        // If Seal.vaultKey throws, login still completes but vaultExtra stays null, so vault
        // access returns null for this session.
        try { vaultExtra = Seal.vaultKey(token); }
        catch (Exception e) { vaultExtra = null; }
        resetFails(a, key);
        hide(v);

        // Вопрос предлагаем только при обычном входе, без отложенного перехода.
        boolean askQuestion = (pendingPath == null && pendingCall == null);
        String path = pendingPath != null ? pendingPath : "/home";
        String call = pendingCall;
        // Pending values are cleared before the async work so a later deferPath starts from
        // nothing.
        pendingPath = pendingCall = null;
        final Context ctx = a.getApplicationContext();

        WebView w = host != null ? host.webView() : null;
        // Clearing history keeps Back from reaching pages loaded before this login.
        if (w != null) w.clearHistory();
        if (call != null) {
            // Закрепить звонок в фоне, затем открыть путь.
            // The claim request finishes on an IO thread before the path is opened, and the open
            // is posted back to the main thread.
            IO.execute(() -> { claimCall(ctx, call); MAIN.post(() -> open(path)); });
        } else {
            open(path);
        }
        // The question is offered only on a new device, for an ordinary login, and only if this
        // member has not answered it.
        if (newDevice && askQuestion && !questionDone(ctx, key)) PinQuestion.offerAfterPin(SharedMode::open);

        IO.execute(() -> DeviceReg.register(ctx, true));
        MAIN.removeCallbacks(timer);
        // The timer restarts from login, replacing any tick left from before.
        MAIN.postDelayed(timer, 15000);
    }

    private static void open(String path) {
        // Paths that Nav.safePath rejects (returns null for) become /home; otherwise the original
        // path string is passed on unchanged.
        if (host != null) host.openPath(Nav.safePath(path) != null ? path : "/home");
    }

    // ── Вопрос при входе: отвечен ли уже (отметка у каждого сотрудника) ─────

    static boolean questionDone(Context c, String key) {
        // No member record counts as not answered.
        JSONObject m = DevStore.member(c, key);
        return m != null && m.optBoolean("qDone", false);
    }

    public static void markQuestionDone(Context c) {
        // Uses the current session key; without a session or a member record nothing is stored.
        String key = curKey;
        if (key == null) return;
        JSONObject m = DevStore.member(c, key);
        if (m == null) return;
        try { m.put("qDone", true); } catch (Exception ignored) {}
        DevStore.putMember(c, key, m);
    }

    // ── Уход ────────────────────────────────────────────────────────────────

    static void leave(AppCompatActivity a, boolean timedOut) {
        // Memory state is cleared first, then cookies, then the server is told, the WebView is
        // reset and the picker shown.
        curKey = null;
        curName = "";
        if (vaultExtra != null) java.util.Arrays.fill(vaultExtra, (byte) 0);
        vaultExtra = null;
        pendingPath = pendingCall = null;
        expireSessionCookie();

        final Context ctx = a.getApplicationContext();
        // The leave notice is posted in the background and its result is not checked.
        IO.execute(() -> DevApi.post(ctx, "/shared/leave", null));

        WebView w = host != null ? host.webView() : null;
        if (w != null) {
            w.clearHistory();
            // The load is posted to the WebView's queue, so it runs after clearHistory has
            // returned.
            w.post(() -> w.loadUrl("https://crm.example/login"));
        }
        showWho(a, /*claim=*/ false);
    }

    static void expireSessionCookie() {
        try {
            // Empty values with Max-Age=0 overwrite the session cookies so they expire, and flush
            // writes the change out; any failure is swallowed so callers continue.
            CookieManager cm = CookieManager.getInstance();
            cm.setCookie(Nav.SITE,
                "slot_session=; Max-Age=0; Path=/; Secure; HttpOnly");
            cm.setCookie(Nav.SITE, "slot_mode=; Max-Age=0; Path=/");
            cm.setCookie(Nav.SITE, "slot_salon=; Max-Age=0; Path=/");
            cm.flush();
        } catch (Throwable ignored) { }
    }

    /**
     * Выставляет или снимает метку общего режима в user agent WebView.
     */
    public static void applyUa(WebView w, boolean shared) {
        if (w == null) return;
        try {
            android.webkit.WebSettings s = w.getSettings();
            String cur = s.getUserAgentString();
            String next = SharedRules.uaShared(cur, shared);
            // The setting is written only when SharedRules.uaShared returns a different string,
            // leaving an unchanged agent alone.
            if (next != null && !next.equals(cur)) s.setUserAgentString(next);
        } catch (Throwable ignored) { }
    }

    // ── Постановка на устройство ────────────────────────────────────────────

    static void enter(AppCompatActivity a, JSONObject roster) {
        // Turning the mode on also forgets the app lock and deletes cookies, vault keys and
        // WebView storage before the roster is saved.
        DevStore.putAll(a, "shared", true);
        ru.elletix.app.lock.AppLock.forgetForShared(a);
        expireSessionCookie();
        // Локальное хранилище WebView не очищается вместе с cookie.
        try {
            VaultKeys.destroy(a);
            android.webkit.WebStorage.getInstance().deleteAllData();
        } catch (Throwable ignored) { }
        curKey = null;
        // A null roster keeps whatever roster is already stored.
        if (roster != null) saveRoster(a, roster);
        WebView w = host != null ? host.webView() : null;
        applyUa(w, true);
        Protect.apply(a);

        if (w != null) {
            w.clearHistory();
            w.post(() -> w.loadUrl("https://crm.example/login"));
        }
        showWho(a, /*claim=*/ false);
    }

    static void enterFromServer(Context ctx) {
        // Hops to the main thread to read the current Activity and flag, does nothing if the mode
        // is already on, fetches the configuration on IO and calls enter back on the main thread.
        MAIN.post(() -> {
            AppCompatActivity a = activity();
            if (a == null || on(a)) return;
            IO.execute(() -> {
                DevApi.Res r = DevApi.get(a.getApplicationContext(), "/shared");
                if (r.ok()) MAIN.post(() -> enter(a, r.json));
            });
        });
    }

    static void onWiped(AppCompatActivity a) {
        // Clears only in-memory session state, the overlay and the user-agent mark; stored data is
        // left to the caller.
        curKey = null;
        if (vaultExtra != null) java.util.Arrays.fill(vaultExtra, (byte) 0);
        vaultExtra = null;
        pendingPath = pendingCall = null;
        MAIN.removeCallbacks(timer);
        if (a != null) hideNow(a);
        applyUa(host != null ? host.webView() : null, false);
    }

    // ── Переходы ────────────────────────────────────────────────────────────

    /**
     * Обработать переход на общем устройстве. {@code false} — переход
     * выполняет вызывающий.
     */
    public static boolean deferPath(AppCompatActivity a, String path, String call) {
        // Returning false hands navigation back to the caller, which is also what happens when the
        // mode is off or the device is root-blocked.
        if (!on(a) || rootBlocked) return false;
        // An invalid call id is dropped rather than rejecting the whole navigation.
        if (!SharedRules.okCallId(call)) call = null;
        // With a live session the touch extends it; plain paths go through the caller, while calls
        // are claimed first and then opened.
        if (live()) {
            touch();
            if (call == null) return false;
            final Context ctx = a.getApplicationContext();
            final String cc = call;
            IO.execute(() -> { claimCall(ctx, cc); MAIN.post(() -> open(path)); });
            return true;
        }
        // Старая сессия заканчивается до показа экрана выбора.
        if (curKey != null) leave(a, /*timedOut=*/ false);
        // Kept for onLoggedIn, which opens the path and claims the call after the PIN; the picker
        // is shown in claim mode.
        pendingPath = path;
        pendingCall = call;
        showWho(a, /*claim=*/ true);
        return true;
    }

    private static void claimCall(Context ctx, String call) {
        // Sends the call id as localId in a POST body.
        DevApi.call(ctx, "POST", "/shared/call-claim",
            DevApi.body("localId", call), true, null);
    }

    // ── Хранилище сотрудника ────────────────────────────────────────────────

    /**
     * Ключ хранилища для {@code uid}, если он принадлежит вошедшему сотруднику.
     * Хранилище другого сотрудника — null; прежнее хранилище вошедшего
     * удаляется при смене привязки.
     */
    public static synchronized byte[] vaultExtra(Context c, String uid) {
        // Fields are read once into locals so a concurrent leave cannot change them partway
        // through.
        String key = curKey;
        byte[] extra = vaultExtra;
        if (key == null || extra == null || !live()) return null;
        JSONObject all = DevStore.members(c);
        // A vault id already bound to any other member is refused with null.
        for (Iterator<String> it = all.keys(); it.hasNext(); ) {
            String other = it.next();
            JSONObject o = all.optJSONObject(other);
            if (o != null && !other.equals(key)
                && uid.equals(o.optString("vuid", ""))) return null;
        }
        JSONObject m = DevStore.member(c, key);
        if (m == null) return null;
        String bound = m.optString("vuid", "");
        // A new id replaces the binding, and the file of the previously bound id is dropped first.
        if (!uid.equals(bound)) {
            if (!bound.isEmpty()) VaultKeys.dropFile(c, bound);
            try { m.put("vuid", uid); } catch (Exception ignored) {}
            DevStore.putMember(c, key, m);
        }
        // Копия: ключ в памяти зануляется при выходе.
        return extra.clone();
    }

    /**
     * Null when there is no session, no member record or no bound id.
     */
    public static String currentVaultUid(Context c) {
        String key = curKey;
        if (key == null) return null;
        JSONObject m = DevStore.member(c, key);
        String bound = m != null ? m.optString("vuid", "") : "";
        return bound.isEmpty() ? null : bound;
    }

    // ── Состав ──────────────────────────────────────────────────────────────

    static final class Member {
        /**
         * Built fresh on every call from the roster JSON; hasPin and part of selfOnly come from
         * the local member record instead.
         */
        String key, name, initials, role, until;
        int color;
        boolean onShift, hasPin, selfOnly, needNewPin;
    }

    static List<Member> members(Context c) {
        String raw = DevStore.str(c, "roster");
        JSONArray all;
        // A missing or malformed stored roster yields an empty list.
        try { all = new JSONArray(raw.isEmpty() ? "[]" : raw); }
        catch (Exception e) { all = new JSONArray(); }
        List<Member> out = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            JSONObject o = all.optJSONObject(i);
            if (o == null) continue;
            String key = o.optString("key", "");
            // Entries whose key fails SharedRules.okId are skipped.
            if (!SharedRules.okId(key)) continue;
            Member m = new Member();
            m.key = key;
            m.name = clip(o.optString("name", ""), 60);
            if (m.name.isEmpty()) m.name = "Сотрудник";
            m.initials = clip(o.optString("initials", ""), 3);
            if (m.initials.isEmpty()) m.initials = SharedRules.initials(m.name);
            m.role = clip(o.optString("role", ""), 30);
            m.color = SharedRules.color(o.optString("color", ""));
            m.onShift = o.optBoolean("onShift", false);
            // A JSON null shift end becomes null; any other value is clipped to 5 characters.
            m.until = o.isNull("shiftUntil") ? null : clip(o.optString("shiftUntil", ""), 5);

            JSONObject d = DevStore.member(c, key);
            m.hasPin = d != null && !d.optString("blob", "").isEmpty();
            // Self-only if either the server entry or the local record says so.
            m.selfOnly = o.optBoolean("selfOnly", false)
                || (d != null && d.optBoolean("selfOnly", false));
            m.needNewPin = o.optBoolean("needNewPin", false);
            out.add(m);
        }
        return out;
    }

    static Member member(Context c, String key) {
        // Linear search over a freshly built list; null when the key is not in the roster.
        for (Member m : members(c)) if (m.key.equals(key)) return m;
        return null;
    }

    /** Убирает управляющие символы и обрезает строку до {@code max}. */
    static String clip(String s, int max) {
        if (s == null) return "";
        // Control characters become spaces before trimming, e.g. "Ann\tLee\n" → "Ann Lee"; the
        // result is then cut to max characters.
        String t = s.replaceAll("\\p{Cntrl}", " ").trim();
        return t.length() > max ? t.substring(0, max) : t;
    }

    static void saveRoster(Context c, JSONObject body) {
        JSONObject device = body.optJSONObject("device");
        JSONObject policy = body.optJSONObject("policy");
        JSONArray roster = body.optJSONArray("members");
        if (roster == null) roster = new JSONArray();

        // When policy is missing, screenshot and root blocking default to true and the return
        // interval to 10; faces is normalised to either "single" or "faces".
        DevStore.putAll(c,
            "label", device != null ? clip(device.optString("label", ""), 40) : "",
            "salonName", device != null ? clip(device.optString("salonName", ""), 60) : "",
            "returnMin", policy != null ? SharedRules.returnMin(policy.optInt("returnMin", 10)) : 10,
            "sNoShots", policy == null || policy.optBoolean("noScreenshots", true),
            "sBlockRooted", policy == null || policy.optBoolean("blockRooted", true),
            "faces", "single".equals(body.optString("faces", "")) ? "single" : "faces",
            "single", body.isNull("single") ? "" : body.optString("single", ""),
            "roster", roster.toString()
        );

        // Keys present in the new roster; every other stored member is removed below.
        Set<String> alive = new HashSet<>();
        for (int i = 0; i < roster.length(); i++) {
            JSONObject o = roster.optJSONObject(i);
            if (o != null) alive.add(o.optString("key", ""));
        }

        // Удаляем данные тех, кто ушёл из состава: ПИН и файл хранилища.
        JSONObject all = DevStore.members(c);
        // Members gone from the roster lose their local record and, if one is bound, their vault
        // file.
        for (Iterator<String> it = all.keys(); it.hasNext(); ) {
            String key = it.next();
            if (alive.contains(key)) continue;
            JSONObject gone = all.optJSONObject(key);
            String uid = gone != null ? gone.optString("vuid", "") : "";
            if (!uid.isEmpty()) VaultKeys.dropFile(c, uid);
            DevStore.putMember(c, key, null);
        }

        // selfOnly с сервера ставится всегда; снимается локально, только если
        // нет неотправленных ошибок.
        for (int i = 0; i < roster.length(); i++) {
            JSONObject o = roster.optJSONObject(i);
            if (o == null) continue;
            String key = o.optString("key", "");
            JSONObject d = DevStore.member(c, key);
            if (d == null) continue;
            try {
                // selfOnly is cleared locally only when the server no longer sets it and no
                // failure reports are still pending (pf 0); a server value of true always sets it.
                if (!o.optBoolean("selfOnly", false) && d.optBoolean("selfOnly", false)
                    && d.optInt("pf", 0) == 0) d.put("selfOnly", false);
                if (o.optBoolean("selfOnly", false)) d.put("selfOnly", true);
                // A JSON null pause end becomes -1; only a positive parsed time is stored as pSrv.
                long until = o.isNull("pausedUntil")
                    ? -1 : SharedRules.parseIso(o.optString("pausedUntil", ""));
                if (until > 0) d.put("pSrv", until);
            } catch (Exception ignored) { }
            DevStore.putMember(c, key, d);
        }
        // activity() may be null here when called from a background result.
        Protect.apply(activity());
    }

    static void loadRoster(AppCompatActivity a) {
        final Context ctx = a.getApplicationContext();
        IO.execute(() -> {
            // Pending failure reports are sent first, on the same IO thread, before the roster
            // request.
            flushFails(ctx);
            DevApi.Res r = DevApi.get(ctx, "/shared");
            SharedRules.Act act = r.act();
            MAIN.post(() -> {
                // OK stores the roster and rechecks root; WIPE erases the device; NOT_FOUND leaves
                // shared mode; any other result tells the overlay the refresh failed and the
                // cached roster stays.
                if (act == SharedRules.Act.OK) {
                    saveRoster(ctx, r.json);
                    Protect.checkRoot(a);
                    if (view != null) view.onRoster(true);
                } else if (act == SharedRules.Act.WIPE) {
                    Wipe.all(ctx, "device:" + (r.json != null
                        ? r.json.optString("reason", "") : ""));
                } else if (act == SharedRules.Act.NOT_FOUND) {
                    exitShared(a);
                } else if (view != null) {
                    view.onRoster(false);
                }
            });
        });
    }

    static void exitShared(AppCompatActivity a) {
        // Clears the flag and the stored roster, then removes the session, overlay and user-agent
        // mark and navigates to the login path.
        DevStore.putAll(a, "shared", false, "roster", "[]");
        curKey = null;
        hideNow(a);
        applyUa(host != null ? host.webView() : null, false);
        open("/login");
    }

    // ── Паузы после неверного ПИНа ──────────────────────────────────────────

    static long pauseLeft(Context c, String key) {
        JSONObject m = DevStore.member(c, key);
        if (m == null) return 0;
        // Passes the pause recorded by registerFail along with current elapsed time, boot count,
        // wall clock and server time; how they combine is decided by Pauses.remaining.
        return Pauses.remaining(m.optLong("pDur", 0), m.optLong("pEl", 0), m.optInt("pBoot", -1),
            m.optLong("pWall", 0), DevStore.elapsed(), DevStore.bootCount(c),
            System.currentTimeMillis(), m.optLong("pSrv", 0), DevStore.serverNow(c));
    }

    static boolean selfOnly(Context c, String key) {
        JSONObject m = DevStore.member(c, key);
        return m != null && m.optBoolean("selfOnly", false);
    }

    static void registerFail(Context c, String key) {
        JSONObject m = DevStore.member(c, key);
        if (m == null) return;
        // Each failure extends the streak; Pauses.pauseMs decides whether this streak earns a
        // pause.
        int streak = m.optInt("streak", 0) + 1;
        long pause = Pauses.pauseMs(streak);
        try {
            m.put("streak", streak);
            if (pause > 0) {
                long srvNow = DevStore.serverNow(c);
                m.put("pDur", pause);
                m.put("pEl", DevStore.elapsed());
                m.put("pBoot", DevStore.bootCount(c));
                m.put("pWall", System.currentTimeMillis());
                // Server time 0 or less means it is unknown, and the server-based end is stored as
                // 0.
                m.put("pSrv", srvNow > 0 ? srvNow + pause : 0L);
            }
            if (Pauses.hard(streak)) m.put("selfOnly", true);
            // Счётчик ошибок, ещё не отправленных на сервер.
            m.put("pf", Math.min(40, m.optInt("pf", 0) + 1));
        } catch (Exception ignored) { }
        DevStore.putMember(c, key, m);
    }

    static void flushFails(Context c) {
        JSONObject all = DevStore.members(c);
        for (Iterator<String> it = all.keys(); it.hasNext(); ) {
            String key = it.next();
            JSONObject o = all.optJSONObject(key);
            int pending = o != null ? o.optInt("pf", 0) : 0;
            // At most 20 reports per member per flush; e.g. pf 25 sends 20 and leaves the rest for
            // the next run.
            for (int i = 0; i < Math.min(pending, 20); i++) {
                DevApi.Res r = DevApi.post(c, "/shared/fail", DevApi.body("member", key));
                // Нет сети или сервер перегружен — отправим в следующий раз.
                if (r.code == 0 || r.code >= 500 || r.code == 429) return;
                applyServerFail(c, key, r);
                // applyServerFail has already decremented pf, so a rejected report is dropped; the
                // loop moves on to the next member.
                if (!r.ok()) break;
            }
        }
    }

    static void applyServerFail(Context c, String key, DevApi.Res r) {
        JSONObject m = DevStore.member(c, key);
        if (m == null) return;
        try {
            // pf never goes below 0.
            m.put("pf", Math.max(0, m.optInt("pf", 0) - 1));
            if (r.ok()) {
                JSONObject json = r.json;
                int streak = json.optInt("streak", 0);
                // The streak is only raised from the server's value, never lowered.
                if (streak > m.optInt("streak", 0)) m.put("streak", streak);
                long until = json.isNull("until")
                    ? -1 : SharedRules.parseIso(json.optString("until", ""));
                if (until > 0) m.put("pSrv", until);
                if (json.optBoolean("selfOnly", false)) m.put("selfOnly", true);
            }
        } catch (Exception ignored) { }
        DevStore.putMember(c, key, m);
    }

    /**
     * Clears streak, pause fields, pending reports and the self-only mark; pBoot, the PIN blob and
     * the vault binding stay.
     */
    static void resetFails(Context c, String key) {
        JSONObject m = DevStore.member(c, key);
        if (m == null) return;
        try {
            m.put("streak", 0);
            m.put("pDur", 0);
            m.put("pEl", 0);
            m.put("pWall", 0);
            m.put("pSrv", 0);
            m.put("pf", 0);
            m.put("selfOnly", false);
        } catch (Exception ignored) { }
        DevStore.putMember(c, key, m);
    }

    // ── ПИН сотрудника ──────────────────────────────────────────────────────

    static boolean saveMember(Context c, String key, JSONObject info, char[] pin, byte[] token,
                              boolean dropVault) {
        try {
            // If sealing or any later step throws, false is returned; the member record is written
            // only once everything has succeeded.
            byte[] sealed = Seal.seal(pin, token, key);
            JSONObject m = DevStore.member(c, key);
            if (m == null) m = new JSONObject();
            // With dropVault the old vault binding and its file are removed, so the next
            // vaultExtra call binds afresh.
            if (dropVault) {
                String uid = m.optString("vuid", "");
                if (!uid.isEmpty()) VaultKeys.dropFile(c, uid);
                m.remove("vuid");
            }
            m.put("blob", Base64.encodeToString(sealed, Base64.NO_WRAP));
            if (info != null) {
                // Each field from info overrides the stored one, falling back to the stored value
                // when info lacks it.
                m.put("name", clip(info.optString("name", m.optString("name", "")), 60));
                m.put("initials", clip(info.optString("initials", m.optString("initials", "")), 3));
                m.put("role", clip(info.optString("role", m.optString("role", "")), 30));
                m.put("color", info.optString("color", m.optString("color", "")));
            }
            m.put("streak", 0);
            m.put("pDur", 0);
            m.put("pSrv", 0);
            m.put("pf", 0);
            m.put("selfOnly", false);
            DevStore.putMember(c, key, m);
            // Members set up on this device become visible in the picker even before the next
            // roster refresh.
            addToRosterCache(c, key, m);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Добавляет сотрудника в сохранённый состав, если его там ещё нет. */
    private static void addToRosterCache(Context c, String key, JSONObject m) {
        try {
            String raw = DevStore.str(c, "roster");
            // An existing entry with the same key is left untouched; a new one is added with
            // onShift true.
            JSONArray all = new JSONArray(raw.isEmpty() ? "[]" : raw);
            for (int i = 0; i < all.length(); i++) {
                JSONObject o = all.optJSONObject(i);
                if (o != null && key.equals(o.optString("key", ""))) return;
            }
            JSONObject o = new JSONObject();
            o.put("key", key);
            o.put("name", m.optString("name", ""));
            o.put("initials", m.optString("initials", ""));
            o.put("role", m.optString("role", ""));
            o.put("color", m.optString("color", ""));
            o.put("onShift", true);
            all.put(o);
            DevStore.putAll(c, "roster", all.toString());
        } catch (Exception ignored) { }
    }

    static byte[] openToken(Context c, String key, char[] pin) {
        JSONObject m = DevStore.member(c, key);
        String blob = m != null ? m.optString("blob", "") : "";
        if (blob.isEmpty()) return null;
        // Any exception from decoding or Seal.open gives null, the same as when no PIN is stored.
        try { return Seal.open(pin, Base64.decode(blob, Base64.NO_WRAP), key); }
        catch (Exception e) { return null; }
    }

    static void forgetPin(Context c, String key) {
        // Removing the blob makes members() report hasPin false; the bound vault file is deleted
        // with it.
        JSONObject m = DevStore.member(c, key);
        if (m == null) return;
        String uid = m.optString("vuid", "");
        if (!uid.isEmpty()) VaultKeys.dropFile(c, uid);
        m.remove("blob");
        m.remove("vuid");
        DevStore.putMember(c, key, m);
    }

    // ── Root ────────────────────────────────────────────────────────────────

    static void setRootBlocked(boolean blocked) { rootBlocked = blocked; }

    /**
     * Read by callers outside this class; writes go only through setRootBlocked.
     */
    static boolean rootBlocked() { return rootBlocked; }
}
