/*
 * Runs a shared-phone lock screen as one FrameLayout that throws away and rebuilds its whole view
 * tree through render() whenever the step changes. Keypad taps fill buf, and a full buffer goes to
 * submit(), which routes by step: PIN entry opens the stored token on the CPU executor and logs in
 * through login() on IO; the QR, bot-code, owner-code, security-question and ask-owner flows each
 * end with a 32-byte token held in token/tokenKey and a move to NEW_PIN, then REPEAT, then
 * saveMember. Every background result is posted back to SharedMode.MAIN and checked against
 * finished and the pollGen/askGen generations before it touches state. The host must call
 * attached() after adding the view, detached() when removing it, and onResumed()/onStopped() to
 * follow the activity.
 */
package ru.elletix.app.shared;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

import ru.elletix.app.R;
import ru.elletix.app.lock.PinQuestion;

/** Shared-mode lock screen as a single view: member picker -> PIN -> code from the bot or the owner ->
 *  QR approval from a personal phone -> pause / rooted screens -> the security question and the owner's
 *  approval. While on screen it holds the typed digits and the received token; both are wiped on detach. */
final class SharedView extends FrameLayout {

    /** Which phase of the flow the view is in - drives layout and behavior. */
    private enum Step { WHO, PIN, PAUSE, QR, CODE, NEW_PIN, REPEAT, ROOTED, QUESTION, WAIT }
    /** Why the pause screen is showing - timed pause, self-only confirmation, or forgot PIN. */
    private enum Why  { PAUSED, SELF_ONLY, FORGOT }
    /** What the received token is for: first enrollment, lifting a pause, or a server-demanded new PIN. */
    private enum TokenUse { ENROLL, UNPAUSE, NEED_NEW }
    /** Who codes come from. */
    private enum CodeKind { BOT, OWNER }

    // Palette.
    private static final int INK = 0xFF2B2A2E, MUTED = 0xFF8F8A86, SUB = 0xFF5F5B5A;
    private static final int CORAL_INK = 0xFF8F3D2C, CORAL_SOFT = 0xFFF8E5DF;
    private static final int SAGE = 0xFF5C6B55, SAGE_SOFT = 0xFFE9EDE4, SAGE_DEEP = 0xFF46523F;
    private static final int OCHRE_INK = 0xFF7A5A12, OCHRE_SOFT = 0xFFF6ECD4;
    private static final int BG_TOP = 0xFFF7F4EE, BG_BOTTOM = 0xFFEFEAE1;
    private static final int CARD = 0xFFFFFFFF, LINE = 0xFFE4DED3, TRACK = 0xFFEBE5DA, OFF_CARD = 0xFFF8F6F1;
    private static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;
    private static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
    /** Letters for keypad keys 2-9 (keys 0/1 are blank). */
    private static final String[] LETTERS = {"", "", "ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ"};

    /**
     * Host activity, used for roster lookups, wipes and starting the browser; every background
     * call captures act.getApplicationContext() instead of the activity itself.
     */
    final AppCompatActivity act;
    /**
     * Set only by detached() and never reset, so the view is single-use; every posted callback
     * checks it first and drops its result, zeroing any token it carried.
     */
    private boolean finished;
    /**
     * Usually changed through go(), but submit(), repeatPin() and the save-failure path assign it
     * directly and call render(), because go() would wipe the first PIN entry or clear the message
     * they need.
     */
    private Step step;
    /** Opened from a call: show the hint that the needed window opens right after the PIN. */
    private boolean claim;
    /** The single-member auto-pick already ran once. */
    private boolean autoSingleDone;
    /**
     * Member picked on the picker; go(WHO) nulls it, and the add-yourself tile nulls it before
     * enrolling, so the new-PIN screens then take name and avatar from tokenInfo.
     */
    private SharedMode.Member who;
    private char[] first;                    // first entry of the new PIN, kept until the repeat
    private Why why = Why.PAUSED;
    /**
     * Decides the new-PIN title and hints, and how repeatPin() finishes: NEED_NEW reports the
     * change and completes login directly, while ENROLL and UNPAUSE open a session through
     * login().
     */
    private TokenUse tokenUse = TokenUse.ENROLL;
    private CodeKind codeKind = CodeKind.BOT;
    /**
     * Either "enroll" or "unpause"; it picks the request body in startCode() and, once the ticket
     * is approved, whether tokenUse becomes ENROLL or UNPAUSE.
     */
    private String codePurpose = "enroll";
    private String codeNote;                 // explanation under the code title
    private Step codeBack = Step.PAUSE;      // back-target out of the code screen
    /**
     * Either "enroll" or "unpause"; it is sent as the ticket purpose and sets qrBack in startQr():
     * enroll returns to WHO and anything else to PAUSE, unless the question screen overrides it
     * afterwards.
     */
    private String qrPurpose = "enroll";
    private Step qrBack = Step.WHO;          // back-target out of the QR screen
    private String typedLogin = "";          // phone/email typed on the QR screen
    private String chip;                     // confirmation chip on the new-PIN screens
    /**
     * Replaced only after wipeToken(), so earlier bytes are always zeroed before a new token is
     * stored; repeatPin() hands a clone to the worker and never the field itself.
     */
    private byte[] token;                    // token waiting for a new PIN
    /**
     * Member key the held token belongs to; repeatPin() goes back to the picker if this or the
     * token is null.
     */
    private String tokenKey;
    /**
     * Member JSON from an approved ticket. buildPin() reads its name, initials, role and color
     * when who is null, and it is passed to saveMember. It is null for owner-code and question
     * tokens.
     */
    private JSONObject tokenInfo;

    // Typed digits live only in this buffer and are overwritten before it is cleared.
    private final StringBuilder buf = new StringBuilder();
    private View content;
    /**
     * References into the current tree. render() nulls them before each rebuild and each builder
     * sets only the ones its screen has, so every use null-checks them; say() and qSay() fall back
     * to a full render when msgView is null.
     */
    private LinearLayout dotsRow;
    private TextView msgView, timerView;
    private EditText qInput;
    private String msg;
    /**
     * busy is set before each background request and cleared on MAIN in its callback; the keypad,
     * every button listener and onBack() ignore input while it is set.
     */
    private boolean msgErr, busy;
    /**
     * Usable size at the last build; onLayout compares against it to decide on a rebuild, and the
     * -1 start value makes the first comparison always differ.
     */
    private int lastW = -1, lastH = -1;

    /**
     * One ticker shared by three countdowns: the timed pause, QR expiry and the question pause.
     * go() and render() cancel it, and render() reposts it only for those screens.
     */
    private final Runnable tick = this::onTick;

