/*
 * Full-screen lock view that runs a small state machine for entering, creating and changing a PIN
 * and for getting access back. The Step field decides what render() builds; keypad taps collect
 * digits in buf, and at the expected length submit() checks or saves the PIN on an AppLock
 * executor, posts the result to the main thread and moves on with go(). Recovery runs either
 * through a one-time code (sendCode, REC_CODE, REC_NEW) or through the security question and owner
 * approval (loadQuestion, submitAnswer, askOwner, askPoll). Both end in recovered() or a verified
 * code that leads to REC_NEW. The host must call attached() after adding the view and detached()
 * on removal; onResumed/onStopped gate the biometric prompt and polling. The finished flag makes
 * closing happen once, and every posted callback checks it before touching the screen.
 */
package ru.elletix.app.lock;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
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
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;

import ru.elletix.app.R;
import ru.elletix.app.shared.Pauses;

/**
 * Экраны блокировки в одном классе: ввод ПИН, установка и смена ПИН,
 * пауза после ошибок (BLOCKED), предложение биометрии (BIO_ASK) и
 * восстановление доступа (REC_CHOOSE → REC_CODE → REC_NEW→REC_REPEAT либо
 * контрольный вопрос Q_ASK/Q_OWNER/Q_WAIT).
 *
 * Размеры берутся из {@link LockFit}. Узкий экран — одна колонка, широкий —
 * две панели (текст слева, клавиши справа). Если экран не влезает по высоте,
 * он ужимается масштабом.
 */
final class LockView extends FrameLayout {

  /** Зачем открыт экран: от этого зависят заголовок и способы его закрыть. */
  enum Mode { UNLOCK, VERIFY, SETUP, CHANGE }

  /**
   * Current screen. go() is the usual way to change it, but submit() assigns it directly after a
   * mismatch or a failed save so that render() keeps the error message that go() would clear.
   */
  private enum Step { ENTER, NEW, REPEAT, BIO_ASK, BLOCKED,
      REC_CHOOSE, REC_CODE, REC_NEW, REC_REPEAT, Q_ASK, Q_OWNER, Q_WAIT }

  /**
   * Palette shared by every screen; the two background values form the vertical gradient set in
   * the constructor.
   */
  private static final int BG_TOP = 0xFFF7F4EE, BG_BOTTOM = 0xFFEFEAE1;
  private static final int INK = 0xFF2B2A2E, SUB = 0xFF5F5B5A, MUTED = 0xFF8F8A86;
  private static final int CARD = 0xFFFFFFFF, LINE = 0xFFE4DED3, TRACK = 0xFFEBE5DA;
  private static final int SAGE = 0xFF5C6B55, SAGE_DEEP = 0xFF46523F, SAGE_SOFT = 0xFFE9EDE4;
  private static final int CORAL = 0xFFB8553F, CORAL_SOFT = 0xFFF8E5DF, CORAL_INK = 0xFF8F3D2C;
  private static final int OCHRE_SOFT = 0xFFF6ECD4, OCHRE_INK = 0xFF7A5A12;
  private static final int POWDER_SOFT = 0xFFF6ECE9, POWDER_INK = 0xFF7D4A45;
  /**
   * Indexed by the digit itself, so LETTERS[d] is the caption under key d; the empty entries for 0
   * and 1 make digitKey skip the letter line.
   */
  private static final String[] LETTERS =
      {"", "", "ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ"};

  /**
   * Package-visible so AppLock can reach the hosting activity and the mode; set once and never
   * reassigned.
   */
  final AppCompatActivity act;
  final Mode mode;
  /**
   * Result callback. It is null for UNLOCK, which ends through AppLock.onUnlocked instead, so
   * finish() checks it before calling.
   */
  private final AppLock.Done done;
  /**
   * Label of the skip/cancel link. Null means the user cannot leave: back on NEW/ENTER falls
   * through to the caller, and in SETUP the mandatory note and the logout link appear instead.
   */
  private final String skip;
  /**
   * Used only for the ENTER title in VERIFY mode; the biometric hint is appended to it.
   */
  private final String verifyTitle;
  /**
   * Time the app spent in the background, in ms, passed only by forUnlock; the other factories
   * pass -1, which keeps the away chip hidden because it needs at least 60000.
   */
  private final long awayMs;

  /**
   * Null until attached() runs; onLayout skips rebuilding while it is null.
   */
  private Step step;
  /**
   * Typed digits. Before truncating, wipe() and take() overwrite each char with '0', because
   * setLength alone leaves the old characters in the backing array.
   */
  private final StringBuilder buf = new StringBuilder();
  /**
   * First entry of a new PIN, kept until the repeat step compares it. Each discard fills it with
   * '0' before the reference is dropped.
   */
  private char[] first;
  /**
   * Message under the dots; null hides it. msgErr picks the error colour and, on the question
   * screen, the red field border.
   */
  private String msg;
  /**
   * busy blocks key input and most buttons while a background call runs. finished is set once and
   * turns every later callback into a no-op. bioAsked limits the automatic biometric prompt to one
   * per view.
   */
  private boolean msgErr, busy, finished, bioAsked;
  /**
   * Wall-clock time of the last successful code send; the REC_CODE footer allows a resend only
   * after 60000 ms have passed since it.
   */
  private long codeSentAt;
  /**
   * Destination label returned by recoverStart, shown in the REC_CODE text; when null, the literal
   * for the bot is used.
   */
  private String sentTo;
  /**
   * Starts true so that the first attached() can offer biometrics before any onResumed arrives.
   */
  private boolean resumed = true;
  /** Куда ведёт «Назад» с экрана выбора способа восстановления. */
  private Step recBack = Step.ENTER;

  /**
   * Answer field. It exists only on Q_ASK when a question is loaded, and render() drops it after
   * saving its text to qDraft.
   */
  private EditText qInput;
  /**
   * qText is the question shown, or null when none is loaded; qReason picks the explanation in
   * buildQOwner; qAskId is the id of the pending owner request.
   */
  private String qText, qReason = "none", qAskId;
  /**
   * State of the owner request: "new" while waiting (polling runs), "rejected" or "expired" after
   * a final answer; buildQWait chooses its layout from it.
   */
  private String qWait = "new";
  /**
   * qOwner comes from the server's "owner" flag and switches the fallback from asking the owner to
   * code recovery. qPauseAfterBad picks the wording of the pause text.
   */
  private boolean qOwner, qPauseAfterBad;
  /**
   * End of the question pause on the LockStore.elapsed() clock; 0 means no pause.
   */
  private long qPauseEnd;
  /**
   * qGen is a generation counter: startPoll, cancelAsk and detached bump it, and askPoll drops any
   * response whose captured value no longer matches. qNotified holds the "notified" count from
   * ask-owner, -1 when unknown; 0 adds the "call the owner" advice.
   */
  private int qGen, qNotified = -1;
  /**
   * Answer text kept across rebuilds, because render() recreates the EditText each time.
   */
  private String qDraft = "";
  /**
   * Both runnables are kept in fields so that removeCallbacks receives the very instance that was
   * posted; a fresh method reference would not match and the old post would survive.
   */
  private final Runnable qPoll = this::askPoll;
  private final Runnable tick = this::onTick;

  /**
   * Current density level. text(), the builders and dp-based gaps all read it, so render() must
   * set it before calling build().
   */
  private LockFit fit = LockFit.level(0);
  /**
   * References into the latest built page, replaced on every build so that the update methods act
   * on the visible views.
   */
  private LinearLayout dotsRow;
  private TextView msgView, timerView;
  private View okKey, content;
  /**
   * Size the page was last built for. Starting at -1 makes the first real layout count as a
   * change.
   */
  private int lastW = -1, lastH = -1;

