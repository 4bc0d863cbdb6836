/*
 * Shows the phone's recent calls and a dialpad, and places calls on a chosen SIM. The screen is
 * rebuilt from scratch by render(), which reads a few fields: pad picks the log or the dialpad,
 * filter picks the tab, typed holds the digits, and closed mirrors the app lock. The log is read
 * from the system call log on Calls.FAST and handed back on Calls.MAIN into rows, then painted.
 * Rows and suggestions are matched to client cards from NumbersDb. While the lock is engaged,
 * those cards are dropped from memory and the views that show them are replaced by a locked strip.
 */
package ru.elletix.app.calls;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CallLog;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.core.widget.TextViewCompat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONObject;

import ru.elletix.app.R;
import ru.elletix.app.lock.AppLock;

/**
 * Call log and dialpad, opened from the launcher icon and by dial intents.
 * Client cards are hidden while the app is locked.
 */
public class DialerActivity extends Activity {

    /**
     * Upper bound for the user's font scale. attachBaseContext lowers any larger system value to
     * this one, so the fixed dp layouts below still fit.
     */
    private static final float MAX_FONT = 1.3f;

    /**
     * One call-log entry as read by read(). filtered() later fills header with a day label on the
     * first row of each day, and leaves it null on the others.
     */
    static final class Row {
        /**
         * number is the raw call-log value and may be null or empty for hidden callers. phone is
         * the result of Phones.norm and is null when that gives none. The call button dials "+" +
         * phone, and falls back to number when phone is null.
         */
        String number, phone, cachedName;
        int type;
        long date, dur;
        /**
         * True only for a missed or rejected call whose number has no newer outgoing or answered
         * call in the same read.
         */
        boolean waiting;
        /**
         * Client card found in NumbersDb for phone. It is null when none matched, when the lookup
         * was skipped, or after dropCards().
         */
        JSONObject card;
        String header;
    }

    /**
     * Request codes that tell onRequestPermissionsResult whether to reload the log or to finish a
     * pending call.
     */
    private static final int REQ_LOG = 41, REQ_CALL = 42;

    private FrameLayout root;
    /**
     * closed caches AppLock.lockedNow and is refreshed in onCreate, onNewIntent, onResume and
     * render. pad is true while the dialpad is shown. loaded becomes true after the first read
     * finishes or is skipped, so the empty-state text is not shown before any data arrives.
     */
    private boolean closed, pad, loaded;
    /**
     * pendingCall keeps a number between a CALL_PHONE request and its result. typed holds the
     * dialpad digits and is kept to at most 20 characters by fromIntent and type().
     */
    private String pendingCall, typed = "";
    /**
     * True when the dialpad was opened by a dial intent. Back then leaves the activity instead of
     * returning to the log.
     */
    private boolean padFromIntent;
    private String filter = "clients"; // clients | all | missed
    /**
     * Index of the suggestion shown for the typed digits. Typing, erasing and dropCards() set it
     * back to 0, the "more" link raises it, and padView wraps it to 0 once it passes the last
     * match.
     */
    private int suggestIdx = 0;
    /**
     * Rows of the last read, newest first. They are replaced as a whole on the main thread after
     * each load().
     */
    private final List<Row> rows = new ArrayList<>();