    /**
     * Private; callers use who() or rooted(). Nothing is built here, because the first render
     * happens in attached().
     */
    private SharedView(AppCompatActivity a, Step s, boolean claim) { super(a); this.act = a; step = s; this.claim = claim;
        setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{BG_TOP, BG_BOTTOM}));
        // The screen swallows touches so nothing underneath reacts.
        setClickable(true); setFocusable(true); setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        // Pads the whole view by the system bars, cutout and keyboard so the keypad and text
        // fields stay uncovered; the padding change reaches onLayout, which may rebuild for the
        // new usable size. The insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(this, (v, insets) -> {
            Insets i = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout() | WindowInsetsCompat.Type.ime());
            v.setPadding(i.left, i.top, i.right, i.bottom);
            return insets;
        });
    }

    /** Entry to login (picking screen). */
    static SharedView who(AppCompatActivity a, boolean claim) { return new SharedView(a, Step.WHO, claim); }
    /** Entry to the rooted-phone dead end. */
    static SharedView rooted(AppCompatActivity a) { return new SharedView(a, Step.ROOTED, false); }
    /**
     * True on the picker and on PIN entry; screens further into a flow, such as PAUSE or NEW_PIN,
     * report false.
     */
    boolean isWho() { return step == Step.WHO || step == Step.PIN; }

    /** Turns claim mode on (never off) and redraws. */
    void setClaim(boolean claim) {
        // A redraw happens only on the off-to-on change, so repeated calls with true cost nothing.
        if (claim && !this.claim) { this.claim = true; render(); }
    }

    /**
     * Must run after the view is added. The single-member shortcut may already move to PIN or
     * PAUSE, which renders once; the extra render is harmless. Requesting insets applies padding
     * before the first real measure.
     */
    void attached() {
        // With a single member on this phone, go straight to that member's PIN.
        if (step == Step.WHO) maybeSingle();
        render();
        ViewCompat.requestApplyInsets(this);
    }
    /**
     * Terminal teardown: cancels all three runnables, bumps both generations so answers already on
     * their way are ignored, and zeroes the digit buffer, first PIN entry, typed answer and held
     * token.
     */
    void detached() { finished = true; removeCallbacks(tick); removeCallbacks(poll); removeCallbacks(askPoll); pollGen++;
        askGen++;
        wipe(); wipeToken();
        hideKeyboard(); }
    void onResumed() {
        // The QR or bot-code poll restarts only while a ticket is live; removing before posting
        // keeps a single poll chain.
        if ((step == Step.QR || step == Step.CODE) && ticket != null) { removeCallbacks(poll); post(poll); }
        // Redrawing rebuilds the countdown from the stored pause end, so time spent stopped is
        // reflected at once.
        if (step == Step.PAUSE) render();                          // refresh the pause countdown
        // Owner-status polling resumes only while still waiting on a recorded request.
        if (step == Step.WAIT && askId != null && "new".equals(waitState)) { removeCallbacks(askPoll); post(askPoll); }
    }
    /**
     * Only the network polls stop while the activity is stopped; the UI ticker is left as is.
     */
    void onStopped() { removeCallbacks(poll); removeCallbacks(askPoll); }

    /** A fresh roster arrived. On the picking screen redraw; on the PIN screen bounce back if the
     *  chosen member was removed. */
    void onRoster(boolean refreshed) {
        // A roster arriving after detach is ignored.
        if (finished) return;
        if (step == Step.WHO) { maybeSingle(); render(); return; }
        // On PIN entry, a member missing from the new roster is sent back to the picker. go(WHO)
        // keeps msg, because it clears msg only for steps other than WHO and PIN, so the error
        // stays visible.
        if (step == Step.PIN && who != null && SharedMode.member(act, who.key) == null) {
            msg = "Вас убрали с этого телефона — добавьте себя заново";
            msgErr = true;
            go(Step.WHO);
        }
    }

    /** Single-member mode with a PIN set -> auto-open the PIN of that member. */
    private void maybeSingle() {
        // Runs at most once per view. The flag is set before pick(), so a later roster refresh on
        // the picker does not force the member again after the user backed out.
        if (autoSingleDone) return;
        String k = DevStore.str(act, "single");
        // Needs the store's "faces" value to be "single" and a non-empty "single" key; a member
        // without a PIN is skipped because pick() would start enrollment instead.
        if (!"single".equals(DevStore.str(act, "faces")) || k.isEmpty()) return;
        SharedMode.Member only = SharedMode.member(act, k);
        if (only == null || !only.hasPin) return;
        autoSingleDone = true;
        pick(only);
    }

    /** Back inside the screen: steps back within a flow and returns true; false on the picker and rooted screens. */
    boolean onBack() {
        // While a request runs on the keypad, question or wait screens, Back is swallowed so the
        // callback returns to the screen it expects. QR and PAUSE stay exempt.
        if (busy && (step == Step.PIN || step == Step.REPEAT || step == Step.CODE
                || step == Step.QUESTION || step == Step.WAIT)) return true;   // a request is in flight - ignore Back
        switch (step) {
            // Bumping pollGen and nulling ticket makes any poll or ticket answer already in flight
            // be discarded.
            case QR: pollGen++; removeCallbacks(poll); ticket = null; go(qrBack); return true;
            // When the code screen was opened from QR, going back requests a fresh QR with the
            // same purpose rather than showing the old one.
            case CODE: pollGen++; removeCallbacks(poll); ticket = null; if (codeBack == Step.QR) startQr(qrPurpose); else go(codeBack); return true;
            case PAUSE: go(Step.WHO); return true;
            // Leaving the new-PIN screen zeroes the approval token, so the member has to confirm
            // again.
            case NEW_PIN: wipeToken(); go(Step.WHO); return true;
            case WAIT: if (askInFlight) return true;          // a status request is in flight - keep the screen
                // The wait is abandoned by bumping askGen; the stored ask id stays, so
                // startForgot() can return to waiting. pick() re-checks pause and self-only before
                // PIN.
                askGen++; if (who != null) pick(who); else go(Step.WHO); return true;
            case PIN: go(Step.WHO); return true;
            // go() wipes the first entry, so going back from REPEAT means choosing the PIN again.
            case REPEAT: go(Step.NEW_PIN); return true;
            // pick() re-checks the member's pause and self-only state instead of jumping straight
            // to PIN entry.
            case QUESTION: if (who != null) pick(who); else go(Step.WHO); return true;
            // WHO and ROOTED return false so the host handles Back itself.
            default: return false;
        }
    }

    /** Wipe the digit buffer, the first PIN entry and the typed answer. */
    private void wipe() {
        // Characters are overwritten before setLength(0), because truncating alone leaves the
        // digits in the builder's backing array.
        for (int i = 0; i < buf.length(); i++) buf.setCharAt(i, '0');
        buf.setLength(0);
        if (first != null) Arrays.fill(first, '0');
        first = null;
        // The typed answer counts as a secret too, so every step change also clears it.
        clearAnswer();
    }

    /** Clear the typed security answer (draft and field). */
    private void clearAnswer() {
        // The draft must be cleared as well, because render() would otherwise restore it into the
        // new field.
        qDraft = "";
        if (qInput != null && qInput.getText() != null) qInput.getText().clear();
    }

    /** Zeroize the held token. */
    private void wipeToken() {
        // Bytes are zeroed before the reference is dropped; the key and member info go with it, so
        // the three fields are always set or cleared together.
        if (token != null) Arrays.fill(token, (byte) 0);
        token = null; tokenKey = null; tokenInfo = null;
    }

    /**
     * Central step switch. It cancels the ticker, and any poll not owned by the target step; on
     * WHO it clears the picked member and the chip. It wipes all typed secrets and drops the
     * message except on WHO/PIN, so a reason for bouncing back can still show, then rebuilds.
     */
    private void go(Step s) {
        removeCallbacks(tick);
        // Only QR keeps the poll chain. Entering CODE cancels it, and sendCode() re-arms polling
        // for the code screen itself.
        if (s != Step.QR) removeCallbacks(poll);
        if (s != Step.WAIT) { removeCallbacks(askPoll); }
        if (s == Step.WHO) { who = null; chip = null; }
        // The keyboard is hidden because the next screen may have no text field to receive it.
        step = s; wipe(); if (s != Step.WHO && s != Step.PIN) msg = null; hideKeyboard(); render();
    }
    /**
     * Updates the message in place when the screen has a message view, which avoids a rebuild that
     * would reset the keypad dots or focus; only without one does it call render(). INVISIBLE
     * keeps the line's height on keypad screens.
     */
    private void say(String m, boolean err) {
        msg = m; msgErr = err;
        if (msgView != null) { msgView.setText(m == null ? "" : m); msgView.setTextColor(err ? CORAL_INK : SUB);
            msgView.setVisibility(m == null ? INVISIBLE : VISIBLE); } else render();
    }

    // -- choosing who -------------------------------------------------------------------------

    private void pick(SharedMode.Member m) {
        // Routes a picked member. With no stored PIN it starts the enroll QR; with self-only set
        // locally or on the member it shows PAUSE(SELF_ONLY); with a running pause it shows
        // PAUSE(PAUSED); otherwise it opens PIN entry. Self-only is checked before the timed
        // pause.
        who = m; msg = null;
        if (!m.hasPin) { startQr("enroll"); say("Добавьте себя на этом телефоне — один раз", false); return; }
        String mk = m.key;
        if (SharedMode.selfOnly(act, mk) || m.selfOnly) { why = Why.SELF_ONLY; go(Step.PAUSE); return; }
        if (SharedMode.pauseLeft(act, mk) > 0) { why = Why.PAUSED; go(Step.PAUSE); return; }
        go(Step.PIN);
    }

    // -- keypad ------------------------------------------------------------------------------

    private void key(int d) {
        // Digits count only while idle and attached.
        if (busy || finished) return;
        // Six digits on the code screen and four elsewhere; the dots use the same numbers.
        int max = step == Step.CODE ? 6 : 4;
        if (buf.length() >= max) return;
        buf.append((char) ('0' + d));
        // Typing clears a leftover message, except on NEW_PIN, where the weak-PIN or mismatch
        // warning stays while the user retypes.
        if (msg != null && step != Step.NEW_PIN) say(null, false);
        renderDots();
        // There is no confirm key: the fourth PIN digit or the sixth code digit submits
        // immediately.
        if (buf.length() == max) submit();
    }
    private void backspace() {
        // Backspace is ignored while busy and on an empty buffer.
        if (busy || buf.length() == 0) return;
        buf.setLength(buf.length() - 1); renderDots();
    }

    /** Copy the buffer into a fresh array and wipe the buffer. The caller wipes the copy. */
    private char[] take() {
        // Example: buf "1234" becomes the array {'1','2','3','4'} and leaves buf empty with its
        // storage overwritten. The caller owns the array and must fill it with '0' when done.
        char[] p = new char[buf.length()];
        buf.getChars(0, buf.length(), p, 0);
        for (int i = 0; i < buf.length(); i++) buf.setCharAt(i, '0');
        buf.setLength(0);
        return p;
    }

    /**
     * Called only from key() when the buffer reaches its target length; other steps ignore it.
     */
    private void submit() {
        switch (step) {
            case PIN: checkPin(); break;
            case CODE: sendCode(); break;
            case NEW_PIN:
                // A weak PIN is wiped, shaken and rejected without leaving NEW_PIN;
                // SharedRules.weakPin decides what counts as weak.
                if (SharedRules.weakPin(buf)) { wipe(); reject(); say("Слишком простой — такие угадывают первыми. Придумайте другой", true); renderDots(); }
                else { first = take(); step = Step.REPEAT; msg = null; render(); }
                break;
            case REPEAT: repeatPin(); break;
            default: break;
        }
    }

    /**
     * Takes the PIN out of the buffer and tries to open the member's stored token on the CPU
     * executor. A null result counts as a failed attempt: the fail count is flushed on IO, and
     * back on MAIN the updated self-only or pause state decides whether to show PAUSE or shake and
     * stay. A token goes to login().
     */
    private void checkPin() {
        if (who == null) return;
        // The member is captured, because who can change on MAIN while the worker runs.
        final SharedMode.Member m = who;
        final char[] pin = take();
        busy = true; renderDots();
        Context app = act.getApplicationContext();
        SharedMode.CPU.execute(() -> {
            byte[] t = SharedMode.openToken(app, m.key, pin);
            // The PIN copy is zeroed as soon as the open attempt returns, whatever the outcome.
            Arrays.fill(pin, '0');
            if (t == null) {
                SharedMode.registerFail(app, m.key);
                SharedMode.IO.execute(() -> SharedMode.flushFails(app));
                SharedMode.MAIN.post(() -> {
                    // busy is cleared before the finished check so the flag never stays set.
                    busy = false; if (finished) return;
                    if (SharedMode.selfOnly(app, m.key)) { why = Why.SELF_ONLY; go(Step.PAUSE); return; }
                    if (SharedMode.pauseLeft(app, m.key) > 0) { why = Why.PAUSED; go(Step.PAUSE); return; }
                    renderDots(); reject(); say("Неверный ПИН", true);
                });
                return;
            }
            // Called from the CPU thread; login() only queues IO work. The null context is neither
            // ENROLL nor NEED_NEW, so onLoggedIn gets false as the enroll flag and a server demand
            // for a new PIN is honoured.
            login(m.key, t, null);
        });
    }

    /** Open a server session with the token, then continue according to the context. */
    private void login(String memberKey, byte[] token, TokenUse use) {
        Context app = act.getApplicationContext();
        SharedMode.IO.execute(() -> {
            DevApi.Res res = DevApi.post(app, "/shared/session", DevApi.body("member", memberKey, "token", Seal.b64url(token)));
            SharedRules.Act a = res.act();
            // Success needs both an OK verdict and the session cookies being applied.
            boolean got = a == SharedRules.Act.OK && DevApi.applyCookies(res);
            // Remember the server-side pause end in the member record.
            if (a == SharedRules.Act.PAUSED && res.json != null) {
                // Only a parseable positive "until" is stored, under "pSrv". A failed JSON put is
                // ignored and the record is written back anyway.
                long until = SharedRules.parseIso(res.json.optString("until", ""));
                if (until > 0) { JSONObject ms = DevStore.member(app, memberKey); if (ms != null) {
                    try { ms.put("pSrv", until); } catch (Exception ignore) {} DevStore.putMember(app, memberKey, ms); } }
            }
            if (a == SharedRules.Act.SELF_ONLY) {
                JSONObject ms = DevStore.member(app, memberKey);
                if (ms != null) { try { ms.put("selfOnly", true); } catch (Exception ignore) {} DevStore.putMember(app, memberKey, ms); }
            }
            // A rejected token makes the local PIN be forgotten, so the member next shows as
            // needing to be added again.
            if (a == SharedRules.Act.BAD_TOKEN) SharedMode.forgetPin(app, memberKey);
            SharedMode.MAIN.post(() -> {
                busy = false;
                // Still zeroes the token when the view was detached while the request ran.
                if (finished) { Arrays.fill(token, (byte) 0); return; }
                switch (a) {
                    case OK:
                        // An OK verdict without applied cookies zeroes the token and leaves the
                        // user on the same screen to retry.
                        if (!got) { Arrays.fill(token, (byte) 0);
                            say("Не получилось войти — попробуйте ещё раз", true); renderDots(); break; }
                        JSONObject me = res.json;
                        String name = SharedMode.clip(me.optString("name", who != null ? who.name : ""), 60);
                        // The server demands a new PIN: keep the token and ask for one.
                        if (me.optBoolean("needNewPin", false) && use != TokenUse.NEED_NEW) {
                            // wipeToken() zeroes the previously held token first; this array then
                            // becomes the held token and is deliberately not zeroed here.
                            wipeToken(); this.token = token; tokenKey = memberKey; tokenUse = TokenUse.NEED_NEW;
                            chip = null; go(Step.NEW_PIN);
                            break;
                        }
                        // The enroll flag is true only for a first enrollment; the token is zeroed
                        // right after the hand-off.
                        SharedMode.onLoggedIn(this, memberKey, name, token, use == TokenUse.ENROLL);
                        Arrays.fill(token, (byte) 0);
                        break;
                    case PAUSED:
                        Arrays.fill(token, (byte) 0);
                        why = Why.PAUSED; go(Step.PAUSE); break;
                    case SELF_ONLY:
                        Arrays.fill(token, (byte) 0);
                        why = Why.SELF_ONLY; go(Step.PAUSE); break;
                    case BAD_TOKEN:
                    case NOT_FOUND:
                        Arrays.fill(token, (byte) 0);
                        msg = a == SharedRules.Act.BAD_TOKEN
                              ? "ПИН на этом телефоне больше не действует — добавьте себя заново"
                              : "Вас нет среди сотрудников этого телефона — добавьте себя заново";
                        msgErr = true;
                        go(Step.WHO);
                        // The roster is reloaded after returning to the picker so the removed or
                        // reset member shows its new state.
                        SharedMode.loadRoster(act);
                        break;
                    case WIPE:
                        Arrays.fill(token, (byte) 0);
                        // A WIPE verdict erases the device data; the screen is not changed here.
                        Wipe.all(app, "device:session");
                        break;
                    default:
                        Arrays.fill(token, (byte) 0);
                        // Any other verdict, including RATE and connection failures, abandons a
                        // new-PIN flow and returns to the picker; on PIN entry the dots are
                        // redrawn because busy is now false.
                        if (step == Step.REPEAT || step == Step.NEW_PIN) go(Step.WHO);
                        renderDots();
                        String m = a == SharedRules.Act.RATE ? "Слишком часто — подождите минуту"
                                 : "Нет связи с salonapp.example — проверьте интернет";
                        say(m, true); break;
                }
            });
        });
    }

    /**
     * Compares the repeat with the first entry. On a mismatch both are zeroed and NEW_PIN is set
     * directly so the error message survives. On a match it snapshots the token and context, saves
     * the member with the PIN on the CPU executor, clears the held state on MAIN, then either
     * reports a server-demanded change and finishes login or opens a session through login().
     */
    private void repeatPin() {
        final char[] pin = take();
        if (first == null || !Arrays.equals(first, pin)) {
            Arrays.fill(pin, '0');
            if (first != null) Arrays.fill(first, '0');
            first = null;
            step = Step.NEW_PIN; msg = "ПИН не совпал — придумайте заново"; msgErr = true;
            render(); reject(); return;
        }
        // With no held token, for example after Back from NEW_PIN wiped it, there is nothing to
        // save and the user goes back to the picker.
        if (token == null || tokenKey == null) { Arrays.fill(pin, '0'); go(Step.WHO); return; }
        busy = true; renderDots();
        Context app = act.getApplicationContext();
        // The worker chain owns this clone and zeroes it on every exit; the field itself is zeroed
        // separately on MAIN by wipeToken().
        final byte[] t = token.clone();
        final String mk = tokenKey;     // snapshots: wipeToken on MAIN clears the fields
        final JSONObject tInfo = tokenInfo;
        final TokenUse use = tokenUse;
        SharedMode.CPU.execute(() -> {
            // The last argument is false only for a server-demanded change of an existing PIN.
            boolean saved = SharedMode.saveMember(app, mk, tInfo, pin, t, use != TokenUse.NEED_NEW);
            Arrays.fill(pin, '0');
            // If saving fails, the clone is zeroed and NEW_PIN is shown again with an error; the
            // held token is kept, so the user can retry without confirming again.
            if (!saved) {
                Arrays.fill(t, (byte) 0);
                SharedMode.MAIN.post(() -> { busy = false; if (finished) return;
                    step = Step.NEW_PIN; msg = "Не получилось сохранить ПИН — попробуйте ещё раз";
                    msgErr = true; render(); });
                return;
            }
            // PIN saved - drop the first entry and the held token.
            SharedMode.MAIN.post(() -> {
                // first and the token fields are touched only on MAIN, so clearing them is posted
                // there rather than done on the worker.
                if (first != null) Arrays.fill(first, '0'); first = null;
                wipeToken();
            });
            if (use == TokenUse.NEED_NEW) {
                // The pin-changed notice's response is not examined; login proceeds with the same
                // token either way.
                DevApi.post(app, "/shared/pin-changed", DevApi.body("member", mk, "token", Seal.b64url(t)));
                // Name for onLoggedIn: the picked member, else the name from the ticket's member
                // info, else empty.
                final String nm = who != null ? who.name : (tInfo != null ? tInfo.optString("name", "") : "");
                SharedMode.MAIN.post(() -> {
                    busy = false;
                    if (finished) { Arrays.fill(t, (byte) 0); return; }
                    SharedMode.onLoggedIn(this, mk, nm, t, false);
                    Arrays.fill(t, (byte) 0);
                }); return;
            }
            // ENROLL logins reach onLoggedIn with the enroll flag set; UNPAUSE logins do not.
            login(mk, t, use);
        });
    }

    // -- QR approval from a personal phone ----------------------------------------------------

    private String ticket, qrUrl;
    private long qrEnd;                      // elapsed time when the shown code expires
    /**
     * Counts automatic renewals after expiry; onTicket caps it at 10, after which the user must
     * tap, and that tap resets it.
     */
    private int qrRefreshes;
    private int pollGen;                     // generation of the poll chain; any exit invalidates stale callbacks
    /**
     * Single runnable instance, so removeCallbacks(poll) always cancels the pending poll.
     */
    private final Runnable poll = this::doPoll;

    /** Open the QR screen for the given purpose. */
    private void startQr(String purpose) {
        // busy is set before go() so buildQr shows the "preparing" placeholder instead of the
        // refresh button during the first request.
        this.qrPurpose = purpose; qrRefreshes = 0;
        // Enrollment backs out to the picker; unpause backs out to the pause screen.
        qrBack = "enroll".equals(purpose) ? Step.WHO : Step.PAUSE;
        ticket = null; qrUrl = null; busy = true; go(Step.QR); newQr();
    }

    /**
     * Increments pollGen first, so answers from an older ticket request or poll are discarded. The
     * member key is sent only for the "unpause" purpose.
     */
    private void newQr() {
        busy = true; ticket = null;
        final int gen = ++pollGen;
        Context app = act.getApplicationContext();
        final String purpose = qrPurpose;
        final String memberKey = who != null ? who.key : null;
        SharedMode.IO.execute(() -> {
            JSONObject b = DevApi.body("purpose", purpose, "via", "qr");
            if ("unpause".equals(purpose) && memberKey != null) try { b.put("member", memberKey); } catch (Exception ignore) {}
            DevApi.Res res = DevApi.post(app, "/shared/ticket", b);
            SharedMode.MAIN.post(() -> {
                busy = false;
                if (finished || gen != pollGen || step != Step.QR) return;   // the screen moved on meanwhile
                // The answer is used only if the QR link starts with the expected join prefix and
                // its tail passes Seal.isSecret, and the ticket id passes okId; otherwise the
                // mapped failure message is shown.
                if (!res.ok() || !Seal.isSecret(tail(res.json.optString("qr", ""))) || !SharedRules.okId(res.json.optString("ticket", ""))) { failMsg(res); render(); return; }
                ticket = res.json.optString("ticket", ""); qrUrl = res.json.optString("qr", "");
                // The shown code is treated as valid for 60 s of elapsed time, and the countdown
                // reads qrEnd. The first poll comes 2 s later; an error message goes, a hint stays.
                qrEnd = DevStore.elapsed() + 60_000; if (msgErr) msg = null; render();
                removeCallbacks(poll); postDelayed(poll, 2000);
            });
        });
    }

    /** Secret part of the QR link after the join prefix, or "" for any other link. */
    private static String tail(String qr) {
        // Example: the prefix followed by "abc" gives "abc"; null or any link with another start
        // gives "", which Seal.isSecret then has to reject.
        String prefix = "https://crm.example/device/join?t=";
        return qr != null && qr.startsWith(prefix) ? qr.substring(prefix.length()) : "";
    }

    /**
     * Maps a failed server answer to msg without redrawing; callers render() afterwards. WIPE
     * erases the device and leaves msg untouched. For RATE, the server's own "message" text is
     * used when present.
     */
    private void failMsg(DevApi.Res res) {
        SharedRules.Act a = res.act();
        if (a == SharedRules.Act.WIPE) { Wipe.all(act, "device:ticket"); return; }
        msgErr = true;
        if (a == SharedRules.Act.RATE) { msg = res.json != null && !res.json.optString("message", "").isEmpty() ? res.json.optString("message", "") : "Слишком часто — подождите несколько минут"; return; }
        if (a == SharedRules.Act.NOT_FOUND) { msg = "Не нашли вас на этом телефоне — обновите список"; return; }
        if (a == SharedRules.Act.OFFLINE || a == SharedRules.Act.TEMPORARY) { msg = "Нет связи с salonapp.example — проверьте интернет"; return; }
        msg = "Не получилось — попробуйте ещё раз";
    }

    /**
     * One poll of the ticket state. It runs only while a ticket exists on QR or CODE, and the
     * answer reaches onTicket only if pollGen is unchanged. Whether a next poll is scheduled is
     * decided in onTicket, not here.
     */
    private void doPoll() {
        if (finished || ticket == null || (step != Step.QR && step != Step.CODE)) return;
        final int gen = pollGen;   // a changed generation drops this poll's answer
        final String t = ticket; final Context app = act.getApplicationContext();
        SharedMode.IO.execute(() -> {
            DevApi.Res res = DevApi.get(app, "/shared/ticket?id=" + Uri.encode(t));
            // A poll keeps its own chain going on QR and CODE alike.
            SharedMode.MAIN.post(() -> { if (!finished && gen == pollGen) onTicket(res, false); });
        });
    }

    /**
     * Each branch reposts itself only while time remains. The pause branch switches to PIN once
     * the pause ends; the QR branch stops at zero and leaves renewal to the poll seeing "expired";
     * the question branch hands over to qTick().
     */
    private void onTick() {
        if (finished) return;
        if (step == Step.PAUSE && why == Why.PAUSED && who != null) {
            long left = SharedMode.pauseLeft(act, who.key);
            // The pause ended while the screen was open, so the member goes straight to PIN entry.
            if (left <= 0) { go(Step.PIN); return; }
            if (timerView != null) timerView.setText(Pauses.mmss(left));
            postDelayed(tick, 1000);
        } else if (step == Step.QR && ticket != null) {
            long until = qrEnd - DevStore.elapsed();
            // Example: 25 s after the code appeared, until is 35 000 ms and that is what
            // Pauses.mmss formats; a negative value is clamped to 0.
            if (timerView != null) timerView.setText("новый код через " + Pauses.mmss(Math.max(0, until)));
            if (until > 0) postDelayed(tick, 1000);
        } else if (step == Step.QUESTION) {
            qTick();
        }
    }

    // -- the bot's code / the owner's code ---------------------------

    /** Request a code from the bot (enroll by login or unpause) or ask the owner, then open the code screen. */
    private void startCode(CodeKind kind, String purpose, String login) {
        if (busy) return;
        Context app = act.getApplicationContext();
        final String memberKey = who != null ? who.key : null;
        this.codeKind = kind; this.codePurpose = purpose;
        if (step != Step.CODE) codeBack = step;
        final Step from = step;   // an answer after Back to another screen is dropped
        // Shows progress in place; on the keypad screen this does not rebuild the dots.
        busy = true; say(kind == CodeKind.OWNER ? "Просим владельца…" : "Отправляем код…", false);
        SharedMode.IO.execute(() -> {
            DevApi.Res res = kind == CodeKind.OWNER
                ? DevApi.post(app, "/shared/ask-owner", DevApi.body("member", memberKey))
                : "enroll".equals(purpose)
                  ? DevApi.post(app, "/shared/ticket", DevApi.body("purpose", "enroll", "via", "code", "login", login))
                  : DevApi.post(app, "/shared/ticket", DevApi.body("purpose", "unpause", "via", "code", "member", memberKey));
            SharedMode.MAIN.post(() -> {
                busy = false;
                if (finished || step != from) return;
                // A failed request stays on the current screen with the mapped message.
                if (!res.ok()) { failMsg(res); render(); return; }
                // Any QR poll chain is invalidated before switching to the code screen.
                pollGen++; removeCallbacks(poll);
                if (kind == CodeKind.OWNER) {
                    ticket = null;   // the owner's code is checked without a ticket
                    codeNote = "Владелица получила просьбу. Введите 6 цифр, которые она пришлёт или скажет. Код действует 10 минут.";
                } else {
                    // The bot ticket id is kept for verifying the typed code and for polling its
                    // state.
                    ticket = res.json.optString("ticket", "");
                    String salon = DevStore.str(app, "salonName");
                    codeNote = "enroll".equals(purpose)
                            ? "Если вы работаете в «" + (salon.isEmpty() ? "этой точке" : salon) + "», код придёт в бот Telegram / MAX или на почту. Действует 10 минут."
                            : "Код придёт в ваш бот Telegram / MAX или на почту. Действует 10 минут.";
                }
                // go(CODE) wipes the buffer, so stale digits never count toward the new code.
                msg = null; go(Step.CODE);
            });
        });
    }

    /** All six digits typed: check the owner's code directly, or verify the bot code and read the ticket state. */
    private void sendCode() {
        String code = buf.toString(); wipe();
        // Input failing sixDigits is dropped silently; the buffer is already empty.
        if (!SharedRules.sixDigits(code)) return;
        Context app = act.getApplicationContext();
        busy = true; say("Проверяем код…", false); renderDots();
        final String memberKey = who != null ? who.key : null;
        final CodeKind kind = codeKind;
        final String tid = ticket;
        SharedMode.IO.execute(() -> {
            if (kind == CodeKind.OWNER) {
                DevApi.Res res = DevApi.post(app, "/shared/ticket/owner-code", DevApi.body("member", memberKey, "code", code));
                SharedMode.MAIN.post(() -> {
                    busy = false;
                    if (finished) return;
                    byte[] t = res.ok() ? Seal.unb64url(res.json.optString("token", "")) : null;
                    String mk = res.ok() ? res.json.optString("member", memberKey) : null;
                    // The token must decode to exactly 32 bytes and the returned member key must
                    // pass okId; a 31-byte token or an empty key is treated as a failed code.
                    if (t == null || t.length != 32 || !SharedRules.okId(mk)) { codeError(res); return; }
                    wipeToken();
                    // An owner code always lifts a pause, so the context is UNPAUSE and no member
                    // info is available.
                    token = t; tokenKey = mk; tokenInfo = null; tokenUse = TokenUse.UNPAUSE;
                    chip = "Код владелицы принят · пауза снята";
                    go(Step.NEW_PIN);
                });
                return;
            }
            DevApi.Res res = DevApi.post(app, "/shared/ticket/verify", DevApi.body("ticket", tid, "code", code));
            // A failed verification stops here; the ticket state is fetched only after the code is
            // accepted.
            if (!res.ok()) { SharedMode.MAIN.post(() -> { busy = false; if (!finished) codeError(res); }); return; }
            // A null ticket id is sent as an empty id rather than the text "null".
            DevApi.Res ticketState = DevApi.get(app, "/shared/ticket?id=" + Uri.encode(tid == null ? "" : tid));
            SharedMode.MAIN.post(() -> { busy = false;
                if (finished) return;
                // The in-code flag stops onTicket from rescheduling the poll itself; the branch
                // below does that instead.
                onTicket(ticketState, true);
                // Not decided yet - keep polling the same ticket.
                if (step == Step.CODE && "new".equals(ticketState.json != null ? ticketState.json.optString("state", "") : "")) {
                    // The ticket is restored because doPoll needs it; an approval has already
                    // moved to NEW_PIN, so this runs only while the ticket is undecided.
                    this.ticket = tid;
                    removeCallbacks(poll); postDelayed(poll, 2000);
                }
            });
        });
    }

    /**
     * Maps a failed code check to a message. It shakes first, then checks WIPE, the server error
     * names "expired" and "tries", then other statuses below 500 (429 gives the rate message, the
     * rest "wrong code"), and status 0 or 5xx gives the no-connection message.
     */
    private void codeError(DevApi.Res res) {
        renderDots(); reject();
        String e = res.error();
        if (res.act() == SharedRules.Act.WIPE) { Wipe.all(act, "device:code"); return; }
        if ("expired".equals(e)) say("Код устарел — отправьте новый", true);
        else if ("tries".equals(e)) say("Слишком много попыток — отправьте новый код", true);
        else if (res.code != 0 && res.code < 500) {
            say(res.code == 429 ? "Слишком часто — подождите несколько минут" : "Неверный код — проверьте сообщение", true);
        }
        else say("Нет связи с salonapp.example — проверьте интернет", true);
    }

    // -- poll resolve ---------------------------------------------------------------------------

    /** Ticket state from a poll: approved -> new PIN, rejected/expired -> message, otherwise poll again. */
    private void onTicket(DevApi.Res res, boolean inCode) {
        if (res.act() == SharedRules.Act.WIPE) { Wipe.all(act, "device:poll"); return; }
        if (res.code == 0 || res.code >= 500) {
            say("Нет связи с salonapp.example — проверьте интернет", true);
            if (!inCode) postDelayed(poll, 4000);
            return;
        }
        String state = res.json != null ? res.json.optString("state", "") : "";
        if ("approved".equals(state)) {
            JSONObject member = res.json.optJSONObject("member");
            byte[] t = Seal.unb64url(res.json.optString("token", ""));
            String mk = member != null ? member.optString("key", "") : "";
            if (member != null && t != null && t.length == 32 && SharedRules.okId(mk)) {
                wipeToken(); token = t; tokenKey = mk; tokenInfo = member;
                // The purpose comes from the code screen's codePurpose on CODE and from qrPurpose
                // on QR.
                boolean enroll = "enroll".equals(step == Step.CODE ? codePurpose : qrPurpose);
                tokenUse = enroll ? TokenUse.ENROLL : TokenUse.UNPAUSE;
                String via = step == Step.CODE ? "кодом из бота" : "с вашего телефона";
                chip = enroll ? "Подтверждено " + via : "Подтверждено " + via + " · пауза снята";
                // Bumping the generation stops any poll still queued for this ticket.
                pollGen++;
                go(Step.NEW_PIN);
                return;
            }
            // An approval with an unusable token or member shows an error and schedules no further
            // poll.
            say("Не получилось — попробуйте ещё раз", true);
            return;
        }
        if ("rejected".equals(state)) {
            say("На телефоне сотрудницы нажали «Это не я»", true);
            // Nulling the ticket ends polling, and on QR the rebuild replaces the code with the
            // refresh button.
            ticket = null; render();
            return;
        }
        if ("expired".equals(state) || res.act() == SharedRules.Act.NOT_FOUND) {
            // Example: with qrRefreshes at 9 an expiry renews and the count becomes 10; the next
            // expiry stops and asks the user to tap.
            if (step == Step.QR && qrRefreshes < 10) { qrRefreshes++; newQr(); return; }
            ticket = null;
            say(step == Step.CODE ? "Код устарел — отправьте новый" : "Код устарел — нажмите «Показать новый код»", true);
            render();
            return;
        }
        // An undecided ticket is polled again in 2 s; after sendCode's own check, sendCode()
        // schedules that poll.
        if (!inCode) postDelayed(poll, 2000);
    }

    private void reject() {
        // The haptic pulse fires even on screens without dots.
        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        if (dotsRow != null) {
            // The shake decays from 14 to 3 dp with alternating signs over 380 ms and ends at 0,
            // so the row returns to its place.
            ObjectAnimator.ofFloat(dotsRow, "translationX",
                    0, dp(14), -dp(12), dp(9), -dp(6), dp(3), 0).setDuration(380).start();
        }
    }

    private void hideKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Any failure to reach the input service is ignored, because hiding the keyboard is
            // only cosmetic.
            if (imm != null) imm.hideSoftInputFromWindow(getWindowToken(), 0);
        } catch (Exception ignore) {}
    }

    // -- UI -------------------------------------------------------------------------------

    private int dp(float f) { return Math.round(TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, f, getResources().getDisplayMetrics())); }

    /** Font-scale factor from the system settings, limited to 0.85-1.3. */
    private float fontK() {
        // Example: a system scale of 2.0 gives 1.3 and 0.8 gives 0.85, so extreme settings cannot
        // break the fixed layouts.
        return Math.min(1.3f, Math.max(0.85f, getResources().getConfiguration().fontScale));
    }

    /** Usable size inside the insets; falls back to the display size before the first layout. */
    private int availW() {
        // Before the first layout the display size stands in; the result is at least 1 so later
        // divisions and comparisons never see zero.
        int w = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        return Math.max(1, w - getPaddingLeft() - getPaddingRight());
    }
    private int availH() {
        int h = getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels;
        return Math.max(1, h - getPaddingTop() - getPaddingBottom());
    }

    @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Skips layouts after detach and before the view has a real size.
        if (finished || getWidth() <= 0 || getHeight() <= 0) return;
        int w = availW(), h = availH();
        // A change of 1 px or less, such as rounding, does not rebuild; for example a width going
        // from 1080 to 1079 keeps the current tree.
        if (Math.abs(w - lastW) > 1 || Math.abs(h - lastH) > 1) {
            // Don't rebuild while a text field has focus: the keyboard resize would destroy the field.
            boolean typing = findFocus() instanceof EditText;
            // The size is recorded even when the rebuild is skipped for typing, so the keyboard's
            // resize does not trigger a rebuild later either.
            lastW = w; lastH = h;
            if (typing) return;
            post(() -> { if (!finished) render(); });   // rebuild on the next frame, not mid-layout
        }
    }

    /**
     * Falls back to the platform serif when the bundled font fails to load or is null.
     */
    private Typeface serif() { try { Typeface t = ResourcesCompat.getFont(getContext(), R.font.kl_prata); if (t != null) return t; } catch (Exception ignore) {} return Typeface.SERIF; }
    private Typeface bold() { try { Typeface t = ResourcesCompat.getFont(getContext(), R.font.kl_manrope_bold); if (t != null) return t; } catch (Exception ignore) {} return Typeface.DEFAULT_BOLD; }
    private static Typeface medium() { return Typeface.create("sans-serif-medium", Typeface.NORMAL); }

    /**
     * Text size is multiplied by fontK() in DIP units, so the user's font scale applies once and
     * clamped, rather than through SP units.
     */
    private TextView text(CharSequence s, float size, int color, Typeface tf) {
        TextView v = new TextView(getContext());
        v.setText(s); v.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size * fontK());
        v.setTextColor(color); v.setTypeface(tf);
        v.setIncludeFontPadding(false); v.setLineSpacing(0, 1.18f); v.setGravity(Gravity.CENTER_HORIZONTAL);
        return v;
    }

    private static GradientDrawable round(int color, float rPx) {
        GradientDrawable gd = new GradientDrawable(); gd.setColor(color); gd.setCornerRadius(rPx); return gd;
    }

    private ImageView icon(int id, int color, float dp) {
        ImageView v = new ImageView(getContext());
        Drawable d = ContextCompat.getDrawable(getContext(), id);
        // mutate() keeps the tint on this copy instead of on every other use of the same drawable
        // resource.
        if (d != null) { d = d.mutate(); d.setTint(color); v.setImageDrawable(d); }
        v.setLayoutParams(new LinearLayout.LayoutParams(dp(dp), dp(dp)));
        return v;
    }

    /**
     * Sets only the top margin; the screens stack vertically, and this margin is their spacing.
     */
    private LinearLayout.LayoutParams lp(int w, int h, int topPx) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(w, h);
        p.topMargin = topPx; return p;
    }

    /** Vertical LinearLayout with horizontal centering - base column of the screens. */
    private LinearLayout col() {
        LinearLayout c = new LinearLayout(getContext());
        c.setOrientation(LinearLayout.VERTICAL); c.setGravity(Gravity.CENTER_HORIZONTAL);
        return c;
    }
    private LinearLayout row() {
        LinearLayout r = new LinearLayout(getContext());
        r.setOrientation(LinearLayout.HORIZONTAL); r.setGravity(Gravity.CENTER_VERTICAL);
        return r;
    }

    /**
     * A zero-height child with weight 1 absorbs the free height; with fillViewport on the
     * ScrollView this pushes following content to the bottom on tall screens.
     */
    private void spacer(LinearLayout c) { c.addView(new View(getContext()), new LinearLayout.LayoutParams(1, 0, 1)); }

    private View avatar(String initials, int color, float dp, boolean busyBadge) {
        FrameLayout holder = new FrameLayout(getContext());
        // The initials size is 36% of the diameter, divided by fontK() to cancel the scaling
        // text() applies; a 76 dp avatar gives about 27 dp initials whatever the font setting.
        TextView tv = text(initials, dp * 0.36f / fontK(), Color.WHITE, serif()); tv.setGravity(Gravity.CENTER);
        tv.setBackground(round(color, dp(dp) / 2f));
        holder.addView(tv, new FrameLayout.LayoutParams(dp(dp), dp(dp)));
        if (busyBadge) {
            // Clock badge in the corner marks a paused / self-only member.
            FrameLayout ring = new FrameLayout(getContext());
            GradientDrawable g = round(OCHRE_SOFT, dp(18));
            g.setStroke(dp(3), BG_TOP);
            ring.setBackground(g);
            ImageView ic = icon(R.drawable.kl_ic_clock, OCHRE_INK, 18);
            ring.addView(ic, new FrameLayout.LayoutParams(dp(18), dp(18), Gravity.CENTER));
            // A 36 dp ring, with a 3 dp stroke in the background color, at the bottom-end corner,
            // so it appears cut out of the avatar.
            holder.addView(ring, new FrameLayout.LayoutParams(dp(36), dp(36), Gravity.BOTTOM|Gravity.END));
        }
        // With a badge the holder is 8 dp wider than the circle, giving the corner ring room to
        // overhang.
        holder.setLayoutParams(new LinearLayout.LayoutParams(dp(dp + (busyBadge ? 8 : 0)), dp(dp)));
        return holder;
    }

    /** Low-emphasis text button with a 44dp minimum touch height; ignored while busy. */
    private TextView linkButton(String s, int color, float sp, OnClickListener click) {
        final TextView v = text(s, sp, color, bold());
        v.setPadding(dp(14), dp(10), dp(14), dp(10));
        v.setMinHeight(dp(44));
        v.setGravity(Gravity.CENTER);
        v.setClickable(true); v.setFocusable(true);
        v.setBackground(round(0x00000000, dp(14)));
        // Clicks are ignored while busy, so a second request cannot start before the first
        // answers.
        v.setOnClickListener(x -> { if (!busy) click.onClick(x); });
        return v;
    }

    /** Large button, filled when primary, outlined otherwise; ignored while busy. */
    private View bigButton(String label, boolean primary, int iconRes, OnClickListener click) {
        LinearLayout b = row();
        b.setGravity(Gravity.CENTER);
        // The primary button is filled and raised; the secondary one is white with a hairline
        // stroke.
        GradientDrawable bg = round(primary ? SAGE_DEEP : Color.WHITE, dp(18));
        if (!primary) bg.setStroke(dp(1), LINE);
        b.setBackground(bg);
        if (primary) b.setElevation(dp(3));
        b.setMinimumHeight(dp(56));
        b.setPadding(dp(18), dp(14), dp(18), dp(14));
        if (iconRes != 0) b.addView(icon(iconRes, primary ? Color.WHITE : INK, 22));
        TextView t = text(label, 16.5f, primary ? Color.WHITE : INK, bold());
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(WRAP, WRAP);
        tp.leftMargin = iconRes != 0 ? dp(10) : 0; b.addView(t, tp);
        b.setClickable(true); b.setFocusable(true);
        // The label doubles as the accessibility description because the row itself has no text.
        b.setContentDescription(label);
        b.setOnClickListener(x -> { if (!busy) click.onClick(x); });
        return b;
    }

    /** Back arrow with a label; behaves like the system Back inside the screen. */
    private View backLink(String label) {
        LinearLayout r = row();
        r.addView(icon(R.drawable.kl_ic_back, SUB, 22));
        TextView t = text(label, 16.5f, SUB, bold());
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(WRAP, WRAP); tp.leftMargin = dp(6);
        r.addView(t, tp);
        r.setPadding(dp(4), dp(10), dp(12), dp(10)); r.setMinimumHeight(dp(44));
        r.setClickable(true); r.setFocusable(true);
        r.setContentDescription(label);
        // Clicks go through onBack(), so its busy and in-flight rules apply; the returned flag is
        // ignored.
        r.setOnClickListener(v -> onBack());
        return r;
    }

    // -- render by step -----------------------------------------------------------------------

    private void render() {
        // Tears down and rebuilds the whole tree for the current step. The draft answer is saved
        // first because its EditText is destroyed, and all view references are reset so stale
        // views are never updated.
        if (finished) return;
        removeCallbacks(tick);
        saveDraft();          // keep the typed answer across rebuilds
        removeAllViews();
        dotsRow = null; msgView = null; timerView = null; qInput = null;
        // Recording the size here keeps the next onLayout from rebuilding again for the same size.
        lastW = availW(); lastH = availH();
        ScrollView sv = new ScrollView(getContext());
        sv.setFillViewport(true); sv.setVerticalScrollBarEnabled(false);
        sv.setOverScrollMode(OVER_SCROLL_NEVER);
        LinearLayout root = col();
        root.setPadding(dp(lastW < dp(360) ? 16 : 22), dp(10), dp(lastW < dp(360) ? 16 : 22), dp(14));   // narrower margins on narrow phones
        switch (step) {
            case WHO: buildWho(root); break;
            case PIN:
            case NEW_PIN:
            case REPEAT:
            case CODE: buildPin(root); break;
            case PAUSE: buildPause(root); break;
            case QR: buildQr(root); break;
            case ROOTED: buildRooted(root); break;
            case QUESTION: buildQuestion(root); break;
            case WAIT: buildWait(root); break;
        }
        // Content column is capped at 520dp and centered.
        FrameLayout.LayoutParams center = new FrameLayout.LayoutParams(
                Math.min(lastW, dp(520)), WRAP, Gravity.CENTER_HORIZONTAL);
        // The content width is min(usable width, 520 dp), centred, so tablets get a phone-width
        // column.
        sv.addView(root, center);
        addView(sv, new FrameLayout.LayoutParams(MATCH, MATCH));
        content = sv;
        // The ticker is posted only where a countdown is shown: a timed pause, a live QR code or a
        // question pause.
        if ((step == Step.PAUSE && why == Why.PAUSED) || (step == Step.QR && ticket != null)
                || (step == Step.QUESTION && qPauseEnd > 0)) postDelayed(tick, 1000);
    }

    // WHO: logo, salon name, "shared phone" line with the date, "who works?", member tiles, foot notes.
    private void buildWho(LinearLayout root) {
        Context ctx = getContext();
        // The call hint is shown only when the screen was opened from a call.
        if (claim) {
            TextView h = text("Из звонка: выберите себя и введите ПИН — потом сразу откроется нужное окно", 13.5f, SAGE_DEEP, bold());
            h.setBackground(round(SAGE_SOFT, dp(14)));
            h.setPadding(dp(14), dp(9), dp(14), dp(9));
            root.addView(h, lp(MATCH, WRAP, dp(6)));
        }
        // Logo: white rounded square with the brand mark.
        FrameLayout logo = new FrameLayout(ctx);
        logo.setBackground(round(CARD, dp(18)));
        logo.setElevation(dp(5));
        ImageView bolt = new ImageView(ctx);
        bolt.setImageResource(R.drawable.kl_mark);
        logo.addView(bolt, new FrameLayout.LayoutParams(dp(27), dp(30), Gravity.CENTER));
        // The logo's top margin shrinks when the call hint sits above it.
        root.addView(logo, lp(dp(64), dp(64), dp(claim ? 16 : 28)));
        String salon = DevStore.str(ctx, "salonName");
        TextView title = text(salon.isEmpty() ? "Salonapp" : salon, 28f, INK, serif());
        title.setMaxLines(2); title.setEllipsize(TextUtils.TruncateAt.END);
        root.addView(title, lp(MATCH, WRAP, dp(16)));

        Calendar cal = Calendar.getInstance();
        // Passes Calendar's raw values: day of week counts from 1 (Sunday) and month from 0; an
        // empty result drops the date part.
        String dayPart = SharedRules.dayLine(cal.get(Calendar.DAY_OF_WEEK),
                cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH));
        LinearLayout phoneRow = row(); phoneRow.setGravity(Gravity.CENTER);
        phoneRow.addView(icon(R.drawable.kl_ic_phone, SUB, 16));
        TextView phoneLbl = text("Общий телефон точки" + (dayPart.isEmpty() ? "" : " · " + dayPart), 14f, SUB, bold());
        LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(WRAP, WRAP); plp.leftMargin = dp(6);
        phoneRow.addView(phoneLbl, plp);
        root.addView(phoneRow, lp(MATCH, WRAP, dp(8)));

        spacer(root);
        TextView heading = text("Кто работает?", 30f, INK, serif());
        root.addView(heading, lp(MATCH, WRAP, dp(24)));

        msgView = text(msg == null ? "" : msg, 13.5f, msgErr ? CORAL_INK : SUB, bold());
        msgView.setVisibility(msg == null ? View.GONE : View.VISIBLE);
        root.addView(msgView, lp(MATCH, WRAP, dp(8)));

        // Two-column grid of member tiles, followed by the "add yourself" tile.
        List<SharedMode.Member> workers = SharedMode.members(ctx);
        int gap = dp(12);
        LinearLayout grid = null;
        int n = 0;
        for (SharedMode.Member m : workers) {
            int col = n % 2;
            // A new row starts at every even index; the first row gets the larger top margin.
            if (col == 0) { grid = row(); grid.setGravity(Gravity.TOP); root.addView(grid, lp(MATCH, WRAP, n == 0 ? dp(16) : gap)); }
            LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(0, WRAP, 1f);
            if (col == 1) tlp.leftMargin = gap;
            grid.addView(face(m), tlp);
            n++;
        }
        {
            // The add tile goes through the same placement, continuing the count n from the member
            // loop.
            int col = n % 2;
        if (col == 0) { grid = row(); root.addView(grid, lp(MATCH, WRAP, n == 0 ? dp(16) : gap)); }
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(0, WRAP, 1f);
        if (col == 1) tlp.leftMargin = gap;
        grid.addView(addSelfTile(), tlp);
        if (col == 0) { tlp = new LinearLayout.LayoutParams(0, 1, 1f); grid.addView(new View(ctx), tlp); }   // keeps the tile at half width
        }

        spacer(root);
        // A positive return time produces the idle-return line; zero or less produces the line
        // about switching through the menu.
        int rmin = SharedMode.returnMin(ctx);
        root.addView(footLine(R.drawable.kl_ic_clock, rmin > 0
                ? "Без касаний " + minutes(rmin) + " — телефон вернётся сюда"
                : "Сменить сотрудника — в меню «Ещё»"), lp(MATCH, WRAP, dp(24)));
        root.addView(footLine(R.drawable.kl_ic_shield,
                "Данные каждой — под её ПИНом, зашифрованы"), lp(MATCH, WRAP, dp(6)));
    }

    /** Minutes as "N минут" below an hour, otherwise whole hours. */
    private static String minutes(int min) {
        // Example: 45 produces "45" plus the plural form Pauses picks; 90 produces "1 час" and
        // drops the remaining 30 minutes; 180 produces 3 with the plural for hours.
        if (min < 60) return min + " " + Pauses.plural(min, "минуту", "минуты", "минут");
        int h = min / 60;
        return (h == 1 ? "1 час" : h + " " + Pauses.plural(h, "час", "часа", "часов"));
    }

    /** One foot note line: small icon + text. */
    private View footLine(int iconRes, String label) {
        LinearLayout r = row(); r.setGravity(Gravity.CENTER);
        r.addView(icon(iconRes, MUTED, 18));
        TextView t = text(label, 13.5f, SUB, medium()); t.setGravity(Gravity.START);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(WRAP, WRAP); tp.leftMargin = dp(8);
        r.addView(t, tp); return r;
    }

    /**
     * Builds a member tile: on-shift tiles are white and raised, off-shift tiles are tinted with a
     * dimmed avatar, and a clock badge marks a running pause or self-only.
     */
    private View face(SharedMode.Member m) {
        LinearLayout f = col();
        boolean onShift = m.onShift;
        GradientDrawable bg = round(onShift ? CARD : OFF_CARD, dp(22));
        bg.setStroke(dp(1), LINE);
        f.setBackground(bg);
        if (onShift) f.setElevation(dp(2));
        f.setPadding(dp(10), dp(18), dp(10), dp(16));
        View av = avatar(m.initials, m.color, 76,
                SharedMode.pauseLeft(act, m.key) > 0 || m.selfOnly);
        if (!onShift) av.setAlpha(0.75f);
        f.addView(av);
        TextView name = text(m.name, 16.5f, onShift ? INK : SUB, bold());
        name.setMaxLines(2); name.setEllipsize(TextUtils.TruncateAt.END);
        f.addView(name, lp(MATCH, WRAP, dp(12)));
        if (!m.role.isEmpty()) {
            TextView role = text(m.role, 13.5f, onShift ? SUB : MUTED, medium());
            f.addView(role, lp(MATCH, WRAP, dp(4)));
        }
        // A missing PIN outranks the shift state, so a member who must re-add themselves never
        // shows as on shift.
        String shift = !m.hasPin ? "добавьте себя заново"
                     : onShift ? (m.until != null ? "на смене до " + m.until : "на смене")
                     : "сегодня выходной";
        TextView chip = text(shift, 12.5f, onShift ? SAGE_DEEP : MUTED, bold());
        GradientDrawable cd = round(onShift ? SAGE_SOFT : Color.TRANSPARENT, dp(14));
        if (!onShift) cd.setStroke(dp(1), LINE);
        chip.setBackground(cd);
        chip.setPadding(dp(10), dp(5), dp(10), dp(5));
        chip.setSingleLine(true);
        chip.setEllipsize(TextUtils.TruncateAt.END);
        f.addView(chip, lp(WRAP, WRAP, dp(10)));
        // The whole tile is the button; its description carries name, role and status.
        f.setClickable(true); f.setFocusable(true);
        f.setContentDescription(m.name + (m.role.isEmpty() ? "" : ", " + m.role) + ", " + shift);
        // The whole tile is the target, and busy blocks a second pick while a request runs.
        f.setOnClickListener(v -> { if (!busy) pick(m); });
        return f;
    }

    /** "Add yourself" tile with a dashed border; starts the enroll QR. */
    private View addSelfTile() {
        LinearLayout f = col(); f.setGravity(Gravity.CENTER);
        GradientDrawable bg = round(Color.TRANSPARENT, dp(22));
        // Dashed border: a 6 dp dash and a 5 dp gap, marking the tile as an action rather than a
        // member.
        bg.setStroke(dp(1.5f), 0xFFD9D1C2, dp(6), dp(5));
        f.setBackground(bg);
        f.setPadding(dp(10), dp(18), dp(10), dp(16));
        f.setMinimumHeight(dp(196));
        FrameLayout plus = new FrameLayout(getContext()); plus.setBackground(round(SAGE_SOFT, dp(38)));
        plus.addView(icon(R.drawable.kl_ic_plus, SAGE_DEEP, 30), new FrameLayout.LayoutParams(dp(30), dp(30), Gravity.CENTER));
        f.addView(plus, new LinearLayout.LayoutParams(dp(76), dp(76)));
        f.addView(text("Добавить себя", 16.5f, SAGE_DEEP, bold()), lp(MATCH, WRAP, dp(12)));
        f.addView(text("один раз", 13.5f, SUB, medium()), lp(MATCH, WRAP, dp(4)));
        f.setClickable(true); f.setFocusable(true);
        f.setContentDescription("Добавить себя на этот телефон");
        // who is cleared first so enrollment is not tied to a previously picked member.
        f.setOnClickListener(v -> { if (!busy) { who = null; startQr("enroll"); } });
        return f;
    }

    /** Title of the keypad screen for the current step. */
    private String pinTitle() {
        switch (step) {
            case PIN: return "Введите свой ПИН";
            // "Invent" wording for first enrollment and "set new" wording for a reset or a forced
            // change.
            case NEW_PIN: return tokenUse == TokenUse.ENROLL ? "Придумайте свой ПИН" : "Задайте новый ПИН";
            case REPEAT: return "Повторите ПИН";
            case CODE: return codeKind == CodeKind.OWNER ? "Код от владельца" : "Код из бота";
            default: return "";
        }
    }

    // Keypad screens: PIN entry, new PIN, repeat and the 6-digit code.
    private void buildPin(LinearLayout root) {
        Context context = getContext();
        LinearLayout top = row();
        // PIN entry with more than one member on the phone offers "another employee" as its back
        // label; every other case shows the plain back label, so both branches draw a back link.
        if (step == Step.PIN || ((step == Step.NEW_PIN) && tokenUse != TokenUse.ENROLL) || step == Step.REPEAT || step == Step.CODE) {
            int n = SharedMode.members(context).size();
            top.addView(backLink(step == Step.PIN && n > 1 ? "Другой сотрудник" : "Назад"), new LinearLayout.LayoutParams(0, WRAP, 1));
        } else {
            top.addView(backLink("Назад"), new LinearLayout.LayoutParams(0, WRAP, 1));
        }
        // The "step 2 of 2" marker appears only for enrollment, matching the QR screen's step 1.
        if (tokenUse == TokenUse.ENROLL && (step == Step.NEW_PIN || step == Step.REPEAT)) {
            top.addView(text("ШАГ 2 ИЗ 2", 12.5f, MUTED, bold()));
        }
        root.addView(top, lp(MATCH, WRAP, 0));
        if (claim && step == Step.PIN) {
            TextView h = text("Из звонка — потом сразу окно записи", 13, SAGE_DEEP, bold());
            h.setBackground(round(SAGE_SOFT, dp(14)));
            h.setPadding(dp(12), dp(6), dp(12), dp(6));
            root.addView(h, lp(WRAP, WRAP, dp(4)));
        }

        // Who the screen is for: the picked member, else the member data that came with the token.
        String name, initials, role;
        int color;
        if (who != null) {
            name = who.name; initials = who.initials; role = who.role; color = who.color;
        } else if (tokenInfo != null) {
            name = SharedMode.clip(tokenInfo.optString("name", ""), 60);
            initials = SharedMode.clip(tokenInfo.optString("initials", ""), 3);
            role = SharedMode.clip(tokenInfo.optString("role", ""), 30);
            color = SharedRules.color(tokenInfo.optString("color", ""));
        } else {
            name = ""; initials = "•"; role = ""; color = SAGE;
        }
        // Below 640 dp of usable height the avatar, titles and margins shrink so the keypad keeps
        // its room.
        boolean tight = lastH < dp(640);
        // On the code screen without a known name there is nobody to show.
        boolean showMember = !(name.isEmpty() && step == Step.CODE);
        // showMember is false only on the code screen with no name, and then the avatar and subtitle
        // block is skipped.
        if (showMember) {
            // Stored initials win; otherwise SharedRules.initials derives them from the name.
            root.addView(avatar(initials.isEmpty() ? SharedRules.initials(name) : initials, color, tight ? 64 : 76, false), lp(WRAP, WRAP, dp(tight ? 4 : 10)));
            if (!name.isEmpty()) {
                TextView nv = text(name, 19, INK, bold());
                nv.setSingleLine(true);
                nv.setEllipsize(TextUtils.TruncateAt.END);
                root.addView(nv, lp(MATCH, WRAP, dp(10)));
            }
            String salon = DevStore.str(context, "salonName");
            // Example: role "A" and salon "B" give "A · B", an empty role gives just "B", and both
            // empty skip the line.
            String sub = role + (role.isEmpty() || salon.isEmpty() ? "" : " · ") + salon;
            if (!sub.isEmpty()) {
                TextView sv = text(sub, 14, SUB, medium());
                root.addView(sv, lp(MATCH, WRAP, dp(5)));
            }
        }

        // Confirmation chip on the new-PIN screens.
        if (chip != null && (step == Step.NEW_PIN || step == Step.REPEAT)) {
            LinearLayout cr = row(); cr.setGravity(Gravity.CENTER);
            cr.setBackground(round(SAGE_SOFT, dp(18)));
            cr.setPadding(dp(14), dp(8), dp(16), dp(8));
            cr.addView(icon(R.drawable.kl_ic_check, SAGE_DEEP, 16));
            TextView ct = text(chip, 13.5f, SAGE_DEEP, bold());
            LinearLayout.LayoutParams tcp = new LinearLayout.LayoutParams(WRAP, WRAP); tcp.leftMargin = dp(8);
            cr.addView(ct, tcp);
            root.addView(cr, lp(WRAP, WRAP, dp(12)));
        }

        // The new-PIN, code and PIN screens use different title sizes; the hint under the new-PIN
        // title depends on REPEAT and tokenUse.
        if (step == Step.NEW_PIN || step == Step.REPEAT) {
            root.addView(text(pinTitle(), tight ? 24 : 28, INK, serif()), lp(MATCH, WRAP, dp(14)));
            String hint = step == Step.REPEAT
                    ? "Ещё раз те же 4 цифры"
                    : tokenUse == TokenUse.ENROLL
                    ? "4 цифры. Хранится только на этом телефоне, зашифрован — никто, даже владелица, его не узнает."
                    : "4 цифры. Старый больше не подойдёт — если его кто-то подсмотрел, он уже бесполезен.";
            root.addView(text(hint, 14, SUB, medium()), lp(MATCH, WRAP, dp(8)));
        } else if (step == Step.CODE) {
            root.addView(text(pinTitle(), tight ? 22 : 26, INK, serif()), lp(MATCH, WRAP, dp(14)));
            if (codeNote != null && !codeNote.isEmpty()) {
                root.addView(text(codeNote, 14, SUB, medium()), lp(MATCH, WRAP, dp(8)));
            }
        } else {
            root.addView(text(pinTitle(), 18, INK, bold()), lp(MATCH, WRAP, dp(tight ? 12 : 18)));
        }

        // The row is created empty and renderDots() fills it, so key presses can redraw it without
        // a rebuild.
        dotsRow = row(); dotsRow.setGravity(Gravity.CENTER);
        root.addView(dotsRow, lp(MATCH, dp(24), dp(14)));
        renderDots();

        msgView = text(msg != null ? msg : "", 13.5f, msgErr ? CORAL_INK : SUB, bold());
        // INVISIBLE rather than GONE, so showing a message later does not push the keypad down.
        msgView.setVisibility(msg == null ? INVISIBLE : VISIBLE);
        root.addView(msgView, lp(MATCH, WRAP, dp(8)));

        spacer(root);
        keypad(root);

        if (step == Step.PIN) {
            root.addView(linkButton("Забыли ПИН? — задать новый", SAGE_DEEP, 15.5f, v -> startForgot()),
                    lp(WRAP, WRAP, dp(10)));
            root.addView(text("контрольный вопрос или подтверждение с личного телефона",
                    12.5f, MUTED, medium()), lp(MATCH, WRAP, 0));
        } else if (step == Step.NEW_PIN || step == Step.REPEAT) {
            root.addView(text(tokenUse == TokenUse.ENROLL
                            ? "Не 1234, не 0000 и не год рождения"
                            : "Так же — после кода из бота или от владелицы",
                    13, MUTED, medium()), lp(MATCH, WRAP, dp(12)));
        } else if (step == Step.CODE && codeKind == CodeKind.BOT) {
            // Resending reuses the purpose and the last typed login, cleaned as on the first send;
            // for unpause startCode ignores the login.
            root.addView(linkButton("Отправить код ещё раз", SAGE_DEEP, 14.5f,
                    v -> startCode(CodeKind.BOT, codePurpose, SharedRules.cleanLogin(typedLogin))), lp(WRAP, WRAP, dp(8)));
        }
    }

    // -- keypad: 4x3 grid of round keys sized to fit the screen

    private void keypad(LinearLayout root) {
        // Example: a usable width of 400 dp gives w = 360 dp and cell = (360 − 44) / 3 ≈ 105 dp.
        // With 700 dp of height on PIN, cellY = (700 − 430) / 4 − 14 ≈ 53 dp, which is raised to
        // 56, so the cell ends at 56 dp.
        int w = Math.min(availW() - dp(32), dp(360));
        int gap = dp(22), vgap = dp(14);
        int cell = (w - gap*2) / 3;
        // Cells also shrink to fit the height left over by the rest of the screen, within 56..78dp.
        int top = step == Step.PIN ? 430 : 470;
        int cellY = (availH() - dp(top)) / 4 - vgap;
        cell = Math.max(dp(56), Math.min(dp(78), Math.min(cell, Math.max(cellY, dp(56)))));
        LinearLayout pad = col();
        for (int r = 0; r < 4; r++) {
            LinearLayout pr = row();
            for (int c = 0; c < 3; c++) {
                // Rows 0–2 give 1–9, and the last row puts 0 in the middle, backspace on the right
                // and an empty cell on the left.
                int digit = r < 3 ? r*3 + 1 + c : (c == 1 ? 0 : -1);
                View key = digit >= 0 ? digitKey(digit, cell) : (c == 2 ? backKey(cell) : new View(getContext()));
                LinearLayout.LayoutParams kp = new LinearLayout.LayoutParams(cell, cell);
                kp.leftMargin = c > 0 ? gap : 0; pr.addView(key, kp);
            }
            pad.addView(pr, lp(WRAP, WRAP, r > 0 ? vgap : 0));
        }
        root.addView(pad, lp(WRAP, WRAP, dp(10)));
    }

    private View digitKey(int d, int size) {
        LinearLayout k = col(); k.setGravity(Gravity.CENTER);
        GradientDrawable bg = round(Color.WHITE, size / 2f);
        bg.setStroke(dp(1), 0x0F000000);
        k.setBackground(bg);
        k.setElevation(dp(2));
        // The cell size in dp drives both the digit size and whether letters fit.
        float cellDp = size / getResources().getDisplayMetrics().density;   // cell size in dp
        TextView n = text(String.valueOf(d), 10, INK, bold());
        // Digit size follows the cell size.
        n.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Math.min(34f, cellDp * 0.4f) * Math.min(1.15f, fontK()));
        k.addView(n, new LinearLayout.LayoutParams(WRAP, WRAP));
        // Letters only on large enough keys.
        String letters = LETTERS[d];
        // Letters show from 64 dp cells up, and never on 0 and 1, whose letter entries are empty.
        if (!letters.isEmpty() && cellDp >= 64f) {
            TextView l = text(letters, 10, MUTED, bold());
            l.setLetterSpacing(0.12f);
            k.addView(l, lp(WRAP, WRAP, dp(2)));
        }
        k.setContentDescription(String.valueOf(d));
        k.setClickable(true); k.setFocusable(true);
        k.setOnClickListener(v -> { v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP); key(d); });
        return k;
    }

    private View backKey(int size) {
        FrameLayout k = new FrameLayout(getContext());
        float cellDp = size / getResources().getDisplayMetrics().density;
        // Example: a 56 dp cell gives a 23.5 dp icon and larger cells stop at 28 dp.
        float iconDp = Math.min(28f, cellDp * 0.42f);
        k.addView(icon(R.drawable.kl_ic_backsp, SUB, iconDp), new FrameLayout.LayoutParams(dp(iconDp), dp(iconDp), Gravity.CENTER));
        k.setContentDescription("Стереть");
        k.setBackground(round(Color.TRANSPARENT, size / 2f));
        k.setClickable(true); k.setFocusable(true);
        k.setOnClickListener(v -> { v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP); backspace(); });
        return k;
    }

    /** Redraw the entry dots: 6 for the code, 4 for a PIN; the row announces the progress. */
    private void renderDots() {
        if (dotsRow == null) return;
        dotsRow.removeAllViews();
        // The dot count follows the step, as key() does, so the row always matches the target
        // length.
        int n = step == Step.CODE ? 6 : 4;
        int d = dp(step == Step.CODE ? 14 : 16), g = dp(step == Step.CODE ? 14 : 22);
        for (int i = 0; i < n; i++) {
            View dot = new View(getContext());
            boolean filled = i < buf.length();
            GradientDrawable gd = round(filled ? SAGE_DEEP : Color.TRANSPARENT, d / 2f);
            if (!filled) gd.setStroke(dp(2), 0xFFCFC8BC);
            dot.setBackground(gd);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(d, d);
            lp.leftMargin = i > 0 ? g : 0; dotsRow.addView(dot, lp);
        }
        // The row announces "entered N of M" for accessibility, since the dots themselves have no
        // text.
        dotsRow.setContentDescription("Введено " + buf.length() + " из " + n);
        // Dots fade while a request is in flight, which is the only progress shown on PIN entry.
        dotsRow.setAlpha(busy ? 0.5f : 1f);
    }

    // -- PAUSE: wrong-PIN pause, self-only confirmation, or forgot PIN --

    private void buildPause(LinearLayout root) {
        Context ctx = getContext();
        LinearLayout top = row();
        // The back label depends only on how many members the phone has.
        String backLabel = SharedMode.members(ctx).size() > 1 ? "Другой сотрудник" : "Назад";
        top.addView(backLink(backLabel), new LinearLayout.LayoutParams(0, WRAP, 1));
        root.addView(top, lp(MATCH, WRAP, 0));
        if (who == null) { post(() -> go(Step.WHO)); return; }   // nobody picked - back to the list

        // The clock badge marks a pause or self-only state; the forgot-PIN variant has no badge.
        root.addView(avatar(who.initials, who.color, 76, why != Why.FORGOT), lp(WRAP, WRAP, dp(10)));
        TextView nv = text(who.name, 19, INK, bold());
        nv.setSingleLine(true); nv.setEllipsize(TextUtils.TruncateAt.END);
        root.addView(nv, lp(MATCH, WRAP, dp(10)));
        if (!who.role.isEmpty()) root.addView(text(who.role, 14, SUB, medium()), lp(MATCH, WRAP, dp(5)));

        if (why == Why.FORGOT) {
            root.addView(text("Задать новый ПИН", 28, INK, serif()), lp(MATCH, WRAP, dp(20)));
            root.addView(text("Подтвердите, что это вы: со своего телефона или кодом из бота",
                    14.5f, SUB, medium()), lp(MATCH, WRAP, dp(8)));
        } else {
            root.addView(text("Неверный ПИН", 32, INK, serif()), lp(MATCH, WRAP, dp(20)));
            if (why == Why.PAUSED) {
                long left = SharedMode.pauseLeft(ctx, who.key);
                // Math.max keeps the wait text from being built from zero or negative time when
                // the pause has just ended; the timer below still shows the real value.
                root.addView(text(Pauses.waitText(Math.max(left, 1000)), 15.5f, SUB, medium()), lp(MATCH, WRAP, dp(8)));
                // onTick updates this view every second and switches to PIN when it reaches zero.
                timerView = text(Pauses.mmss(left), 44, INK, bold());
                timerView.setContentDescription("Осталось ждать");
                root.addView(timerView, lp(MATCH, WRAP, dp(8)));
            } else {
                root.addView(text("Подтвердите, что это вы — со своего телефона или кодом из бота",
                        15.5f, SUB, medium()), lp(MATCH, WRAP, dp(8)));
            }
        }
        msgView = text(msg == null ? "" : msg, 13.5f, msgErr ? CORAL_INK : SUB, bold());
        msgView.setVisibility(msg == null ? INVISIBLE : VISIBLE);
        root.addView(msgView, lp(MATCH, WRAP, dp(10)));

        spacer(root);
        // All three ways out of a pause or forgot-PIN confirm the member for "unpause"; the owner
        // option needs neither the member's phone nor a bot.
        root.addView(bigButton("Это я — подтвердить с телефона", true, R.drawable.kl_ic_qr,
                v -> startQr("unpause")), lp(MATCH, WRAP, dp(20)));
        LinearLayout sr = row(); sr.setGravity(Gravity.CENTER);
        sr.addView(icon(R.drawable.kl_ic_send, SAGE_DEEP, 18));
        TextView sLink = linkButton("Прислать код мне в бот", SAGE_DEEP, 15.5f,
                v -> startCode(CodeKind.BOT, "unpause", null));
        sLink.setPadding(dp(6), dp(10), dp(10), dp(10));
        sr.addView(sLink);
        root.addView(sr, lp(WRAP, WRAP, dp(8)));
        root.addView(linkButton("Нет телефона и бота? — попросить код у владельца", MUTED, 13f,
                v -> startCode(CodeKind.OWNER, "unpause", null)), lp(WRAP, WRAP, dp(2)));
    }

    // -- QR screen: header, QR card with steps, and for enroll a login-code card --

    private void buildQr(LinearLayout root) {
        Context ctx = getContext();
        // Enrollment adds the login-code card; unpause shows only the bot-code link.
        boolean enroll = "enroll".equals(qrPurpose);

        LinearLayout top = row(); top.setGravity(Gravity.TOP);
        top.addView(backLink(""), new LinearLayout.LayoutParams(WRAP, WRAP));
        LinearLayout hc = col(); hc.setGravity(Gravity.START);
        String salon = DevStore.str(ctx, "salonName");
        TextView site = text((salon.isEmpty() ? "" : salon + " · ") + "общий телефон", 13.5f, SUB, bold());
        site.setGravity(Gravity.START);
        hc.addView(site, lp(MATCH, WRAP, dp(4)));
        TextView h = text(enroll ? "Добавить себя" : "Это я", 28, INK, serif());
        h.setGravity(Gravity.START);
        hc.addView(h, lp(MATCH, WRAP, dp(2)));
        top.addView(hc, new LinearLayout.LayoutParams(0, WRAP, 1));
        root.addView(top, lp(MATCH, WRAP, 0));

        TextView steps = text(enroll
                        ? "ШАГ 1 ИЗ 2 · ПОДТВЕРДИТЕ, ЧТО ЭТО ВЫ"
                        : "ПОДТВЕРДИТЕ СО СВОЕГО ТЕЛЕФОНА",
                12, MUTED, bold());
        steps.setGravity(Gravity.START);
        steps.setLetterSpacing(0.06f);
        root.addView(steps, lp(MATCH, WRAP, dp(14)));

        LinearLayout card = col();
        GradientDrawable cd = round(Color.WHITE, dp(22));
        cd.setStroke(dp(1), LINE);
        card.setBackground(cd);
        card.setPadding(dp(18), dp(18), dp(18), dp(16));

        // QR side: up to 220dp, smaller on narrow screens.
        int qr = Math.min(dp(220), availW() - dp(120));
        FrameLayout qrBox = new FrameLayout(ctx);
        GradientDrawable qrBoxBg = round(Color.WHITE, dp(18));
        qrBoxBg.setStroke(dp(1), LINE);
        qrBox.setBackground(qrBoxBg);
        qrBox.setPadding(dp(10), dp(10), dp(10), dp(10));
        // The code is drawn only while both the link and the ticket exist; otherwise a placeholder
        // says whether one is being prepared or has expired.
        if (qrUrl != null && ticket != null) {
            ImageView img = new ImageView(ctx);
            Bitmap bmp = qrBitmap(qrUrl, qr);
            if (bmp != null) {
                BitmapDrawable bd = new BitmapDrawable(getResources(), bmp);
                bd.setFilterBitmap(false);   // keep module edges sharp
                img.setImageDrawable(bd);
            }
            img.setContentDescription("QR-код: наведите камеру своего телефона");
            qrBox.addView(img, new FrameLayout.LayoutParams(qr, qr, Gravity.CENTER));
        } else {
            TextView ph = text(busy ? "Готовим код…" : "Код устарел", 14, SUB, bold());
            ph.setGravity(Gravity.CENTER);
            qrBox.addView(ph, new FrameLayout.LayoutParams(qr, qr, Gravity.CENTER));
        }
        card.addView(qrBox, lp(WRAP, WRAP, 0));

        // The countdown shows only while a ticket is live, and the refresh button only when idle
        // without a ticket, so the two never appear together.
        if (ticket != null) {
            LinearLayout tRow = row(); tRow.setGravity(Gravity.CENTER);
            tRow.addView(icon(R.drawable.kl_ic_clock, SUB, 16));
            timerView = text("новый код через " + Pauses.mmss(Math.max(0, qrEnd - DevStore.elapsed())), 13.5f, SUB, bold());
            LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(WRAP, WRAP); tlp.leftMargin = dp(6);
            tRow.addView(timerView, tlp); card.addView(tRow, lp(MATCH, WRAP, dp(10)));
        } else if (!busy) {
            card.addView(bigButton("Показать новый код", false, 0, v -> {
                // A manual refresh resets the automatic renewal count; render() shows the
                // "preparing" placeholder because newQr() has just set busy.
                qrRefreshes = 0; newQr(); render();
            }), lp(MATCH, WRAP, dp(12)));
        }

        card.addView(stepLine("1", "Откройте Salonapp на своём телефоне → Ещё → Сканировать код."), lp(MATCH, WRAP, dp(14)));
        card.addView(stepLine("2", "Наведите камеру на этот код и нажмите «Да, это я»."), lp(MATCH, WRAP, dp(10)));
        root.addView(card, lp(MATCH, WRAP, dp(10)));

        msgView = text(msg != null ? msg : "", 13.5f, msgErr ? CORAL_INK : SUB, bold());
        msgView.setVisibility(msg == null ? GONE : VISIBLE);
        root.addView(msgView, lp(MATCH, WRAP, dp(10)));

        if (enroll) {
            // Enroll without a phone app: a code by the account's phone number or email.
            root.addView(text("нет телефона с приложением?", 13.5f, MUTED, bold()), lp(MATCH, WRAP, dp(18)));
            LinearLayout loginCard = col();
            GradientDrawable lcd = round(Color.WHITE, dp(22));
            lcd.setStroke(dp(1), LINE);
            loginCard.setBackground(lcd);
            loginCard.setPadding(dp(16), dp(14), dp(16), dp(14));
            TextView loginLbl = text("Ваш номер или почта из аккаунта", 14, INK, bold());
            loginLbl.setGravity(Gravity.START);
            loginCard.addView(loginLbl, lp(MATCH, WRAP, 0));
            EditText loginInput = new EditText(ctx);
            // The field is refilled from typedLogin, which keeps the login across rebuilds.
            loginInput.setText(typedLogin); loginInput.setSingleLine(true);
            loginInput.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int st, int c, int a) {}
                @Override public void onTextChanged(CharSequence s, int st, int b, int c) {}
                @Override public void afterTextChanged(Editable e) { typedLogin = e.toString(); }
            });
            loginInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            loginInput.setImeOptions(EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING | EditorInfo.IME_ACTION_SEND);  // keep the login out of the keyboard's learning
            loginInput.setHint("+7 900 000-00-00");
            loginInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17 * fontK());
            loginInput.setTextColor(INK); loginInput.setHintTextColor(MUTED);
            GradientDrawable loginBg = round(Color.WHITE, dp(16));
            loginBg.setStroke(dp(2), SAGE_DEEP);
            loginInput.setBackground(loginBg);
            loginInput.setPadding(dp(14), dp(12), dp(14), dp(12));
            loginCard.addView(loginInput, lp(MATCH, WRAP, dp(10)));
            // The watcher above keeps the raw text in typedLogin and only the cleaned value is sent;
            // a login that cleanLogin rejects shows an error and sends nothing.
            Runnable send = () -> {
                String login = SharedRules.cleanLogin(typedLogin);
                if (login == null) { say("Введите номер телефона или почту из аккаунта", true); return; }
                hideKeyboard();
                startCode(CodeKind.BOT, "enroll", login);
            };
            loginInput.setOnEditorActionListener((v, id, ev) -> {
                // Both SEND and DONE trigger sending, since keyboards report either action.
                if (id == EditorInfo.IME_ACTION_SEND || id == EditorInfo.IME_ACTION_DONE) { send.run(); return true; }
                return false;
            });
            loginCard.addView(bigButton("Прислать код", false, R.drawable.kl_ic_send, v -> send.run()), lp(MATCH, WRAP, dp(10)));
            TextView loginHint = text("Код придёт в бот Telegram / MAX или на почту. Добавиться можно, только если вы работаете в «"
                    + (salon.isEmpty() ? "этой точке" : salon) + "».", 12.5f, SUB, medium());
            loginHint.setGravity(Gravity.START);
            loginCard.addView(loginHint, lp(MATCH, WRAP, dp(10)));
            root.addView(loginCard, lp(MATCH, WRAP, dp(8)));
        } else {
            LinearLayout sr = row(); sr.setGravity(Gravity.CENTER);
            sr.addView(icon(R.drawable.kl_ic_send, SAGE_DEEP, 18));
            TextView sLink = linkButton("Прислать код мне в бот", SAGE_DEEP, 15.5f,
                    v -> startCode(CodeKind.BOT, "unpause", null));
            sLink.setPadding(dp(6), dp(10), dp(10), dp(10));
            sr.addView(sLink); root.addView(sr, lp(WRAP, WRAP, dp(14)));
        }
    }

    private View stepLine(String n, String text) {
        LinearLayout r = row(); r.setGravity(Gravity.TOP); r.setBaselineAligned(false);
        TextView num = text(n, 14, SUB, bold()); num.setGravity(Gravity.CENTER);
        num.setBackground(round(SAGE_SOFT, dp(14)));
        r.addView(num, new LinearLayout.LayoutParams(dp(28), dp(28)));
        TextView t = text(text, 14.5f, INK, medium()); t.setGravity(Gravity.START);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, WRAP, 1);
        tp.leftMargin = dp(12); tp.topMargin = dp(3); r.addView(t, tp);
        return r;
    }

    /** QR bitmap with a 4-module quiet zone and a whole number of pixels per module; null if encoding fails. */
    private static Bitmap qrBitmap(String url, int size) {
        QrGen g = QrGen.encode(url, 1);
        if (g == null) return null;
        int border = 4, total = g.size + border * 2;
        int px = Math.max(1, size / total), side = total * px;
        int[] pix = new int[side * side];
        for (int y = 0; y < side; y++) for (int x = 0; x < side; x++)
            pix[y * side + x] = g.get(x / px - border, y / px - border) ? INK : 0xFFFFFFFF;
        return Bitmap.createBitmap(pix, side, side, Bitmap.Config.ARGB_8888);
    }

    // -- ROOTED: the app is blocked on a rooted phone ---

    private void buildRooted(LinearLayout root) {
        Context ctx = getContext();
        spacer(root);
        // The rooted screen has no back target: onBack() returns false for it.
        FrameLayout sq = new FrameLayout(ctx); sq.setBackground(round(OCHRE_SOFT, dp(40)));
        sq.addView(icon(R.drawable.kl_ic_shield, OCHRE_INK, 38), new FrameLayout.LayoutParams(dp(38), dp(38), Gravity.CENTER));
        root.addView(sq, lp(dp(80), dp(80), 0));

        root.addView(text("Телефон взломан", 30, INK, serif()), lp(MATCH, WRAP, dp(18)));
        root.addView(text("На взломанном телефоне приложение не открывается — пользуйтесь сайтом salonapp.example в браузере.",
                16, INK, bold()), lp(MATCH, WRAP, dp(12)));

        root.addView(text("Так настроила владелица точки: на телефоне с root-доступом чужая программа может прочитать данные клиентов. Данные salonapp на этом телефоне стёрты.",
                14, SUB, medium()), lp(MATCH, WRAP, dp(10)));

        msgView = text(msg == null ? "" : msg, 13.5f, msgErr ? CORAL_INK : SUB, bold());
        msgView.setVisibility(msg == null ? GONE : VISIBLE);
        root.addView(msgView, lp(MATCH, WRAP, dp(10)));

        spacer(root);
        root.addView(bigButton("Открыть сайт", true, 0, v -> {
            try {
                // Opens the login page in a browser as a new task; if no activity can take the
                // intent, a hint to open the site by hand is shown instead.
                Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse("https://crm.example/login"));
                in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                act.startActivity(in);
            } catch (Exception e) { say("Откройте salonapp.example в браузере", false); }
        }), lp(MATCH, WRAP, dp(20)));

        // Recheck: refresh the roster (or re-register the device), then run the root check again.
        root.addView(linkButton("Проверить ещё раз", SUB, 15f, v -> {
            // Re-check: in shared mode the roster is fetched and saved on MAIN, otherwise the
            // device registers again; then the root check runs once more, and the ban message is
            // shown only if the view is still attached afterwards.
            say("Проверяем…", false);
            Context app = act.getApplicationContext();
            SharedMode.IO.execute(() -> {
                if (SharedMode.on(app)) {
                    DevApi.Res st = DevApi.get(app, "/shared");
                    if (st.ok()) SharedMode.MAIN.post(() -> SharedMode.saveRoster(app, st.json));
                }
                else DeviceReg.register(app, true);
                SharedMode.MAIN.post(() -> { if (!finished) {
                    Protect.checkRoot(act);
                    if (!finished) say("Запрет в точке по-прежнему включён", true); } });
            });
        }), lp(WRAP, WRAP, dp(8)));
    }

    // -- QUESTION: forgot PIN via the security question ----------------------------------------------

    private String qState = "ask", qText, qDraft = "";
    /**
     * Elapsed-time end of a question pause; 0 means no pause.
     */
    private long qPauseEnd;
    /**
     * True when the pause followed wrong answers; it selects the wording of the wait text.
     */
    private boolean qPauseAfterBad;

    /**
     * Example: with the end 12 000 ms ahead this returns 12 000; once past, it returns 0 until
     * qPauseEnd is reset.
     */
    private long qPauseLeft() { return qPauseEnd > 0 ? Math.max(0, qPauseEnd - DevStore.elapsed()) : 0; }
    /**
     * The pause is clamped to 1–900 s: 0 becomes 1 s and 3600 becomes 900 s. The typed answer is
     * cleared because the field is disabled during the pause.
     */
    private void qStartPause(int sec, boolean bad) { qPauseEnd = DevStore.elapsed() + Math.max(1, Math.min(sec, 900)) * 1000L; qPauseAfterBad = bad; clearAnswer(); }
    /** Pause ticker: shows the countdown; when it ends, redraws or reloads the question. */
    private void qTick() {
        // The countdown is written into the message line, and the ticker reposts itself until the
        // pause ends.
        if (qPauseLeft() > 0) {
            if (msgView != null) msgView.setText(PinQuestion.waitText(qPauseAfterBad, qPauseLeft()));
            postDelayed(tick, 1000);
        }
        else { qPauseEnd = 0; if (qText == null) loadQuestion(); else { msg = null; render(); } }
    }

    /** Message on the question screens; also recolors the answer field's border. */
    private void qSay(String m, boolean err) {
        // Like say(), but the message line collapses with GONE and the field's border shows the
        // error, so the typed answer is kept without a rebuild.
        msg = m; msgErr = err;
        if (msgView == null) { render(); return; }
        msgView.setText(m == null ? "" : m);
        msgView.setTextColor(err ? CORAL_INK : SUB);
        msgView.setVisibility(m == null ? GONE : VISIBLE);
        if (qInput != null) qInput.setBackground(field(err && m != null));  // no rebuild - the typed text stays
    }
    private GradientDrawable field(boolean err) {
        GradientDrawable g = round(Color.WHITE, dp(16));
        // Coral border for an error, the neutral line color otherwise.
        g.setStroke(dp(2), err ? CORAL_INK : 0xFFD9D1C2);
        return g;
    }

    /** Left-aligned variant of text(). */
    private TextView lt(CharSequence s, float size, int color, Typeface tf) {
        TextView v = text(s, size, color, tf);
        v.setGravity(Gravity.START);
        return v;
    }

    /** Header row: small avatar, name and "role · salon". */
    private View whoRow() {
        // Callers build this only after checking that who is non-null.
        LinearLayout r = row();
        r.addView(avatar(who.initials, who.color, 48, false));
        LinearLayout c = col(); c.setGravity(Gravity.START);
        TextView nv = lt(who.name, 17, INK, bold());
        nv.setSingleLine(true); nv.setEllipsize(TextUtils.TruncateAt.END);
        c.addView(nv, lp(MATCH, WRAP, 0));
        String salon = DevStore.str(getContext(), "salonName");
        // Same "role · salon" rule as on the keypad screens.
        String sub = who.role + (who.role.isEmpty() || salon.isEmpty() ? "" : " · ") + salon;
        if (!sub.isEmpty()) {
            TextView sv = lt(sub, 13.5f, SUB, medium());
            sv.setSingleLine(true); sv.setEllipsize(TextUtils.TruncateAt.END);
            c.addView(sv, lp(MATCH, WRAP, dp(3)));
        }
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, WRAP, 1); cp.leftMargin = dp(12);
        r.addView(c, cp);
        return r;
    }

    private void buildQuestion(LinearLayout root) {
        Context ctx = getContext();
        LinearLayout top = row();
        // Back from here goes through onBack(), which re-runs pick() for the member.
        top.addView(backLink("К вводу ПИН"), new LinearLayout.LayoutParams(0, WRAP, 1));
        root.addView(top, lp(MATCH, WRAP, 0));
        if (who == null) { post(() -> go(Step.WHO)); return; }

        root.addView(whoRow(), lp(MATCH, WRAP, dp(8)));
        root.addView(lt("Забыли ПИН?", 32, INK, serif()), lp(MATCH, WRAP, dp(16)));

        // hasCard: the question card is shown (a question to answer, or a pause after wrong answers).
        boolean paused = qPauseLeft() > 0, hasCard = qText != null || paused;
        // The explanation follows the state: answer the question, too many wrong answers, question
        // turned off, or no question set.
        root.addView(lt(hasCard
                ? "Ответьте на свой контрольный вопрос — и зададите новый ПИН."
                : ("closed".equals(qState)
                ? "Слишком много неверных ответов — контрольный вопрос больше не принимается. Подтвердите себя с личного телефона или попросите владелицу."
                : ("off".equals(qState)
                ? "Контрольный вопрос в точке выключен. Подтвердите себя с личного телефона или попросите владелицу."
                : "Контрольный вопрос не задан. Подтвердите себя с личного телефона или попросите владелицу.")), 15, SUB, medium()),
                lp(MATCH, WRAP, dp(8)));

        if (hasCard) {
            LinearLayout q = col(); q.setGravity(Gravity.START);
            GradientDrawable g = round(Color.WHITE, dp(22)); g.setStroke(dp(1), LINE);
            q.setBackground(g); q.setPadding(dp(18), dp(18), dp(18), dp(18));
            q.addView(lt(qText != null ? qText : "Слишком много неверных ответов", 23, INK, serif()), lp(MATCH, WRAP, 0));
            if (qText != null) {
                // qInput is set so saveDraft() and qSay() can reach this field until the next
                // rebuild.
                EditText ad = qInput = new EditText(ctx);
                ad.setText(qDraft); ad.setSelection(ad.getText() != null ? ad.getText().length() : 0);
                ad.setSingleLine(true);
                ad.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                ad.setImeOptions(EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING | EditorInfo.IME_ACTION_DONE);
                // Answers are limited to 80 characters.
                ad.setFilters(new InputFilter[]{new InputFilter.LengthFilter(80)});
                ad.setHint("Ваш ответ");
                ad.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17 * fontK());
                ad.setTextColor(INK); ad.setHintTextColor(MUTED); ad.setTypeface(bold());
                // A red border only for an error message outside a pause.
                ad.setBackground(field(msg != null && msgErr && !paused));
                ad.setPadding(dp(16), dp(14), dp(16), dp(14));
                ad.setEnabled(!paused);   // no input during the pause
                ad.setContentDescription("Ответ на контрольный вопрос");
                ad.setOnEditorActionListener((v, id, ev) -> {
                    // Both DONE and GO submit, since keyboards report either action.
                    if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_ACTION_GO) { submitAnswer(); return true; }
                    return false;
                });
                q.addView(ad, lp(MATCH, WRAP, dp(14)));
            }
            // During a pause the countdown replaces the message.
            String show = paused ? PinQuestion.waitText(qPauseAfterBad, qPauseLeft()) : msg;
            msgView = lt(show != null ? show : "", 13.5f, !paused && !msgErr ? SUB : CORAL_INK, bold());
            msgView.setVisibility(show == null ? GONE : VISIBLE);
            q.addView(msgView, lp(MATCH, WRAP, dp(10)));
            if (qText != null) {
                View okb = bigButton("Проверить", true, 0, v -> submitAnswer());
                // The Check button is disabled and dimmed during a pause; submitAnswer() checks
                // the pause again anyway.
                okb.setEnabled(!paused); okb.setAlpha(paused ? 0.5f : 1f);
                q.addView(okb, lp(MATCH, WRAP, dp(12)));
            }
            root.addView(q, lp(MATCH, WRAP, dp(18)));
        } else {
            msgView = lt(msg != null ? msg : "", 13.5f, msgErr ? CORAL_INK : SUB, bold());
            msgView.setVisibility(msg == null ? GONE : VISIBLE);
            root.addView(msgView, lp(MATCH, WRAP, dp(10)));
        }
        spacer(root);
        // QR becomes the primary action when there is no question to answer. qrBack is set after
        // startQr(), which has just pointed it to PAUSE, so Back returns here.
        root.addView(bigButton("Это я — подтвердить с телефона", !hasCard, R.drawable.kl_ic_qr,
                v -> { startQr("unpause"); qrBack = Step.QUESTION; }), lp(MATCH, WRAP, dp(20)));
        root.addView(bigButton(qText != null ? "Не помню ответ — попросить владелицу" : "Попросить владелицу",
                false, R.drawable.kl_ic_send, v -> askOwner()), lp(MATCH, WRAP, dp(10)));
        root.addView(linkButton("Прислать код мне в бот", MUTED, 13.5f,
                v -> startCode(CodeKind.BOT, "unpause", null)), lp(WRAP, WRAP, dp(4)));
    }

    /**
     * Copies the field into qDraft; render() calls it before every rebuild.
     */
    private void saveDraft() { if (qInput != null) qDraft = qInput.getText() != null ? qInput.getText().toString() : ""; }

    private void submitAnswer() {
        Context ctx = act.getApplicationContext(); final Step st = step;
        final SharedMode.Member m = who;
        // Runs only on the question screen, with a loaded question, no pause, and no request
        // already in flight.
        if (busy || finished || m == null || st != Step.QUESTION || qText == null || qPauseLeft() > 0) return;
        saveDraft();
        String ans = qDraft.trim();
        // An empty or whitespace-only answer is rejected locally without a request.
        if (ans.isEmpty()) { qSay("Впишите ответ", true); shakeInput(); return; }
        busy = true; qSay("Проверяем…", false); hideKeyboard();
        SharedMode.IO.execute(() -> {
            DevApi.Res res = DevApi.post(ctx, "/shared/question", DevApi.body("member", m.key, "step", "answer", "answer", ans));
            SharedMode.MAIN.post(() -> { busy = false; if (!finished) onAnswer(res); });
        });
    }
    /**
     * Handles the answer result. Success takes the token, "bad" shows attempts left or starts a
     * pause, "paused" starts a pause, and closed/none/off drop the question for good. Connection
     * failures keep the typed answer.
     */
    private void onAnswer(DevApi.Res res) {
        if (res.act() == SharedRules.Act.WIPE) { Wipe.all(act, "device:question"); return; }
        if (res.code == 0 || res.code >= 500) { qSay("Нет связи с salonapp.example — проверьте интернет", true); return; }
        if (res.ok()) {
            // A successful answer without a usable token stays on the question screen with a retry
            // message.
            if (!takeToken(res.json, "Ответ верный · старый ПИН больше не действует"))
                qSay("Не получилось — попробуйте ещё раз", true);
            return;
        }
        JSONObject o = res.json; String e = res.error();
        if ("bad".equals(e)) {
            int left = o != null ? o.optInt("left", 0) : 0;
            int pause = o != null ? o.optInt("pauseSec", 0) : 0;
            shakeInput();
            // No attempts left and a pause set: show the pause countdown instead of the message.
            if (left <= 0 && pause > 0) { qStartPause(pause, true); msg = null; render(); return; }
            qSay(PinQuestion.badText(left, pause), true);
        }
        else if ("paused".equals(e)) {
            // A pause of unknown length is taken as 30 s.
            qStartPause(o != null ? o.optInt("pauseSec", 30) : 30, true);
            msg = null; render();
        }
        else if ("closed".equals(e) || "none".equals(e) || "off".equals(e)) { qText = null; qState = e; qPauseEnd = 0; msg = null; render(); }
        else qSay(res.code == 429 ? "Слишком часто — подождите минуту" : "Не получилось проверить — попробуйте ещё раз", true);
    }

    /** Take a 32-byte token from a successful answer or owner approval, keep it as UNPAUSE and go to the
     *  new-PIN screen. false = the body had no usable token. */
    private boolean takeToken(JSONObject body, String chipText) {
        byte[] t = body != null ? Seal.unb64url(body.optString("token", "")) : null;
        String mk = body != null ? body.optString("key", "") : "";
        if (!SharedRules.okId(mk) && body != null) mk = body.optString("member", "");
        if (!SharedRules.okId(mk) && who != null) mk = who.key;   // fall back to the picked member
        if (t == null || t.length != 32 || !SharedRules.okId(mk)) {
            if (t != null) Arrays.fill(t, (byte) 0);
            return false;
        }
        // Any stored request to the owner for this member is cleared, since it is no longer needed
        // once a token is held.
        clearAsk(mk);
        wipeToken(); token = t; tokenKey = mk; tokenInfo = null; tokenUse = TokenUse.UNPAUSE;
        chip = chipText; qText = null; qPauseEnd = 0;
        // go() zeroes the typed answer and drops the question draft before the new-PIN screen.
        go(Step.NEW_PIN);
        return true;
    }

    /** Ask the owner to allow a new PIN; on success remember the request and wait for the answer. */
    private void askOwner() {
        Context ctx = act.getApplicationContext(); final SharedMode.Member m = who;
        if (busy || finished || m == null) return;
        busy = true;
        qSay("Отправляем просьбу…", false);
        SharedMode.IO.execute(() -> {
            DevApi.Res res = DevApi.post(ctx, "/shared/question", DevApi.body("member", m.key, "step", "ask-owner"));
            SharedMode.MAIN.post(() -> {
                busy = false;
                if (finished) return;
                if (res.act() == SharedRules.Act.WIPE) { Wipe.all(act, "device:question"); return; }
                if (res.code == 0 || res.code >= 500) { qSay("Нет связи с salonapp.example — проверьте интернет", true); return; }
                String askId = res.ok() ? res.json.optString("askId", "") : "";
                if (res.ok() && PinQuestion.okId(askId)) {
                    // Remember the request so reopening "forgot PIN" returns to the waiting screen.
                    this.askId = askId; askNotified = res.json.optInt("notified", -1); waitState = "new";
                    JSONObject ms = DevStore.member(ctx, m.key);
                    if (ms != null) { try { ms.put("askId", askId); ms.put("askAt", System.currentTimeMillis()); } catch (Exception ignore) {} DevStore.putMember(ctx, m.key, ms); }
                    // go(WAIT) must come first, because doAskPoll only runs while the step is
                    // WAIT.
                    go(Step.WAIT); startAskPoll(ASK_POLL_MS);
                    return;
                }
                String err = res.error();
                // A rate answer, by error name or status 429, gets its own message, separate from
                // other failures.
                if ("rate".equals(err) || res.code == 429) {
                    qSay("Просьба уже отправлена недавно — подождите 10 минут и попросите снова", true);
                } else {
                    qSay("Не получилось отправить просьбу — попробуйте позже", true);
                }
            });
        });
    }

    // -- WAIT: waiting for the owner's answer --

    /** Delay between status requests. */
    private static final int ASK_POLL_MS = 4000;
    /**
     * waitState is "new" while waiting, then "rejected" or "expired"; it picks the wait screen's
     * text and buttons.
     */
    private String askId, waitState = "new";
    private boolean askInFlight;    // a status request is in flight
    private int askNotified = -1;   // "notified" from the ask response; -1 = unknown
    private int askGen;             // generation of the status chain; a changed value drops stale answers
    /**
     * Single runnable instance, so removeCallbacks(askPoll) always cancels the pending status
     * check.
     */
    private final Runnable askPoll = this::doAskPoll;

    /**
     * Bumping askGen makes answers from any earlier status chain be discarded.
     */
    private void startAskPoll(long delay) { askGen++; removeCallbacks(askPoll); postDelayed(askPoll, delay); }

    /**
     * One status check for the recorded request. It runs only on WAIT with a member, an ask id,
     * the "new" state and no request in flight, and the result is dropped if the generation, step
     * or ask id changed meanwhile.
     */
    private void doAskPoll() {
        Context ctx = act.getApplicationContext(); final int gen = askGen; final SharedMode.Member m = who;
        final String aid = askId;
        if (finished || step != Step.WAIT || aid == null || m == null || !"new".equals(waitState) || askInFlight) return;
        askInFlight = true;
        SharedMode.IO.execute(() -> {
            DevApi.Res res = DevApi.post(ctx, "/shared/question", DevApi.body("member", m.key, "step", "ask-status", "askId", aid));
            SharedMode.MAIN.post(() -> { askInFlight = false;
                if (finished) return;
                if (res.act() == SharedRules.Act.WIPE) { Wipe.all(act, "device:question"); return; }
                if (gen != askGen || step != Step.WAIT || !aid.equals(askId)) return;   // stale answer
                // Connection failures and status 429 keep waiting and try again in 4 s, with a
                // notice.
                if (res.code == 0 || res.code >= 500 || res.code == 429) { qSay("Нет связи с salonapp.example — проверим ещё раз", true); removeCallbacks(askPoll); postDelayed(askPoll, ASK_POLL_MS); return; }
                String status = res.ok() ? res.json.optString("status", "") : "";
                // An approval whose body has no usable token falls through and is shown as no
                // longer valid.
                if ("approved".equals(status) && takeToken(res.json, "Владелица разрешила новый ПИН")) return;
                if ("new".equals(status)) {    // still undecided - ask again later
                    // A leftover connection notice is cleared once the server answers normally.
                    if (msg != null) qSay(null, false);
                    removeCallbacks(askPoll); postDelayed(askPoll, ASK_POLL_MS); return;
                }
                // Rejected or no longer valid: forget the request and show the outcome.
                clearAsk(m.key); waitState = !"rejected".equals(status) ? "expired" : "rejected"; msg = null;
                render();
            });
        });
    }

    /** Stop waiting for the owner and return to the security question. */
    private void cancelAsk() {
        // Cancel is ignored while a status check is in flight, matching onBack() on this screen.
        if (askInFlight) return;
        if (who != null) clearAsk(who.key);
        askGen++;
        // With no question loaded yet, the question is fetched, and onQuestion moves to the
        // question screen itself.
        if (qText == null && "ask".equals(qState)) { loadQuestion(); return; }
        go(Step.QUESTION);
    }

    private void clearAsk(String mk) {
        askId = null; removeCallbacks(askPoll);
        // The member record is written back only if it still has either request field.
        if (mk != null) { JSONObject ms = DevStore.member(act, mk); if (ms != null && (ms.has("askId") || ms.has("askAt"))) { ms.remove("askId"); ms.remove("askAt"); DevStore.putMember(act, mk, ms); } }
    }

    /**
     * pick() rechecks pause and self-only before showing PIN entry.
     */
    private void toPin() { if (who != null) pick(who); else go(Step.WHO); }

    private void buildWait(LinearLayout root) {
        Context ctx = getContext();
        LinearLayout top = row();
        top.addView(backLink("К вводу ПИН"), new LinearLayout.LayoutParams(0, WRAP, 1));
        root.addView(top, lp(MATCH, WRAP, 0));
        if (who == null) { post(() -> go(Step.WHO)); return; }

        root.addView(whoRow(), lp(MATCH, WRAP, dp(8)));
        // Three outcomes: waiting, rejected by the owner, or expired, which covers any other
        // status.
        boolean waiting = "new".equals(waitState), rejected = "rejected".equals(waitState);
        spacer(root);
        FrameLayout badge = new FrameLayout(ctx);
        badge.setBackground(round(rejected ? CORAL_SOFT : waiting ? OCHRE_SOFT : TRACK, dp(36)));
        badge.addView(icon(rejected ? R.drawable.kl_ic_x : R.drawable.kl_ic_clock,
                rejected ? CORAL_INK : waiting ? OCHRE_INK : SUB, 32),
                new FrameLayout.LayoutParams(dp(32), dp(32), Gravity.CENTER));
        root.addView(badge, lp(dp(72), dp(72), dp(20)));
        root.addView(text(waiting
                ? "Ждём ответа владелицы"
                : rejected
                ? "Владелица не разрешила"
                : "Просьба больше не действует", 28, INK, serif()), lp(MATCH, WRAP, dp(16)));
        root.addView(text(waiting
                ? askNotified == 0
                ? "Попросили разрешить новый ПИН. Как только владелица нажмёт «Разрешить», здесь откроется ввод нового ПИН. Уведомление пока никому не дошло — позвоните владелице."
                : "Попросили разрешить новый ПИН. Как только владелица нажмёт «Разрешить», здесь откроется ввод нового ПИН."
                : rejected
                ? "Спросите её лично — или попробуйте позже."
                : "Ответа не было — попросите ещё раз.", 15, SUB, medium()), lp(MATCH, WRAP, dp(8)));

        msgView = text(msg == null ? "" : msg, 13.5f, msgErr ? CORAL_INK : SUB, bold());
        msgView.setVisibility(msg == null ? GONE : VISIBLE);
        root.addView(msgView, lp(MATCH, WRAP, dp(10)));

        spacer(root);
        if (waiting) {
            root.addView(bigButton("Отменить", false, 0, v -> cancelAsk()), lp(MATCH, WRAP, dp(20)));
            return;
        }
        if (rejected) {
            root.addView(bigButton("К вводу ПИН", true, 0, v -> toPin()), lp(MATCH, WRAP, dp(20)));
            return;
        }
        root.addView(bigButton("Попросить ещё раз", true, R.drawable.kl_ic_send, v -> askOwner()), lp(MATCH, WRAP, dp(20)));
        root.addView(bigButton("К вводу ПИН", false, 0, v -> toPin()), lp(MATCH, WRAP, dp(10)));
    }

    private void shakeInput() {
        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        // The field shakes from 10 to 4 dp over 320 ms and ends at its original place.
        if (qInput != null) ObjectAnimator.ofFloat(qInput, "translationX",
                0, dp(10), -dp(8), dp(6), -dp(4), 0).setDuration(320).start();
    }

    // -- FORGOT (PIN) ----------------------------------------------------

    private void startForgot() {
        // Forgot-PIN needs an idle screen and a picked member.
        if (busy || finished || who == null) return;
        // A request to the owner younger than a day is still pending - go back to waiting for it.
        String mk = who.key;
        JSONObject ms = DevStore.member(act, mk);
        String aid = ms != null ? ms.optString("askId", "") : "";
        long askAt = ms != null ? ms.optLong("askAt", 0) : 0;
        long now = System.currentTimeMillis();
        // Example: a request made 3 hours ago resumes waiting with an immediate poll, while one 25
        // hours old, or a wall clock now earlier than askAt, falls through to the security
        // question.
        if (PinQuestion.okId(aid) && askAt > 0 && now >= askAt && now - askAt < 86_400_000L) {
            askId = aid; waitState = "new"; askNotified = -1; qText = null; qState = "ask";
            go(Step.WAIT); startAskPoll(0);
            return;
        }
        // No pending request, so the member's security question is fetched.
        loadQuestion();
    }

    /** Fetch the member's security question. */
    private void loadQuestion() {
        // The member is captured before the request so the answer applies to the same member.
        final SharedMode.Member m = who;
        if (finished || m == null) return;
        busy = true; say("Проверяем…", false);
        Context ctx = act.getApplicationContext();
        SharedMode.IO.execute(() -> {
            DevApi.Res res = DevApi.post(ctx, "/shared/question", DevApi.body("member", m.key, "step", "question"));
            SharedMode.MAIN.post(() -> {
                busy = false;
                if (!finished) onQuestion(res);
            });
        });
    }

    /**
     * Handles the question request. Success shows the question or the "none" state; "paused" opens
     * the question screen with a pause not caused by wrong answers; closed/off/none open it
     * without a question; other failures show a rate message or fall back to the forgot-PIN pause
     * screen.
     */
    private void onQuestion(DevApi.Res res) {
        if (res.act() == SharedRules.Act.WIPE) { Wipe.all(act, "device:question"); return; }
        if (res.code == 0 || res.code >= 500) {
            say("Нет связи с salonapp.example — проверьте интернет", true);
            return;
        }
        if (res.ok()) {
            String q = PinQuestion.cleanQuestion(res.json.optString("question", ""));
            qPauseEnd = 0;
            // An empty question after cleaning counts as no question set.
            if (q.isEmpty()) { qText = null; qState = "none"; }
            else { qText = q.matches("(?s).*[?.!…]$") ? q : q + "?"; qState = "ask"; }   // end with a question mark unless punctuated
            go(Step.QUESTION); return;
        }
        JSONObject o = res.json;
        switch (res.error()) {
            case "paused":
                qState = "ask"; qStartPause(o != null ? o.optInt("pauseSec", 30) : 30, false); go(Step.QUESTION); return;
            case "closed": case "off": case "none":
                // The error name becomes qState, which picks the explanation on the question
                // screen.
                qText = null; qState = res.error(); go(Step.QUESTION); return;
            default:
                if (res.code == 429) { say("Слишком часто — подождите минуту", true); return; }
                // Other errors lead to the forgot-PIN screen, which still offers the QR, bot and
                // owner routes.
                why = Why.FORGOT; go(Step.PAUSE); return;
        }
    }

}
