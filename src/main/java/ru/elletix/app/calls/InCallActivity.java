/*
 * Full-screen call UI that rebuilds its view tree from DialerService state. Rebuilds happen when a
 * DialerService listener fires, on resume or new intent, and when the once-a-second tick sees the
 * lock state flip. render() is the single entry point; build() picks the incoming, talk, outcome,
 * ended or basic screen and skips rebuilding when a state signature string is unchanged. UI-only
 * flags (keypad, picker, replyPicker, replyIdx) feed into that signature, so changing any of them
 * and calling render() redraws. Once no call is left, the activity shows an outcome form for a
 * pending line or a short ended screen, then removes its task 1.4 s later unless a new call
 * appears. A process-wide crash handler counts crashes during calls; two within a day switch to a
 * stripped-down screen.
 */
package ru.elletix.app.calls;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.telecom.Call;
import android.telecom.CallAudioState;
import android.telecom.PhoneAccountHandle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.elletix.app.R;
import ru.elletix.app.lock.AppLock;
import ru.elletix.app.shared.SharedMode;

/**
 * The activity registers onChange with DialerService.listeners for its whole life and posts tick
 * through Calls.MAIN only while resumed. Both callbacks end in render(), so every screen change
 * goes through the same path.
 */
public class InCallActivity extends Activity {

    /**
     * Static and volatile, so the value written in onResume/onPause is visible to readers on any
     * thread. It reflects whether an instance of this activity is currently resumed.
     */
    static volatile boolean alive;
    /**
     * Mirrors the instance keypad flag through setKeypad. It is also cleared in ended() and
     * onDestroy, so it does not stay true after the call screen is gone.
     */
    static volatile boolean keypadOpen;

    /**
     * Caps the font scale before the base context is attached, so every resource and view created
     * by this activity sees at most MAX_FONT. For example, a system scale of 1.5 becomes 1.3,
     * while 1.0 passes through unchanged.
     */
    @Override protected void attachBaseContext(Context base) {
        Configuration cfg = base.getResources().getConfiguration();
        if (cfg.fontScale > MAX_FONT) {
            // масштаб шрифта ограничен, чтобы макет не рассыпался
            Configuration c = new Configuration(cfg);
            c.fontScale = MAX_FONT;
            base = base.createConfigurationContext(c);
        }
        super.attachBaseContext(base);
    }