    @Override protected void attachBaseContext(Context base) {
        android.content.res.Configuration cfg = base.getResources().getConfiguration();
        // A system font scale of 2.0 gives a copy of the configuration with 1.3. Scales at or
        // below 1.3 keep the original context.
        if (cfg.fontScale > MAX_FONT) {
            android.content.res.Configuration capped = new android.content.res.Configuration(cfg);
            capped.fontScale = MAX_FONT;
            base = base.createConfigurationContext(capped);
        }
        super.attachBaseContext(base);
    }

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        Window w = getWindow();
        // Keep the call log and client names out of screenshots and recents.
        w.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        // Edge-to-edge with transparent, light system bars.
        WindowCompat.setDecorFitsSystemWindows(w, false);
        // A colour of 0 is fully transparent, so the root's background shows behind both system
        // bars.
        w.setStatusBarColor(0);
        w.setNavigationBarColor(0);
        // On API 29 and up, the system would otherwise add a scrim behind transparent bars;
        // turning enforcement off keeps them clear.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            w.setStatusBarContrastEnforced(false);
            w.setNavigationBarContrastEnforced(false);
        }
        WindowInsetsControllerCompat bars = WindowCompat.getInsetsController(w, w.getDecorView());
        bars.setAppearanceLightStatusBars(true);
        bars.setAppearanceLightNavigationBars(true);
        // The root pads itself by the system bars and the cutout.
        root = new FrameLayout(this);
        root.setBackgroundColor(Ui.PAPER);
        // The padding is taken from system bars and the display cutout together. Returning
        // CONSUMED stops the insets from reaching the child views, which rely on this padding
        // alone.
        androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener(root, (v, i) -> {
            androidx.core.graphics.Insets in = i.getInsets(
                    androidx.core.view.WindowInsetsCompat.Type.systemBars()
                    | androidx.core.view.WindowInsetsCompat.Type.displayCutout());
            v.setPadding(in.left, in.top, in.right, in.bottom);
            return androidx.core.view.WindowInsetsCompat.CONSUMED;
        });
        setContentView(root);

        // closed must be set before fromIntent, because fromIntent calls render() and render hides
        // client data based on it.
        closed = AppLock.lockedNow(this);
        fromIntent(getIntent());
        // Load the number book off the main thread; the dialpad repaints once
        // it is ready.
        Context app = getApplicationContext();
        // When the app starts locked, the book is not loaded here. onResume loads it later if the
        // lock opens while the dialpad is shown.
        if (!closed) Calls.FAST.execute(() -> {
            NumbersDb.ensure(app);
            Calls.MAIN.post(() -> {
                // Only the dialpad uses the book at this point, so the log is left alone. The
                // activity may have finished while the load ran.
                if (pad && !isFinishing()) render();
            });
        });
    }

    @Override protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        closed = AppLock.lockedNow(this); // may have toggled while alive
        fromIntent(i);
    }

    @Override protected void onResume() {
        super.onResume();
        Dialer.syncLauncher(this);
        // The lock may have changed while paused: re-check it, and drop the
        // client cards as soon as it engages.
        boolean wasClosed = closed;
        closed = AppLock.lockedNow(this);
        // Cards are dropped only on the change from open to locked, so a screen that was already
        // locked does no extra work.
        if (closed && !wasClosed) dropCards();
        // The log view is always reloaded on resume, and load() renders when it finishes. The
        // dialpad is repainted only when the lock state changed, to add or remove its suggestion.
        if (!pad) load(); else if (closed != wasClosed) render();
        // When the lock opened while away, the book may never have been loaded, because onCreate
        // skips it while locked. It is loaded now, and the pad repaints unless the lock engaged
        // again in the meantime.
        if (wasClosed && !closed && pad) {
            Context app = getApplicationContext();
            Calls.FAST.execute(() -> {
                NumbersDb.ensure(app);
                Calls.MAIN.post(() -> { if (pad && !closed && !isFinishing()) render(); });
            });
        }
    }

    private void fromIntent(Intent i) {
        // A null intent is treated like a launcher start and shows the log.
        String a = i != null ? i.getAction() : null;
        Uri d = i != null ? i.getData() : null;
        // Both dial and view actions open the pad with an empty number, even when the data is not
        // a tel: URI. Any other action returns to the log view.
        if (Intent.ACTION_DIAL.equals(a) || Intent.ACTION_VIEW.equals(a)) {
            pad = true; padFromIntent = true;
            typed = "";
            // Example: "tel:+7 (912) 345-67-89" keeps "+79123456789". A longer string is cut to
            // its first 20 characters.
            if (d != null && "tel".equals(d.getScheme())) {
                String sp = d.getSchemeSpecificPart();
                // Keep only dialable characters, at most 20 of them.
                typed = sp == null ? "" : sp.replaceAll("[^0-9+*#]", "");
                if (typed.length() > 20) typed = typed.substring(0, 20);
            }
        } else { pad = false; padFromIntent = false; }
        // Each intent repaints at once. The log's data arrives later through load().
        render();
    }

    @Override public void onBackPressed() {
        // The log is reloaded on the way back, because a call placed from the pad may have added a
        // row.
        if (pad && !padFromIntent) { pad = false; render(); load(); }
        else super.onBackPressed();
    }

    private int dp(float v) { return Ui.dp(this, v); }

    /** Forgets the client cards of the loaded rows and the suggestion
     *  position, so nothing shown before locking is painted again. */
    private void dropCards() {
        // Only the in-memory references are cleared. The rows stay, so the "all" and "missed" tabs
        // still list the numbers.
        for (Row r : rows) r.card = null;
        suggestIdx = 0;
    }

    /** Single render path: re-checks the lock before painting and moves a
     *  locked view off the hidden "Клиентки" tab to "all". */
    private void render() {
        // The lock can engage without any lifecycle callback, so it is checked again on every
        // paint.
        if (!closed && AppLock.lockedNow(this)) { closed = true; dropCards(); }
        // The clients tab lists only rows with cards, which are hidden while locked, so the view
        // moves to "all". The filter stays "all" after unlocking.
        if (closed && "clients".equals(filter)) filter = "all";
        // The whole tree is rebuilt on every render. No view keeps state between paints, so all
        // state lives in the fields above.
        root.removeAllViews();
        root.addView(pad ? padView() : logView(),
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /* ── call log ─────────────────────────────────────────────────────── */

    private void load() {
        // Without call-log permission, nothing is read. The log view then shows the permission
        // prompt instead of an empty list.
        if (!Calls.hasPerm(this, Manifest.permission.READ_CALL_LOG)) {
            loaded = true; render(); return;
        }
        Context app = getApplicationContext();
        // The lock state at the start of the read decides whether cards are looked up at all.
        boolean wasClosed = closed;
        Calls.FAST.execute(() -> {
            // read() runs on the background executor and uses only the application context, not
            // the activity.
            List<Row> fresh = read(app, wasClosed);
            Calls.MAIN.post(() -> {
                // The list is swapped on the main thread, so the adapter and filtered() never see
                // it half filled.
                rows.clear(); rows.addAll(fresh);
                // The lock may have engaged during the read.
                if (closed) dropCards();
                loaded = true;
                // If the user switched to the pad during the read, the rows are stored but not
                // painted. Back from the pad calls load() again.
                if (!pad && !isFinishing()) render();
            });
        });
    }

    private static List<Row> read(Context ctx, boolean closed) {
        List<Row> out = new ArrayList<>();
        // Make sure the number book is loaded before looking up cards;
        // skipped while locked.
        if (!closed) NumbersDb.ensure(ctx);
        // Being locked counts as stale, so no card lookups happen for a locked read.
        boolean stale = closed || Calls.staleCheck(ctx);
        // 2592000000 ms = 30 × 86 400 000, which is 30 days back from now.
        long since = System.currentTimeMillis() - 2592000000L; // 30 days
        // Normalized numbers that have a newer outgoing call or a connected call. It is filled
        // while walking from newest to oldest.
        Set<String> answered = new HashSet<>();
        try (Cursor c = ctx.getContentResolver().query(CallLog.Calls.CONTENT_URI,
                new String[]{CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.DATE,
                        CallLog.Calls.DURATION, CallLog.Calls.CACHED_NAME},
                CallLog.Calls.DATE + " >= ?", new String[]{String.valueOf(since)},
                CallLog.Calls.DATE + " DESC")) {
            // Newest first: a missed call is still waiting when no later
            // outgoing or answered call with that number has been seen.
            if (c == null) return out;
            int n = 0;
            // At most 300 rows are read even if the 30-day window holds more.
            while (c.moveToNext() && n < 300) {
                n++;
                Row r = new Row();
                r.number = c.getString(0);
                // phone is used for card lookup, the waiting check and dialing. It stays null for
                // hidden or unparseable numbers, and those rows get no card and never count as
                // waiting.
                r.phone = Phones.norm(r.number);
                r.type = c.getInt(1); r.date = c.getLong(2); r.dur = c.getLong(3);
                r.cachedName = c.getString(4);
                // A card is looked up only when the data is not stale, the number normalized, and
                // Store.enabled is true.
                r.card = stale || r.phone == null ? null
                        : (Store.enabled(ctx) ? NumbersDb.find(ctx, r.phone) : null);
                // Example, newest first: outgoing to X at 12:00, then a missed call from X at
                // 11:00. X is already in answered when the missed row is read, so waiting stays
                // false. With the order reversed, the missed row is waiting.
                if (r.type == CallLog.Calls.MISSED_TYPE
                        || r.type == CallLog.Calls.REJECTED_TYPE) {
                    r.waiting = r.phone != null && !answered.contains(r.phone);
                } else if (r.phone != null
                        && (r.type == CallLog.Calls.OUTGOING_TYPE || r.dur > 0)) {
                    // An incoming call counts as answered only when its duration is above zero.
                    // Outgoing calls count even when unanswered.
                    answered.add(r.phone);
                }
                out.add(r);
            }
        } catch (Exception ignored) {}
        return out;
    }

    /**
     * Rejected calls are grouped with missed ones for the tab, the counter, the red label and the
     * waiting check.
     */
    private static boolean isMissed(Row r) {
        return r.type == CallLog.Calls.MISSED_TYPE
            || r.type == CallLog.Calls.REJECTED_TYPE;
    }

    private View logView() {
        LinearLayout col = Ui.col(this);
        col.setPadding(dp(16), dp(10), dp(16), 0);

        // header: title + SIM chip
        LinearLayout head = Ui.row(this);
        LinearLayout left = Ui.col(this);
        left.addView(Ui.text(this, "Звонки", 32, Ui.INK, Ui.serif(this)));
        List<Sims.Sim> sims = Sims.list(this);
        // The SIM chip appears only when more than one SIM is listed. With one SIM there is
        // nothing to choose.
        if (sims.size() > 1) {
            TextView chip = Ui.text(this, simText(sims) + "  ▾", 14,
                    Ui.SUB, Ui.bold(this));
            chip.setMinHeight(dp(36));
            chip.setGravity(Gravity.CENTER_VERTICAL);
            chip.setOnClickListener(v -> pickSim(sims));
            left.addView(chip);
        }
        // The title column takes all the spare width, so the button on the right keeps its wrapped
        // size.
        head.addView(left, Ui.weight(1));
        TextView cab = Ui.text(this, "Кабинет", 14, Ui.SAGE_DEEP, Ui.bold(this));
        cab.setMinHeight(dp(44)); cab.setGravity(Gravity.CENTER);
        cab.setPadding(dp(12), 0, dp(12), 0);
        cab.setBackground(Ui.round(Ui.SAGE_SOFT, dp(14)));
        cab.setOnClickListener(v -> Nav.open(this, "/home"));
        head.addView(cab, Ui.wrap());
        col.addView(head, Ui.fillW());

        // filter tabs: Клиентки | Все | Пропущенные
        long missedToday = 0, dayStart = startOfDay();
        // Counts only the loaded rows, which cover at most 300 calls from the last 30 days. Those
        // dated since local midnight are counted.
        for (Row r : rows) if (isMissed(r) && r.date >= dayStart) missedToday++;
        LinearLayout tabs = Ui.row(this);
        tabs.setBackground(Ui.round(Ui.PAPER2, dp(18)));
        tabs.setPadding(dp(4), dp(4), dp(4), dp(4));
        // The counter is added to the label only when it is above zero, for example "Пропущенные
        // 3".
        String missedLabel = "Пропущенные" + (missedToday > 0 ? " " + missedToday : "");
        // While locked the client cards are hidden, so the clients tab is not
        // offered at all.
        String[][] defs = closed
                ? new String[][]{{"all", "Все"}, {"missed", missedLabel}}
                : new String[][]{{"clients", "Клиентки"}, {"all", "Все"},
                        {"missed", missedLabel}};
        for (String[] def : defs) {
            // Exactly one tab is drawn as selected. render() has already moved a locked view off
            // the clients tab.
            boolean sel = def[0].equals(filter);
            TextView t = Ui.oneLine(Ui.text(this, def[1], 14.5f,
                    sel ? Ui.INK : Ui.SUB, Ui.bold(this)));
            t.setGravity(Gravity.CENTER); t.setMinHeight(dp(44));
            if (sel) { t.setBackground(Ui.round(0xFFFFFFFF, dp(14))); t.setElevation(dp(2)); }
            // Switching tabs only repaints. rows are filtered again in memory, without a new read.
            t.setOnClickListener(v -> { filter = def[0]; render(); });
            // The missed tab gets 1.4 times the width of the others to fit its longer label and
            // counter.
            tabs.addView(t, Ui.weight(def[0].equals("missed") ? 1.4f : 1));
        }
        LinearLayout.LayoutParams tlp = Ui.fillW(); tlp.topMargin = dp(10);
        col.addView(tabs, tlp);

        // The locked strip sits between the tabs and the list, and appears only while locked.
        if (closed) col.addView(lockedStrip(), lockedStripLp());

        // content
        FrameLayout body = new FrameLayout(this);
        // Permission is checked again at paint time, so a grant made in system settings shows the
        // list on the next load.
        if (!Calls.hasPerm(this, Manifest.permission.READ_CALL_LOG)) {
            LinearLayout c = Ui.col(this); c.setGravity(Gravity.CENTER_HORIZONTAL);
            TextView t = Ui.text(this, "Чтобы показать журнал, разрешите elletix "
                    + "«Журнал звонков». Журнал не уходит с телефона.",
                    15, Ui.SUB, Ui.medium());
            t.setGravity(Gravity.CENTER);
            c.addView(t, Ui.fillW());
            LinearLayout b = Ui.button(this, R.drawable.kl_ic_check, "Разрешить", "primary");
            // READ_PHONE_STATE is requested along with the call log. The result code REQ_LOG makes
            // onRequestPermissionsResult reload.
            b.setOnClickListener(v -> requestPermissions(new String[]{
                    Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_PHONE_STATE
            }, REQ_LOG));
            LinearLayout.LayoutParams lp = Ui.fillW(); lp.topMargin = dp(14);
            c.addView(b, lp);
            body.addView(c, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        } else {
            // filtered() also sets the day headers on the rows it returns.
            List<Row> vis = filtered();
            // Before the first read completes, an empty list is shown instead of the "no calls"
            // text, so the message does not flash on start.
            if (vis.isEmpty() && loaded) {
                String msg = "Звонков нет";
                if ("clients".equals(filter)) msg = "Звонков клиенткам за 30 дней нет";
                TextView t = Ui.text(this, msg, 15, Ui.MUTED, Ui.medium());
                t.setGravity(Gravity.CENTER);
                body.addView(t, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            } else {
                ListView lv = new ListView(this);
                lv.setDivider(null); lv.setSelector(android.R.color.transparent);
                lv.setClipToPadding(false);
                lv.setPadding(0, dp(6), 0, dp(96)); // tail: keep rows above the FAB
                lv.setOverScrollMode(View.OVER_SCROLL_NEVER);
                lv.setVerticalScrollBarEnabled(false);
                lv.setAdapter(new Adapter(vis));
                body.addView(lv, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }
        // Zero height with weight 1 lets the body take all height left under the header and tabs.
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
        blp.topMargin = dp(6);
        col.addView(body, blp);

        // A frame around the column so the dial button floats over the list.
        FrameLayout host = new FrameLayout(this);
        host.addView(col, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // "Набрать": floating button at the bottom end, opens the dialpad.
        LinearLayout fab = Ui.button(this, R.drawable.kl_ic_dialpad, "Набрать", "primary");
        fab.setPadding(dp(22), 0, dp(24), 0); fab.setMinimumHeight(dp(60));
        fab.setBackground(Ui.round(Ui.SAGE, dp(22)));
        fab.setElevation(dp(8));
        // Opening the pad from here clears typed and marks it as not from an intent, so Back
        // returns to the log.
        fab.setOnClickListener(v -> { pad = true; padFromIntent = false; typed = ""; render(); });
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.END);
        flp.setMargins(0, 0, dp(18), dp(18));
        host.addView(fab, flp);

        return host;
    }

    private List<Row> filtered() {
        // prev holds the last label given, so only the first row of each day gets a header.
        // Example: three calls today give the header on the first row only.
        List<Row> out = new ArrayList<>();
        String prev = null;
        TimeZone tz = TimeZone.getDefault();
        long now = System.currentTimeMillis();
        for (Row r : rows) {
            // The clients tab keeps only rows with a card. The missed tab keeps missed and
            // rejected calls.
            if ("clients".equals(filter) && r.card == null) continue;
            if ("missed".equals(filter) && !isMissed(r)) continue;
            // A day difference of 0 or 1 gives the today or yesterday label. Older rows get
            // Fmt.dShort, in the device time zone.
            int dd = Fmt.dayDiff(r.date, now, tz);
            String h = dd == 0 ? "Сегодня" : dd == 1 ? "Вчера" : Fmt.dShort(r.date, tz);
            // The header is written onto the shared Row, so it is correct only for the list just
            // built. Each render recomputes it.
            r.header = h.equals(prev) ? null : h;
            prev = h;
            out.add(r);
        }
        return out;
    }

    /**
     * Local midnight of the current day from the default Calendar, used as the lower bound for the
     * missed-today counter.
     */
    private long startOfDay() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** One call-log row; tapping it opens the client card or prefills the
     *  dialpad with the number. */
    private View row(final Row r) {
        // The optional day header and the card are stacked in one column, so each list item
        // carries its own heading.
        LinearLayout wrap = Ui.col(this);
        if (r.header != null) {
            TextView hh = Ui.text(this, r.header, 14, Ui.SUB, Ui.bold(this));
            hh.setPadding(dp(6), dp(12), 0, dp(8));
            wrap.addView(hh, Ui.fillW());
        }

        LinearLayout card = Ui.row(this);
        card.setBackground(Ui.round(0xFFFFFFFF, dp(20)));
        card.setPadding(dp(12), dp(10), dp(10), dp(10));

        boolean missed = isMissed(r);
        TimeZone tz = TimeZone.getDefault();
        String title;
        View av;
        // Title priority: card name, else the formatted phone. Then the contact's cached name, but
        // not on the clients tab. Then the formatted phone, the raw number, or a hidden-number
        // label when both are missing.
        if (r.card != null) {
            JSONObject c = r.card;
            String nm = c.optString("name", "").trim();
            title = nm.isEmpty() ? Phones.pretty(r.phone) : nm;
            // isNew suppresses the ring.
            float ring = c.has("ring") && !c.isNull("ring")
                    ? (float) c.optDouble("ring", Double.NaN) : Float.NaN;
            // NaN passes "no ring value" to the avatar. A new client's avatar gets -1 instead, in
            // the same way as unknown numbers below.
            av = Ui.avatar(this, 52, c.optBoolean("isNew", false) ? -1f : ring,
                    Fmt.initials(title), false, c.optBoolean("vip", false));
        } else if (r.cachedName != null && !r.cachedName.trim().isEmpty()
                && !"clients".equals(filter)) {
            // Contact names from the system log are not shown on the clients tab, where every
            // visible row has a card anyway.
            title = r.cachedName.trim();
            av = Ui.avatar(this, 52, Float.NaN, Fmt.initials(title), false, false);
        } else {
            // An empty raw number is shown as a hidden number, and such a row has no dial target.
            title = r.phone != null ? Phones.pretty(r.phone)
                    : (r.number == null || r.number.isEmpty()
                            ? "Скрытый номер" : r.number);
            av = Ui.avatar(this, 52, -1f, "", true, false);
        }
        card.addView(av);

        LinearLayout mid = Ui.col(this);
        LinearLayout name = Ui.row(this);
        name.addView(Ui.oneLine(Ui.text(this, title, 16, Ui.INK, Ui.bold(this))),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Status tags: VIP, then debt, then new client; numbers without a
        // card or contact name are tagged as new numbers.
        if (r.card != null) {
            // Only one tag is shown per card, chosen in this order: VIP first, then a positive
            // debt, then isNew.
            if (r.card.optBoolean("vip", false))
                name.addView(tag("VIP", Ui.OCHRE_SOFT, Ui.OCHRE_INK));
            else if (r.card.optLong("debt", 0) > 0)
                name.addView(tag("Долг", Ui.CORAL_SOFT, Ui.CORAL_INK));
            else if (r.card.optBoolean("isNew", false))
                name.addView(tag("Новая", Ui.SAGE_SOFT, Ui.SAGE_DEEP));
        } else if (r.cachedName == null || r.cachedName.trim().isEmpty())
            name.addView(tag("новый номер", Ui.SAGE_SOFT, Ui.SAGE_DEEP));
        mid.addView(name, Ui.fillW());

        LinearLayout det = Ui.row(this);
        // Only outgoing calls get the outgoing arrow. Incoming, missed and rejected calls share
        // the incoming one, and missed calls are tinted red.
        boolean outgoing = r.type == CallLog.Calls.OUTGOING_TYPE;
        det.addView(Ui.icon(this, outgoing ? R.drawable.kl_ic_out : R.drawable.kl_ic_in,
                missed ? Ui.CORAL : Ui.SUB, 15));
        SpannableStringBuilder sb = new SpannableStringBuilder();
        // Only the status word is coloured and bold. The time and the waiting note after it stay
        // in the plain text colour.
        if (missed) {
            sb.append(r.type == CallLog.Calls.REJECTED_TYPE ? "отклонён" : "пропущен");
            sb.setSpan(new ForegroundColorSpan(Ui.CORAL_INK), 0, sb.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, sb.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.append(" · ").append(Fmt.hm(r.date, tz));
            if (r.waiting) sb.append(" · ждёт ответа");
        } else {
            // An outgoing call with zero or negative duration is described as not answered.
            // Otherwise the duration is formatted by Fmt.dur.
            if (outgoing) sb.append(r.dur <= 0 ? "исходящий · не ответила"
                    : "исходящий · " + Fmt.dur(r.dur));
            else sb.append("входящий · " + Fmt.dur(r.dur));
            sb.append(" · ").append(Fmt.hm(r.date, tz));
        }
        TextView dt = Ui.oneLine(Ui.text(this, sb, 13.5f, Ui.SUB, Ui.medium()));
        LinearLayout.LayoutParams dlp = Ui.weight(1); dlp.leftMargin = dp(5);
        det.addView(dt, dlp);
        LinearLayout.LayoutParams dlp2 = Ui.fillW(); dlp2.topMargin = dp(4);
        mid.addView(det, dlp2);
        LinearLayout.LayoutParams mlp = Ui.weight(1); mlp.leftMargin = dp(12);
        card.addView(mid, mlp);

        FrameLayout call = new FrameLayout(this);
        call.setBackground(Ui.roundStroke(Ui.SAGE_SOFT2, dp(24), dp(1), Ui.SAGE_LINE));
        call.addView(Ui.icon(this, R.drawable.kl_ic_phone, Ui.SAGE_DEEP, 20),
                new FrameLayout.LayoutParams(dp(20), dp(20), Gravity.CENTER));
        call.setContentDescription("Позвонить");
        // The normalized phone is dialed with a leading "+". When normalization failed, the raw
        // number is dialed, which may be null or empty; call() then does nothing.
        final String num = r.phone != null ? "+" + r.phone : r.number;
        call.setOnClickListener(v -> call(num));
        LinearLayout.LayoutParams clp = Ui.lp(dp(48), dp(48)); clp.leftMargin = dp(6);
        card.addView(call, clp);

        card.setClickable(true);
        final JSONObject c = r.card;
        // Tapping a card row opens the client card. Without a card, or while locked, it opens the
        // dialpad with the row's number in typed. The closed flag is read at tap time, not when
        // the row was built.
        card.setOnClickListener(v -> {
            // While locked, never navigate to a card.
            if (c != null && !closed) {
                // Fall back to the configured card route when cardPath is not
                // a safe path.
                String path = c.optString("cardPath", "");
                // Example: with an invalid cardPath and key "k1", the route template from
                // NumbersDb, default "/salon/clients/{key}", becomes "/salon/clients/k1" through
                // Nav.fill.
                if (Nav.safePath(path) == null) {
                    Map<String, String> params = new HashMap<>();
                    params.put("key", c.optString("key", ""));
                    path = Nav.fill(NumbersDb.path(this, "card", "/salon/clients/{key}"),
                                    params);
                }
                Nav.open(this, path);
            } else if (num != null) { pad = true; padFromIntent = false; typed = num; render(); }
        });
        LinearLayout.LayoutParams rlp = Ui.fillW(); rlp.bottomMargin = dp(6);
        wrap.addView(card, rlp);
        return wrap;
    }

    /**
     * Small rounded label added to the right of the name. Its left margin separates it from the
     * name or from another tag.
     */
    private View tag(String text, int bg, int fg) {
        TextView t = Ui.oneLine(Ui.text(this, text, 12, fg, Ui.bold(this)));
        t.setBackground(Ui.round(bg, dp(8)));
        t.setPadding(dp(7), dp(3), dp(7), dp(3));
        LinearLayout.LayoutParams lp = Ui.wrap(); lp.leftMargin = dp(6);
        t.setLayoutParams(lp);
        return t;
    }

    /** Strip shown while the app is locked, with a button that opens it. */
    private View lockedStrip() {
        // Built fresh for each use, so the log view and the dialpad's suggestion zone each get
        // their own instance.
        LinearLayout s = Ui.row(this);
        s.setGravity(Gravity.CENTER_VERTICAL);
        s.setBackground(Ui.round(Ui.PAPER2, dp(16)));
        s.setPadding(dp(14), dp(8), dp(8), dp(8));
        TextView t = Ui.text(this, "elletix закрыт — клиентки скрыты",
                14, Ui.SUB, Ui.medium());
        t.setMaxLines(2);
        s.addView(t, Ui.weight(1));
        TextView open = Ui.oneLine(Ui.text(this, "Открыть", 14, Ui.SAGE_DEEP,
                Ui.bold(this)));
        open.setGravity(Gravity.CENTER); open.setMinHeight(dp(44));
        open.setPadding(dp(14), 0, dp(14), 0);
        open.setBackground(Ui.round(Ui.SAGE_SOFT, dp(14)));
        open.setOnClickListener(v -> Nav.open(this, Nav.DIALER_PATH));
        s.addView(open, Ui.wrap());
        return s;
    }

    private LinearLayout.LayoutParams lockedStripLp() {
        LinearLayout.LayoutParams lp = Ui.fillW(); lp.topMargin = dp(8);
        return lp;
    }

    /** Label of the SIM chip in the call-log header. */
    private String simText(List<Sims.Sim> sims) {
        // Sims.selected returns an id or "ask". When the id matches no listed SIM, the label is
        // plain "SIM".
        String sel = Sims.selected(this, sims);
        if (Sims.ASK.equals(sel)) return "SIM · спрашивать";
        for (Sims.Sim s : sims)
            if (s.id.equals(sel)) return "SIM " + s.slot + " · рабочая";
        return "SIM";
    }

    private void pickSim(List<Sims.Sim> sims) {
        // One entry per SIM plus a final "ask each time" entry, so the chosen index maps straight
        // back to sims.
        String[] items = new String[sims.size() + 1];
        for (int i = 0; i < sims.size(); i++) {
            Sims.Sim s = sims.get(i);
            items[i] = "SIM " + s.slot
                    + (s.carrier == null || s.carrier.isEmpty() ? "" : " · " + s.carrier);
        }
        items[sims.size()] = "Спрашивать каждый раз";
        AlertDialog d = new AlertDialog.Builder(this)
                .setTitle("С какой SIM звонить из elletix")
                .setItems(items, (dlg, w) -> {
                    // An index equal to sims.size() is the last entry and saves "ask". The repaint
                    // then updates the chip text.
                    Sims.save(this, w < sims.size() ? sims.get(w).id : Sims.ASK);
                    render();
                }).create();
        // The dialog has its own window, so it needs FLAG_SECURE separately to stay out of
        // screenshots like the activity.
        if (d.getWindow() != null)
            d.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        d.show();
    }

    /**
     * Cycles the saved choice through every SIM id and then "ask", in list order.
     */
    private void nextSim(List<Sims.Sim> sims) {
        List<String> ids = new ArrayList<>();
        for (Sims.Sim s : sims) ids.add(s.id);
        ids.add(Sims.ASK);
        String sel = Sims.selected(this, sims);
        // Example with ids [a, b, ask]: b moves to ask, and ask wraps to a. An unknown selection
        // has index -1, so it moves to the first SIM.
        Sims.save(this, ids.get((ids.indexOf(sel) + 1) % ids.size()));
    }

    /* ── dialpad ──────────────────────────────────────────────────────── */

    private View padView() {
        // Screen height in dp, pixels divided by density. Example: 1920 px at density 3.0 gives
        // 640 dp, which is not compact.
        int height = (int) (getResources().getDisplayMetrics().heightPixels
                / getResources().getDisplayMetrics().density);
        // Below 640 dp, margins, the number row and the call button shrink, and the keypad's share
        // of height grows.
        boolean compact = height < 640;
        LinearLayout col = Ui.col(this);
        col.setPadding(dp(18), dp(6), dp(18), dp(compact ? 10 : 18));

        TextView back = Ui.text(this, "Звонки", 17, Ui.SAGE_DEEP, Ui.bold(this));
        back.setMinHeight(dp(44)); back.setGravity(Gravity.CENTER_VERTICAL);
        android.graphics.drawable.Drawable chev =
                ContextCompat.getDrawable(this, R.drawable.kl_ic_back);
        if (chev != null) {
            android.graphics.drawable.Drawable tinted = chev.mutate();
            tinted.setTint(Ui.SAGE_DEEP);
            tinted.setBounds(0, 0, dp(22), dp(22));
            back.setCompoundDrawables(tinted, null, null, null);
            back.setCompoundDrawablePadding(dp(4));
        }
        back.setOnClickListener(v -> { padFromIntent = false; pad = false; render(); load(); });
        col.addView(back, Ui.wrap());

        TextView num = Ui.oneLine(Ui.text(this, prettyTyped(), 40, Ui.INK, Ui.bold(this)));
        // Ellipsizing at the start keeps the latest typed digits visible when the text is too
        // long.
        num.setGravity(Gravity.CENTER); num.setEllipsize(TextUtils.TruncateAt.START);
        // Auto-size runs between 20 and 40 sp with a step of 1.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(num, 20, 40, 1,
                TypedValue.COMPLEX_UNIT_SP);
        LinearLayout.LayoutParams numLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(compact ? 52 : 64));
        numLp.topMargin = dp(compact ? 4 : 16);
        col.addView(num, numLp);

        // Suggestion zone: the matching client card, or the locked strip.
        FrameLayout zone = new FrameLayout(this);
        // The last entry of the search result carries the total match count.
        List<Object[]> hits = (closed || !NumbersDb.loaded()
                || !Store.enabled(this) || Calls.staleCheck(this))
                ? null : NumbersDb.search(this, typed, 5);
        // Suggestions are skipped while locked, before the book is loaded, when Store is off, or
        // when the data is stale. sTotal then stays 0.
        int sTotal = hits != null ? (Integer) hits.get(hits.size() - 1)[1] : 0;
        if (hits != null && sTotal > 0) {
            // suggestIdx walks only the match entries, from 0 to size − 2. Past the last one it
            // wraps to the first. Example: 5 matches plus the count entry make size 6, so index 5
            // goes back to 0.
            if (suggestIdx >= hits.size() - 1) suggestIdx = 0;
            Object[] pick = hits.get(suggestIdx);
            // Each match entry holds the phone at [0] and the card at [1]. The count of the
            // matches the link steps through (at most 5) is passed on for its «ещё N».
            zone.addView(suggestion((String) pick[0], (JSONObject) pick[1], hits.size() - 1),
                    new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        } else if (closed) {
            // While locked the zone shows the locked strip instead. When open with no match, the
            // zone stays empty but keeps its weight, so the keypad does not move.
            zone.addView(lockedStrip(), new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.TOP));
        }
        // The suggestion zone, the keypad and the action row share height by weight. Compact
        // screens give the keypad 3.4 against 0.6, others 3 against 1.
        LinearLayout.LayoutParams zlp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0,
                compact ? .6f : 1); zlp.topMargin = dp(6);
        col.addView(zone, zlp);

        // keypad 3×4
        String[][] keys = {{"1", ""}, {"2", "ABC"}, {"3", "DEF"}, {"4", "GHI"},
                {"5", "JKL"}, {"6", "MNO"}, {"7", "PQRS"}, {"8", "TUV"},
                {"9", "WXYZ"}, {"*", ""}, {"0", "+"}, {"#", ""}};
        LinearLayout pk = Ui.col(this);
        for (int r = 0; r < 4; r++) {
            LinearLayout line = Ui.row(this);
            for (int c = 0; c < 3; c++) {
                // Row r and column c map into the flat keys array. Example: r = 3, c = 1 gives
                // index 10, the "0" key.
                String[] k = keys[r * 3 + c];
                View ck = keyView(k[0], k[1]);
                ck.setOnClickListener(v -> type(k[0]));
                // A long press on 0 types "+" instead of 0, the only way to enter "+" from the
                // keypad.
                if ("0".equals(k[0])) ck.setOnLongClickListener(v -> { type("+"); return true; });
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
                lp.setMargins(dp(7), dp(5), dp(7), dp(5));
                line.addView(ck, lp);
            }
            pk.addView(line, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        }
        // Each keypad line has weight 1, so the four lines split the keypad's share of height
        // evenly.
        col.addView(pk, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, compact ? 3.4f : 3));

        // action row: SIM chip | call | backspace
        LinearLayout act = Ui.row(this);
        act.setGravity(Gravity.CENTER_VERTICAL);
        List<Sims.Sim> sims = Sims.list(this);
        FrameLayout simSlot = new FrameLayout(this);
        if (sims.size() > 1) {
            String sel = Sims.selected(this, sims);
            String lbl = "SIM";
            // The label shows the slot of the selected SIM, or "SIM ?" when the choice is ask.
            // When the saved id matches none, it stays "SIM".
            for (Sims.Sim s : sims) if (s.id.equals(sel)) lbl = "SIM " + s.slot;
            TextView sim = Ui.oneLine(Ui.text(this, Sims.ASK.equals(sel) ? "SIM ?" : lbl,
                    15, Ui.INK, Ui.bold(this)));
            sim.setGravity(Gravity.CENTER); sim.setMinHeight(dp(48));
            sim.setPadding(dp(14), 0, dp(14), 0);
            sim.setBackground(Ui.round(Ui.PAPER2, dp(14)));
            android.graphics.drawable.Drawable ic =
                    ContextCompat.getDrawable(this, R.drawable.kl_ic_sim);
            if (ic != null) {
                android.graphics.drawable.Drawable tinted = ic.mutate();
                tinted.setTint(Ui.SUB);
                tinted.setBounds(0, 0, dp(18), dp(18));
                sim.setCompoundDrawables(tinted, null, null, null);
                sim.setCompoundDrawablePadding(dp(6));
            }
            sim.setContentDescription("Сменить SIM");
            // On the pad, a tap steps to the next SIM through nextSim instead of opening the list
            // dialog used in the log header.
            sim.setOnClickListener(v -> { nextSim(sims); render(); });
            simSlot.addView(sim, new FrameLayout.LayoutParams(
     
                                           ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
        act.addView(simSlot, Ui.weight(1));

        // Call button size in dp. The same value is used as the corner radius, so it stays fully
        // rounded at either size.
        int callSize = compact ? 64 : 74;
        FrameLayout callBtn = new FrameLayout(this);
        callBtn.setBackground(Ui.round(Ui.SAGE, dp(callSize)));
        callBtn.setElevation(dp(6));
        callBtn.addView(Ui.icon(this, R.drawable.kl_ic_phone, 0xFFFFFFFF, 30),
                new FrameLayout.LayoutParams(dp(30), dp(30), Gravity.CENTER));
        callBtn.setContentDescription("Позвонить");
        // An empty number does nothing. Otherwise the typed text goes to call() as entered,
        // including any "*", "#" or "+".
        callBtn.setOnClickListener(v -> { if (!typed.isEmpty()) call(typed); });
        act.addView(callBtn, Ui.lp(dp(callSize), dp(callSize)));

        FrameLayout erase = new FrameLayout(this);
        FrameLayout backspace = new FrameLayout(this);
        backspace.addView(Ui.icon(this, R.drawable.kl_ic_backsp, Ui.SUB, 26),
                new FrameLayout.LayoutParams(dp(26), dp(26), Gravity.CENTER));
        backspace.setContentDescription("Стереть");
        backspace.setOnClickListener(v -> {
            // Removes one character and restarts the suggestion cycle, because the matches change
            // with the digits.
            if (!typed.isEmpty()) typed = typed.substring(0, typed.length() - 1);
            suggestIdx = 0; render();
        });
        // A long press clears the whole number at once.
        backspace.setOnLongClickListener(v -> { typed = ""; render(); return true; });
        // INVISIBLE keeps the button's space, so the call button stays centred when the number is
        // empty.
        backspace.setVisibility(typed.isEmpty() ? View.INVISIBLE : View.VISIBLE);
        erase.addView(backspace, new FrameLayout.LayoutParams(
                dp(56), dp(56), Gravity.CENTER));
        act.addView(erase, Ui.weight(1));
        LinearLayout.LayoutParams alp = Ui.fillW();
        alp.topMargin = dp(compact ? 6 : 12);
        col.addView(act, alp);

        return col;
    }

    private void type(String k) {
        // Extra key presses past 20 characters are ignored, which matches the limit used for
        // numbers from intents.
        if (typed.length() >= 20) return;
        typed += k; suggestIdx = 0; render();
    }

    private String prettyTyped() {
        if (typed.isEmpty()) return " ";
        // Only a plain 11-digit number starting with 7 or 8 is spaced out.
        String digits = typed.replaceAll("\\D", "");
        // Any "+", "*" or "#" in typed makes the digits-only copy differ, and the text is then
        // shown unchanged.
        if (!digits.equals(typed)) return typed;
        // Example: "89123456789" is shown as "8 912 345-67-89". Ten digits, or eleven starting
        // with 9, are shown as typed.
        if (digits.length() == 11 && (digits.startsWith("8") || digits.startsWith("7")))
            return digits.charAt(0) + " " + digits.substring(1, 4) + " "
                    + digits.substring(4, 7) + "-" + digits.substring(7, 9) + "-"
                    + digits.substring(9);
        return typed;
    }

    /** Suggested client for the typed digits, with a link that cycles
     *  through the other matches. */
    private View suggestion(final String phone, JSONObject c, int total) {
        // The card fills the row, and an optional "more" link below it steps through the other
        // matches.
        LinearLayout wrap = Ui.col(this);
        LinearLayout card = Ui.row(this);
        card.setBackground(Ui.roundStroke(0xFFFFFFFF, dp(22), dp(1), 0x12000000));
        card.setElevation(dp(2));
        card.setPadding(dp(12), dp(10), dp(10), dp(10));
        String nm = c.optString("name", "").trim();
        // A card without a name shows the formatted phone as its title, and the avatar initials
        // come from that title.
        final String name = nm.isEmpty() ? Phones.pretty(phone) : nm;
        card.addView(Ui.avatar(this, 50, c.has("ring") && !c.isNull("ring")
                ? (float) c.optDouble("ring", Double.NaN) : Float.NaN,
                Fmt.initials(name), false, c.optBoolean("vip", false)));
        LinearLayout mid = Ui.col(this);
        mid.addView(Ui.oneLine(Ui.text(this, name, 16, Ui.INK, Ui.bold(this))));
        String pretty = Phones.pretty(phone);
        // The match is highlighted in the formatted phone using only the digits of typed, so "+"
        // and the other symbols are ignored.
        SpannableStringBuilder sub = new SpannableStringBuilder(pretty);
        // Highlight the matched digits.
        highlight(sub, pretty, typed.replaceAll("\\D", ""));
        JSONObject nxt = c.optJSONObject("next");
        // The next appointment is added only when its "at" parses to a time above zero. A missing
        // next object gives -1 and nothing is added.
        long nxtAt = nxt != null ? Fmt.parse(nxt.opt("at")) : -1;
        if (nxtAt > 0) {
            // The appointment is shown in the time zone from NumbersDb, not the device zone used
            // by the call log.
            TimeZone tz = NumbersDb.tz(this);
            Calendar cal = Fmt.cal(nxtAt, tz);
            // DAY_OF_WEEK runs from 1 for Sunday to 7, so subtracting 1 gives an index from 0 to 6
            // into Fmt.WD.
            sub.append(" · запись " + Fmt.WD[cal.get(Calendar.DAY_OF_WEEK) - 1]
                    + " " + Fmt.dShort(nxtAt, tz));
        }
        mid.addView(Ui.oneLine(Ui.text(this, sub, 13.5f, Ui.SUB, Ui.medium())));
        LinearLayout.LayoutParams mlp = Ui.weight(1); mlp.leftMargin = dp(12);
        card.addView(mid, mlp);
        FrameLayout call = new FrameLayout(this);
        call.setBackground(Ui.round(Ui.SAGE, dp(26)));
        call.addView(Ui.icon(this, R.drawable.kl_ic_phone, 0xFFFFFFFF, 22),
                new FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER));
        call.setContentDescription("Позвонить");
        call.setOnClickListener(v -> call("+" + phone));
        card.addView(call, Ui.lp(dp(52), dp(52)));
        card.setClickable(true);
        // Tapping the card fills the pad with the suggested number as "+" + phone and repaints,
        // while the call button beside it dials at once.
        card.setOnClickListener(v -> { typed = "+" + phone; render(); });
        wrap.addView(card, Ui.fillW());

        // The link counts the other matches, total minus the one shown. Example: total 4 gives
        // "ещё 3" with the plural form from Fmt.plural.
        if (total > 1) {
            int more = total - 1;
            TextView all = Ui.text(this, "ещё " + more + " "
                    + Fmt.plural(more, "клиентка", "клиентки", "клиенток")
                    + " с такими цифрами  ›",
                    14, Ui.SAGE_DEEP, Ui.bold(this));
            all.setGravity(Gravity.CENTER); all.setMinHeight(dp(40));
            // Only the index is raised. padView wraps it back to 0 after the last match.
            all.setOnClickListener(v -> { suggestIdx++; render(); });
            wrap.addView(all, Ui.fillW());
        }
        return wrap;
    }

    /** Colour the contiguous digit run that matched the typed sequence. */
    private static void highlight(SpannableStringBuilder sub, String pretty, String digits) {
        // Fewer than three typed digits are not highlighted.
        if (digits.length() < 3) return;
        StringBuilder d = new StringBuilder();
        List<Integer> idx = new ArrayList<>();
        for (int i = 0; i < pretty.length(); i++)
            if (Character.isDigit(pretty.charAt(i))) { d.append(pretty.charAt(i)); idx.add(i); }
        String ds = d.toString();
        int pos = ds.indexOf(digits);
        // When the digits are not found and start with 8, the same digits with a leading 7 are
        // tried. Example: "8912" finds "7912" in "+7 912 345-67-89".
        if (pos < 0 && digits.startsWith("8")) pos = ds.indexOf("7" + digits.substring(1));
        if (pos < 0) return;
        // pos indexes the digits-only copy, and idx maps it back to positions in pretty. Example:
        // in "+7 912 345-67-89" with pos 0 and four digits, the span runs from 1 to 6, covering "7
        // 912". The end is clamped to the last digit.
        int from = idx.get(pos), to = idx.get(Math.min(idx.size() - 1,
                pos + digits.length() - 1)) + 1;
        sub.setSpan(new BackgroundColorSpan(Ui.OCHRE_SOFT), from, to, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sub.setSpan(new ForegroundColorSpan(Ui.INK), from, to, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * The key's click listener is set by padView. The key itself is only marked clickable and
     * given the digit as its spoken description.
     */
    private View keyView(String digit, String letters) {
        LinearLayout k = Ui.col(this);
        k.setGravity(Gravity.CENTER);
        k.setBackground(Ui.roundStroke(0xFFFFFFFF, dp(30), dp(1), 0x10000000));
        k.setElevation(dp(1));
        TextView d = Ui.text(this, digit, 28, Ui.INK, Ui.bold(this));
        d.setGravity(Gravity.CENTER);
        k.addView(d, Ui.wrap());
        if (!letters.isEmpty()) {
            TextView l = Ui.text(this, letters, 10.5f, Ui.MUTED, Ui.bold(this));
            l.setLetterSpacing(.14f);
            LinearLayout.LayoutParams lp = Ui.wrap(); lp.topMargin = dp(2);
            k.addView(l, lp);
        }
        k.setClickable(true);
        k.setContentDescription(digit);
        return k;
    }

    /* ── dialing ──────────────────────────────────────────────────────── */

    private void call(String number) {
        // Null or empty numbers are ignored, which covers rows with no dial target.
        if (number == null || number.isEmpty()) return;
        // Without CALL_PHONE, the number is either handed to the system dialer or kept until the
        // permission answer arrives.
        if (!Calls.hasPerm(this, Manifest.permission.CALL_PHONE)) {
            // Emergency numbers go straight to the system dialer.
            if (Dialer.isEmergency(this, number)) { Dialer.systemDial(this, number); return; }
            // Only one number is kept pending. A second tap before the answer replaces the first.
            pendingCall = number;
            requestPermissions(new String[]{
                    Manifest.permission.CALL_PHONE,
                    Manifest.permission.READ_PHONE_STATE}, REQ_CALL);
            return;
        }
        // The call goes out on the SIM that Dialer.workSim returns.
        Dialer.place(this, number, Dialer.workSim(this));
        // The typed number is cleared after placing a call, and the pad is repainted empty.
        typed = "";
        render();
    }

    @Override public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        super.onRequestPermissionsResult(code, perms, res);
        // The log is reloaded whatever the answer. If access was denied, load() paints the prompt
        // again.
        if (code == REQ_LOG) load();
        else if (code == REQ_CALL) {
            // pendingCall is taken and cleared first, so a repeated result cannot place the same
            // call twice.
            String n = pendingCall; pendingCall = null;
            if (n == null) return;
            if (Calls.hasPerm(this, Manifest.permission.CALL_PHONE))
                Dialer.place(this, n, Dialer.workSim(this));
            else Dialer.systemDial(this, n); // permission denied: hand over to the system dialer
        }
    }

    /* ── adapter ──────────────────────────────────────────────────────── */

    private final class Adapter extends BaseAdapter {
        /**
         * Holds the already filtered list, so day headers set by filtered() line up with the
         * positions.
         */
        private final List<Row> items;
        Adapter(List<Row> items) { this.items = items; }
        @Override public int getCount() { return items.size(); }
        @Override public Object getItem(int i) { return items.get(i); }
        /**
         * The position serves as the id, which is enough because the list is rebuilt on every
         * render.
         */
        @Override public long getItemId(int i) { return i; }
        @Override public View getView(int i, View convert, ViewGroup parent) {
            // A new row view is built through row() for every position.
            return row(items.get(i));
        }
    }
}