  private LockView(AppCompatActivity a, Mode m, AppLock.Done d, String skip, String vt, long awayMs) {
    super(a);
    this.act = a;
    this.mode = m;
    this.done = d;
    this.skip = skip;
    this.verifyTitle = vt;
    this.awayMs = awayMs;
    setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {BG_TOP, BG_BOTTOM}));
    // Clickable and focusable so that taps and focus stop at the lock instead of reaching the
    // screen underneath.
    setClickable(true);
    setFocusable(true);
    setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
    // Отступы под системные панели, вырез экрана и клавиатуру.
    ViewCompat.setOnApplyWindowInsetsListener(this, (v, in) -> {
      // Padding covers system bars, display cutout and the on-screen keyboard together;
      // availW/availH subtract this padding, so every layout decision accounts for them.
      Insets b = in.getInsets(WindowInsetsCompat.Type.systemBars()
          | WindowInsetsCompat.Type.displayCutout()
          | WindowInsetsCompat.Type.ime());
      v.setPadding(b.left, b.top, b.right, b.bottom);
      return in;
    });
  }

  /**
   * Unlock flow: no callback and no skip link, so back on the PIN screen is left to the caller.
   */
  static LockView forUnlock(AppCompatActivity a, long awayMs) {
    return new LockView(a, Mode.UNLOCK, null, null, null, awayMs);
  }

  /**
   * Verification for a sensitive action; the fixed cancel label enables the cancel link and
   * back-to-cancel.
   */
  static LockView forVerify(AppCompatActivity a, String title, AppLock.Done d) {
    return new LockView(a, Mode.VERIFY, d, "Отмена", title, -1);
  }

  /**
   * Passing a null skip makes the PIN mandatory in setup.
   */
  static LockView forSetup(AppCompatActivity a, String skip, AppLock.Done d) {
    return new LockView(a, Mode.SETUP, d, skip, null, -1);
  }

  /**
   * Starts at ENTER for the current PIN; passed() then moves to NEW.
   */
  static LockView forChange(AppCompatActivity a, AppLock.Done d) {
    return new LockView(a, Mode.CHANGE, d, "Отмена", null, -1);
  }

  boolean isUnlockFlow() { return mode == Mode.UNLOCK; }

  // ───── жизненный цикл ─────

  void attached() {
    // Setup always starts by creating a PIN. Other modes resume the countdown if a wrong-PIN pause
    // is still running, and otherwise ask for the PIN.
    step = mode == Mode.SETUP ? Step.NEW
        : (AppLock.blockRemaining(act) > 0 ? Step.BLOCKED : Step.ENTER);
    render();
    // Asks for insets right away so the padding is applied; onLayout then rebuilds once the padded
    // size differs from what render() measured.
    ViewCompat.requestApplyInsets(this);
    // Runs after render() because the prompt is offered only on ENTER or BLOCKED, which attached()
    // has just set.
    maybeBio();
  }

  /**
   * Cancels the countdown and polling and bumps qGen so that a status reply already on its way is
   * ignored, then zeroes the PIN buffers.
   */
  void detached() {
    removeCallbacks(tick);
    removeCallbacks(qPoll);
    qGen++;
    wipe();
    hideKeyboard();
  }

  void onResumed() {
    resumed = true;
    maybeBio();
    // Пока приложение было свёрнуто, заявку не опрашивали — проверяем сразу.
    if (step == Step.Q_WAIT && qAskId != null && "new".equals(qWait)) {
      removeCallbacks(qPoll);
      post(qPoll);
    }
  }

  /**
   * Only polling is stopped; the countdown tick keeps being posted.
   */
  void onStopped() {
    resumed = false;
    removeCallbacks(qPoll);
  }

  /**
   * Reports failure to the callback without hiding the view; removing it is the caller's job.
   */
  void cancelFlow() { finish(false, false); }

  /** Имя/место изменились — пересобираем шапку. */
  void refreshHeader() {
    // Not rebuilt while a request runs, so the busy dots and messages are not lost; the other
    // steps pick up the new header on their next render.
    if (busy) return;
    if (step == Step.ENTER || step == Step.BLOCKED || step == Step.NEW || step == Step.REC_CHOOSE) render();
  }

  /** «Назад» внутри экрана; false — обработать его должен вызывающий. */
  boolean onBack() {
    // Back from a Q step never closes the lock: it returns to the question or to ENTER. On steps
    // with a skip label outside UNLOCK it closes as cancelled.
    switch (step) {
      case NEW: if (skip != null && mode != Mode.UNLOCK) { finish(false, true); return true; } return false;
      case REPEAT: go(Step.NEW); return true;
      case BIO_ASK: setupDone(false); return true;
      case BLOCKED: if (skip != null && mode != Mode.UNLOCK) { finish(false, true); return true; } return false;
      case ENTER: if (skip != null && mode != Mode.UNLOCK) { finish(false, true); return true; } return false;
      case REC_CHOOSE: go(recBack); return true;
      case REC_CODE: go(Step.REC_CHOOSE); return true;
      // viaQuestion is true when access came back through the question or owner approval; then
      // there is no code screen to return to, so back goes to ENTER.
      case REC_NEW: go(viaQuestion ? Step.ENTER : Step.REC_CHOOSE); return true;
      case REC_REPEAT: go(viaQuestion ? Step.ENTER : Step.REC_CHOOSE); return true;
      case Q_ASK: go(Step.ENTER); return true;
      case Q_OWNER: go(qText != null ? Step.Q_ASK : Step.ENTER); return true;
      // While the owner request is still pending, back is left to the caller, and leaving goes
      // through the cancel button, which also cancels the request on the server.
      case Q_WAIT: if ("new".equals(qWait)) return false; go(Step.ENTER); return true;
    }
    return false;
  }

  /**
   * Overwrites before truncating so that no digit stays in the StringBuilder's array; the answer
   * draft is cleared as well.
   */
  private void wipe() {
    for (int i = 0; i < buf.length(); i++) buf.setCharAt(i, '0');
    buf.setLength(0);
    if (first != null) Arrays.fill(first, '0');
    first = null;
    clearAnswer();
  }

  private void clearAnswer() {
    qDraft = "";
    // Clearing through the Editable empties the field in place, so a later saveDraft also reads an
    // empty answer.
    if (qInput != null && qInput.getText() != null) qInput.getText().clear();
  }

  /**
   * Runs once: the flag is set before hiding and calling back, so a second tap or a late callback
   * cannot report twice.
   */
  private void finish(boolean ok, boolean hide) {
    if (finished) return;
    finished = true;
    wipe();
    if (hide) AppLock.hide(this);
    if (done != null) done.done(ok);
  }

  /**
   * The order matters: timers and polling that belong to the old step are cancelled before the
   * step changes, then buf and msg are reset and the new screen is built.
   */
  private void go(Step s) {
    if (step == Step.BLOCKED && s != Step.BLOCKED) removeCallbacks(tick);
    // The answer draft survives only a move to Q_ASK itself, for example when a pause ends or a
    // question reloads.
    if (s != Step.Q_ASK) clearAnswer();
    if (s != Step.Q_WAIT) removeCallbacks(qPoll);
    // Вне экранов контрольного вопроса экранная клавиатура не нужна.
    if (s != Step.Q_ASK && s != Step.Q_OWNER && s != Step.Q_WAIT) hideKeyboard();
    step = s;
    buf.setLength(0);
    msg = null;
    render();
    maybeBio();
  }

  /** Биометрию предлагаем один раз: при вводе ПИН или в паузе, пока экран на переднем плане. */
  private void maybeBio() {
    // Biometrics are offered automatically only for unlock and verify, only in the foreground and
    // only until the first attempt; later attempts go through the fingerprint key or button.
    if (bioAsked || !resumed || finished
        || (mode != Mode.UNLOCK && mode != Mode.VERIFY)) return;
    if (step != Step.ENTER && step != Step.BLOCKED) return;
    if (!AppLock.bioOn(act)) return;
    bioAsked = true;
    // Delayed 280 ms so that the PIN screen is drawn and visible before the system prompt covers
    // it.
    postDelayed(this::askBio, 280);
  }

  /**
   * Checks again because the state may have changed during the delay; the stored place name
   * becomes the prompt's subtitle, and an empty one is passed as is.
   */
  private void askBio() {
    if (finished || !AppLock.bioOn(act)) return;
    String place = LockStore.str(act, "place");
    Bio.ask(act,
        mode == Mode.VERIFY ? "Подтвердите, что это вы" : "Вход в Salonix",
        place, new Bio.Cb() {
          @Override public void ok() { passed(); }
          // Other failure codes leave the screen unchanged, and the PIN pad stays usable.
          @Override public void fail(int code, CharSequence m) {
            // Сенсор временно недоступен — просим ПИН.
            if (code == BiometricPrompt.ERROR_LOCKOUT || code == BiometricPrompt.ERROR_LOCKOUT_PERMANENT) {
              msg = "Отпечаток временно недоступен — введите ПИН";
              msgErr = false;
              updateMsg();
            }
          }
        });
  }

  /** Биометрия или ПИН подтверждены. */
  private void passed() {
    // Resets the failure counter first. UNLOCK sets finished and zeroes the buffers itself, then
    // hands over to AppLock.onUnlocked because it has no callback; CHANGE uses the verified old
    // PIN as a gate to NEW; VERIFY and the recovery path in other modes close with success.
    if (finished) return;
    AppLock.resetFails(act);
    if (mode == Mode.UNLOCK) {
      finished = true;
      wipe();
      AppLock.onUnlocked(this);
    } else if (mode == Mode.CHANGE) {
      go(Step.NEW);
    } else {
      finish(true, true);
    }
  }

  /** Сколько цифр ждём на этом шаге — и значит, когда пора слать. */
  private int wantLen() {
    // This length is when key() submits by itself: ENTER uses the stored PIN length, the repeat
    // steps need exactly as many digits as the first entry (4 if it is missing), and 6 is the code
    // length and the largest new PIN.
    switch (step) {
      case ENTER: return Pin.length(act);
      case REPEAT: case REC_REPEAT: return first != null ? first.length : 4;
      default: return 6;
    }
  }

  /**
   * Each digit clears the message. With a stored 4-digit PIN, the fourth tap on ENTER submits; on
   * NEW, 4 and 5 digits wait for the OK key and the sixth submits.
   */
  private void key(int d) {
    if (busy || finished) return;
    int max = wantLen();
    if (buf.length() >= max) return;
    buf.append((char) ('0' + d));
    msg = null;
    updateDots();
    updateMsg();
    if (buf.length() == max) submit();
  }

  private void backspace() {
    if (busy || buf.length() == 0) return;
    buf.setLength(buf.length() - 1);
    updateDots();
  }

  /** Забрать введённое как char[] и зачистить буфер — ПИН не должен висеть строкой. */
  private char[] take() {
    char[] r = new char[buf.length()];
    buf.getChars(0, buf.length(), r, 0);
    for (int i = 0; i < buf.length(); i++) buf.setCharAt(i, '0');
    buf.setLength(0);
    return r;
  }

  private void submit() {
    switch (step) {
      case ENTER: {
        // The check runs on AppLock.CPU with the application context, and the copy is zeroed there
        // as soon as the result is known; the result comes back through AppLock.MAIN.
        char[] pin = take();
        busy = true;
        updateDots();
        Context app = act.getApplicationContext();
        AppLock.CPU.execute(() -> {
          boolean ok = Pin.check(app, pin);
          Arrays.fill(pin, '0');
          AppLock.MAIN.post(() -> {
            busy = false;
            // The view may have been closed while the check ran; a late result is then dropped.
            if (finished) return;
            if (ok) { passed(); return; }
            // registerFail decides the outcome: a negative value only shakes, a positive value is
            // a pause that moves to the BLOCKED countdown, and zero shows the wrong-PIN message
            // under the dots.
            long left = AppLock.registerFail(app);
            if (left < 0) { reject(); return; }
            if (left > 0) { go(Step.BLOCKED); reject(); return; }
            msg = "Неверный ПИН — попробуйте ещё раз";
            msgErr = true;
            render();
            reject();
          });
        });
        return;
      }
      case NEW:
      case REC_NEW: {
        // Reached from the OK key, which already needs 4 digits, or automatically at 6; the check
        // also covers direct calls.
        if (buf.length() < 4) return;
        // A weak PIN is dropped at once and the user stays on the same step; reject() runs before
        // the message so the shake plays on the current dots row.
        if (Pin.weak(buf)) {
          buf.setLength(0);
          reject();
          msg = "Слишком простой — такие угадывают первыми. Придумайте другой";
          msgErr = true;
          updateDots();
          updateMsg();
          return;
        }
        // A first entry left from a failed save is zeroed before being replaced.
        if (first != null) Arrays.fill(first, '0');
        first = take();
        go(step == Step.NEW ? Step.REPEAT : Step.REC_REPEAT);
        return;
      }
      case REPEAT:
      case REC_REPEAT: {
        char[] pin = take();
        // A missing first entry counts as a mismatch, which sends the user back to the new-PIN
        // step.
        boolean same = first != null && Arrays.equals(first, pin);
        boolean recov = step == Step.REC_REPEAT;
        if (!same) {
          Arrays.fill(pin, '0');
          if (first != null) Arrays.fill(first, '0');
          first = null;
          // Set directly rather than through go() so that the render below keeps the mismatch
          // message.
          step = recov ? Step.REC_NEW : Step.NEW;
          msg = "ПИН не совпал — придумайте заново";
          msgErr = true;
          render();
          reject();
          return;
        }
        // Saving runs on AppLock.CPU; the repeat entry is zeroed as soon as Pin.set returns.
        busy = true;
        updateDots();
        Context app = act.getApplicationContext();
        AppLock.CPU.execute(() -> {
          boolean ok = Pin.set(app, pin);
          Arrays.fill(pin, '0');
          AppLock.MAIN.post(() -> {
            busy = false;
            if (finished) return;
            if (!ok) {
              // On a failed save the first entry stays in memory until the next NEW entry replaces
              // and zeroes it.
              step = recov ? Step.REC_NEW : Step.NEW;
              msg = "Не получилось сохранить ПИН — попробуйте ещё раз";
              msgErr = true;
              render();
              return;
            }
            if (first != null) Arrays.fill(first, '0');
            first = null;
            // Setup ends here: the biometric offer comes next if the hardware allows it, otherwise
            // the method is stored as PIN only.
            if (mode == Mode.SETUP) {
              if (Bio.available(app)) go(Step.BIO_ASK);
              else setupDone(false);
              return;
            }
            // Recovery also turns the lock back on through the stored "enabled" flag. In UNLOCK,
            // passed() then unlocks the app; other modes close with success.
            if (recov) {
              // После восстановления защита снова включена.
              AppLock.resetFails(app);
              LockStore.put(app, "enabled", true);
              AppLock.report(app, true);
              if (mode == Mode.UNLOCK) passed();
              else finish(true, true);
              return;
            }
            AppLock.report(app, true);
            finish(true, true);
          });
        });
        return;
      }
      case REC_CODE: {
        // The six-digit code is sent as a plain string; recoverVerify returns null on success or
        // the message to show.
        String code = buf.toString();
        buf.setLength(0);
        busy = true;
        msg = "Проверяем код…";
        msgErr = false;
        updateDots();
        updateMsg();
        Context app = act.getApplicationContext();
        AppLock.IO.execute(() -> {
          String err = AppLock.recoverVerify(app, code);
          AppLock.MAIN.post(() -> {
            busy = false;
            if (finished) return;
            if (err == null) {
              AppLock.resetFails(app);
              // Reached through the code, so back from the new PIN returns to the channel choice.
              viaQuestion = false;
              go(Step.REC_NEW);
              return;
            }
            msg = err;
            msgErr = true;
            render();
            reject();
          });
        });
        return;
      }
      default: return;
    }
  }

  /** Сохранили (или пропустили) вход по биометрии — ставим способ и закрываем окно настройки. */
  private void setupDone(boolean bio) {
    LockStore.putAll(act, "method", bio ? "bio" : "pin");
    AppLock.onSetupDone(act);
    finish(true, true);
  }

  /** Неверный ввод — виброотклик и дрожь ряда точек. */
  private void reject() {
    // The dots swing back and forth with shrinking amplitude, from 14 dp down to 3 dp, over 380
    // ms, together with a long-press vibration.
    performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
    if (dotsRow != null)
      ObjectAnimator.ofFloat(dotsRow, "translationX", 0, dp(14), -dp(12), dp(9), -dp(6), dp(3), 0)
          .setDuration(380).start();
  }

  /**
   * One runnable serves both the wrong-PIN countdown and the question pause, so render()'s single
   * removeCallbacks(tick) cancels either before a rebuild. Each tick reposts itself 1 s later.
   */
  private void onTick() {
    if (step == Step.Q_ASK && !finished) { qTick(); return; }
    if (step != Step.BLOCKED || finished) return;
    long r = AppLock.blockRemaining(act);
    // When the pause is over the keypad comes back; go() leaves BLOCKED and drops the tick.
    if (r <= 0) { go(Step.ENTER); return; }
    if (timerView != null) timerView.setText(mmss(r));
    postDelayed(tick, 1000);
  }

  /**
   * Rounds up to whole seconds so the timer never shows 0:00 while time is left: 61001 ms gives 62
   * s, "1:02"; 1 ms gives "0:01".
   */
  private static String mmss(long ms) {
    long s = (ms + 999) / 1000;
    return String.format(Locale.US, "%d:%02d", s / 60, s % 60);
  }

  // ───── размер и отрисовка ─────

  private float density() { return getResources().getDisplayMetrics().density; }

  /** Системный множитель текста — крупный шрифт Android масштабируем и мы. */
  private float sysScale() { return getResources().getConfiguration().fontScale; }

  /**
   * Rounds to whole pixels; every size in this class passes through here.
   */
  private int dp(float v) {
    return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics()));
  }

  /**
   * Before the first layout the width is 0, so the display width stands in. The result is at least
   * 1, which keeps later divisions and ratios defined.
   */
  private int availW() {
    int w = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
    return Math.max(1, w - getPaddingLeft() - getPaddingRight());
  }

  private int availH() {
    int h = getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels;
    return Math.max(1, h - getPaddingTop() - getPaddingBottom());
  }

  @Override
  protected void onLayout(boolean ch, int l, int t, int r, int b) {
    super.onLayout(ch, l, t, r, b);
    if (step == null || finished || getWidth() <= 0 || getHeight() <= 0) return;
    int w = availW();
    int h = availH();
    // Сдвиги в пиксель не считаются сменой размера.
    if (Math.abs(w - lastW) <= 1 && Math.abs(h - lastH) <= 1) return;
    lastW = w;
    lastH = h;
    // Because typing stops the rebuild, a keyboard resize on the question screen is absorbed by
    // the scroll view instead.
    boolean typing = findFocus() instanceof EditText;
    // Пока идёт ввод в поле, экран не пересобираем — иначе ввод прервётся.
    if (typing) return;
    // Пересборка в следующем кадре: поворот и ресайз приходят пачками.
    post(() -> { if (!finished) render(); });
  }

  /**
   * Falls back to the platform serif if the bundled font cannot be loaded; any exception counts as
   * "not available".
   */
  private Typeface serif() {
    try {
      Typeface t = ResourcesCompat.getFont(getContext(), R.font.kl_prata);
      if (t != null) return t;
    } catch (Exception ignored) {}
    return Typeface.SERIF;
  }

  private Typeface bold() {
    try {
      Typeface t = ResourcesCompat.getFont(getContext(), R.font.kl_manrope_bold);
      if (t != null) return t;
    } catch (Exception ignored) {}
    return Typeface.DEFAULT_BOLD;
  }

  private static Typeface medium() {
    return Typeface.create("sans-serif-medium", Typeface.NORMAL);
  }

  /**
   * Sizes are set in dip, which the system font scale does not change, so the scale is applied
   * here through LockFit.fontScale, capped by the level's fontCap so that large system fonts
   * cannot push the layout out of the screen.
   */
  private TextView text(CharSequence s, float sizeSp, int color, Typeface tf) {
    TextView v = new TextView(getContext());
    v.setText(s);
    v.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeSp * LockFit.fontScale(sysScale(), fit.fontCap));
    v.setTextColor(color);
    v.setTypeface(tf);
    v.setIncludeFontPadding(false);
    v.setLineSpacing(0, 1.18f);
    v.setGravity(Gravity.CENTER_HORIZONTAL);
    return v;
  }

  private static GradientDrawable round(int color, float radiusPx) {
    GradientDrawable d = new GradientDrawable();
    d.setColor(color);
    d.setCornerRadius(radiusPx);
    return d;
  }

  /**
   * mutate() gives this icon its own drawable state, so the tint does not spread to other users of
   * the same resource.
   */
  private ImageView icon(int res, int tint, float sizeDp) {
    ImageView v = new ImageView(getContext());
    Drawable d = ContextCompat.getDrawable(getContext(), res);
    if (d != null) {
      d = d.mutate();
      d.setTint(tint);
      v.setImageDrawable(d);
    }
    v.setLayoutParams(new LinearLayout.LayoutParams(dp(sizeDp), dp(sizeDp)));
    return v;
  }

  /**
   * The top margin is used as pixels; callers convert with dp() first or pass 0.
   */
  private LinearLayout.LayoutParams lp(int w, int h, int topPx) {
    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(w, h);
    p.topMargin = topPx;
    return p;
  }

  /** Есть ли цифровая клавиатура на этом шаге (пауза, биометрия и выбор восстановления — без неё). */
  private boolean hasKeypad() {
    return step != Step.BLOCKED && step != Step.BIO_ASK && step != Step.REC_CHOOSE;
  }

  /**
   * Measures at the exact column width with unbounded height, which gives the height the content
   * wants; render() compares it with the available height.
   */
  private static int natural(View v, int w) {
    v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
    return v.getMeasuredHeight();
  }

  /** Полная перерисовка под текущую ширину и высоту. */
  private void render() {
    // saveDraft must run before removeAllViews because qInput is about to be dropped; the tick is
    // cancelled so the new screen can schedule its own.
    removeCallbacks(tick);
    saveDraft();
    removeAllViews();
    content = null;
    qInput = null;
    if (isQ()) { renderQ(); return; }
    final int w = availW();
    final int h = availH();
    lastW = w;
    lastH = h;
    final float sh = h / density();
    final boolean kp = hasKeypad();
    // Two panes only when the step has a keypad and LockFit.twoPane accepts the size in dp; the
    // single column is at most 440 dp wide.
    final boolean two = kp && LockFit.twoPane(w / density(), sh);
    final int cardW = two ? w : Math.min(w, dp(440));
    View page = null;
    int H = 0;
    // Перебираем уровни подгонки от просторного к плотному, пока экран не влезет.
    for (int r = 0; r <= 3; r++) {
      fit = LockFit.level(r);
      int key = 0;
      if (kp) {
        float byW = LockFit.keyByWidth((two ? w * 0.5f : cardW) / density(), fit);
        float ideal;
        if (two) {
          // Четыре ряда клавиш на всю высоту правой панели.
          ideal = (sh - fit.padTop - fit.padBottom - fit.gapV * 3) / 4f;
        } else {
          // A probe page with keys at the width-based size is measured; removing the key rows and
          // gaps from its height leaves the height of everything else, which LockFit.keyFor turns
          // into the key size that fits.
          int px = dp(Math.max(44, byW));
          int natH = natural(build(false, px), cardW);
          int keysH = px * 4 + dp(fit.gapV) * 3;
          ideal = LockFit.keyFor(cardW / density(), sh, (natH - keysH) / density(), fit);
        }
        // Клавиши мельче минимума — пробуем следующий уровень.
        if (ideal < fit.keyMin && r < 3) continue;
        // The key is never wider than the width allows and never under 44 dp, whatever the height
        // suggests.
        key = dp(Math.max(44, Math.min(byW, ideal)));
      }
      page = build(two, key);
      H = natural(page, cardW);
      if (H <= h || r == 3) break;
    }
    final boolean fits = H <= h;
    // A page that fits fills the full height, so its weighted spacers push the footer down; a page
    // that does not fit keeps its natural height and is scaled below.
    addView(page, new FrameLayout.LayoutParams(cardW, fits ? ViewGroup.LayoutParams.MATCH_PARENT : H, Gravity.CENTER_HORIZONTAL | Gravity.TOP));
    if (!fits) {
      // Scales uniformly from the top centre. For example, 600 px available and a 750 px page give
      // a factor of 0.8.
      float s = h / (float) H;
      page.setPivotX(cardW / 2f);
      page.setPivotY(0f);
      page.setScaleX(s);
      page.setScaleY(s);
    }
    content = page;
    // The countdown starts here because render() has just removed any pending tick.
    if (step == Step.BLOCKED) postDelayed(tick, 1000);
  }

  /** Проверить, влезает ли экран после появления сообщения; если нет — перерисовать. */
  private void refit() {
    post(() -> {
      View c = content;
      if (finished || c == null || c.getScaleY() != 1f || c.getWidth() <= 0) return;
      if (natural(c, c.getWidth()) > lastH + 1) render();
      else c.requestLayout();
    });
  }

  private LinearLayout column(boolean withSidePad) {
    LinearLayout c = new LinearLayout(getContext());
    c.setOrientation(LinearLayout.VERTICAL);
    c.setGravity(Gravity.CENTER_HORIZONTAL);
    c.setPadding(withSidePad ? dp(fit.padSide) : 0, dp(fit.padTop), withSidePad ? dp(fit.padSide) : 0, dp(fit.padBottom));
    return c;
  }

  /** Экран шага: одна колонка или две панели (текст слева, клавиши справа). */
  private View build(boolean twoPane, int key) {
    dotsRow = null;
    msgView = null;
    timerView = null;
    okKey = null;
    if (!twoPane) {
      LinearLayout col = column(true);
      header(col);
      switch (step) {
        case BIO_ASK: bioAsk(col); break;
        case BLOCKED: blocked(col); break;
        case REC_CHOOSE: recChoose(col); break;
        default:
          pinTop(col);
          keypad(col, key, dp(fit.padGap));
          // With a full-height page this weighted spacer takes the extra height, keeping the
          // keypad under the title and the footer at the bottom.
          View flex = new View(getContext()); // свободное место — под клавиатурой
          col.addView(flex, new LinearLayout.LayoutParams(1, 0, 1f));
          footer(col);
      }
      return col;
    }
    LinearLayout row = new LinearLayout(getContext());
    row.setOrientation(LinearLayout.HORIZONTAL);
    LinearLayout left = column(true);
    left.setGravity(Gravity.CENTER);
    header(left);
    pinTop(left);
    footer(left);
    row.addView(left, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
    LinearLayout right = column(true);
    right.setGravity(Gravity.CENTER);
    keypad(right, key, 0);
    // The keypad pane only wraps its keys; the text pane gets the remaining width through its
    // weight.
    row.addView(right, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
    return row;
  }

  /** Плитка с маркой, название точки, имя и роль, плашка о времени в фоне. */
  private void header(LinearLayout col) {
    Context ctx = getContext();
    // Dense levels set tile to 0 and drop the mark; the mark covers 42% by 47% of the tile.
    if (fit.tile > 0) {
      FrameLayout tile = new FrameLayout(ctx);
      tile.setBackground(round(Color.WHITE, dp(fit.tile * 0.28f)));
      tile.setElevation(dp(fit.tile >= 60 ? 6 : 4));
      ImageView mark = new ImageView(ctx);
      mark.setImageResource(R.drawable.kl_mark);
      int t = dp(fit.tile);
      int mw = Math.round(t * 0.42f), mh = Math.round(t * 0.47f);
      tile.addView(mark, new FrameLayout.LayoutParams(mw, mh, Gravity.CENTER));
      col.addView(tile, lp(t, t, 0));
    }
    String place = LockStore.str(ctx, "place");
    // With no stored place name, a fixed app name is shown instead.
    TextView placeView = text(place.isEmpty() ? "Salonix" : place, fit.placeSp, INK, serif());
    placeView.setMaxLines(fit.placeLines);
    placeView.setEllipsize(TextUtils.TruncateAt.END);
    col.addView(placeView, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, fit.tile > 0 ? dp(fit.placeGap) : 0));
    String name = LockStore.str(ctx, "name");
    // The name row is shown only when a name is stored and the level allows it; the role follows
    // after a middle dot when present.
    if (!name.isEmpty() && fit.nameRow) {
      LinearLayout who = new LinearLayout(ctx);
      who.setOrientation(LinearLayout.HORIZONTAL);
      who.setGravity(Gravity.CENTER);
      int aw = dp(fit.level == 0 ? 30 : 26);
      TextView ini = text(LockStore.str(ctx, "initials"),
          fit.level == 0 ? 12.5f : 11f, POWDER_INK, serif());
      ini.setGravity(Gravity.CENTER);
      ini.setBackground(round(POWDER_SOFT, aw / 2f));
      who.addView(ini, new LinearLayout.LayoutParams(aw, aw));
      String role = LockStore.str(ctx, "role");
      TextView nm = text(name + (role.isEmpty() ? "" : " · " + role),
          fit.level == 0 ? 15.5f : 14.5f, SUB, bold());
      nm.setSingleLine(true);
      nm.setEllipsize(TextUtils.TruncateAt.END);
      LinearLayout.LayoutParams np = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      np.leftMargin = dp(8);
      who.addView(nm, np);
      col.addView(who, lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, dp(fit.nameGap)));
    }
    // Плашка: сколько приложение было свёрнуто (от минуты).
    if (fit.chip && mode == Mode.UNLOCK && step == Step.ENTER && awayMs >= 60000) {
      LinearLayout chip = new LinearLayout(ctx);
      chip.setOrientation(LinearLayout.HORIZONTAL);
      chip.setGravity(Gravity.CENTER);
      GradientDrawable bg = round(Color.WHITE, dp(18));
      bg.setStroke(dp(1), LINE);
      chip.setBackground(bg);
      chip.setPadding(dp(14), dp(7), dp(16), dp(7));
      chip.addView(icon(R.drawable.kl_ic_clock, SUB, 16));
      long min = awayMs / 60000;
      String b = min >= 120 ? "приложение было свёрнуто " + (min / 60) + " ч" : "приложение было свёрнуто " + min + " мин";
      TextView ct = text(b, 13.5f, SUB, bold());
      ct.setSingleLine(true);
      ct.setEllipsize(TextUtils.TruncateAt.END);
      LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      cp.leftMargin = dp(6);
      chip.addView(ct, cp);
      col.addView(chip, lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, dp(12)));
    }
  }

  /**
   * Steps without a PIN pad have no title here, so they return an empty string.
   */
  private String title() {
    switch (step) {
      case NEW: return mode == Mode.SETUP ? "Придумайте ПИН из 4–6 цифр" : "Новый ПИН из 4–6 цифр";
      case REPEAT: return "Повторите ПИН";
      case ENTER:
        if (mode == Mode.CHANGE) return "Введите текущий ПИН";
        if (mode == Mode.VERIFY && verifyTitle != null)
          return verifyTitle + (AppLock.bioOn(act) ? " — палец или ПИН" : " — введите ПИН");
        // The wording depends on whether biometrics are on and whether the sensor is face or
        // fingerprint.
        return AppLock.bioOn(act) ? ("face".equals(Bio.kind(act)) ? "Посмотрите в камеру или введите ПИН" : "Приложите палец или введите ПИН") : "Введите ПИН";
      case REC_CODE: return "Введите код из сообщения";
      case REC_NEW: return "Новый ПИН из 4–6 цифр";
      case REC_REPEAT: return "Повторите ПИН";
      default: return "";
    }
  }

  /**
   * Builds the text block above the keypad: setup intro, code hint, title, the dots row and the
   * message line, in that order.
   */
  private void pinTop(LinearLayout col) {
    Context ctx = getContext();
    if (mode == Mode.SETUP && (step == Step.NEW || step == Step.REPEAT)) {
      col.addView(text("Защитите приложение", fit.headSp, INK, serif()), lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, dp(fit.headGap)));
      // На малых высотах пояснение не показываем.
      if (fit.setupText)
        col.addView(text("ПИН нужен, чтобы открыть приложение, если телефон возьмёт кто-то другой. Он остаётся только на этом телефоне.", fit.bodySp, SUB, medium()),
            lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, dp(fit.subGap)));
      // The note appears only when setup cannot be skipped.
      if (skip == null) requiredNote(col);
    }
    if (step == Step.REC_CODE)
      col.addView(text("Отправили в " + (sentTo != null ? sentTo : "бот")
          + ". Код действует 10 минут.", fit.bodySp, SUB, medium()),
          lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, dp(fit.headGap)));
    col.addView(text(title(), fit.titleSp, INK, bold()), lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, dp(fit.titleGap)));
    dotsRow = new LinearLayout(ctx);
    dotsRow.setOrientation(LinearLayout.HORIZONTAL);
    dotsRow.setGravity(Gravity.CENTER);
    // The row is at least 20 dp high, so dots of any level fit, and the shake does not shift the
    // lines around it.
    col.addView(dotsRow, lp(ViewGroup.LayoutParams.MATCH_PARENT, dp(Math.max(fit.dot + 6, 20)), dp(fit.dotsGap)));
    updateDots();
    // Created empty; setMsgView fills it from msg, so a message set before a rebuild shows again
    // afterwards.
    msgView = text("", 13.5f, CORAL_INK, bold());
    col.addView(msgView, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, dp(fit.msgGap)));
    setMsgView();
  }

  /** Сетка клавиш 4×3: цифры, в нижнем ряду — левая клавиша, 0 и «стереть». */
  private void keypad(LinearLayout col, int k, int topPad) {
    Context ctx = getContext();
    int gh = dp(fit.gapH), gv = dp(fit.gapV);
    LinearLayout grid = new LinearLayout(ctx);
    grid.setOrientation(LinearLayout.VERTICAL);
    grid.setGravity(Gravity.CENTER_HORIZONTAL);
    for (int r = 0; r < 4; r++) {
      LinearLayout row = new LinearLayout(ctx);
      row.setOrientation(LinearLayout.HORIZONTAL);
      for (int c = 0; c < 3; c++) {
        View cell;
        if (r < 3) cell = digitKey(r * 3 + 1 + c, k);
        else if (c == 1) cell = digitKey(0, k);
        else if (c == 2) cell = backKey(k);
        else cell = leftKey(k);
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(k, k);
        cp.leftMargin = c > 0 ? gh : 0;
        row.addView(cell, cp);
      }
      grid.addView(row, lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, r > 0 ? gv : 0));
    }
    col.addView(grid, lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, topPad));
  }

  /** Плашка: ПИН обязателен по решению владелицы. */
  private void requiredNote(LinearLayout col) {
    String rb = LockStore.str(act, "requiredBy");
    String b = rb.isEmpty() ? "вашей точке" : "«" + rb.replace("\n", "», «") + "»";
    TextView n = text("Обязательно в " + b + " — так решила владелица",
        fit.level >= 2 ? 12 : 13, OCHRE_INK, bold());
    n.setBackground(round(OCHRE_SOFT, dp(14)));
    n.setPadding(dp(14), dp(fit.level >= 2 ? 6 : 9), dp(14), dp(fit.level >= 2 ? 6 : 9));
    col.addView(n, lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, dp(fit.level >= 2 ? 8 : 12)));
  }

  /**
   * The digit size comes from the key size in dp through LockFit.digitDp. The letter line appears
   * only for keys with letters when LockFit.showLetters allows it, and its scale is capped at 1.2.
   */
  private View digitKey(int d, int s) {
    Context ctx = getContext();
    float keyDp = s / density();
    LinearLayout cell = new LinearLayout(ctx);
    cell.setOrientation(LinearLayout.VERTICAL);
    cell.setGravity(Gravity.CENTER);
    // Белая круглая кнопка с тонкой обводкой и лёгкой тенью.
    GradientDrawable bg = round(Color.WHITE, s / 2f);
    bg.setStroke(dp(1), 0x0F000000);
    cell.setBackground(bg);
    cell.setElevation(dp(2));
    TextView num = text(String.valueOf(d), 10, INK, bold());
    num.setTextSize(TypedValue.COMPLEX_UNIT_DIP, LockFit.digitDp(keyDp, sysScale()));
    cell.addView(num, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    if (!LETTERS[d].isEmpty() && LockFit.showLetters(keyDp, fit)) {
      TextView lt = text(LETTERS[d], 10, MUTED, bold());
      lt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10f * LockFit.fontScale(sysScale(), 1.2f));
      lt.setLetterSpacing(0.12f);
      cell.addView(lt, lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, dp(2)));
    }
    cell.setContentDescription(String.valueOf(d));
    cell.setClickable(true);
    cell.setFocusable(true);
    // The click gives key feedback first, then adds the digit, which may submit at once.
    cell.setOnClickListener(v -> {
      v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
      key(d);
    });
    return cell;
  }

  /**
   * The glyph takes 42% of the key, but no more than 28 dp.
   */
  private View backKey(int s) {
    FrameLayout cell = new FrameLayout(getContext());
    float glyph = Math.min(28f, (s / density()) * 0.42f);
    cell.addView(icon(R.drawable.kl_ic_backsp, SUB, glyph), new FrameLayout.LayoutParams(dp(glyph), dp(glyph), Gravity.CENTER));
    cell.setContentDescription("Стереть");
    cell.setBackground(round(Color.TRANSPARENT, s / 2f));
    cell.setClickable(true);
    cell.setFocusable(true);
    cell.setOnClickListener(v -> {
      v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
      backspace();
    });
    return cell;
  }

  /** Левый угол нижней строки: биометрия при вводе, галочка при новом ПИНе, иначе пусто. */
  private View leftKey(int s) {
    FrameLayout cell = new FrameLayout(getContext());
    boolean bio = step == Step.ENTER && mode != Mode.CHANGE && AppLock.bioOn(act);
    boolean ok = step == Step.NEW || step == Step.REC_NEW;
    float glyph = Math.min(30f, (s / density()) * 0.44f);
    if (bio) {
      cell.setBackground(round(SAGE, s / 2f));
      cell.setElevation(dp(4));
      cell.addView(icon(R.drawable.kl_ic_finger, Color.WHITE, glyph), new FrameLayout.LayoutParams(dp(glyph), dp(glyph), Gravity.CENTER));
      cell.setContentDescription("Войти по " + Bio.label(act));
      cell.setClickable(true);
      cell.setFocusable(true);
      cell.setOnClickListener(v -> askBio());
    } else if (ok) {
      // The key size is kept in the tag so that updateOk can redraw the round background later
      // without knowing the size.
      okKey = cell;
      float okGlyph = Math.min(28f, glyph);
      cell.addView(icon(R.drawable.kl_ic_check, Color.WHITE, okGlyph), new FrameLayout.LayoutParams(dp(okGlyph), dp(okGlyph), Gravity.CENTER));
      cell.setContentDescription("Готово");
      cell.setClickable(true);
      cell.setFocusable(true);
      // The OK key submits a 4 or 5 digit PIN that key() would not submit by itself.
      cell.setOnClickListener(v -> { if (buf.length() >= 4) submit(); });
      cell.setTag(s);
      updateOk();
    }
    return cell;
  }

  /**
   * Called on every dots refresh: the key is live at 4 or more digits while nothing is running.
   * Without a size tag, the radius falls back to 36 dp.
   */
  private void updateOk() {
    if (okKey == null) return;
    boolean on = buf.length() >= 4 && !busy;
    Object tag = okKey.getTag();
    okKey.setBackground(round(on ? SAGE : TRACK, tag instanceof Integer ? (Integer) tag / 2f : dp(36)));
    okKey.setEnabled(on);
    okKey.setAlpha(on ? 1f : 0.7f);
  }

  /**
   * Redraws every dot from scratch, so the count can change as the user types.
   */
  private void updateDots() {
    if (dotsRow == null) return;
    dotsRow.removeAllViews();
    int n;
    if (step == Step.ENTER || step == Step.REPEAT || step == Step.REC_REPEAT || step == Step.REC_CODE) {
      n = wantLen();
    } else {
      // При вводе нового ПИН точек на одну больше введённого, от 4 до 6.
      n = Math.max(4, Math.min(6, buf.length() + (buf.length() < 6 ? 1 : 0)));
    }
    int dot = dp(fit.dot);
    int availW = availW();
    int pad = dp(fit.padSide) * 2;
    // The even spacing across the padded width, clamped between 6 dp and a cap of 22, 16 or 14 dp.
    // For example, 360 px minus 48 px of padding minus four 14 px dots gives 256 / 3 = 85, capped
    // at 22 dp.
    int gStep = (availW - pad - n * dot) / Math.max(1, n - 1);
    int gap = Math.max(dp(6), Math.min(dp(step == Step.REC_CODE ? 14 : (fit.level >= 2 ? 16 : 22)), gStep));
    for (int i = 0; i < n; i++) {
      View dotView = new View(getContext());
      boolean filled = i < buf.length();
      GradientDrawable d = round(filled ? SAGE_DEEP : Color.TRANSPARENT, dot / 2f);
      if (!filled) d.setStroke(dp(2), 0xFFCFC8BC);
      dotView.setBackground(d);
      LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(dot, dot);
      p.leftMargin = i > 0 ? gap : 0;
      dotsRow.addView(dotView, p);
    }
    dotsRow.setContentDescription("Введено " + buf.length() + " из " + n);
    // Dimmed while the PIN is checked or saved; updateOk disables the OK key for the same time.
    dotsRow.setAlpha(busy ? 0.5f : 1f);
    updateOk();
  }

  private void setMsgView() {
    if (msgView == null) return;
    msgView.setText(msg != null ? msg : "");
    msgView.setTextColor(msgErr ? CORAL_INK : SUB);
    // INVISIBLE rather than GONE keeps the line's height, so the keypad does not jump when a
    // message comes or goes.
    msgView.setVisibility(msg != null ? VISIBLE : INVISIBLE);
  }

  /** Показать сообщение; если оно есть — проверить, влезает ли экран. */
  private void updateMsg() {
    setMsgView();
    if (msgView != null && msg != null) refit();
  }

  // ───── ссылки и кнопки ─────

  private TextView linkButton(String s, int color, View.OnClickListener l) {
    TextView b = text(s, fit.level >= 2 ? 14.5f : 15.5f, color, bold());
    b.setPadding(dp(16), dp(fit.linkPadV), dp(16), dp(fit.linkPadV));
    b.setMinHeight(dp(44));   // тап-зона не меньше 44dp
    b.setGravity(Gravity.CENTER);
    b.setClickable(true);
    b.setFocusable(true);
    b.setBackground(round(Color.TRANSPARENT, dp(14)));
    b.setOnClickListener(l);
    return b;
  }

  /**
   * Full-width action button; only the primary one is filled and raised.
   */
  private TextView bigButton(String s, boolean primary, View.OnClickListener l) {
    TextView b = text(s, fit.level >= 2 ? 15 : 16, primary ? Color.WHITE : INK, bold());
    b.setGravity(Gravity.CENTER);
    b.setBackground(round(primary ? SAGE : Color.WHITE, dp(18)));
    if (primary) b.setElevation(dp(3));
    b.setMinHeight(dp(fit.btnH));
    b.setPadding(dp(18), dp(fit.btnPadV), dp(18), dp(fit.btnPadV));
    b.setClickable(true);
    b.setFocusable(true);
    b.setOnClickListener(l);
    return b;
  }

  /**
   * The PIN screen gets the recovery link; its hint depends on the stored qOwner value, where 1
   * means the owner (codes are offered) and any other value means owner approval.
   */
  private void footer(LinearLayout col) {
    if (step == Step.ENTER) {
      col.addView(linkButton("Забыли ПИН? — восстановить доступ", SAGE_DEEP, v -> startForgot()),
          lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, dp(fit.footGap)));
      if (fit.footHint)
        col.addView(text(LockStore.num(act, "qOwner") == 1
            ? "по контрольному вопросу или кодом в бот / на почту"
            : "по контрольному вопросу или с разрешения владелицы", 12.5f, MUTED, medium()),
            lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0));
    }
    if (step == Step.REC_CODE) {
      // The label is chosen when the screen is built and does not change by itself; the click
      // checks the time again, and a resend means picking the channel again.
      boolean canRe = System.currentTimeMillis() - codeSentAt > 60000;
      col.addView(linkButton(canRe ? "Отправить код ещё раз" : "Отправить ещё раз — через минуту",
          canRe ? SAGE_DEEP : MUTED, v -> {
            if (System.currentTimeMillis() - codeSentAt > 60000) go(Step.REC_CHOOSE);
          }), lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, dp(fit.footGap)));
      col.addView(linkButton("Назад", SUB, v -> go(Step.REC_CHOOSE)), lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0));
    }
    // The skip link appears on NEW, ENTER and REPEAT when a skip label exists outside unlock.
    // Mandatory setup offers logout on NEW instead.
    boolean showSkip = skip != null && mode != Mode.UNLOCK
        && (step == Step.NEW || step == Step.ENTER);
    if (step == Step.REPEAT && skip != null && mode != Mode.UNLOCK) showSkip = true;
    if (showSkip)
      col.addView(linkButton(skip, SUB, v -> finish(false, true)),
          lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, dp(Math.min(6, fit.footGap))));
    else if (mode == Mode.SETUP && skip == null && step == Step.NEW)
      col.addView(linkButton("Войти под другим аккаунтом", MUTED, v -> AppLock.logout(this)),
          lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, dp(Math.min(6, fit.footGap))));
  }

  /** Крупный круглый значок; не рисуется, если fit.iconK не больше нуля. */
  private void badge(LinearLayout col, int iconRes, int bg, int tint, float boxDp, float glyphDp, float topDp) {
    // The box and glyph scale together by iconK, and the box radius is half its size, so it is a
    // circle.
    float k = fit.iconK;
    if (k <= 0) return;
    boxDp *= k;
    glyphDp *= k;
    FrameLayout box = new FrameLayout(getContext());
    box.setBackground(round(bg, dp(boxDp / 2)));
    box.addView(icon(iconRes, tint, glyphDp), new FrameLayout.LayoutParams(dp(glyphDp), dp(glyphDp), Gravity.CENTER));
    col.addView(box, lp(dp(boxDp), dp(boxDp), dp(topDp)));
  }

  // ───── экраны целиком ─────

  private void blocked(LinearLayout col) {
    Context ctx = getContext();
    long left = AppLock.blockRemaining(ctx);
    badge(col, R.drawable.kl_ic_clock, OCHRE_SOFT, OCHRE_INK, 72, 34, fit.blockGap + 4);
    col.addView(text("Неверный ПИН", fit.headSp, INK, serif()), lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, dp(fit.iconK > 0 ? 16 * fit.iconK : fit.headGap)));
    // At least one second is passed so the wait text never describes a zero wait.
    col.addView(text(Pauses.waitText(Math.max(left, 1000)), fit.bodySp + 1, SUB, medium()),
        lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, dp(fit.level >= 2 ? 6 : 8)));
    timerView = text(mmss(left), fit.timerSp, INK, bold());
    timerView.setContentDescription("Осталось ждать");
    col.addView(timerView, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, dp(fit.level >= 2 ? 6 : 10)));
    View flex = new View(ctx);
    col.addView(flex, new LinearLayout.LayoutParams(1, 0, 1f));
    if (AppLock.bioOn(ctx) && mode != Mode.CHANGE)
      col.addView(bigButton("Войти по " + Bio.label(ctx), true, v -> askBio()),
          lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, dp(fit.blockGap)));
    if (skip != null && mode != Mode.UNLOCK)
      col.addView(linkButton(skip, SUB, v -> finish(false, true)),
          lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, dp(Math.min(6, fit.btnGap))));
  }

  /**
   * A yes here triggers a confirming biometric prompt; only success stores "bio". A failure shows
   * the message below the buttons after a full render, because this screen has no message line.
   */
  private void bioAsk(LinearLayout col) {
    Context ctx = getContext();
    badge(col, R.drawable.kl_ic_finger, SAGE_SOFT, SAGE_DEEP, 80, 40, fit.blockGap + 6);
    col.addView(text("Включить вход " + ("face".equals(Bio.kind(ctx)) ? "по лицу" : "по отпечатку") + "?", fit.headSp - 1, INK, serif()),
        lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, dp(fit.iconK > 0 ? 18 * fit.iconK : fit.headGap)));
    col.addView(text("Приложение будет открываться касанием пальца или взглядом. ПИН останется запасным — если телефон не узнает.", fit.bodySp + 0.5f, SUB, medium()),
        lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, dp(fit.level < 2 ? 10 : 6)));
    View flex = new View(ctx);
    col.addView(flex, new LinearLayout.LayoutParams(1, 0, 1f));
    col.addView(bigButton("Да", true, v -> Bio.ask(act, "Вход по " + Bio.label(act),
        "Подтвердите, чтобы включить", new Bio.Cb() {
          @Override public void ok() { setupDone(true); }
          @Override public void fail(int code, CharSequence m) {
            msg = "Не получилось — можно включить потом в «Безопасности»";
            render();
          }
        })), lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, dp(fit.blockGap)));
    col.addView(bigButton("Позже", false, v -> setupDone(false)),
        lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, dp(fit.btnGap)));
    if (msg != null)
      col.addView(text(msg, 13, SUB, bold()),
          lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, dp(fit.btnGap)));
  }

  /**
   * orphan means no user key is stored; has means a bot or e-mail channel is known. With no
   * channel for a known user, the copy and the only button point to logging out.
   */
  private void recChoose(LinearLayout col) {
    Context ctx = getContext();
    col.addView(text("Восстановить доступ", fit.headSp, INK, serif()), lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, dp(fit.blockGap + 2)));
    String bot = LockStore.str(ctx, "recBot");
    String email = LockStore.str(ctx, "recEmail");
    boolean orphan = LockStore.str(ctx, "userKey").isEmpty();
    boolean has = !bot.isEmpty() || !email.isEmpty();
    String copy = !has && !orphan
        ? "Бот и почта в аккаунте не подключены — код прислать некуда. Выйдите из аккаунта и войдите заново по паролю."
        : "Пришлём код из 6 цифр. Введите его — и задайте новый ПИН. Нужен интернет.";
    col.addView(text(copy, fit.bodySp + 0.5f, SUB, medium()),
        lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, dp(fit.level >= 2 ? 6 : 10)));
    msgView = text("", 13.5f, CORAL_INK, bold());
    col.addView(msgView, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, dp(fit.level >= 2 ? 8 : 12)));
    setMsgView();
    View flex = new View(ctx);
    col.addView(flex, new LinearLayout.LayoutParams(1, 0, 1f));
    int gp = dp(fit.level < 2 ? 20 : 12);
    if (!bot.isEmpty())
      col.addView(bigButton("Код в " + bot, true, v -> sendCode("bot")),
          lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, gp));
    // The e-mail button is primary only when there is no bot button above it.
    if (!email.isEmpty())
      col.addView(bigButton("Код на почту " + email, bot.isEmpty(), v -> sendCode("email")),
          lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, bot.isEmpty() ? gp : dp(fit.btnGap)));
    // Shows a connection hint at once and asks AppLock to refresh, which may fill in the stored
    // channels.
    if (orphan)
      col.addView(bigButton("Проверить ещё раз", true, v -> {
        msg = "Нет связи с service.example — проверьте интернет";
        msgErr = true;
        updateMsg();
        AppLock.refresh(act, true);
      }), lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, gp));
    if (!orphan && !has)
      col.addView(bigButton("Выйти из аккаунта", true, v -> AppLock.logout(this)),
          lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, gp));
    col.addView(linkButton("Назад", SUB, v -> go(recBack)),
        lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, dp(Math.min(8, fit.btnGap + 2))));
  }

  /**
   * recoverStart returns an array: slot 0 holds the error message or null, slot 1 the destination
   * label. On success the send time and destination are kept and the code screen opens.
   */
  private void sendCode(String channel) {
    if (busy) return;
    busy = true;
    msg = "Отправляем код…";
    msgErr = false;
    updateMsg();
    Context app = act.getApplicationContext();
    AppLock.IO.execute(() -> {
      String[] r = AppLock.recoverStart(app, channel);
      AppLock.MAIN.post(() -> {
        busy = false;
        if (finished) return;
        if (r[0] == null) {
          sentTo = r[1];
          codeSentAt = System.currentTimeMillis();
          go(Step.REC_CODE);
        } else {
          msg = r[0];
          msgErr = true;
          updateMsg();
        }
      });
    });
  }

  // ═════════════════════════════════════════════════════════════
  // КОНТРОЛЬНЫЙ ВОПРОС — восстановление без бота и почты.
  // ═════════════════════════════════════════════════════════════

  private boolean isQ() { return step == Step.Q_ASK || step == Step.Q_OWNER || step == Step.Q_WAIT; }

  /**
   * The single place where the field's text reaches qDraft; render() and submitAnswer depend on
   * it.
   */
  private void saveDraft() {
    if (qInput == null) return;
    Editable t = qInput.getText();
    qDraft = t != null ? t.toString() : "";
  }

  /**
   * Failures from the input service are ignored; hiding the keyboard is a best effort.
   */
  private void hideKeyboard() {
    try {
      InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
      if (imm != null) imm.hideSoftInputFromWindow(getWindowToken(), 0);
    } catch (Exception ignored) {}
  }

  /**
   * Uses LockStore.elapsed(), the same clock as qStartPause, and never returns a negative value.
   */
  private long qPauseLeft() {
    if (qPauseEnd <= 0) return 0;
    long left = qPauseEnd - LockStore.elapsed();
    return left > 0 ? left : 0;
  }

  /** Пауза на sec секунд (от 1 до 900). */
  private void qStartPause(int sec, boolean afterBad) {
    long ms = Math.max(1, Math.min(sec, 900)) * 1000L;
    qPauseEnd = LockStore.elapsed() + ms;
    qPauseAfterBad = afterBad;
    clearAnswer();
  }

  /**
   * Called from onTick on Q_ASK. When the pause ends, a missing question is loaded again,
   * otherwise the screen is rebuilt with the field enabled; while it runs, the message line shows
   * the remaining wait.
   */
  private void qTick() {
    long left = qPauseLeft();
    if (left <= 0) {
      qPauseEnd = 0;
      if (qText == null) loadQuestion(); else { msg = null; render(); }
      return;
    }
    if (msgView != null) msgView.setText(PinQuestion.waitText(qPauseAfterBad, left));
    postDelayed(tick, 1000);
  }

  /** Сообщение формы; err=true — красным, с красной рамкой поля. */
  private void qSay(String message, boolean err) {
    msg = message;
    msgErr = err;
    if (msgView == null) { render(); return; }
    msgView.setText(message != null ? message : "");
    msgView.setTextColor(err ? CORAL_INK : SUB);
    msgView.setVisibility(message != null ? VISIBLE : GONE);
    if (qInput != null) qInput.setBackground(field(err && message != null));
  }

  /**
   * Routes an error to the current screen: the PIN screen keeps its keypad and shows it under the
   * dots, question screens use qSay, and other steps rebuild with the message.
   */
  private void qFail(String text) {
    if (step == Step.ENTER) { msg = text; msgErr = true; updateMsg(); return; }
    if (isQ()) { qSay(text, true); return; }
    msg = text; msgErr = true; render();
  }

  private void shakeInput() {
    performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
    if (qInput != null)
      ObjectAnimator.ofFloat(qInput, "translationX", 0, dp(10), -dp(8), dp(6), -dp(4), 0).setDuration(320).start();
  }

  /** «Забыли ПИН?» */
  private void startForgot() {
    if (busy || finished) return;
    String askId = LockStore.str(act, "qAskId");
    long at = LockStore.num(act, "qAskAt");
    long now = System.currentTimeMillis();
    if (PinQuestion.okId(askId) && at > 0 && now >= at && now - at < PinQuestion.ASK_TTL_MS) {
      qAskId = askId;
      qWait = "new";
      qNotified = -1;
      go(Step.Q_WAIT);
      startPoll(0);
      return;
    }
    loadQuestion();
  }

  /**
   * Shows a progress message on ENTER or a question screen, fetches the question on AppLock.IO and
   * hands the reply to onQuestion on the main thread.
   */
  private void loadQuestion() {
    if (finished) return;
    busy = true;
    if (step == Step.ENTER) { msg = "Проверяем…"; msgErr = false; updateMsg(); }
    else if (isQ()) qSay("Проверяем…", false);
    Context app = act.getApplicationContext();
    AppLock.IO.execute(() -> {
      LockApi.Res r = PinQuestion.recover(app, "question");
      AppLock.MAIN.post(() -> { busy = false; if (finished) return; onQuestion(r); });
    });
  }

  /**
   * Code 0 means no answer came back. The owner flag is stored as 1 or 2, and the footer hint
   * reads 1 as the owner.
   */
  private void onQuestion(LockApi.Res r) {
    if (r.code == 0) { qFail("Нет соединения с service.example — проверьте интернет."); return; }
    JSONObject j = r.json;
    if (j != null && j.has("owner")) {
      qOwner = j.optBoolean("owner", false);
      LockStore.put(act, "qOwner", qOwner ? 1 : 2);
    }
    if (r.ok()) {
      String q = PinQuestion.cleanQuestion(j.optString("question", ""));
      if (q.isEmpty()) { qOnlyOwner("none"); return; }
      // A question without final punctuation gets a question mark: one without an end mark gets
      // "?", while one already ending in "?", ".", "!" or "…" is left as is.
      qText = q.matches("(?s).*[?.!…]$") ? q : q + "?";
      qPauseEnd = 0; // вопрос пришёл — паузы нет
      go(Step.Q_ASK);
      return;
    }
    switch (r.error()) {
      case "paused":
        // A pause without a question still opens Q_ASK, and the card then shows the "too many
        // answers" title without a field; when qTick sees the pause end with no question, it loads
        // it again.
        qStartPause(j != null ? j.optInt("pauseSec", 30) : 30, false);
        go(Step.Q_ASK);
        return;
      case "closed":
      case "off":
      case "none":
        qText = null;
        qOnlyOwner(r.error());
        return;
      case "session_mode":
        qFail("Открыт демо-режим или просмотр — выйдите из него.");
        return;
      case "auth":
        qFail("Вход в кабинет истёк — выйдите и войдите заново по паролю.");
        return;
      case "rate":
        qFail("Слишком часто — подождите несколько минут.");
        return;
      // Any other error falls back to code recovery, with back leading to ENTER.
      default:
        recBack = Step.ENTER;
        go(Step.REC_CHOOSE);
    }
  }

  /**
   * Owners recover with a code; everyone else sees the screen that asks the owner, with the reason
   * choosing its text.
   */
  private void qOnlyOwner(String reason) {
    qReason = reason;
    if (qOwner) {
      recBack = Step.ENTER;
      go(Step.REC_CHOOSE);
    } else {
      go(Step.Q_OWNER);
    }
  }

  /**
   * Ignored while busy, outside Q_ASK, without a question or during a pause. The answer is read
   * through saveDraft, trimmed, and an empty one is rejected with a shake before any request.
   */
  private void submitAnswer() {
    if (busy || finished || step != Step.Q_ASK || qText == null || qPauseLeft() > 0) return;
    saveDraft();
    String a = qDraft.trim();
    if (a.isEmpty()) { qSay("Впишите ответ", true); shakeInput(); return; }
    busy = true;
    qSay("Проверяем…", false);
    hideKeyboard();
    Context app = act.getApplicationContext();
    AppLock.IO.execute(() -> {
      LockApi.Res r = PinQuestion.recover(app, "answer", "answer", a);
      AppLock.MAIN.post(() -> { busy = false; if (!finished) onAnswer(r); });
    });
  }

  /**
   * Code 0 means no answer came back, and ok() means the answer was accepted.
   */
  private void onAnswer(LockApi.Res r) {
    if (r.code == 0) { qSay("Нет соединения с service.example — проверьте интернет.", true); return; }
    if (r.ok()) { recovered(); return; }
    JSONObject j = r.json;
    String err = r.error();
    // "bad" comes with the attempts left and a pause length. No attempts left plus a pause starts
    // the countdown; otherwise badText describes what remains.
    if ("bad".equals(err)) {
      int left = j != null ? j.optInt("left", 0) : 0;
      int psec = j != null ? j.optInt("pauseSec", 0) : 0;
      shakeInput();
      if (left <= 0 && psec > 0) {
        qStartPause(psec, true);
        msg = null;
        render();
        return;
      }
      qSay(PinQuestion.badText(left, psec), true);
      return;
    }
    if ("paused".equals(err)) {
      qStartPause(j != null ? j.optInt("pauseSec", 30) : 30, true);
      msg = null;
      render();
      return;
    }
    if ("closed".equals(err) || "none".equals(err) || "off".equals(err)) {
      qText = null;
      qOnlyOwner(err);
      return;
    }
    if ("auth".equals(err)) {
      qSay("Вход в кабинет истёк — выйдите и войдите заново по паролю.", true);
      return;
    }
    // Status 429 gets the "too often" text; everything else asks to try again.
    qSay(r.code == 429 ? "Слишком часто — подождите несколько минут."
        : "Не получилось проверить — попробуйте ещё раз.", true);
  }

  /** Доступ восстановлен ответом на вопрос или разрешением владелицы: «Назад» ведёт к вводу ПИН. */
  private boolean viaQuestion;

  /**
   * Drops any stored owner request so that startForgot cannot resume it, then goes to the new-PIN
   * step.
   */
  private void recovered() {
    AppLock.resetFails(act);
    clearAsk();
    qText = null;
    qPauseEnd = 0;
    viaQuestion = true;
    go(Step.REC_NEW);
  }

  /**
   * A reply counts as success only when it is ok and carries an id PinQuestion.okId accepts. The
   * id and wall-clock time are stored so startForgot can resume after a restart, and the first
   * poll comes after 4 s.
   */
  private void askOwner() {
    if (busy || finished) return;
    busy = true;
    qSay("Отправляем просьбу…", false);
    Context app = act.getApplicationContext();
    AppLock.IO.execute(() -> {
      LockApi.Res a = PinQuestion.recover(app, "ask-owner");
      AppLock.MAIN.post(() -> {
        busy = false;
        if (finished) return;
        if (a.code == 0) { qSay("Нет соединения с service.example — проверьте интернет.", true); return; }
        String askId = a.ok() ? a.json.optString("askId", "") : "";
        if (a.ok() && PinQuestion.okId(askId)) {
          qAskId = askId;
          qNotified = a.json.optInt("notified", -1);
          qWait = "new";
          LockStore.putAll(app, "qAskId", askId, "qAskAt", System.currentTimeMillis());
          go(Step.Q_WAIT);
          startPoll(PinQuestion.POLL_MS);
          return;
        }
        switch (a.error()) {
          case "owner":
            // Просит сама владелица — ей доступно восстановление кодом.
            qOwner = true;
            LockStore.put(app, "qOwner", 1);
            // Back from the code screen returns to the question when one was loaded.
            recBack = qText != null ? Step.Q_ASK : Step.ENTER;
            go(Step.REC_CHOOSE);
            return;
          case "no_salon":
            qSay("Вы не в команде точки — разрешить некому. Выйдите и войдите заново по паролю.", true);
            return;
          case "rate":
            qSay("Просьба уже отправлена недавно — подождите 10 минут и попросите снова.", true);
            return;
          case "auth":
            qSay("Вход в кабинет истёк — выйдите и войдите заново по паролю.", true);
            return;
          default:
            qSay("Не получилось отправить просьбу — попробуйте позже.", true);
        }
      });
    });
  }

  // ───── ждём разрешения ─────

  private void startPoll(long after) {
    qGen++;
    removeCallbacks(qPoll);
    postDelayed(qPoll, after);
  }

  /**
   * Captures the generation and request id before the network call; the reply is applied only if
   * neither changed, the view is open and still waiting.
   */
  private void askPoll() {
    if (finished || step != Step.Q_WAIT || qAskId == null || !"new".equals(qWait)) return;
    final int gen = qGen;
    final String id = qAskId;
    Context app = act.getApplicationContext();
    AppLock.IO.execute(() -> {
      LockApi.Res r = PinQuestion.recover(app, "ask-status", "askId", id);
      AppLock.MAIN.post(() -> {
        if (finished || gen != qGen || step != Step.Q_WAIT || !id.equals(qAskId)) return;
        // Нет сети, 5xx или 429 — это не ответ, спросим ещё раз позже.
        if (r.code == 0 || r.code >= 500 || r.code == 429) {
          qSay("Нет связи с service.example — проверим ещё раз", true);
          removeCallbacks(qPoll);
          postDelayed(qPoll, PinQuestion.POLL_MS);
          return;
        }
        String status = r.ok() ? r.json.optString("status", "") : "";
        // "used" is treated like approval, so a request already consumed still leads to the
        // new-PIN step.
        if ("approved".equals(status) || "used".equals(status)) { recovered(); return; }
        if ("new".equals(status)) {
          if (msg != null) qSay(null, false);
          removeCallbacks(qPoll);
          postDelayed(qPoll, PinQuestion.POLL_MS);
          return;
        }
        // Any other outcome, including a non-ok reply whose status reads as empty, ends the
        // request locally and shows the expired variant; only "rejected" gets the refusal screen.
        clearAsk();
        // «rejected» — отказ, любой другой статус — просьба истекла.
        qWait = "rejected".equals(status) ? "rejected" : "expired";
        msg = null;
        render();
      });
    });
  }

  /**
   * Clears the request locally and bumps the generation first, so the screen does not wait on the
   * server. The cancel call runs in the background and its result is ignored.
   */
  private void cancelAsk() {
    String id = qAskId;
    clearAsk();
    qGen++;
    if (id != null) {
      Context app = act.getApplicationContext();
      AppLock.IO.execute(() -> PinQuestion.recover(app, "ask-cancel", "askId", id));
    }
    go(qText != null ? Step.Q_ASK : Step.ENTER);
  }

  /**
   * Writing an empty id and 0 time makes startForgot's check fail, so a later "forgot" starts
   * fresh.
   */
  private void clearAsk() {
    qAskId = null;
    removeCallbacks(qPoll);
    LockStore.putAll(act, "qAskId", "", "qAskAt", 0);
  }

  // ───── контрольный вопрос: экраны ─────

  private void renderQ() {
    final int w = availW();
    final int h = availH();
    lastW = w;
    lastH = h;
    fit = LockFit.level(0); // экраны вопроса прокручиваются, подгонка по высоте не нужна
    dotsRow = null;
    msgView = null;
    timerView = null;
    okKey = null;
    ScrollView scroll = new ScrollView(getContext());
    scroll.setFillViewport(true);
    scroll.setVerticalScrollBarEnabled(false);
    scroll.setOverScrollMode(OVER_SCROLL_NEVER);
    LinearLayout col = new LinearLayout(getContext());
    col.setOrientation(LinearLayout.VERTICAL);
    col.setGravity(step == Step.Q_WAIT ? Gravity.CENTER_HORIZONTAL : Gravity.START);
    int pad = dp(w / density() < 360 ? 16 : 22);
    col.setPadding(pad, dp(6), pad, dp(16));
    switch (step) {
      case Q_ASK: buildQAsk(col); break;
      case Q_OWNER: buildQOwner(col); break;
      default: buildQWait(col);
    }
    FrameLayout.LayoutParams sp = new FrameLayout.LayoutParams(Math.min(w, dp(440)), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL);
    scroll.addView(col, sp);
    addView(scroll, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    content = scroll;
    // The pause countdown is driven by the shared tick, restarted here after render() removed it.
    if (step == Step.Q_ASK && qPauseEnd > 0) postDelayed(tick, 1000);
  }

  private TextView lt(CharSequence s, float sp, int color, Typeface tf) {
    TextView v = text(s, sp, color, tf);
    v.setGravity(Gravity.START);
    return v;
  }

  private GradientDrawable field(boolean err) {
    GradientDrawable d = round(Color.WHITE, dp(16));
    d.setStroke(dp(2), err ? CORAL_INK : 0xFFD9D1C2);
    return d;
  }

  /**
   * Clicks are dropped while a request is running, so a double tap cannot send twice.
   */
  private View qButton(String s, boolean primary, int iconRes, View.OnClickListener l) {
    LinearLayout row = new LinearLayout(getContext());
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(Gravity.CENTER);
    GradientDrawable bg = round(primary ? SAGE_DEEP : Color.WHITE, dp(18));
    if (!primary) bg.setStroke(dp(1), LINE);
    row.setBackground(bg);
    if (primary) row.setElevation(dp(3));
    row.setMinimumHeight(dp(56));
    row.setPadding(dp(16), dp(14), dp(16), dp(14));
    if (iconRes != 0) row.addView(icon(iconRes, primary ? Color.WHITE : INK, 20));
    TextView t = text(s, 16, primary ? Color.WHITE : INK, bold());
    LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    tp.leftMargin = iconRes != 0 ? dp(10) : 0;
    row.addView(t, tp);
    row.setClickable(true);
    row.setFocusable(true);
    row.setContentDescription(s);
    row.setOnClickListener(v -> { if (!busy) l.onClick(v); });
    return row;
  }

  /** Строка «К вводу ПИН» (если withBack) и карточка пользователя с ролью и точкой. */
  private void qTop(LinearLayout col, boolean withBack) {
    Context ctx = getContext();
    if (withBack) {
      LinearLayout back = new LinearLayout(ctx);
      back.setOrientation(LinearLayout.HORIZONTAL);
      back.setGravity(Gravity.CENTER_VERTICAL);
      back.addView(icon(R.drawable.kl_ic_back, SUB, 22));
      TextView bt = text("К вводу ПИН", 16.5f, SUB, bold());
      LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      bp.leftMargin = dp(6);
      back.addView(bt, bp);
      back.setPadding(dp(2), dp(10), dp(12), dp(10));
      back.setMinimumHeight(dp(44));
      back.setClickable(true);
      back.setFocusable(true);
      back.setContentDescription("К вводу ПИН");
      back.setOnClickListener(v -> { if (!busy) onBack(); });
      col.addView(back, lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0));
    }
    String name = LockStore.str(ctx, "name");
    if (name.isEmpty()) return;
    LinearLayout me = new LinearLayout(ctx);
    me.setOrientation(LinearLayout.HORIZONTAL);
    me.setGravity(Gravity.CENTER_VERTICAL);
    int aw = dp(48);
    String initials = LockStore.str(ctx, "initials");
    TextView ini = text(initials.isEmpty() ? "•" : initials, 16, Color.WHITE, serif());
    ini.setGravity(Gravity.CENTER);
    ini.setBackground(round(SAGE, aw / 2f));
    me.addView(ini, new LinearLayout.LayoutParams(aw, aw));
    LinearLayout col2 = new LinearLayout(ctx);
    col2.setOrientation(LinearLayout.VERTICAL);
    TextView nm = lt(name, 17, INK, bold());
    nm.setSingleLine(true);
    nm.setEllipsize(TextUtils.TruncateAt.END);
    col2.addView(nm, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0));
    String role = LockStore.str(ctx, "role");
    String place = LockStore.str(ctx, "place");
    // Role and place are joined with a middle dot only when both exist; a role alone or a place
    // alone is shown by itself.
    String sub = role + (!role.isEmpty() && !place.isEmpty() ? " · " : "") + place;
    if (!sub.isEmpty()) {
      TextView st = lt(sub, 13.5f, SUB, medium());
      st.setSingleLine(true);
      st.setEllipsize(TextUtils.TruncateAt.END);
      col2.addView(st, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, dp(3)));
    }
    LinearLayout.LayoutParams cp2 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
    cp2.leftMargin = dp(12);
    me.addView(col2, cp2);
    col.addView(me, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, dp(withBack ? 8 : 18)));
  }

  /**
   * During a pause the field and the check button are disabled, and the message line shows the
   * remaining wait instead of msg. Without a question only the card title and the message are
   * shown.
   */
  private void buildQAsk(LinearLayout col) {
    Context ctx = getContext();
    qTop(col, true);
    col.addView(lt("Забыли ПИН?", 32, INK, serif()), lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, dp(16)));
    col.addView(lt("Ответьте на свой контрольный вопрос — и зададите новый ПИН.", 15.5f, SUB, medium()),
        lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, dp(8)));
    boolean wait = qPauseLeft() > 0;
    LinearLayout card = new LinearLayout(ctx);
    card.setOrientation(LinearLayout.VERTICAL);
    GradientDrawable bg = round(Color.WHITE, dp(22));
    bg.setStroke(dp(1), LINE);
    card.setBackground(bg);
    card.setPadding(dp(18), dp(18), dp(18), dp(18));
    card.addView(lt(qText != null ? qText : "Слишком много неверных ответов", 23, INK, serif()),
        lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0));
    if (qText != null) {
      qInput = new EditText(ctx);
      qInput.setText(qDraft);
      qInput.setSelection(qInput.getText() != null ? qInput.getText().length() : 0);
      qInput.setSingleLine(true);
      qInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
      // The field turns off suggestions and personalised keyboard learning, takes at most 80
      // characters and submits on the done or go action.
      qInput.setImeOptions(EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING | EditorInfo.IME_ACTION_DONE);
      qInput.setFilters(new InputFilter[] {new InputFilter.LengthFilter(80)});
      qInput.setHint("Ваш ответ");
      qInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17 * LockFit.fontScale(sysScale(), 1.3f));
      qInput.setTextColor(INK);
      qInput.setHintTextColor(MUTED);
      qInput.setTypeface(bold());
      qInput.setBackground(field(msg != null && msgErr && !wait));
      qInput.setPadding(dp(16), dp(14), dp(16), dp(14));
      qInput.setEnabled(!wait);
      qInput.setContentDescription("Ответ на контрольный вопрос");
      qInput.setOnEditorActionListener((tv, actionId, e) -> {
        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO) {
          submitAnswer();
          return true;
        }
        return false;
      });
      card.addView(qInput, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, dp(14)));
    }
    String shown = wait ? PinQuestion.waitText(qPauseAfterBad, qPauseLeft()) : msg;
    msgView = lt(shown != null ? shown : "", 13.5f, !wait && !msgErr ? SUB : CORAL_INK, bold());
    msgView.setVisibility(shown != null ? VISIBLE : GONE);
    card.addView(msgView, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, dp(10)));
    if (qText != null) {
      View check = qButton("Проверить", true, 0, v -> submitAnswer());
      check.setEnabled(!wait);
      check.setAlpha(wait ? 0.5f : 1f);
      card.addView(check, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, dp(12)));
    }
    col.addView(card, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, dp(18)));
    View flex = new View(ctx);
    col.addView(flex, new LinearLayout.LayoutParams(1, 0, 1f));
    // Owners get code recovery from here, with back returning to the question; others send a
    // request to the owner.
    if (qOwner)
      col.addView(qButton("Не помню ответ — прислать код", false, R.drawable.kl_ic_send, v -> {
        recBack = Step.Q_ASK;
        go(Step.REC_CHOOSE);
      }), lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, dp(20)));
    else
      col.addView(qButton("Не помню ответ — попросить владелицу", false, R.drawable.kl_ic_send, v -> askOwner()),
          lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, dp(20)));
  }

  /**
   * The reason stored by qOnlyOwner picks the explanation: "closed" for too many wrong answers,
   * "off" for a disabled question, anything else for a question that was never set.
   */
  private void buildQOwner(LinearLayout col) {
    Context ctx = getContext();
    qTop(col, true);
    col.addView(lt("Забыли ПИН?", 32, INK, serif()), lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, dp(16)));
    String why = "closed".equals(qReason)
        ? "Слишком много неверных ответов — контрольный вопрос больше не принимается. Новый ПИН может разрешить владелица."
        : "off".equals(qReason)
        ? "Контрольный вопрос в точке выключен. Новый ПИН может разрешить владелица — отправим ей просьбу."
        : "Контрольный вопрос не задан. Новый ПИН может разрешить владелица — отправим ей просьбу.";
    col.addView(lt(why, 15.5f, SUB, medium()), lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, dp(8)));
    msgView = lt(msg != null ? msg : "", 13.5f, msgErr ? CORAL_INK : SUB, bold());
    msgView.setVisibility(msg != null ? VISIBLE : GONE);
    col.addView(msgView, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, dp(12)));
    View flex = new View(ctx);
    col.addView(flex, new LinearLayout.LayoutParams(1, 0, 1f));
    col.addView(qButton("Попросить владелицу", true, R.drawable.kl_ic_send, v -> askOwner()),
        lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, dp(20)));
    col.addView(linkButton("Выйти и войти заново по паролю", MUTED, v -> AppLock.logout(this)),
        lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, dp(6)));
  }

  /**
   * Three variants from qWait: waiting offers cancel; rejected offers the PIN screen and logout;
   * expired offers a new request or the PIN screen.
   */
  private void buildQWait(LinearLayout col) {
    Context ctx = getContext();
    qTop(col, false);
    boolean waiting = "new".equals(qWait);
    boolean rejected = "rejected".equals(qWait);
    View flex = new View(ctx);
    col.addView(flex, new LinearLayout.LayoutParams(1, 0, 1f));
    if (rejected) {
      badge(col, R.drawable.kl_ic_x, CORAL_SOFT, CORAL_INK, 72, 32, 20);
    } else {
      badge(col, R.drawable.kl_ic_clock, waiting ? OCHRE_SOFT : TRACK, waiting ? OCHRE_INK : SUB, 72, 34, 20);
    }
    col.addView(text(waiting ? "Ждём ответа владелицы" : (rejected ? "Владелица не разрешила" : "Просьба больше не действует"),
        28, INK, serif()), lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, dp(16)));
    String copy = waiting
        ? (qNotified == 0
        ? "Попросили разрешить новый ПИН. Как только владелица нажмёт «Разрешить», здесь откроется ввод нового ПИН. Уведомление пока никому не дошло — позвоните владелице."
        : "Попросили разрешить новый ПИН. Как только владелица нажмёт «Разрешить», здесь откроется ввод нового ПИН.")
        : (rejected ? "Спросите её лично — или попробуйте позже." : "Ответа не было — попросите ещё раз.");
    col.addView(text(copy, 15.5f, SUB, medium()), lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, dp(8)));
    msgView = text(msg != null ? msg : "", 13.5f, msgErr ? CORAL_INK : SUB, bold());
    msgView.setVisibility(msg != null ? VISIBLE : GONE);
    col.addView(msgView, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, dp(10)));
    View flex2 = new View(ctx);
    col.addView(flex2, new LinearLayout.LayoutParams(1, 0, 1f));
    if (waiting) {
      col.addView(qButton("Отменить", false, 0, v -> cancelAsk()),
          lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, dp(20)));
    } else if (rejected) {
      col.addView(qButton("К вводу ПИН", true, 0, v -> go(Step.ENTER)),
          lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, dp(20)));
      col.addView(linkButton("Выйти и войти заново по паролю", MUTED, v -> AppLock.logout(this)),
          lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, dp(6)));
    } else {
      col.addView(qButton("Попросить ещё раз", true, R.drawable.kl_ic_send, v -> askOwner()),
          lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, dp(20)));
      col.addView(qButton("К вводу ПИН", false, 0, v -> go(Step.ENTER)),
          lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, dp(10)));
    }
  }

}