    /**
     * Installs the handler once per process. The static guard makes every later onCreate a no-op,
     * so the handler is never wrapped around itself.
     */
    private static void installGuard(Context app) {
        if (guard) return;
        guard = true;
        // считаем падения во время звонка за последние сутки (kl_dialer)
        final Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, err) -> {
            try {
                // Only crashes that happen while DialerService reports an active call are counted;
                // crashes at other times leave the counter untouched.
                if (DialerService.active()) {
                    SharedPreferences p = app.getSharedPreferences("kl_dialer", MODE_PRIVATE);
                    long now = System.currentTimeMillis();
                    long from = p.getLong("crashFrom", 0);
                    // Inside the 24-hour window the count grows; otherwise it restarts at 1.
                    // Example: a first crash at T stores crashFrom=T, crashes=1. A crash at T+5h
                    // stores crashes=2 and keeps crashFrom=T. A crash at T+30h stores crashes=1
                    // with crashFrom=T+30h.
                    int n = (now - from <= 86_400_000L)
                            ? p.getInt("crashes", 0) + 1 : 1;
                    // crashFrom moves to now only when a new window starts (n == 1). commit()
                    // writes synchronously, so the count is stored before the process goes down,
                    // where apply() might not finish.
                    p.edit().putLong("crashFrom", n == 1 ? now : from)
                            .putInt("crashes", n).commit();
                }
            } catch (Throwable ignored) {}
            // Any failure while counting was swallowed above, so the original exception always
            // reaches the previous handler when one exists.
            if (prev != null) prev.uncaughtException(thread, err);
        });
    }

    // после двух падений за сутки показывается простой экран
    private boolean basicMode() {
        // Reads the same keys the crash handler writes. The handler uses <= for the window but
        // this check uses <, so at exactly 24 hours a new crash still increments while basic mode
        // is already off. Basic mode ends by itself once the window expires, without clearing the
        // count.
        SharedPreferences p = getSharedPreferences("kl_dialer", MODE_PRIVATE);
        return p.getInt("crashes", 0) >= 2
                && System.currentTimeMillis() - p.getLong("crashFrom", 0) < 86_400_000L;
    }

    /**
     * Upper bound for fontScale, applied in attachBaseContext.
     */
    private static final float MAX_FONT = 1.3f;
    /**
     * Process-wide and never reset, so the crash handler is installed at most once per process.
     */
    private static boolean guard;

    /**
     * The only container set as content view. setScreen swaps its single child, and the insets
     * listener pads it.
     */
    private FrameLayout root;
    /**
     * TextView refreshed by updateTimer. talk() and basic() replace it on every build, so it
     * always points at the view currently on screen.
     */
    private TextView timer;
    /**
     * Line whose connect time and state the timer shows; set together with timer.
     */
    private DialerService.Line timerLine;
    /**
     * Whether the dial pad replaces the controls. It is changed through setKeypad, except in
     * ended(), which clears it directly along with keypadOpen.
     */
    private boolean keypad;
    /**
     * Whether the audio-route sheet is drawn over the talk screen. It is cleared by the back key,
     * the scrim or a route choice.
     */
    private boolean picker;
    /**
     * Whether the reply-text sheet is drawn over the incoming screen.
     */
    private boolean replyPicker;
    /**
     * Index into DialerService.replies(l) of the text used by the decline-with-message row.
     * replyRow resets it to 0 when the list became shorter than the index.
     */
    private int replyIdx;
    /**
     * The finished line whose outcome form is shown. It is cleared when a call becomes active
     * again, when the series changes, or when the form is saved or dismissed.
     */
    private DialerService.Line outcomeLine;
    /**
     * True from the moment ended() schedules closeLater until the activity finishes or a new call
     * arrives. While it is true, render() leaves the ended screen as it is.
     */
    private boolean closing;

    /**
     * Listener registered with DialerService. The finishing/destroyed check stops a late
     * notification from building views for an activity on its way out.
     */
    private final Runnable onChange = () -> {
        if (isFinishing() || isDestroyed()) return;
        render();
    };

    /**
     * Once-a-second loop: refreshes the timer text in place and rebuilds only when the lock state
     * flips.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            updateTimer();
            // состояние блокировки сменилось — перерисовать
            boolean nowClosed = closedNow();
            // A flip in lock state forces a render. For example, unlocking during a call brings
            // the note and visit history back within about a second. The rebuild is not skipped
            // because sig() includes closedNow().
            if (nowClosed != lastClosed) {
                lastClosed = nowClosed;
                render();
            }
            // Reposting at the end of each run keeps the loop going until onPause or onDestroy
            // removes it.
            Calls.MAIN.postDelayed(this, 1000L);
        }
    };

    /**
     * Kept in a field so render() can cancel exactly this posted instance when a new call arrives
     * during the ended screen.
     */
    private final Runnable closeLater = this::close;

    // телефон «закрыт»: заблокировано приложение или экран (кроме общего режима)
    private boolean closedNow() {
        // Shared mode wins over both app lock and keyguard, so private card details stay visible
        // while it is on.
        if (SharedMode.on(this)) return false;
        return AppLock.lockedNow(this) || keyguardOn();
    }
    /**
     * Lock state seen by the previous tick. It starts false, so a phone that is locked at the
     * first tick triggers one extra render.
     */
    private boolean lastClosed;
    /**
     * Signature of the screen currently built. Resetting it forces the next build() to rebuild,
     * because a computed signature always has content.
     */
    private String lastSig = "";
    /**
     * Outcome key chosen on the form. Null means nothing is chosen, and Save then does nothing.
     * ended() preselects "booked" when booking was opened during the call.
     */
    private String outcomePick;
    /**
     * Callback time key; it is only read when outcomePick is "callback", and tapping the chosen
     * chip again sets it back to null.
     */
    private String outcomeFollow;
    /**
     * Editor of the outcome form currently built. Its text is copied into the line's note before
     * each rebuild so typing survives picking an option.
     */
    private EditText outcomeNote;
    private View outcomeView; // собранный экран итога

    /**
     * Window setup must happen before setContentView; the first render follows immediately.
     */
    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // The application context is passed, so the process-wide handler never holds on to this
        // activity.
        installGuard(getApplicationContext());
        Window w = getWindow();
        // без скриншотов и без гашения экрана во время звонка
        w.addFlags(WindowManager.LayoutParams.FLAG_SECURE
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // API 27+ uses the activity methods; older versions use the window flags. Either way the
        // call screen appears over the lock screen and wakes the display.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            w.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        // edge-to-edge
        WindowCompat.setDecorFitsSystemWindows(w, false);
        // The bars are transparent because content is laid out behind them; the insets listener on
        // root adds the matching padding.
        w.setStatusBarColor(Color.TRANSPARENT);
        w.setNavigationBarColor(Color.TRANSPARENT);
        // Turning off contrast enforcement on API 29+ stops the system from drawing a scrim behind
        // the transparent bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            w.setStatusBarContrastEnforced(false);
            w.setNavigationBarContrastEnforced(false);
        }
        // Short-edges mode lets the layout extend into a display cutout; the insets listener
        // includes displayCutout so content is padded clear of it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = w.getAttributes();
            lp.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            w.setAttributes(lp);
        }
        // Together with the ime inset handled in the listener, this keeps text fields such as the
        // outcome note above the soft keyboard.
        w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(w, w.getDecorView());
        // Requests dark status and navigation bar icons, to match the light background gradient
        // set on root.
        controller.setAppearanceLightStatusBars(true);
        controller.setAppearanceLightNavigationBars(true);

        root = new FrameLayout(this);
        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFFFAF7F2, Ui.PAPER2});
        root.setBackground(bg);
        // отступы под системные полосы, вырез и клавиатуру
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            // Padding covers system bars and cutout on every side. The bottom takes the larger of
            // the navigation bar and the keyboard, so the two are not added. For example, a 48 px
            // bar and an 800 px keyboard give 800 px.
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout());
            Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
            v.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, ime.bottom));
            // Returning CONSUMED stops child views from applying the same insets a second time.
            return WindowInsetsCompat.CONSUMED;
        });
        setContentView(root);
        // Registered before the first render so no state change between registration and drawing
        // is missed; removed again in onDestroy.
        DialerService.listeners.add(onChange);
        render();
    }

    /**
     * The new intent is not read; a relaunch simply redraws from the current DialerService state.
     */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        render();
    }

    @Override protected void onResume() {
        super.onResume();
        alive = true;
        // Removing before posting ensures repeated resumes never leave two tick loops running.
        Calls.MAIN.removeCallbacks(tick);
        Calls.MAIN.post(tick);
        render();
    }

    @Override protected void onPause() {
        // Clearing alive before super keeps the flag false as early as possible during pause.
        alive = false;
        Calls.MAIN.removeCallbacks(tick);
        super.onPause();
    }

    @Override protected void onDestroy() {
        DialerService.listeners.remove(onChange);
        Calls.MAIN.removeCallbacks(tick);
        // Reset here so keypadOpen never outlives the activity that set it.
        keypadOpen = false;
        super.onDestroy();
    }

    /**
     * Volume keys are consumed only while DialerService reports a ringing line; otherwise they
     * fall through to the default handling.
     */
    @Override public boolean onKeyDown(int code, KeyEvent e) {
        // клавиши громкости глушат звонок входящего
        if ((code == KeyEvent.KEYCODE_VOLUME_UP || code == KeyEvent.KEYCODE_VOLUME_DOWN)
                && DialerService.ringing() != null) {
            DialerService.silenceRinger(this);
            return true;
        }
        return super.onKeyDown(code, e);
    }

    @Override public void onBackPressed() {
        // «назад» сначала закрывает открытую шторку или клавиатуру
        if (picker || replyPicker || keypad) {
            // All three overlays close in one press. setKeypad(false) also keeps keypadOpen in
            // sync and calls DialerService.changed().
            replyPicker = false; picker = false; setKeypad(false);
            render();
            return;
        }
        super.onBackPressed();
    }

    // ── сборка экрана ─────────────────────────────────────────────────────────

    private void render() {
        // пока звонки ещё есть или ждёт итог, отложенное закрытие отменяется
        if (closing && (DialerService.active() || DialerService.outcomeLine != null)) {
            // A call that appears during the 1.4 s ended screen cancels the pending finish, and
            // render falls through to build(). So does the outcome question: Telecom removes a
            // call only after its disconnected state was drawn as the ended screen.
            closing = false;
            Calls.MAIN.removeCallbacks(closeLater);
        }
        // When no call is active, the ended screen stays frozen until closeLater runs.
        if (closing) return;
        // Any exception from build(), such as a JSON or formatting error, lands in the catch and
        // switches to basic().
        try {
            build();
        } catch (Throwable t) {
            // ошибка сборки — показываем простой экран
            lastSig = "";
            // If even basic() throws, the view already on screen stays as it is.
            try { setScreen(basic()); } catch (Throwable ignored) {}
        }
    }

    /**
     * Decision order: no lines leads to ended(); basic mode comes next; an unchanged signature
     * means no rebuild; a ringing line with no foreground gets the incoming screen; everything
     * else gets talk().
     */
    private void build() {
        List<DialerService.Line> lines = DialerService.top();
        // The ended and outcome path runs before the basic-mode check, so the outcome form still
        // appears after a call in basic mode.
        if (lines.isEmpty()) { // разговора больше нет
            lastSig = "";
            ended();
            return;
        }
        if (outcomeLine != null) { outcomeLine = null; outcomeView = null; } // звонок идёт — итог убираем
        if (basicMode()) {
            // Clearing the signature here means the first normal build after basic mode ends
            // always rebuilds.
            lastSig = "";
            setScreen(basic());
            return;
        }
        DialerService.Line ringing = DialerService.ringing();
        DialerService.Line fg = DialerService.foreground();
        // экран пересобирается только при смене сигнатуры состояния
        String sig = sig(lines, ringing, fg);
        // The child-count check makes sure something is on screen before a rebuild is skipped.
        if (sig.equals(lastSig) && root.getChildCount() > 0) return;
        lastSig = sig;
        // A ringing line counts as a plain incoming call only when nothing is in the foreground; a
        // ringing line during a conversation is shown by talk() as a waiting card.
        if (ringing != null && fg == null) {
            setScreen(incoming(ringing));
            return;
        }
        // Without a foreground line, for example when the only call is on hold, the first line
        // from top() becomes the main one.
        DialerService.Line main = fg != null ? fg : lines.get(0);
        DialerService.Line waiting = DialerService.held(fg);
        setScreen(talk(main, waiting, ringing));
    }

    /**
     * Encodes everything the views depend on. For each line it writes the identity hash and state,
     * then one letter or dash per flag: looked, card, contact, connected, note. Then come the SIM
     * label, hold ability and child count. For example, connectedAt turning positive flips '-' to
     * 'A', so the screen rebuilds when the call connects. The running timer is not included
     * because updateTimer changes its text in place.
     */
    private String sig(List<DialerService.Line> lines,
                       DialerService.Line ringing, DialerService.Line fg) {
        StringBuilder sb = new StringBuilder();
        for (DialerService.Line l : lines)
            sb.append(System.identityHashCode(l)).append(':')
            .append(DialerService.state(l.call))
            .append(l.looked ? 'L' : '-')
            .append(l.card != null ? 'K' : '-')
            .append(l.contact != null ? 'C' : '-')
            .append(l.connectedAt > 0 ? 'A' : '-')
            .append(l.note != null ? 'N' : '-')
            .append(l.sim)
            .append(DialerService.canHold(l) ? 'H' : '-')
            .append(members(l).size()).append('|');
        // Route, supported-route mask and mute are included so the control buttons rebuild when
        // audio changes.
        CallAudioState as = DialerService.audio;
        if (as != null)
            sb.append(as.getRoute()).append(as.getSupportedRouteMask())
              .append(as.isMuted());
        // Identity of the ringing and foreground lines, or 0 when absent. Switching which line is
        // in front therefore changes the signature.
        sb.append(ringing != null ? System.identityHashCode(ringing) : 0)
          .append(fg != null ? System.identityHashCode(fg) : 0);
        // The UI flags, lock state and merge ability come last. Opening a sheet, moving the reply
        // index or locking the phone all force a rebuild.
        return sb.append(keypad).append(picker).append(replyPicker)
                .append(replyIdx).append(closedNow())
                .append(DialerService.canMerge(fg, DialerService.held(fg)))
                .toString();
    }

    /**
     * Replaces the whole tree with one full-size child. The timer is updated at once instead of
     * showing empty text until the next tick.
     */
    private void setScreen(View v) {
        root.removeAllViews();
        root.addView(v, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        updateTimer();
    }

    // ── завершение звонка ─────────────────────────────────────────────────────

    private void ended() {
        // UI state is reset so the next call starts with no keypad, no open sheet and no typed
        // tones.
        keypad = false;
        keypadOpen = false;
        replyPicker = false;
        picker = false;
        dtmf = "";
        // звонок, ожидающий отметки итога, забираем из очереди
        DialerService.Line pend = DialerService.outcomeLine;
        // The pending line is taken and cleared in one step, so it is consumed once. Later renders
        // rely on this activity's own outcomeLine.
        DialerService.outcomeLine = null;
        // The pending line is dropped when CallPick.outcomeIsCurrent rejects its series against
        // DialerService.series.
        if (pend != null && !CallPick.outcomeIsCurrent(pend.series, DialerService.series, true)) pend = null;
        if (pend != null) {
            outcomeLine = pend;
            // "booked" is preselected when booking was already opened from the card during the
            // call.
            outcomePick = pend.bookOpened ? "booked" : null;
            outcomeFollow = null;
            outcomeView = null;
        }
        // An outcome form kept from an earlier ended() is dropped once DialerService.series has
        // moved on.
        if (outcomeLine != null && outcomeLine.series != DialerService.series) {
            outcomeLine = null;
            outcomeView = null;
        }
        if (outcomeLine != null) {
            // While the keyguard is up, only the unlock prompt is shown. The typed note is kept in
            // the line and outcomeView is cleared, so the form is built fresh after unlocking.
            if (keyguardOn()) {
                EditText n = outcomeNote;
                if (outcomeView != null && n != null) outcomeLine.note = n.getText().toString();
                outcomeView = null;
                setScreen(lockedOutcome(outcomeLine));
                return;
            }
            // The form is cached in outcomeView. Repeated renders from listener events then leave
            // it alone, so typed text and focus are not lost. It is rebuilt only when outcomeView
            // was cleared.
            if (outcomeView == null) setScreen(outcomeView = outcome(outcomeLine));
            return; // экран итога сам не закрывается
        }
        // последний звонок показываем, только если он завершён не больше минуты назад
        DialerService.Line last = DialerService.lastEnded;
        // The last call is shown only when endedAt is set and at most 60 s old. A call ended 30 s
        // ago shows its name and duration; one ended 90 s ago gives endedView(null), which shows
        // only the heading.
        if (last != null && !(last.endedAt > 0
                && System.currentTimeMillis() - last.endedAt <= 60_000L)) last = null;
        setScreen(endedView(last));
        // closing is set before the post, so every render during the 1.4 s delay returns early,
        // unless a call becomes active, in which case render cancels closeLater.
        closing = true;
        Calls.MAIN.postDelayed(closeLater, 1400);
    }

    private void close() {
        // A second close after finishing has started does nothing.
        if (isFinishing()) return;
        if (DialerService.active()) { // появился новый звонок — остаёмся
            closing = false;
            // Outcome state is dropped so the new call's screen is not replaced by an old form
            // when it ends.
            outcomeLine = null;
            outcomeView = null;
            render();
            return;
        }
        // finishAndRemoveTask also removes the call screen's task from the recents list.
        finishAndRemoveTask();
    }

    // ── дерево экрана ─────────────────────────────────────────────────────────

    private int hDp() {
        // Screen height in dp drives the compact thresholds of 640, 720 and 740. For example, 2340
        // px at density 3.0 gives 780.
        return Math.round(getResources().getDisplayMetrics().heightPixels
                / getResources().getDisplayMetrics().density);
    }
    private int dp(float v) { return Ui.dp(this, v); }

    // ── входящий ──────────────────────────────────────────────────────────────

    private View incoming(DialerService.Line l) {
        // Privacy is evaluated once per build; the signature includes closedNow(), so a lock
        // change leads to a new build.
        boolean privacy = closedNow();
        int h = hDp();
        boolean compact = h < 640; // низкий экран: отступы и размеры меньше
        LinearLayout col = Ui.col(this);

        Fit body = new Fit(this);
        body.setPadding(dp(20), dp(compact ? 8 : 16), dp(20), dp(8));

        // The SIM suffix is added only to labels of unknown numbers.
        String sim = l.sim != null && !l.sim.isEmpty() ? " · " + l.sim : "";
        // NumbersDb.place is consulted only for known numbers; an empty result omits the quoted
        // part.
        String place = l.known() ? NumbersDb.place(this) : "";
        // Emergency calls get the plain label. Unknown personal contacts get it with the SIM
        // suffix. Other unknown numbers get the new-number label with the SIM suffix. Known
        // clients get the client label plus the place in quotes when present.
        String pil = l.emergency ? "Входящий вызов"
                : !l.known() ? (l.personal() ? "Входящий вызов" + sim
                    : "Входящий · новый номер" + sim)
                : "Входящий · клиентка"
                + (place.isEmpty() ? "" : " «" + place + "»");
        body.add(pill(pil), Fit.wrap(4), 0);

        // Avatar size steps with height: below 640 dp gives 104, below 740 gives 140, otherwise
        // 176. A 700 dp screen gets 140.
        int avSize = compact ? 104 : h < 740 ? 140 : 176;
        View avatar;
        if (l.card != null) {
            JSONObject c = l.card;
            // The ring value is -1 for a new client. Otherwise it is the card's "ring" as float
            // when present and not null (NaN if it is not numeric), and NaN when missing.
            float ring = c.optBoolean("isNew", false) ? -1f
                    : (c.has("ring") && !c.isNull("ring"))
                    ? (float) c.optDouble("ring", Double.NaN) : Float.NaN;
            avatar = Ui.avatar(this, avSize, ring, Fmt.initials(l.name()),
                    false, c.optBoolean("vip", false));
        } else if (l.personal() || l.emergency) {
            // Emergency calls pass empty initials, so plainAvatar draws the phone icon instead of
            // a letter.
            avatar = plainAvatar(l.emergency ? "" : Fmt.initials(l.name()), avSize);
        } else {
            avatar = Ui.avatar(this, avSize, -1f, "", true, false);
        }
        body.add(avatar, Fit.wrap(0), dp(compact ? 10 : 24));

        boolean mine = l.personal() || l.emergency;
        // Unknown numbers that are neither personal nor emergency show the new-number label
        // instead of l.name(). Personal and emergency names use the bold face, others the serif
        // face.
        TextView name = Ui.text(this, !l.known() && !mine ? "Новый номер" : l.name(),
                compact ? 28 : 34, Ui.INK, mine ? Ui.bold(this) : Ui.serif(this));
        name.setGravity(Gravity.CENTER);
        name.setMaxLines(2);
        name.setEllipsize(TextUtils.TruncateAt.END);
        body.add(name, Fit.lp(0), dp(compact ? 10 : 18));

        TimeZone tz = NumbersDb.tz(this);
        long now = System.currentTimeMillis();
        JSONObject c = l.card;
        CharSequence subText;
        if (c != null) {
            // With a card, the sub line is the relative time of lastAt in bold followed by
            // lastLine. A new client without a date gets the not-yet-visited label. When both
            // parts are null, boldThen returns an empty text and the length check skips the line.
            long last = Fmt.parse(c.opt("lastAt"));
            subText = boldThen(last > 0 ? Fmt.ago(last, now, tz)
                    : (c.optBoolean("isNew", false) ? "ещё не была" : null),
                    lastLine(c));
        } else if (l.personal()) {
            // For personal contacts, contact[1] is prefixed when present; l.contact is non-null
            // here.
            subText = (l.contact[1] != null ? l.contact[1] + " · " : "") + l.number();
        } else {
            subText = l.number();
        }
        if (subText != null && subText.length() > 0) {
            TextView sub = Ui.text(this, subText, 15, Ui.SUB, Ui.medium());
            sub.setGravity(Gravity.CENTER);
            sub.setMaxLines(2);
            body.add(sub, Fit.lp(1), dp(8));
        }

        // при закрытом телефоне заметка не показывается, долг — без суммы
        if (c != null) {
            Ui.Flow badges = badges(c, privacy);
            if (badges.getChildCount() > 0) body.add(badges, Fit.lp(2), dp(14));
            // The wide variant of nextBox is used on the incoming screen; it returns null when the
            // card has no upcoming entry.
            View nextBox = nextBox(c, tz, now, true);
            if (nextBox != null) body.add(nextBox, Fit.lp(3), dp(16));
            String note = trimmedOpt(c, "note");
            // The note appears only when the phone is not closed, the trimmed note is non-empty,
            // and the "show.note" setting is not false.
            if (!privacy && note != null && showNote()) body.add(noteBox(note), Fit.lp(5), dp(10));
            if (privacy) {
                // The hint names the lock that hides the details: the screen keyguard or the app
                // lock.
                TextView lockHint = Ui.text(this,
                        keyguardOn() ? "Примечание и история — после разблокировки телефона"
                        : "Примечание и история — после отпечатка или ПИН",
                        13, Ui.MUTED, Ui.medium());
                lockHint.setGravity(Gravity.CENTER);
                body.add(lockHint, Fit.lp(6), dp(10));
            }
        } else if (!l.personal() && !l.emergency) {
            // Without a card, Tracker.history supplies a pair: th[0] is inserted into the text and
            // th[1] selects the wording. "missedNotCalledBack" also switches the icon to the
            // warning color.
            String[] th = Tracker.history(this, l.phone);
            if (th != null) {
                String line = "missedNotCalledBack".equals(th[1])
                        ? "Звонил " + th[0] + " — не перезвонили"
                        : "outgoing".equals(th[1]) ? "Вы звонили " + th[0]
                        : "Звонил " + th[0];
                body.add(info(R.drawable.kl_ic_in,
                        "missedNotCalledBack".equals(th[1])
                                ? Ui.CORAL : Ui.SUB, line), Fit.lp(3), dp(16));
            }
            body.add(info(R.drawable.kl_ic_info, Ui.SUB,
                    "Спросите имя — после ответа можно сразу записать"), Fit.lp(4), dp(8));
        }
        // Weight 1 with zero height lets the body take the remaining space and pins the dock to
        // the bottom.
        col.addView(body, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout dock = Ui.col(this);
        dock.setPadding(dp(20), 0, dp(20), dp(compact ? 10 : 20));
        // replyRow returns null when no decline-with-text option applies, and then no row is
        // added.
        View reply = replyRow(l);
        if (reply != null) dock.addView(reply, Ui.fillW());
        LinearLayout btns = Ui.row(this);
        btns.setGravity(Gravity.CENTER);
        int ds = compact ? 64 : 76;
        View no = bigButton(R.drawable.kl_ic_hangup, Ui.CORAL, "Отклонить", ds,
                v -> DialerService.decline(l));
        View yes = bigButton(R.drawable.kl_ic_phone, Ui.SAGE, "Принять", ds,
                v -> DialerService.answer(l));
        btns.addView(no, Ui.weight(1));
        btns.addView(yes, Ui.weight(1));
        LinearLayout.LayoutParams blp = Ui.fillW();
        blp.topMargin = dp(compact ? 12 : 20);
        dock.addView(btns, blp);
        col.addView(dock, Ui.fillW());
        // The reply sheet is drawn over the incoming screen instead of replacing it.
        if (replyPicker) return withSheet(col, replySheet(l));
        return col;
    }

    // отклонить звонок и ответить сообщением
    private View replyRow(DialerService.Line l) {
        boolean known = l.known();
        // No message reply is offered for emergency calls.
        if (l.emergency) return null;
        // Known numbers need SmsSender.canReply for the number; unknown ones need
        // DialerService.canRespondViaText for the line. Otherwise the row is omitted.
        if (known ? !SmsSender.canReply(this, l.phone)
                : !DialerService.canRespondViaText(l)) return null;
        List<String> menu = DialerService.replies(l);
        // Keeps the index in range when the reply list shrinks. For example, index 3 with two
        // replies falls back to 0.
        if (replyIdx >= menu.size()) replyIdx = 0;
        String chosen = menu.get(replyIdx);
        LinearLayout row = Ui.row(this);
        row.setBackground(Ui.roundStroke(0xFFFFFFFF, dp(22), dp(1), 0x14000000));
        row.setElevation(dp(2));
        row.setPadding(dp(16), dp(10), dp(6), dp(10));
        row.setMinimumHeight(dp(60));
        row.addView(Ui.icon(this, R.drawable.kl_ic_msg, Ui.INK, 22));
        LinearLayout mid = Ui.col(this);
        // Known numbers get the "decline and write" wording; unknown ones get the "decline with
        // message" wording.
        mid.addView(Ui.oneLine(Ui.text(this, known ? "Отклонить и написать"
                : "Отклонить с сообщением", 15.5f, Ui.INK, Ui.bold(this))));
        TextView sub = Ui.oneLine(Ui.text(this,
                (known ? "" : "SMS: ") + "«" + chosen + "»", 13.5f,
                Ui.SUB, Ui.medium()));
        LinearLayout.LayoutParams sp = Ui.fillW();
        sp.topMargin = dp(3);
        mid.addView(sub, sp);
        LinearLayout.LayoutParams mlp = Ui.weight(1);
        mlp.leftMargin = dp(12);
        row.addView(mid, mlp);
        FrameLayout more = new FrameLayout(this);
        more.setContentDescription("Другой текст");
        more.addView(Ui.icon(this, R.drawable.kl_ic_down, Ui.SUB, 22),
                new FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER));
        // The arrow area is a separate 48 dp click target inside the row. It opens the sheet
        // instead of declining.
        more.setOnClickListener(v -> { replyPicker = true; render(); });
        row.addView(more, Ui.lp(dp(48), dp(48)));
        row.setClickable(true);
        // The text is captured when the row is built; a new choice changes replyIdx, which is in
        // the signature, so the row is rebuilt with it.
        row.setOnClickListener(v -> DialerService.declineWithText(this, l, chosen));
        return row;
    }

    private View replySheet(DialerService.Line l) {
        LinearLayout sheet = sheet("Ответить сообщением");
        // Tapping an entry only selects it and closes the sheet. Sending still takes a tap on the
        // row of the incoming screen.
        List<String> menu = DialerService.replies(l);
        for (int i = 0; i < menu.size(); i++) {
            boolean sel = i == replyIdx;
            LinearLayout row = option(R.drawable.kl_ic_msg, menu.get(i), sel);
            final int n = i;
            row.setOnClickListener(v -> { replyIdx = n; replyPicker = false; render(); });
            LinearLayout.LayoutParams lp = Ui.fillW();
            lp.topMargin = dp(6);
            sheet.addView(row, lp);
        }
        return sheet;
    }

    // ── разговор ──────────────────────────────────────────────────────────────

    private View talk(DialerService.Line l, DialerService.Line held,
                      DialerService.Line ringing) {
        // Privacy is fixed for this build and decides whether clientCard shows visits and the
        // note.
        boolean privacy = closedNow();
        int h = hDp();
        // компактный вид: низкий экран, второй входящий или удержанный на невысоком экране
        boolean compact = h < 640 || ringing != null
                || (held != null && h < 720);
        LinearLayout col = Ui.col(this);
        col.setPadding(dp(18), dp(compact ? 6 : 12), dp(18), dp(compact ? 8 : 16));

        // The second incoming call is placed first, above the header of the current call.
        if (ringing != null) {
            col.addView(waiting(ringing, l), Ui.fillW());
        }

        LinearLayout head = Ui.row(this);
        JSONObject c = l.card;
        List<Call> kids = members(l);
        // A call with children is treated as a conference. Its title shows the member count, and
        // it gets the icon avatar and the member list instead of a card.
        boolean conf = !kids.isEmpty();
        String title = conf ? "Конференция · " + kids.size()
                : (l.known() || l.personal() || l.emergency ? l.name() : l.number());
        int avS = compact ? 52 : 64;
        View av = c != null && !conf ? Ui.avatar(this, avS,
                c.optBoolean("isNew", false) ? -1f
                : (c.has("ring") && !c.isNull("ring")) ? (float) c.optDouble("ring", Double.NaN) : Float.NaN,
                Fmt.initials(l.name()), false, c.optBoolean("vip", false))
                : (l.personal() || conf || l.emergency)
                ? plainAvatar(conf || l.emergency ? "" : Fmt.initials(l.name()), avS)
                : Ui.avatar(this, avS, -1f, "", true, false);
        head.addView(av);
        LinearLayout info = Ui.col(this);
        TextView tt = Ui.text(this, title, compact ? 24 : 28, Ui.INK,
                l.personal() || l.emergency ? Ui.bold(this) : Ui.serif(this));
        info.addView(Ui.oneLine(tt), Ui.fillW());
        LinearLayout timeRow = Ui.row(this);
        View dot = new View(this);
        dot.setBackground(Ui.round(Ui.SAGE, dp(5)));
        timeRow.addView(dot, Ui.lp(dp(9), dp(9)));
        // A fresh timer view is created on every talk build and registered with timerLine;
        // updateTimer fills in its text.
        timer = Ui.oneLine(Ui.text(this, "", compact ? 20 : 24, Ui.INK, Ui.serif(this)));
        timerLine = l;
        LinearLayout.LayoutParams tlp = Ui.wrap();
        tlp.leftMargin = dp(8);
        timeRow.addView(timer, tlp);
        // The SIM tag takes the remaining width of the time row and is omitted when the line has
        // no SIM label.
        if (l.sim != null && !l.sim.isEmpty()) { // на какой SIM идёт разговор
            TextView simTag = Ui.oneLine(Ui.text(this, l.sim, 13.5f, Ui.SUB, Ui.bold(this)));
            LinearLayout.LayoutParams slp = Ui.weight(1);
            slp.leftMargin = dp(10);
            timeRow.addView(simTag, slp);
        }
        LinearLayout.LayoutParams trl = Ui.fillW();
        trl.topMargin = dp(4);
        info.addView(timeRow, trl);
        LinearLayout.LayoutParams ilp = Ui.weight(1);
        ilp.leftMargin = dp(14);
        head.addView(info, ilp);
        LinearLayout.LayoutParams hlp = Ui.fillW();
        hlp.topMargin = dp(ringing != null ? 10 : 4);
        col.addView(head, hlp);

        // подсказка-фраза для разговора с клиенткой
        String script = c != null && !conf && ringing == null && !keypad ? Rec.phrase(this) : null;
        if (script != null) {
            TextView sc = Ui.text(this, "Скажите: «" + script + "»",
                    13.5f, Ui.OCHRE_INK, Ui.bold(this));
            sc.setMaxLines(compact ? 1 : 2);
            sc.setEllipsize(TextUtils.TruncateAt.END);
            sc.setPadding(dp(12), dp(8), dp(12), dp(8));
            sc.setBackground(Ui.round(Ui.OCHRE_SOFT, dp(12)));
            LinearLayout.LayoutParams slp = Ui.fillW();
            slp.topMargin = dp(compact ? 6 : 10);
            col.addView(sc, slp);
        }

        if (held != null) {
            LinearLayout.LayoutParams hl = Ui.fillW();
            hl.topMargin = dp(10);
            col.addView(heldStrip(l, held), hl);
        }

        // The keypad takes the whole weighted area; otherwise the controls come first and the card
        // slot fills the rest.
        if (keypad) {
            View kp = keypadView(l);
            LinearLayout.LayoutParams klp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
            klp.topMargin = dp(10);
            col.addView(kp, klp);
        } else {
            LinearLayout.LayoutParams cr = Ui.fillW();
            cr.topMargin = dp(compact ? 12 : 20);
            col.addView(controls(l, compact), cr);

            // слот под карточку: при конференции — список участников
            FrameLayout center = new FrameLayout(this);
            // Choice chain: a conference gets confCard, an emergency gets nothing, a line with a
            // card gets clientCard, a personal contact gets nothing, and anything else gets
            // unknownCard.
            View card = conf ? confCard(kids)
                    : l.emergency ? null : c != null
                    ? clientCard(l, privacy, compact) : l.personal() ? null : unknownCard(l);
            // The card sits at the top of the weighted slot, so leftover space stays below it.
            if (card != null) center.addView(card, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
            LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
            clp.topMargin = dp(compact ? 10 : 16);
            col.addView(center, clp);
        }

        LinearLayout dock = Ui.row(this);
        dock.setGravity(Gravity.CENTER);
        int ds = compact ? 60 : 72;
        // With the keypad open, the dock has three equal cells: hide, hang up, and an empty cell
        // that keeps hang-up centred.
        if (keypad) {
            TextView back = Ui.text(this, "Скрыть", 16, Ui.SAGE_DEEP, Ui.bold(this));
            back.setGravity(Gravity.CENTER);
            back.setMinHeight(dp(48));
            back.setOnClickListener(v -> { setKeypad(false); render(); });
            dock.addView(back, Ui.weight(1));
            View bye = bigButton(R.drawable.kl_ic_hangup, Ui.CORAL, "Завершить", ds,
                    v -> DialerService.hangup(l));
            dock.addView(bye, Ui.weight(1));
            dock.addView(new View(this), Ui.weight(1)); // пустое место для симметрии
        } else {
            View bye = bigButton(R.drawable.kl_ic_hangup, Ui.CORAL, "Завершить", ds,
                    v -> DialerService.hangup(l));
            dock.addView(bye, Ui.wrap());
        }
        LinearLayout.LayoutParams dlp = Ui.fillW();
        dlp.topMargin = dp(compact ? 8 : 14);
        // содержимое занимает всё свободное место, док с кнопкой — под ним
        LinearLayout outer = Ui.col(this);
        // Padding moves from col to outer. col then fills outer's weighted area, and the dock sits
        // below it inside the same margins.
        outer.setPadding(col.getPaddingLeft(), col.getPaddingTop(),
                col.getPaddingRight(), col.getPaddingBottom());
        col.setPadding(0, 0, 0, 0);
        outer.addView(col, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        outer.addView(dock, dlp);
        // The SIM sheet depends on call state, not on a flag. It is checked before picker, so the
        // two sheets never stack.
        if (DialerService.state(l.call) == Call.STATE_SELECT_PHONE_ACCOUNT)
            return withSheet(outer, simSheet(l));
        if (picker) return withSheet(outer, audioSheet());
        return outer;
    }

    // выбор SIM для исходящего звонка
    private View simSheet(DialerService.Line l) {
        // Offers each phone account the call can be placed on, plus a choice to cancel the call.
        LinearLayout sheet = sheet("С какой SIM звонить");
        List<PhoneAccountHandle> handles = new ArrayList<>();
        // Accounts offered in the call's intent extras are used first; the lookup is guarded, so a
        // failure leaves the list empty.
        try {
            Bundle b = l.call.getDetails().getIntentExtras();
            ArrayList<PhoneAccountHandle> offered = b != null
                    ? b.getParcelableArrayList("selectPhoneAccountAccounts") : null;
            if (offered != null) handles.addAll(offered);
        } catch (Throwable ignored) {}
        List<Sims.Sim> sims = Sims.list(this);
        // With no offered accounts, every SIM from Sims.list is offered instead.
        if (handles.isEmpty())
            for (Sims.Sim s : sims) handles.add(s.handle);
        // The label defaults to "SIM n" by position and is replaced by slot and carrier when a
        // Sims entry has the same handle. A third handle with no match gives "SIM 3"; a match on
        // slot 2 with a carrier gives "SIM 2 · carrier".
        int n = 0;
        for (PhoneAccountHandle ph : handles) {
            n++;
            String label = "SIM " + n;
            for (Sims.Sim s : sims) if (ph.equals(s.handle))
                    label = "SIM " + s.slot + (s.carrier == null || s.carrier.isEmpty()
                            ? "" : " · " + s.carrier);
            LinearLayout row = option(R.drawable.kl_ic_sim, label, false);
            row.setOnClickListener(v -> {
                // The second argument false selects the account for this call only, without making
                // it the default.
                try { l.call.phoneAccountSelected(ph, false); }
                catch (Throwable ignored) {}
            });
            LinearLayout.LayoutParams lp = Ui.fillW();
            lp.topMargin = dp(6);
            sheet.addView(row, lp);
        }
        LinearLayout no = option(R.drawable.kl_ic_x, "Не звонить", false);
        // The cancel option hangs up the line that is waiting for an account.
        no.setOnClickListener(v -> DialerService.hangup(l));
        LinearLayout.LayoutParams nlp = Ui.fillW();
        nlp.topMargin = dp(6);
        sheet.addView(no, nlp);
        return sheet;
    }

    // участники конференции; при ошибке — пустой список
    private static List<Call> members(DialerService.Line l) {
        // Returns the conference members of the line's call. The result is never null, so callers
        // can use isEmpty() and size() directly, including inside sig().
        try {
            List<Call> kids = l.call.getChildren();
            if (kids != null) return kids;
        } catch (Throwable ignored) {}
        return new ArrayList<>();
    }

    // второй входящий поверх текущего разговора
    private View waiting(DialerService.Line incoming, DialerService.Line cur) {
        // Card for a second call that rings while the current one is in progress, with its own
        // decline and accept choices.
        LinearLayout card = Ui.col(this);
        card.setBackground(Ui.round(0xFFFFFFFF, dp(20)));
        card.setElevation(dp(6));
        card.setPadding(dp(14), dp(12), dp(14), dp(12));
        LinearLayout head = Ui.row(this);
        head.addView(Ui.icon(this, R.drawable.kl_ic_phone, Ui.SAGE_DEEP, 20));
        LinearLayout info = Ui.col(this);
        info.addView(Ui.oneLine(Ui.text(this, "Второй звонок"
                + (incoming.known() ? " · клиентка" : ""), 12.5f, Ui.SAGE_DEEP, Ui.bold(this))));
        info.addView(Ui.oneLine(Ui.text(this, incoming.known() || incoming.personal()
                ? incoming.name() : incoming.number(), 17, Ui.INK, Ui.bold(this))));
        LinearLayout.LayoutParams ilp = Ui.weight(1);
        ilp.leftMargin = dp(10);
        head.addView(info, ilp);
        card.addView(head, Ui.fillW());

        LinearLayout row = Ui.row(this);
        LinearLayout no = Ui.button(this, 0, "Отклонить", "warn");
        // Decline affects only the incoming line; the current call keeps going.
        no.setOnClickListener(v -> DialerService.decline(incoming));
        row.addView(no, Ui.weight(1));
        // «Удержать и принять» — только если текущий звонок можно удержать
        if (DialerService.canHold(cur)) {
            LinearLayout hold = Ui.button(this, 0, "Удержать и принять", "primary");
            // The last argument of answerWaiting is false here and true for the end-and-accept
            // button, which is the only difference between the two actions.
            hold.setOnClickListener(v -> DialerService.answerWaiting(incoming, cur, false));
            LinearLayout.LayoutParams hlp = Ui.weight(1.6f);
            hlp.leftMargin = dp(6);
            row.addView(hold, hlp);
        }
        LinearLayout bye = Ui.button(this, 0, "Завершить и принять", "soft");
        bye.setOnClickListener(v -> DialerService.answerWaiting(incoming, cur, true));
        // Decline has weight 1 and each accept button 1.6, so the accept labels get the wider
        // cells.
        LinearLayout.LayoutParams blp = Ui.weight(1.6f);
        blp.leftMargin = dp(6);
        row.addView(bye, blp);
        LinearLayout.LayoutParams rlp = Ui.fillW();
        rlp.topMargin = dp(10);
        card.addView(row, rlp);
        // кнопок до трёх в ряд: меньше отступы, подписи в две строки
        for (int i = 0; i < row.getChildCount(); i++) {
            View b = row.getChildAt(i);
            b.setPadding(dp(6), 0, dp(6), 0);
            // A button's label is taken to be its last child when that child is a TextView.
            // Buttons without one keep only the reduced padding.
            TextView t = b instanceof LinearLayout
                    && ((LinearLayout) b).getChildCount() > 0
                    && ((LinearLayout) b).getChildAt(((LinearLayout) b).getChildCount() - 1) instanceof TextView
                    ? (TextView) ((LinearLayout) b).getChildAt(((LinearLayout) b).getChildCount() - 1)
                    : null;
            if (t != null) {
                t.setTextSize(13);
                t.setSingleLine(false);
                t.setMaxLines(2);
                t.setGravity(Gravity.CENTER);
            }
        }
        return card;
    }

    // ── удержанный собеседник: переключение и объединение ─────────────────────

    private View heldStrip(DialerService.Line active, DialerService.Line held) {
        // Strip for the held call: swap is always offered, merge only when DialerService.canMerge
        // agrees.
        LinearLayout row = Ui.row(this);
        row.setBackground(Ui.round(Ui.PAPER2, dp(16)));
        row.setPadding(dp(12), dp(6), dp(6), dp(6));
        row.addView(Ui.icon(this, R.drawable.kl_ic_pause, Ui.SUB, 18));
        TextView t = Ui.oneLine(Ui.text(this, "На удержании · "
                + (held.known() || held.personal() ? held.name() : held.number()),
                14, Ui.INK, Ui.bold(this)));
        LinearLayout.LayoutParams tlp = Ui.weight(1);
        tlp.leftMargin = dp(8);
        row.addView(t, tlp);
        TextView swap = chip(R.drawable.kl_ic_swap, "Переключить");
        swap.setOnClickListener(v -> DialerService.swap(active, held));
        row.addView(swap, Ui.wrap());
        // canMerge is also part of the signature, so the merge chip appears as soon as merging
        // becomes possible.
        if (DialerService.canMerge(active, held)) {
            TextView merge = chip(R.drawable.kl_ic_merge, "Объединить");
            merge.setOnClickListener(v -> DialerService.merge(active, held));
            LinearLayout.LayoutParams mlp = Ui.wrap();
            mlp.leftMargin = dp(4);
            row.addView(merge, mlp);
        }
        return row;
    }

    /**
     * Small rounded label with an optional leading icon; a missing drawable leaves plain text.
     */
    private TextView chip(int icon, String label) {
        TextView t = Ui.text(this, label, 13.5f, Ui.SAGE_DEEP, Ui.bold(this));
        t.setGravity(Gravity.CENTER);
        t.setMinHeight(dp(40));
        t.setPadding(dp(10), 0, dp(10), 0);
        t.setBackground(Ui.round(0xFFFFFFFF, dp(12)));
        Drawable ic = ContextCompat.getDrawable(this, icon);
        if (ic != null) {
            // mutate() gives this chip its own drawable state, so the tint does not spread to
            // other users of the same resource.
            Drawable w = ic.mutate();
            w.setTint(Ui.SAGE_DEEP);
            // setCompoundDrawables uses the drawable's bounds as set, so the 16 dp bounds must be
            // applied first.
            w.setBounds(0, 0, dp(16), dp(16));
            t.setCompoundDrawables(w, null, null, null);
            t.setCompoundDrawablePadding(dp(5));
        }
        return t;
    }

    // ── панель управления ─────────────────────────────────────────────────────

    private View controls(DialerService.Line l, boolean compact) {
        // Without an audio state, the controls assume earpiece output, earpiece and speaker
        // support, and mic not muted, so the row still renders before the first audio update.
        CallAudioState as = DialerService.audio;
        int route = as != null ? as.getRoute() : CallAudioState.ROUTE_EARPIECE;
        int mask = as != null ? as.getSupportedRouteMask()
                : CallAudioState.ROUTE_EARPIECE | CallAudioState.ROUTE_SPEAKER;
        boolean muted = as != null && as.isMuted();
        boolean bt = (mask & CallAudioState.ROUTE_BLUETOOTH) != 0;
        boolean wired = (mask & CallAudioState.ROUTE_WIRED_HEADSET) != 0;
        boolean held = DialerService.state(l.call) == Call.STATE_HOLDING;

        int bs = compact ? 56 : 66;
        LinearLayout c = Ui.col(this);
        LinearLayout r1 = Ui.row(this);
        LinearLayout r2 = Ui.row(this);
        r1.addView(controlButton(R.drawable.kl_ic_micoff, "Без звука", muted, true, bs,
                v -> DialerService.mute(!muted)), Ui.weight(1));
        // Enabled only when the speaker is supported. It toggles between speaker and
        // ROUTE_WIRED_OR_EARPIECE.
        r1.addView(controlButton(R.drawable.kl_ic_speaker, "Громкая",
                route == CallAudioState.ROUTE_SPEAKER, (mask & CallAudioState.ROUTE_SPEAKER) != 0, bs,
                v -> DialerService.route(route == CallAudioState.ROUTE_SPEAKER
                        ? CallAudioState.ROUTE_WIRED_OR_EARPIECE : CallAudioState.ROUTE_SPEAKER)), Ui.weight(1));
        boolean onBluetooth = route == CallAudioState.ROUTE_BLUETOOTH;
        // The third button stands for Bluetooth when it is supported and for wired headphones
        // otherwise. It is disabled when neither is present.
        String audioLabel = bt ? "Bluetooth" : "Наушники";
        boolean audioOn = route == CallAudioState.ROUTE_WIRED_HEADSET
                || route == CallAudioState.ROUTE_BLUETOOTH;
        r1.addView(controlButton(bt ? R.drawable.kl_ic_bt : R.drawable.kl_ic_headset,
                audioLabel, audioOn, bt || wired, bs, v -> {
                    // несколько вариантов вывода — открыть выбор, иначе переключить
                    if (bt && (wired || btDevices(as).size() > 1)) {
                        picker = true;
                        render();
                    } else if (bt) {
                        DialerService.route(onBluetooth ? CallAudioState.ROUTE_WIRED_OR_EARPIECE
                                : CallAudioState.ROUTE_BLUETOOTH);
                    } else {
                        DialerService.route(route == CallAudioState.ROUTE_WIRED_HEADSET
                                ? CallAudioState.ROUTE_SPEAKER : CallAudioState.ROUTE_WIRED_HEADSET);
                    }
                }), Ui.weight(1));

        // The label and highlight follow STATE_HOLDING. The button is usable only when
        // DialerService.canHold allows it.
        r2.addView(controlButton(R.drawable.kl_ic_pause,
                held ? "Вернуть" : "Удержание", held, DialerService.canHold(l), bs,
                v -> DialerService.toggleHold(l)), Ui.weight(1));
        r2.addView(controlButton(R.drawable.kl_ic_dialpad, "Клавиатура", false, true, bs,
                v -> { setKeypad(true); render(); }), Ui.weight(1));
        // Highlighted when the line already has a note and disabled for emergency calls. The
        // dialog waits for the keyguard to be dismissed.
        r2.addView(controlButton(R.drawable.kl_ic_note, "Заметка",
                l.note != null && !l.note.isEmpty(), !l.emergency, bs,
                v -> afterUnlock(() -> noteDialog(l))), Ui.weight(1));

        c.addView(r1, Ui.fillW());
        LinearLayout.LayoutParams r2lp = Ui.fillW();
        r2lp.topMargin = dp(compact ? 8 : 14);
        c.addView(r2, r2lp);
        return c;
    }

    /**
     * A disabled button is drawn at 0.38 alpha and gets no click listener, so taps do nothing.
     */
    private View controlButton(int icon, String label, boolean active, boolean enabled,
                               int size, View.OnClickListener onClick) {
        LinearLayout b = Ui.col(this);
        b.setGravity(Gravity.CENTER_HORIZONTAL);
        FrameLayout circle = new FrameLayout(this);
        // An active button gets the filled circle with a white icon and no elevation. An inactive
        // one gets the stroked white circle with a dark icon.
        circle.setBackground(active ? Ui.round(Ui.SAGE_DEEP, dp(size))
                : Ui.roundStroke(0xFFFFFFFF, dp(size), dp(1), 0x12000000));
        circle.setElevation(active ? 0 : dp(2));
        circle.addView(Ui.icon(this, icon, active ? 0xFFFFFFFF : Ui.INK, 24),
                new FrameLayout.LayoutParams(dp(24), dp(24), Gravity.CENTER));
        b.addView(circle, Ui.lp(dp(size), dp(size)));
        TextView t = Ui.oneLine(Ui.text(this, label, 13.5f, Ui.SUB, Ui.bold(this)));
        t.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tlp = Ui.wrap();
        tlp.topMargin = dp(6);
        b.addView(t, tlp);
        b.setContentDescription(label);
        b.setAlpha(enabled ? 1f : 0.38f);
        if (enabled) {
            b.setClickable(true);
            b.setOnClickListener(onClick);
        }
        return b;
    }

    // ── карточка активного вызова ─────────────────────────────────────────────

    private View clientCard(DialerService.Line l, boolean privacy, boolean compact) {
        // Card for a known client during the call: header with expand link, next appointment, up
        // to three visits, the note, and the booking button.
        JSONObject c = l.card;
        TimeZone tz = NumbersDb.tz(this);
        long now = System.currentTimeMillis();
        LinearLayout card = Ui.col(this);
        card.setBackground(Ui.round(0xFFFFFFFF, dp(26)));
        card.setElevation(dp(3));
        card.setPadding(dp(16), dp(12), dp(16), dp(14));
        Fit body = new Fit(this);

        LinearLayout head = Ui.row(this);
        head.addView(Ui.oneLine(Ui.text(this, "Карточка " + firstName(l.name()), 16,
                Ui.INK, Ui.bold(this))), Ui.weight(1));
        TextView full = Ui.text(this, "Развернуть", 14.5f, Ui.SAGE_DEEP, Ui.bold(this));
        full.setGravity(Gravity.CENTER_VERTICAL);
        full.setMinHeight(dp(40));
        full.setPadding(dp(8), 0, 0, 0);
        // The localId is passed along as the signal for Nav.open together with the card path.
        full.setOnClickListener(v -> openApp(cardPath(l), l.localId));
        head.addView(full, Ui.wrap());
        head.addView(Ui.icon(this, R.drawable.kl_ic_up, Ui.SAGE_DEEP, 18));
        body.add(head, Fit.lp(0), 0);

        View nb = nextBox(c, tz, now, false);
        if (nb != null) body.add(nb, Fit.lp(3), dp(8));

        JSONArray visits = c.optJSONArray("visits");
        JSONObject show = NumbersDb.settings(this).optJSONObject("show");
        // история визитов не показывается при закрытом телефоне
        if (!privacy && visits != null && (show == null || show.optBoolean("visits", true))) {
            for (int i = 0; i < Math.min(3, visits.length()); i++) {
                JSONObject v = visits.optJSONObject(i);
                if (v == null) continue;
                long at = Fmt.parse(v.opt("at"));
                LinearLayout row = Ui.row(this);
                row.setMinimumHeight(compact ? dp(34) : dp(40));
                row.addView(Ui.oneLine(Ui.text(this, at > 0 ? Fmt.dShort(at, tz) : "",
                        14, Ui.INK, Ui.bold(this))),
                        Ui.lp(dp(64), ViewGroup.LayoutParams.WRAP_CONTENT));
                // The row text is service and master joined by a dot; when only one is present it
                // is shown alone; when neither is present the text is empty.
                String svc = trimmedOpt(v, "service"), mstr = trimmedOpt(v, "master"),
                        line = svc != null && mstr != null ? svc + " · " + mstr
                            : svc != null ? svc : mstr != null ? mstr : "";
                row.addView(Ui.oneLine(Ui.text(this, line, 14, Ui.INK, Ui.medium())), Ui.weight(1));
                body.add(row, Fit.lp(5 + i), dp(i == 0 ? 6 : 0));
            }
        }

        String note = trimmedOpt(c, "note");
        // The note follows the same three conditions as on the incoming screen.
        if (!privacy && note != null && showNote())
            body.add(noteBox(note), Fit.lp(4), dp(8));

        LinearLayout write = Ui.button(this, R.drawable.kl_ic_plus, "Записать", "primary");
        write.setOnClickListener(v -> {
            // bookOpened is set before navigating. ended() uses it to preselect "booked", and
            // saveOutcome uses it to avoid opening the booking a second time.
            l.bookOpened = true;
            openApp(bookPath(l), l.localId);
        });
        body.add(write, Fit.lp(0), dp(10));

        card.addView(body, Ui.fillW());
        return card;
    }

    // номер не найден среди клиенток — предложить записать
    private View unknownCard(DialerService.Line l) {
        // Card for a number with no client record, offering to start a booking with the number
        // filled in.
        LinearLayout card = Ui.col(this);
        card.setBackground(Ui.round(0xFFFFFFFF, dp(26)));
        card.setElevation(dp(3));
        card.setPadding(dp(16), dp(14), dp(16), dp(14));
        Fit body = new Fit(this);
        body.add(Ui.text(this, "Новый номер · нет среди клиенток", 15, Ui.INK, Ui.bold(this)),
                Fit.lp(2), 0);
        body.add(info(R.drawable.kl_ic_info, Ui.SUB,
                "Спросите имя — номер уже будет в записи"), Fit.lp(3), dp(8));
        LinearLayout rec = Ui.button(this, R.drawable.kl_ic_userplus, "Записать как нового клиента",
                "primary");
        rec.setOnClickListener(v -> {
            l.bookOpened = true;
            // Uses the "bookNew" path from NumbersDb with a template default; vars() fills {phone}
            // from the line.
            openApp(Nav.fill(NumbersDb.path(this, "bookNew", "/salon/calendar?book=1&phone={phone}"),
                    vars(l)), l.localId);
        });
        body.add(rec, Fit.lp(0), dp(10));
        card.addView(body, Ui.fillW());
        return card;
    }

    // ── конференция ───────────────────────────────────────────────────────────

    // участники конференции; любого можно отключить
    private View confCard(List<Call> kids) {
        // Lists each conference member with a button that disconnects only that member.
        LinearLayout card = Ui.col(this);
        card.setBackground(Ui.round(0xFFFFFFFF, dp(26)));
        card.setPadding(dp(16), dp(12), dp(16), dp(12));
        Fit body = new Fit(this);
        int i = 0;
        for (Call kid : kids) {
            // A member without a matching line from DialerService.find gets the generic
            // participant label.
            DialerService.Line kl = DialerService.find(kid);
            String name = kl != null
                    ? (kl.known() || kl.personal() ? kl.name() : kl.number()) : "Участник";
            LinearLayout row = Ui.row(this);
            row.setMinimumHeight(dp(44));
            row.addView(Ui.oneLine(Ui.text(this, name, 15, Ui.INK, Ui.bold(this))), Ui.weight(1));
            TextView drop = chip(R.drawable.kl_ic_x, "Отключить");
            drop.setOnClickListener(v -> {
                // Only the child call is disconnected; the rest of the conference continues.
                try { kid.disconnect(); } catch (Throwable ignored) {}
            });
            row.addView(drop, Ui.wrap());
            // The argument is 0 for the first row; after that, i has already been incremented, so
            // the second row gets 2 and the third gets 3.
            body.add(row, Fit.lp(i++ == 0 ? 0 : i), 0);
        }
        card.addView(body, Ui.fillW());
        return card;
    }

    // ── цифровая панель ───────────────────────────────────────────────────────

    private String dtmf = ""; // тоны, набранные за звонок

    private View keypadView(DialerService.Line l) {
        LinearLayout pad = Ui.col(this);
        // A single space stands in while no tone has been typed, so the line keeps its height.
        TextView seen = Ui.oneLine(Ui.text(this, dtmf.isEmpty() ? " " : dtmf, 30,
                Ui.INK, Ui.bold(this)));
        seen.setGravity(Gravity.CENTER);
        // Truncating at the start keeps the most recent tones visible when the string is too long.
        seen.setEllipsize(TextUtils.TruncateAt.START);
        pad.addView(seen, Ui.fillW());

        // Twelve keys in row-major order, read as keys[row * 3 + col]. For example, row 3, col 1
        // gives index 10, the "0" key with "+".
        String[][] keys = {
                {"1", ""}, {"2", "ABC"}, {"3", "DEF"},
                {"4", "GHI"}, {"5", "JKL"}, {"6", "MNO"},
                {"7", "PQRS"}, {"8", "TUV"}, {"9", "WXYZ"},
                {"*", ""}, {"0", "+"}, {"#", ""}
        };
        for (int row = 0; row < 4; row++) {
            LinearLayout r = Ui.row(this);
            for (int col = 0; col < 3; col++) {
                String[] k = keys[row * 3 + col];
                View btn = key(k[0], k[1], v -> {
                    // The local history keeps only the last 40 tones, so the 41st tone drops the
                    // first one. The text view is updated directly because dtmf is not part of the
                    // signature.
                    dtmf += k[0];
                    if (dtmf.length() > 40) dtmf = dtmf.substring(dtmf.length() - 40);
                    seen.setText(dtmf);
                    // Only the first character of the key label is sent as the tone.
                    DialerService.dtmf(l, k[0].charAt(0));
                });
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
                lp.setMargins(dp(6), dp(5), dp(6), dp(5));
                r.addView(btn, lp);
            }
            // Four rows share the pad height equally; each key fills its cell minus the margins.
            pad.addView(r, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        }
        return pad;
    }

    /**
     * The letters line is added only when the key has letters, so "1", "*" and "#" show the digit
     * alone.
     */
    View key(String digit, String letters, View.OnClickListener onClick) {
        LinearLayout k = Ui.col(this);
        k.setGravity(Gravity.CENTER);
        k.setBackground(Ui.roundStroke(0xFFFFFFFF, dp(28), dp(1), 0x10000000));
        TextView d = Ui.text(this, digit, 26, Ui.INK, Ui.bold(this));
        d.setGravity(Gravity.CENTER);
        k.addView(d, Ui.wrap());
        if (!letters.isEmpty()) {
            TextView l = Ui.text(this, letters, 10, Ui.MUTED, Ui.bold(this));
            l.setLetterSpacing(0.12f);
            k.addView(l, Ui.wrap());
        }
        k.setClickable(true);
        k.setOnClickListener(onClick);
        k.setContentDescription(digit);
        return k;
    }

    /**
     * Keeps the instance and static flags equal and notifies DialerService. Callers still call
     * render() themselves to redraw.
     */
    private void setKeypad(boolean open) {
        keypad = open;
        keypadOpen = open;
        DialerService.changed();
    }

    // ── аудио: куда идёт звук ─────────────────────────────────────────────────

    private static List<BluetoothDevice> btDevices(CallAudioState as) {
        // The list is empty below API 28, when there is no audio state, or when the query throws;
        // it is never null.
        List<BluetoothDevice> out = new ArrayList<>();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                if (as != null) {
                    Collection<BluetoothDevice> bt = as.getSupportedBluetoothDevices();
                    if (bt != null) out.addAll(bt);
                }
            }
        } catch (Throwable ignored) {}
        return out;
    }

    private View audioSheet() {
        // Without an audio state the mask is 0, so the sheet shows only its title.
        CallAudioState as = DialerService.audio;
        int route = as != null ? as.getRoute() : CallAudioState.ROUTE_EARPIECE;
        int mask = as != null ? as.getSupportedRouteMask() : 0;
        LinearLayout sheet = sheet("Куда звук");
        // One row per supported route, each marked selected when it matches the current route.
        if ((mask & CallAudioState.ROUTE_EARPIECE) != 0)
            addRoute(sheet, R.drawable.kl_ic_earpiece, "Телефон", route == CallAudioState.ROUTE_EARPIECE,
                    v -> DialerService.route(CallAudioState.ROUTE_EARPIECE));
        if ((mask & CallAudioState.ROUTE_SPEAKER) != 0)
            addRoute(sheet, R.drawable.kl_ic_speaker, "Громкая связь", route == CallAudioState.ROUTE_SPEAKER,
                    v -> DialerService.route(CallAudioState.ROUTE_SPEAKER));
        if ((mask & CallAudioState.ROUTE_WIRED_HEADSET) != 0)
            addRoute(sheet, R.drawable.kl_ic_headset, "Проводные наушники", route == CallAudioState.ROUTE_WIRED_HEADSET,
                    v -> DialerService.route(CallAudioState.ROUTE_WIRED_HEADSET));
        List<BluetoothDevice> devs = btDevices(as);
        BluetoothDevice active = null;
        // The active device is known only on API 28+; null means it is unknown.
        try { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && as != null) active = as.getActiveBluetoothDevice(); }
        catch (Throwable ignored) {}
        // список устройств неизвестен — одна общая строка Bluetooth
        if (devs.isEmpty() && (mask & CallAudioState.ROUTE_BLUETOOTH) != 0)
            addRoute(sheet, R.drawable.kl_ic_bt, "Bluetooth", route == CallAudioState.ROUTE_BLUETOOTH,
                    v -> DialerService.bluetooth(null));
        for (BluetoothDevice d : devs) {
            String name = "Bluetooth";
            try {
                String n = d.getName();
                if (n != null && !n.trim().isEmpty()) name = n.trim();
            } catch (Throwable ignored) {}
            // With the route on Bluetooth and the active device unknown, every listed device is
            // marked selected.
            boolean sel = route == CallAudioState.ROUTE_BLUETOOTH
                    && (active == null || active.equals(d));
            addRoute(sheet, R.drawable.kl_ic_bt, name, sel, v -> DialerService.bluetooth(d));
        }
        return sheet;
    }

    /**
     * The route action runs first, then the sheet closes and the screen redraws.
     */
    private void addRoute(LinearLayout sheet, int icon, String title, boolean sel,
                          View.OnClickListener go) {
        LinearLayout row = option(icon, title, sel);
        row.setOnClickListener(v -> { go.onClick(v); picker = false; render(); });
        LinearLayout.LayoutParams lp = Ui.fillW();
        lp.topMargin = dp(6);
        sheet.addView(row, lp);
    }

    // ── заметка ───────────────────────────────────────────────────────────────

    private void noteDialog(DialerService.Line l) {
        // The dialog starts from the line's current note and writes back to l.note only on
        // confirm; cancel leaves it unchanged.
        EditText in = new EditText(this);
        in.setText(l.note != null ? l.note : "");
        in.setHint("Что важно запомнить из разговора");
        in.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        in.setMinLines(3);
        in.setMaxLines(5);
        // The 500-character limit matches the truncation applied in saveOutcome.
        in.setFilters(new InputFilter[]{new InputFilter.LengthFilter(500)});
        in.setTextColor(Ui.INK);
        FrameLayout wrap = new FrameLayout(this);
        wrap.setPadding(dp(20), dp(8), dp(20), 0);
        wrap.addView(in);
        AlertDialog d = new AlertDialog.Builder(this)
                .setTitle("Заметка к звонку")
                .setMessage(l.known()
                        ? "Попадёт в «Связь» карточки вместе с итогом звонка"
                        : "Сохранится с итогом звонка")
                .setView(wrap)
                .setPositiveButton("Готово", (dlg, w) -> {
                    String txt = in.getText().toString().trim();
                    // A blank entry stores null, so the note button returns to its inactive look
                    // after the redraw.
                    l.note = txt.isEmpty() ? null : txt;
                    // An outcome form already up for this line is built again with the note.
                    if (l == outcomeLine) outcomeView = null;
                    render();
                })
                .setNegativeButton("Отмена", null)
                .create();
        // The dialog has its own window, so the secure flag is set on it separately from the
        // activity window.
        if (d.getWindow() != null)
            d.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        d.show();
    }

    // ── итог звонка ───────────────────────────────────────────────────────────

    private boolean keyguardOn() {
        // Returns false when the service is missing or the query throws, which treats the screen
        // as unlocked.
        try {
            KeyguardManager km = (KeyguardManager)
                    getSystemService(KEYGUARD_SERVICE);
            return km != null && km.isKeyguardLocked();
        } catch (Throwable t) { return false; }
    }

    // выполнить действие сразу или после снятия блокировки экрана
    private void afterUnlock(Runnable r) {
        // With no keyguard, the action runs immediately on the calling thread.
        if (!keyguardOn()) {
            r.run();
            return;
        }
        // On API 26+ the action waits for a successful keyguard dismissal. Below 26, or if the
        // request throws, the action is not run while the keyguard is up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
                km.requestDismissKeyguard(this, new KeyguardManager.KeyguardDismissCallback() {
                    @Override public void onDismissSucceeded() {
                        // The callback is moved onto Calls.MAIN, and the action is skipped if the
                        // activity started finishing in the meantime.
                        Calls.MAIN.post(() -> {
                            if (!isFinishing()) r.run();
                        });
                    }
                });
            } catch (Throwable ignored) {}
        }
    }

    // при заблокированном экране — только предложение разблокировать
    private View lockedOutcome(DialerService.Line l) {
        // Placeholder for the outcome form while the screen is locked.
        LinearLayout col = Ui.col(this);
        col.setGravity(Gravity.CENTER);
        col.setPadding(dp(24), dp(24), dp(24), dp(24));
        TextView head = Ui.text(this, "Звонок завершён", 26,
                Ui.INK, Ui.serif(this));
        head.setGravity(Gravity.CENTER);
        col.addView(head, Ui.fillW());
        TextView hint = Ui.text(this,
                "Разблокируйте телефон, чтобы отметить, чем закончился звонок",
                15, Ui.SUB, Ui.medium());
        hint.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams hlp = Ui.fillW();
        hlp.topMargin = dp(10);
        col.addView(hint, hlp);

        LinearLayout mark = Ui.button(this, R.drawable.kl_ic_check,
                "Отметить итог", "primary");
        // After unlocking, the cleared outcomeView and signature make render() go through build()
        // and ended() again. The keyguard is now off and outcomeLine is still set, so the full
        // form is built.
        mark.setOnClickListener(v -> afterUnlock(() -> {
            outcomeView = null;
            lastSig = "";
            render();
        }));
        LinearLayout.LayoutParams mlp = Ui.fillW();
        mlp.topMargin = dp(22);
        col.addView(mark, mlp);

        TextView later = Ui.text(this, "Позже", 16, Ui.SAGE_DEEP, Ui.bold(this));
        later.setGravity(Gravity.CENTER);
        later.setMinHeight(dp(48));
        // Choosing later drops the outcome without saving. close() then finishes, unless a call is
        // active, in which case it stays and redraws.
        later.setOnClickListener(v -> { outcomeLine = null; close(); });
        LinearLayout.LayoutParams tlp = Ui.fillW();
        tlp.topMargin = dp(8);
        col.addView(later, tlp);
        return col;
    }

    /**
     * Outcome form for a finished call: header, four choices, callback times when needed, an
     * optional note, and Save.
     */
    private View outcome(DialerService.Line l) {
        LinearLayout col = Ui.col(this);
        col.setPadding(dp(18), dp(10), dp(18), dp(14));
        Fit body = new Fit(this);

        LinearLayout head = Ui.row(this);
        JSONObject c = l.card;
        head.addView(Ui.avatar(this, 48, c != null && c.has("ring")
                && !c.isNull("ring") ? (float) c.optDouble("ring", Double.NaN)
                : Float.NaN, Fmt.initials(l.name()), false, c != null && c.optBoolean("vip", false)));
        LinearLayout who = Ui.col(this);
        who.addView(Ui.oneLine(Ui.text(this, l.name(), 17, Ui.INK, Ui.bold(this))));
        // Live duration since connect, used only when the end time is unknown; it is 0 for a call
        // that never connected.
        long d = l.connectedAt > 0 ? (System.currentTimeMillis() - l.connectedAt) / 1000 : 0;
        // длительность по времени завершения, если оно известно
        long duration = l.endedAt > 0 && l.connectedAt > 0
                ? Math.max(0, (l.endedAt - l.connectedAt) / 1000) : d;
        who.addView(Ui.oneLine(Ui.text(this, (l.incoming ? "входящий" : "исходящий")
                + " · " + Fmt.dur(duration) + " · только что", 13.5f, Ui.SUB, Ui.medium())));
        LinearLayout.LayoutParams wlp = Ui.weight(1);
        wlp.leftMargin = dp(12);
        head.addView(who, wlp);

        FrameLayout x = new FrameLayout(this);
        x.setContentDescription("Закрыть");
        x.addView(Ui.icon(this, R.drawable.kl_ic_x, Ui.MUTED, 22),
                new FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER));
        // Closing from the header drops the outcome without posting anything.
        x.setOnClickListener(v -> { outcomeLine = null; close(); });
        head.addView(x, Ui.lp(dp(48), dp(48)));
        body.add(head, Fit.lp(0), 0);

        body.add(Ui.text(this, "Чем закончился звонок?", 26, Ui.INK,
                Ui.serif(this)), Fit.lp(3), dp(12));

        // Four outcomes in a 2×2 grid; opts and icons share the index r * 2 + ci.
        String[][] opts = {{"booked", "Записалась"}, {"callback", "Перезвонить"},
                {"no_answer", "Не дозвонились"}, {"question", "Просто вопрос"}};
        for (int r = 0; r < 2; r++) {
            LinearLayout row = Ui.row(this);
            for (int ci = 0; ci < 2; ci++) {
                int[] icons = {R.drawable.kl_ic_check, R.drawable.kl_ic_clock,
                        R.drawable.kl_ic_phoneoff, R.drawable.kl_ic_q};
                String[] o = opts[r * 2 + ci];
                String key = o[0];
                LinearLayout b = option(icons[r * 2 + ci], o[1],
                        key.equals(outcomePick));
                // Picking an option copies the typed note into l.note before rebuilding, because
                // the rebuilt form creates a new editor filled from l.note.
                b.setOnClickListener(v -> {
                    outcomePick = key;
                    outcomeView = null;
                    EditText n = outcomeNote;
                    if (n != null) l.note = n.getText().toString(); // сохранить введённую заметку
                    // setScreen is used instead of render(), since build() would keep the cached
                    // form.
                    setScreen(outcomeView = outcome(l));
                });
                LinearLayout.LayoutParams blp = Ui.weight(1);
                if (ci == 1) blp.leftMargin = dp(8);
                row.addView(b, blp);
            }
            body.add(row, Fit.lp(1), dp(r == 0 ? 12 : 8));
        }

        // The callback time chips appear only when the callback outcome is chosen.
        if ("callback".equals(outcomePick)) {
            body.add(Ui.text(this, "Когда перезвонить · напомним", 13, Ui.SUB,
                    Ui.bold(this)), Fit.lp(3), dp(12));
            Ui.Flow fl = new Ui.Flow(this, dp(6));
            String[][] when = {{"hour", "Через час"}, {"today18", "Сегодня, 18:00"},
                    {"tomorrow", "Завтра утром"}};
            for (String[] w : when) {
                String key = w[0];
                TextView chip = Ui.text(this, w[1], 14.5f,
                        key.equals(outcomeFollow) ? 0xFFFFFFFF : Ui.INK, Ui.bold(this));
                chip.setGravity(Gravity.CENTER);
                chip.setMinHeight(dp(44));
                chip.setPadding(dp(14), 0, dp(14), 0);
                chip.setBackground(Ui.round(key.equals(outcomeFollow)
                        ? Ui.SAGE_DEEP : Ui.PAPER2, dp(14)));
                chip.setOnClickListener(v -> {
                    // Tapping the chosen chip again clears it, so a callback can be saved without
                    // a time.
                    outcomeFollow = key.equals(outcomeFollow) ? null : key;
                    EditText n = outcomeNote;
                    if (n != null) l.note = n.getText().toString();
                    setScreen(outcomeView = outcome(l));
                });
                fl.addView(chip);
            }
            body.add(fl, Fit.lp(2), dp(6));
        }

        body.add(Ui.text(this, "Заметка · по желанию", 13, Ui.SUB, Ui.bold(this)),
                Fit.lp(4), dp(12));
        // A new editor is created on every build and stored in the field, so Save and the option
        // handlers always read the one on screen.
        outcomeNote = new EditText(this);
        outcomeNote.setText(l.note != null ? l.note : "");
        outcomeNote.setHint("Например: хочет перенести на субботу");
        outcomeNote.setTextColor(Ui.INK);
        outcomeNote.setTextSize(15);
        outcomeNote.setBackground(Ui.round(Ui.PAPER2, dp(16)));
        outcomeNote.setPadding(dp(14), dp(10), dp(14), dp(10));
        outcomeNote.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        outcomeNote.setMinLines(2);
        outcomeNote.setMaxLines(3);
        outcomeNote.setFilters(new InputFilter[]{new InputFilter.LengthFilter(500)});
        body.add(outcomeNote, Fit.lp(0), dp(6));

        TextView saved = Ui.text(this, "Звонок уже в карточке → «Связь»", 13, Ui.SUB,
                Ui.medium());
        saved.setGravity(Gravity.CENTER);
        body.add(saved, Fit.lp(6), dp(10));

        col.addView(body, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout save = Ui.button(this, 0, "Сохранить", "primary");
        save.setAlpha(outcomePick == null ? 0.5f : 1f); // пока итог не выбран, кнопка бледная
        save.setOnClickListener(v -> {
            // Save does nothing until an outcome is chosen, which matches the faded button.
            if (outcomePick == null) return;
            // The trimmed note is passed; saveOutcome treats an empty string as no note.
            saveOutcome(l, outcomePick, outcomeFollow, outcomeNote != null
                    ? outcomeNote.getText().toString().trim() : null);
            outcomeLine = null;
            close();
        });
        LinearLayout.LayoutParams slp = Ui.fillW();
        slp.topMargin = dp(10);
        col.addView(save, slp);
        return col;
    }

    private void saveOutcome(DialerService.Line l, String kind, String follow, String note) {
        // A line without localId posts nothing and does not open booking either.
        if (l.localId == null) return;
        JSONObject body = Tracker.outcomeBody(null, l.localId, kind, false);
        try {
            if (note != null && !note.isEmpty())
                body.put("note", note.length() > 500 ? note.substring(0, 500) : note);
            // followUp is sent only for the callback outcome and only when a time was chosen.
            if ("callback".equals(kind) && follow != null) body.put("followUp", follow);
        } catch (org.json.JSONException ignored) {}
        // Sent through Calls.post under "outcome" with the application context, since the activity
        // is about to close.
        Calls.post(getApplicationContext(), "outcome", body);
        // записалась, а запись ещё не открывали — открыть
        if ("booked".equals(kind) && !l.bookOpened) openApp(bookPath(l), l.localId);
    }

    // ── экран «вызов завершён» ────────────────────────────────────────────────

    private View endedView(DialerService.Line last) { // null — без имени и длительности
        // Content is centred vertically; with a null line only the heading is shown.
        Fit col = new Fit(this);
        col.centerV = true;
        col.setPadding(dp(24), 0, dp(24), 0);
        TextView small = Ui.text(this, "Вызов завершён", 15, Ui.MUTED, Ui.bold(this));
        small.setGravity(Gravity.CENTER);
        col.add(small, Fit.lp(0), 0);
        if (last != null) {
            // Unknown numbers show the number instead of a name; known clients get the serif face,
            // others bold.
            TextView name = Ui.text(this, last.known() || last.personal() || last.emergency
                    ? last.name() : last.number(), 30, Ui.INK,
                    last.known() ? Ui.serif(this) : Ui.bold(this));
            name.setGravity(Gravity.CENTER);
            name.setMaxLines(2);
            col.add(name, Fit.lp(0), dp(12));
            if (last.connectedAt > 0) {
                // Duration runs to endedAt when set, otherwise to now; it appears only for calls
                // that connected.
                long ended = last.endedAt > 0 ? last.endedAt : System.currentTimeMillis();
                TextView dur = Ui.text(this, Fmt.dur(Math.max(0, (ended - last.connectedAt) / 1000)),
                        16, Ui.SUB, Ui.medium());
                dur.setGravity(Gravity.CENTER);
                col.add(dur, Fit.lp(1), dp(8));
            }
        }
        return col;
    }

    // ── простой экран: после повторных падений или ошибки сборки ──────────────

    private View basic() {
        // Minimal screen that reads only the foreground or ringing line, without card data, so
        // fewer code paths can fail.
        DialerService.Line ringing = DialerService.ringing();
        DialerService.Line l = DialerService.foreground();
        // The ringing line is used only when nothing is in the foreground. It then gets decline
        // and accept, while an active line gets mute, hang-up and speaker.
        if (ringing != null && l == null) l = ringing;
        LinearLayout col = Ui.col(this);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        col.setPadding(dp(24), dp(40), dp(24), dp(24));
        TextView who = Ui.text(this, l != null ? l.name() : "Звонок", 30,
                Ui.INK, Ui.bold(this));
        who.setGravity(Gravity.CENTER);
        col.addView(who, Ui.fillW());
        timer = Ui.text(this, "", 18, Ui.SUB, Ui.medium());
        timer.setGravity(Gravity.CENTER);
        timerLine = l;
        LinearLayout.LayoutParams tlp = Ui.fillW();
        tlp.topMargin = dp(10);
        col.addView(timer, tlp);
        // Weighted spacer of zero height; with no line, the screen shows only the generic heading
        // and an empty dock.
        col.addView(new View(this), new LinearLayout.LayoutParams(1, 0, 1)); // отжимает кнопки к низу
        LinearLayout dock = Ui.row(this);
        if (l != null && l == ringing) {
            DialerService.Line ll = l;
            dock.addView(bigButton(R.drawable.kl_ic_hangup, Ui.CORAL, "Отклонить", 72,
                    v -> DialerService.decline(ll)), Ui.weight(1));
            dock.addView(bigButton(R.drawable.kl_ic_phone, Ui.SAGE, "Принять", 72,
                    v -> DialerService.answer(ll)), Ui.weight(1));
        } else if (l != null) {
            CallAudioState as = DialerService.audio;
            boolean sp = as != null && as.getRoute() == CallAudioState.ROUTE_SPEAKER;
            boolean mu = as != null && as.isMuted();
            dock.addView(controlButton(R.drawable.kl_ic_micoff, "Без звука", mu, true, 60,
                    v -> DialerService.mute(!mu)), Ui.weight(1));
            DialerService.Line ll = l;
            dock.addView(bigButton(R.drawable.kl_ic_hangup, Ui.CORAL, "Завершить", 72,
                    v -> DialerService.hangup(ll)), Ui.weight(1));
            dock.addView(controlButton(R.drawable.kl_ic_speaker, "Громкая", sp, true, 60,
                    v -> DialerService.route(sp ? CallAudioState.ROUTE_WIRED_OR_EARPIECE
                            : CallAudioState.ROUTE_SPEAKER)), Ui.weight(1));
        }
        col.addView(dock, Ui.fillW());
        return col;
    }

    // ── таймер ────────────────────────────────────────────────────────────────

    private void updateTimer() {
        // Fields are copied into locals so the method works on one consistent pair even if a
        // rebuild replaces them.
        TextView t = timer;
        DialerService.Line l = timerLine;
        // A timer whose view is not attached to a window is skipped, for example right after its
        // screen was replaced.
        if (t == null || l == null || t.getWindowToken() == null) return;
        int st = DialerService.state(l.call);
        String text;
        // Hold takes precedence over elapsed time; otherwise the elapsed time is shown once
        // connected, and a status word before that.
        if (st == Call.STATE_HOLDING) text = "на удержании";
        else if (l.connectedAt > 0) {
            long sec = Math.max(0, (System.currentTimeMillis() - l.connectedAt) / 1000);
            // Example: 3725 s gives hh=1, mm=2, ss=5, shown as "1:02:05"; 125 s gives "02:05".
            // Locale.US keeps ASCII digits.
            long hh = sec / 3600, mm = sec % 3600 / 60, ss = sec % 60;
            text = hh > 0 ? String.format(Locale.US, "%d:%02d:%02d", hh, mm, ss)
                    : String.format(Locale.US, "%02d:%02d", mm, ss);
        }
        else text = st == Call.STATE_RINGING ? "входящий" : "набор номера…";
        t.setText(text);
    }

    // ── навигация ─────────────────────────────────────────────────────────────

    private Map<String, String> vars(DialerService.Line l) {
        // Placeholder values for Nav.fill: key from the card (null without one), plus the line's
        // phone and localId.
        Map<String, String> m = new HashMap<>();
        m.put("key", l.card != null ? trimmedOpt(l.card, "key") : null);
        m.put("phone", l.phone);
        m.put("localId", l.localId);
        return m;
    }

    private String cardPath(DialerService.Line l) {
        // The card's own cardPath is used only when Nav.safePath accepts it; otherwise the "card"
        // template from NumbersDb is filled with vars().
        String p = l.card != null ? trimmedOpt(l.card, "cardPath") : null;
        if (Nav.safePath(p) == null)
            p = Nav.fill(NumbersDb.path(this, "card", "/salon/clients/{key}"), vars(l));
        return p;
    }

    // без карточки запись открывается по номеру телефона
    private String bookPath(DialerService.Line l) {
        if (l.card == null)
            return Nav.fill(NumbersDb.path(this, "bookNew",
                    "/salon/calendar?book=1&phone={phone}"), vars(l));
        // Same rule as cardPath: the card's bookPath if Nav.safePath accepts it, else the "book"
        // template filled with the client key.
        String p = trimmedOpt(l.card, "bookPath");
        if (Nav.safePath(p) == null)
            p = Nav.fill(NumbersDb.path(this, "book", "/salon/calendar?book=1&client={key}"), vars(l));
        return p;
    }

    // открыть раздел приложения; при заблокированном экране — после разблокировки
    private void openApp(String path, String signal) {
        // A null path is ignored.
        if (path == null) return;
        Context app = getApplicationContext();
        try {
            KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            // On a locked screen with API 26+, navigation waits for successful dismissal; the
            // application context is captured for that callback.
            if (km != null && km.isKeyguardLocked() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                km.requestDismissKeyguard(this, new KeyguardManager.KeyguardDismissCallback() {
                    @Override public void onDismissSucceeded() { Nav.open(app, path, signal); }
                });
                return;
            }
        } catch (Throwable ignored) {}
        // Reached when the screen is unlocked, below API 26, or when the keyguard query throws.
        Nav.open(app, path, signal);
    }

    // ── вспомогалки ───────────────────────────────────────────────────────────

    private static String trimmedOpt(JSONObject o, String key) {
        // Returns null for a missing key, JSON null, or text that is blank after trimming. For
        // example, "  Anna " gives "Anna" and "   " gives null.
        if (o == null || !o.has(key) || o.isNull(key)) return null;
        String v = o.optString(key, "").trim();
        return v.isEmpty() ? null : v;
    }

    private boolean showNote() {
        JSONObject s = NumbersDb.settings(this).optJSONObject("show");
        // Missing settings or a missing flag mean the note is shown.
        return s == null || s.optBoolean("note", true);
    }

    private static String firstName(String name) {
        if (name == null) return "";
        // Splits on runs of whitespace after trimming, so "Anna  Maria Petrova" gives "Anna".
        String[] p = name.trim().split("\\s+");
        return p.length > 0 ? p[0] : name;
    }

    private static String lastLine(JSONObject c) {
        // An explicit lastLine wins. Otherwise service and master are joined, either one is used
        // alone, or null is returned.
        String line = trimmedOpt(c, "lastLine");
        if (line != null) return line;
        String svc = trimmedOpt(c, "lastService"), mst = trimmedOpt(c, "lastMaster");
        if (svc != null && mst != null) return svc + " · " + mst;
        return svc != null ? svc : mst;
    }

    private static CharSequence boldThen(String first, String second) {
        SpannableStringBuilder s = new SpannableStringBuilder();
        if (first != null) {
            s.append(first);
            // The bold style and the color span cover only the first part; the separator is added
            // only when both parts exist.
            s.setSpan(new StyleSpan(Typeface.BOLD), 0, s.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            s.setSpan(new ForegroundColorSpan(Ui.INK), 0, s.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (second != null) s.append(first != null ? " · " : "").append(second);
        return s;
    }

    /**
     * Rounded label with a phone icon, used for the call-type line on the incoming screen.
     */
    private View pill(String text) {
        LinearLayout p = Ui.row(this);
        p.setBackground(Ui.roundStroke(0xFFFFFFFF, dp(20), dp(1), 0x12000000));
        p.setPadding(dp(14), 0, dp(16), 0);
        p.setMinimumHeight(dp(40));
        p.addView(Ui.icon(this, R.drawable.kl_ic_phone, Ui.INK, 17));
        TextView t = Ui.oneLine(Ui.text(this, text, 14, Ui.INK, Ui.bold(this)));
        LinearLayout.LayoutParams lp = Ui.wrap();
        lp.leftMargin = dp(8);
        p.addView(t, lp);
        return p;
    }

    // круглый аватар с первой буквой или значком телефона
    private View plainAvatar(String initials, int size) {
        FrameLayout a = new FrameLayout(this);
        a.setLayoutParams(new LinearLayout.LayoutParams(dp(size), dp(size)));
        // Fit.wrap replaces these params, so the size is kept as a minimum too.
        a.setMinimumWidth(dp(size));
        a.setMinimumHeight(dp(size));
        a.setBackground(Ui.round(0xFFE6E0D6, dp(size)));
        // Empty initials give a phone icon at 32% of the size; otherwise only the first character
        // is drawn at 0.3 of the size. For size 176 that is a 56.32 dp icon or 52.8-unit text.
        if (initials.isEmpty()) {
            a.addView(Ui.icon(this, R.drawable.kl_ic_phone, Ui.SUB, size * 0.32f),
                    new FrameLayout.LayoutParams(dp(size * 0.32f), dp(size * 0.32f), Gravity.CENTER));
            return a;
        }
        TextView in = Ui.text(this, initials.substring(0, 1), size * 0.3f, Ui.SUB, Ui.bold(this));
        in.setGravity(Gravity.CENTER);
        a.addView(in, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return a;
    }

    private Ui.Flow badges(JSONObject c, boolean privacy) {
        // Badge order: VIP, debt, no-call, birthday. A settings flag set to false hides the debt
        // badge.
        Ui.Flow fl = new Ui.Flow(this, dp(6));
        fl.center = true;
        JSONObject show = NumbersDb.settings(this).optJSONObject("show");
        long now = System.currentTimeMillis();
        if (c.optBoolean("vip", false))
            fl.addView(Ui.badge(this, R.drawable.kl_ic_crown, "VIP", Ui.OCHRE_SOFT, Ui.OCHRE_INK));
        long debt = c.optLong("debt", 0);
        // Only a positive debt is shown. When the phone is closed the badge keeps the word and
        // drops the amount from Fmt.rub.
        if (debt > 0 && (show == null || show.optBoolean("debt", true)))
            fl.addView(Ui.badge(this, R.drawable.kl_ic_receipt,
                    privacy ? "Долг" : "Долг " + Fmt.rub(debt), Ui.CORAL_SOFT, Ui.CORAL_INK));
        if (c.optBoolean("noCall", false))
            fl.addView(Ui.badge(this, R.drawable.kl_ic_phoneoff, "Не звонить", Ui.CORAL_SOFT, Ui.CORAL_INK));
        // Fmt.birthday decides whether a birthday badge applies; null means no badge.
        String when = Fmt.birthday(trimmedOpt(c, "birthday"), now, NumbersDb.tz(this));
        if (when != null)
            fl.addView(Ui.badge(this, R.drawable.kl_ic_cake, when, Ui.POWDER_SOFT, Ui.POWDER_INK));
        return fl;
    }

    private View nextBox(JSONObject c, TimeZone tz, long now, boolean wide) {
        // Returns null when the card has no "next" object or its time does not parse to a positive
        // value, so callers add nothing.
        JSONObject next = c.optJSONObject("next");
        long at = next != null ? Fmt.parse(next.opt("at")) : -1;
        if (at <= 0) return null;
        LinearLayout box = Ui.row(this);
        // The wide variant on the incoming screen has a white box and the "next appointment"
        // wording. The card variant has a tinted box and the "nearest" wording.
        box.setBackground(wide
                ? Ui.roundStroke(0xFFFFFFFF, dp(20), dp(1), 0x12000000)
                : Ui.roundStroke(Ui.SAGE_SOFT2, dp(18), dp(1), Ui.SAGE_LINE));
        box.setPadding(dp(10), dp(10), dp(10), dp(10));
        LinearLayout day = Ui.col(this);
        day.setGravity(Gravity.CENTER);
        day.setBackground(Ui.roundStroke(0xFFFFFFFF, dp(14), dp(1), 0x14000000));
        TextView num = Ui.text(this, Fmt.dayNum(at, tz), 24, Ui.INK, Ui.serif(this));
        num.setGravity(Gravity.CENTER);
        day.addView(num, Ui.wrap());
        TextView mon = Ui.text(this, Fmt.monWd(at, tz), 11, Ui.SUB, Ui.bold(this));
        LinearLayout.LayoutParams mlp = Ui.wrap();
        mlp.topMargin = dp(3);
        day.addView(mon, mlp);
        box.addView(day, Ui.lp(dp(60), dp(62)));

        LinearLayout what = Ui.col(this);
        what.addView(Ui.oneLine(Ui.text(this, (wide ? "Следующая запись · "
                : "Ближайшая · ") + Fmt.until(at, now, tz), 12, Ui.SAGE_DEEP, Ui.bold(this))));
        String svc = trimmedOpt(next, "service");
        TextView tline = Ui.oneLine(Ui.text(this,
                Fmt.hm(at, tz) + (svc != null ? " · " + svc : ""), 16, Ui.INK,
                Ui.bold(this)));
        LinearLayout.LayoutParams tlp = Ui.fillW();
        tlp.topMargin = dp(3);
        what.addView(tline, tlp);
        LinearLayout sub = Ui.row(this);
        String mst = trimmedOpt(next, "master");
        if (mst != null) sub.addView(Ui.oneLine(Ui.text(this, mst, 13.5f, Ui.SUB, Ui.medium())), Ui.wrap());
        String come = trimmedOpt(next, "come");
        if (come != null) {
            // "yes" and "no" get their own labels and colors; any other non-empty value shows the
            // waiting label.
            boolean y = "yes".equals(come), n = "no".equals(come);
            TextView tag = Ui.text(this, y ? "Придёт" : n ? "Не придёт" : "Придёт? ждём",
                    12, y ? Ui.SAGE_DEEP : n ? Ui.CORAL_INK : Ui.OCHRE_INK, Ui.bold(this));
            tag.setBackground(Ui.round(y ? Ui.SAGE_SOFT : n ? Ui.CORAL_SOFT : Ui.OCHRE_SOFT, dp(8)));
            tag.setPadding(dp(7), dp(4), dp(7), dp(4));
            LinearLayout.LayoutParams tgl = Ui.wrap();
            tgl.leftMargin = dp(8);
            sub.addView(tag, tgl);
        }
        // The sub row is added only when it has a master name or a come tag.
        if (sub.getChildCount() > 0) {
            LinearLayout.LayoutParams slp = Ui.fillW();
            slp.topMargin = dp(4);
            what.addView(sub, slp);
        }
        LinearLayout.LayoutParams clp = Ui.weight(1);
        clp.leftMargin = dp(12);
        box.addView(what, clp);
        return box;
    }

    private View noteBox(String note) {
        // Rounded highlight for the client note, limited to four lines with an ellipsis.
        LinearLayout row = Ui.row(this);
        row.setGravity(Gravity.TOP);
        row.setBackground(Ui.round(Ui.OCHRE_SOFT, dp(16)));
        row.setPadding(dp(14), dp(12), dp(14), dp(12));
        row.addView(Ui.icon(this, R.drawable.kl_ic_note, Ui.OCHRE_INK, 18));
        TextView t = Ui.text(this, note, 14.5f, Ui.OCHRE_INK, Ui.bold(this));
        t.setMaxLines(4);
        t.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams lp = Ui.weight(1);
        lp.leftMargin = dp(10);
        row.addView(t, lp);
        return row;
    }

    /**
     * Icon row whose icon color is set per call; the text always uses the secondary color.
     */
    private View info(int icon, int color, CharSequence text) {
        LinearLayout row = Ui.row(this);
        row.setBackground(Ui.round(0xFFFFFFFF, dp(16)));
        row.setPadding(dp(14), dp(11), dp(14), dp(11));
        row.addView(Ui.icon(this, icon, color, 18));
        TextView t = Ui.text(this, text, 14, Ui.SUB, Ui.medium());
        LinearLayout.LayoutParams lp = Ui.weight(1);
        lp.leftMargin = dp(10);
        row.addView(t, lp);
        return row;
    }

    /**
     * Only the circle is clickable and carries the content description; the label under it is not.
     */
    private View bigButton(int icon, int color, String label, int size,
                           View.OnClickListener onClick) {
        LinearLayout b = Ui.col(this);
        b.setGravity(Gravity.CENTER_HORIZONTAL);
        FrameLayout circle = new FrameLayout(this);
        circle.setBackground(Ui.round(color, dp(size)));
        circle.setElevation(dp(6));
        circle.addView(Ui.icon(this, icon, 0xFFFFFFFF, 30),
                new FrameLayout.LayoutParams(dp(30), dp(30), Gravity.CENTER));
        circle.setClickable(true);
        circle.setOnClickListener(onClick);
        circle.setContentDescription(label);
        b.addView(circle, Ui.lp(dp(size), dp(size)));
        TextView t = Ui.oneLine(Ui.text(this, label, 15, Ui.INK, Ui.bold(this)));
        t.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tlp = Ui.wrap();
        tlp.topMargin = dp(8);
        b.addView(t, tlp);
        return b;
    }

    /**
     * Selected options get the stroked border and filled icon badge. The row is made clickable,
     * and the caller attaches the listener.
     */
    private LinearLayout option(int icon, String label, boolean sel) {
        LinearLayout row = Ui.row(this);
        row.setBackground(sel
                ? Ui.roundStroke(Ui.SAGE_SOFT2, dp(18), dp(2), Ui.SAGE)
                : Ui.round(Ui.PAPER2, dp(18)));
        row.setPadding(dp(12), dp(8), dp(12), dp(8));
        row.setMinimumHeight(dp(58));
        FrameLayout badge = new FrameLayout(this);
        badge.setBackground(Ui.round(sel ? Ui.SAGE_DEEP : 0xFFFFFFFF, dp(12)));
        badge.addView(Ui.icon(this, icon, sel ? 0xFFFFFFFF : Ui.INK, 18),
                new FrameLayout.LayoutParams(dp(18), dp(18), Gravity.CENTER));
        row.addView(badge, Ui.lp(dp(36), dp(36)));
        TextView t = Ui.text(this, label, 15, Ui.INK, Ui.bold(this));
        t.setMaxLines(2);
        t.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams lp = Ui.weight(1);
        lp.leftMargin = dp(10);
        row.addView(t, lp);
        row.setClickable(true);
        return row;
    }

    private LinearLayout sheet(String title) {
        // Rounded panel with a title; callers append option rows below it.
        LinearLayout s = Ui.col(this);
        s.setBackground(Ui.round(0xFFFFFFFF, dp(26)));
        s.setElevation(dp(12));
        s.setPadding(dp(16), dp(14), dp(16), dp(16));
        s.setClickable(true); // не пропускать нажатие к экрану под собой
        s.addView(Ui.text(this, title, 18, Ui.INK, Ui.bold(this)), Ui.fillW());
        return s;
    }

    /**
     * Stacks the screen, a dimming scrim and the sheet at the bottom. Tapping the scrim closes the
     * reply and audio sheets, while the SIM sheet stays as long as the call still waits for an
     * account.
     */
    private View withSheet(View screen, View sheet) {
        FrameLayout wrap = new FrameLayout(this);
        wrap.addView(screen, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        View scrim = new View(this);
        scrim.setBackgroundColor(0x66000000);
        scrim.setOnClickListener(v -> { replyPicker = false; picker = false; render(); });
        wrap.addView(scrim, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        lp.setMargins(dp(10), 0, dp(10), dp(10));
        wrap.addView(sheet, lp);
        return wrap;
    }
}
