/*
 * Builds and shows a floating card over other apps for a phone call. The card describes either a
 * known client from a JSON record or a number that is not in the list. show and preview post work
 * to the main thread. There attach removes any earlier window and builds the card at compression
 * levels 0 to LAST until its measured height fits the free screen band; if even the last level
 * does not fit, it scales that level down. The static fields root, lp, minY, maxY and shownFor
 * describe the one window on screen, and they are only changed on the main thread through
 * Calls.MAIN posts or view callbacks. The header row lets the user drag the window up and down,
 * and the footer buttons hide it before opening a path or reporting spam.
 */
package ru.elletix.app.calls;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.os.Build;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.elletix.app.R;
import ru.elletix.app.lock.AppLock;

/**
 * Плашка поверх других окон со сведениями о звонящем номере.
 */
public final class Overlay {

    // Последняя ступень ужатия карточки.
    static final int LAST = 3;
    /**
     * Phone number given to the known-client demo card, which formats it only when the demo record
     * has no name.
     */
    private static final String PREVIEW_PHONE = "79000004712";


    /**
     * The FrameLayout currently added to the WindowManager, or null when nothing is shown; hide
     * uses this view's own context to reach the window service.
     */
    private static View root;
    /**
     * Layout params of the shown window. The drag listener changes y in place and applies them
     * again, so this object must stay the one that was passed to addView.
     */
    private static WindowManager.LayoutParams lp;
    // Границы перетаскивания, пересчитанные на каждый показ.
    private static int minY;
    /**
     * Lowest allowed top offset; attach sets it to at least minY, so the clamp in the drag
     * listener can never invert.
     */
    private static int maxY;
    /** localId карточки, которая сейчас показана. */
    private static String shownFor;


    /**
     * Holds only static state and helpers, so it is never instantiated.
     */
    private Overlay() { }

    /**
     * Checked before any window is added; attach checks it again on the main thread just before
     * adding the window.
     */
    static boolean can(Context ctx) {
        return Settings.canDrawOverlays(ctx);
    }

    /** Собрать и показать карточку звонка — на главном потоке. */
    static void show(Context ctx, Tracker.CallInfo c) {
        // The posted task and every listener on the card keep the application context rather than
        // the caller's context.
        Context a = ctx.getApplicationContext();
        Calls.MAIN.post(() -> {
            // Views are built from the font-capped context, while attach receives the plain
            // application context for window-service and screen-size work.
            Context c2 = capped(a);
            // The Maker picks the client card when c.card is present and the new-number card
            // otherwise; c.localId becomes shownFor once the window has been added.
            attach(a, level -> c.card != null
                    ? known(c2, c.card, c.phone, c.localId, level)
                    : unknown(c2, c.phone, c.localId, level), c.localId);
        });
    }

    /**
     * Показать демо-карточку на 20 секунд.
     *
     * @param known true — карточка известной клиентки, false — нового номера.
     * @return false, если нет права рисовать поверх других окон.
     */
    static boolean preview(Context ctx, boolean known) {
        Context a = ctx.getApplicationContext();
        // The permission check runs on the calling thread, so the caller gets false at once; the
        // card itself is built later on the main thread.
        if (!can(a)) return false;
        Calls.MAIN.post(() -> {
            Context c = capped(a);
            // One demo record is built per preview and reused for every compression level that
            // attach tries.
            JSONObject client = demo();
            // The local id "preview" turns off FLAG_SECURE and the lock check, and it turns every
            // button into a plain close.
            attach(a, level -> known
                    ? known(c, client, PREVIEW_PHONE, "preview", level)
                    : unknown(c, "79123456780", "preview", level), "preview");
            // The auto-hide goes through hideFor, so a real call card shown within the 20000 ms is
            // not removed by this timer.
            Calls.MAIN.postDelayed(() -> hideFor("preview"), 20000);
        });
        return true;
    }

    /** Спрятать плашку. */
    static void hide() {
        // Posting keeps removal in order behind any pending show. An exception from removeView is
        // swallowed.
        Calls.MAIN.post(() -> {
            if (root == null) return;
            try {
                ((WindowManager) root.getContext().getSystemService(Context.WINDOW_SERVICE))
                        .removeView(root);
            } catch (Exception ignored) { }
            // The state is cleared even if removeView threw, so a later show never tries to remove
            // this view again.
            root = null;
            shownFor = null;
        });
    }

    /** Спрятать, только если показана карточка именно этого localId. */
    static void hideFor(String localId) {
        // shownFor is read inside the posted task, not at call time. hide then posts once more, so
        // the actual removal happens one queue step later.
        Calls.MAIN.post(() -> {
            if (localId != null && localId.equals(shownFor)) hide();
        });
    }

    /** Контекст с масштабом шрифта не крупнее 1.3. */
    static Context capped(Context ctx) {
        Configuration cfg = ctx.getResources().getConfiguration();
        // Written as a negated comparison, so a scale at or below 1.3 (and NaN) returns the
        // context unchanged. For example, 1.15 stays as is and 2.0 becomes 1.3.
        if (!(cfg.fontScale > 1.3f)) return ctx;
        // Works on a copy, so the Configuration held by the original resources is left unchanged.
        Configuration c = new Configuration(cfg);
        c.fontScale = 1.3f;
        return ctx.createConfigurationContext(c);
    }

    /** {ширина, высота, левый выступ, верхний выступ, правый выступ, нижний выступ} в пикселях. */
    static int[] screen(Context ctx, WindowManager wm) {
        // Display-metric size, used below API 30 or when the window-metrics call throws.
        int w = ctx.getResources().getDisplayMetrics().widthPixels;
        int h = ctx.getResources().getDisplayMetrics().heightPixels;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                WindowMetrics wmx = wm.getCurrentWindowMetrics();
                // Insets are taken while ignoring visibility, so bars hidden in a full-screen app
                // still reserve their space; system bars and display cutout are combined.
                Insets bars = wmx.getWindowInsets().getInsetsIgnoringVisibility(
                        WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                return new int[] { wmx.getBounds().width(), wmx.getBounds().height(),
                        bars.left, bars.top, bars.right, bars.bottom };
            } catch (Exception ignored) { }
        }
        // The fallback assumes the only inset is the status bar at the top.
        return new int[] { w, h, 0, statusBar(ctx), 0, 0 };
    }

    private static int statusBar(Context ctx) {
        // Looks up the platform's status bar height by resource name, and uses 24dp when that
        // resource is not found.
        int id = ctx.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? ctx.getResources().getDimensionPixelSize(id) : Ui.dp(ctx, 24);
    }

    /** Высота раскладки при заданной ширине. */
    private static int natural(View view, int width) {
        // The width is EXACTLY and the height is UNSPECIFIED, so the result is the height the
        // content wants at that width. Every child is left measured, which cut relies on later.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return view.getMeasuredHeight();
    }

    /**
     * Builds a fresh view tree for compression level 0 to LAST. It is called once per attempted
     * level, and higher levels give smaller content.
     */
    interface Maker { View card(int level); }

    /**
     * Собрать карточку и показать окно. Если карточка не влезает по высоте, берутся всё более
     * сжатые ступени; не влезла и последняя — карточка масштабируется целиком.
     */
    private static void attach(Context ctx, Maker maker, String localId) {
        // Any earlier window is removed before the permission check, so a new call always clears
        // the old card even when the new one cannot be shown.
        if (root != null) {
            try {
                ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE)).removeView(root);
            } catch (Exception ignored) { }
            root = null;
        }
        if (!can(ctx)) return;

        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        int[] sc = screen(ctx, wm);
        int screenW = sc[0], screenH = sc[1];

        // Window width is the screen width minus the side insets, capped at 480dp. For example,
        // 1080px at density 3 gives min(1080, 1440) = 1080.
        int w = Math.min(screenW - sc[2] - sc[4], Ui.dp(ctx, 480));
        int sides = Ui.dp(ctx, 12);
        int topPad = Ui.dp(ctx, 8);
        int bottomPad = Ui.dp(ctx, 20);
        int contentW = w - 2 * sides;
        int free = screenH - sc[3] - sc[5];
        // В портретной ориентации плашка занимает не больше 62% свободной высоты.
        int band = screenH >= screenW ? Math.round(free * 0.62f) : free;
        // Height budget for the card itself. For example, with screenH 2400, top inset 100 and
        // bottom inset 50: free = 2250, portrait band = round(2250 × 0.62) = 1395, and at density
        // 3, available = 1395 − 24 − 60 = 1311.
        int available = band - topPad - bottomPad;

        View card = null;
        int natural = 0;
        // Tries the roomiest level first and stops at the first card that fits. If none fits, card
        // and natural are left from level LAST.
        for (int level = 0; level <= LAST; level++) {
            card = maker.card(level);
            // Buttons are adjusted before measuring, because two-line labels and smaller text
            // change the card's height.
            fitButtons(card, contentW);
            natural = natural(card, contentW);
            if (natural <= available) break;
        }

        FrameLayout root = new FrameLayout(ctx);
        root.setPadding(sides, topPad, sides, bottomPad);
        // Иначе тень карточки обрезалась бы по отступам.
        root.setClipToPadding(false);
        boolean scaled = false;
        // Scales only when there is a positive budget. For example, natural 1500 and available
        // 1311 give s ≈ 0.874. With available ≤ 0, the card keeps its natural size.
        if (natural > available && available > 0) {
            float s = (float) available / natural;
            // The pivot is the top centre, so the card shrinks upward toward the top padding and
            // stays centred in contentW.
            card.setPivotX(contentW / 2f);
            card.setPivotY(0);
            card.setScaleX(s);
            card.setScaleY(s);
            scaled = true;
        }
        // The child keeps its unscaled height so its layout matches the measurement; scaling is
        // only visual, and the window uses the smaller height below.
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(contentW, natural);
        root.addView(card, flp);

        // TYPE_APPLICATION_OVERLAY is the overlay window type from API 26; earlier versions get
        // TYPE_PHONE.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        int h = scaled ? available : natural;
        // Same marker string that preview and the button handlers check.
        final boolean preview = "preview".equals(localId);
        // Настоящую карточку нельзя снять скриншотом; демо — можно.
        lp = new WindowManager.LayoutParams(w, h + topPad + bottomPad, type,
                (preview ? 0 : WindowManager.LayoutParams.FLAG_SECURE)
                        | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        // With TOP gravity, lp.y is the distance of the window's top edge from the top, which is
        // what minY, maxY and the drag listener clamp.
        lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        // minY keeps the window below the top inset, and maxY keeps its bottom above the bottom
        // inset.
        minY = sc[3];
        maxY = Math.max(minY, screenH - sc[5] - lp.height);
        // Starts 19% down the screen, clamped. For example, 2400px gives 456, kept within [minY,
        // maxY].
        lp.y = Math.max(minY, Math.min(maxY, Math.round(screenH * 0.19f)));
        try {
            // If addView throws, the static root and shownFor stay null and the card is not shown.
            // The local root shadows the field, which is why the field is qualified.
            wm.addView(root, lp);
            Overlay.root = root;
            shownFor = localId;
        } catch (Exception ignored) { }
    }

    /**
     * Ужать кнопки, чьи надписи не влезают: кнопка во всю ширину переносит надпись на вторую
     * строку, кнопка в ряду прячет иконку и сужает отступы.
     */
    private static void fitButtons(View root, int maxWidth) {
        // Finds every view tagged as a button; a card without buttons is left as it is.
        ArrayList<LinearLayout> buttons = new ArrayList<>();
        collectButtons(root, buttons);
        if (buttons.isEmpty()) return;
        // One measurement at the final content width, so every label has a measured width for cut
        // to check.
        natural(root, maxWidth);

        boolean any = false;
        for (LinearLayout button : buttons) {
            TextView label = label(button);
            if (label != null && cut(label)) {
                Context ctx = button.getContext();
                // A full-width button gets up to two centred lines with 6dp vertical padding. A
                // button sharing a row instead loses its icon and most of its horizontal padding.
                if (button.getLayoutParams() != null && button.getLayoutParams().width == LinearLayout.LayoutParams.MATCH_PARENT) {
                    label.setSingleLine(false);
                    label.setMaxLines(2);
                    label.setEllipsize(TextUtils.TruncateAt.END);
                    label.setGravity(Gravity.CENTER);
                    button.setPadding(button.getPaddingLeft(), Ui.dp(ctx, 6), button.getPaddingRight(), Ui.dp(ctx, 6));
                } else {
                    // Assumes the icon is the first child and the label the last; the icon is
                    // hidden only when there is more than one child.
                    if (button.getChildCount() > 1) button.getChildAt(0).setVisibility(View.GONE);
                    button.setPadding(Ui.dp(ctx, 6), 0, Ui.dp(ctx, 6), 0);
                    ViewGroup.LayoutParams lp0 = label.getLayoutParams();
                    if (lp0 instanceof ViewGroup.MarginLayoutParams) ((ViewGroup.MarginLayoutParams) lp0).leftMargin = 0;
                }
                any = true;
            }
        }
        // The text-size pass runs only if some button was changed, since it needs a fresh
        // measurement.
        if (any) shrinkLabels(root, buttons, maxWidth);
    }

    /** Уменьшить шрифт однострочных надписей, которые всё ещё не влезают в кнопку (не мельче 12dp). */
    private static void shrinkLabels(View root, ArrayList<LinearLayout> buttons, int maxWidth) {
        // Measures again so that button widths reflect the padding and icon changes made in
        // fitButtons.
        natural(root, maxWidth);
        for (LinearLayout button : buttons) {
            TextView label = label(button);
            // Two-line labels are skipped, because they already wrap with an ellipsis; so are
            // labels that now fit.
            if (label == null || label.getMaxLines() > 1 || !cut(label)) continue;
            float textWidth = label.getPaint().measureText(label.getText().toString());
            float box = button.getMeasuredWidth() - button.getPaddingLeft() - button.getPaddingRight();
            if (textWidth <= 0 || box <= 0) continue;
            // Shrinks the text size by box/textWidth with a 4% margin. For example, 42px text,
            // textWidth 300 and box 250 give 42 × 250 / 300 × 0.96 = 33.6px; at density 3 the 12dp
            // floor of 36px wins.
            float px = label.getTextSize() * box / textWidth * 0.96f;
            label.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX,
                    Math.max(Ui.dp(button.getContext(), 12), px));
        }
    }

    private static TextView label(LinearLayout button) {
        // The label is the button's last child, and only counts when that child is a TextView.
        View last = button.getChildAt(button.getChildCount() - 1);
        return (last instanceof TextView) ? (TextView) last : null;
    }

    /** Не влезает ли надпись в свою измеренную ширину. */
    private static boolean cut(TextView label) {
        // Compares the drawn text width with the width inside the label's compound padding,
        // allowing 0.5px. A label that has not been measured (width 0) is never reported as cut.
        float textWidth = label.getPaint().measureText(label.getText().toString());
        return label.getMeasuredWidth() > 0
                && textWidth > label.getMeasuredWidth() - label.getCompoundPaddingLeft() - label.getCompoundPaddingRight() + 0.5f;
    }

    private static void collectButtons(View view, List<LinearLayout> out) {
        // Recursion stops at a tagged button, so nothing nested inside one is collected
        // separately.
        if (view instanceof LinearLayout && "btn".equals(view.getTag())) {
            out.add((LinearLayout) view);
            return;
        }
        if (view instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) collectButtons(g.getChildAt(i), out);
        }
    }

    private static String optTrimmed(JSONObject j, String key) {
        // Returns null for a missing key, a JSON null, or an empty or whitespace-only value, so
        // callers only need to test for null.
        if (j == null || !j.has(key) || j.isNull(key)) return null;
        String v = j.optString(key, "").trim();
        return v.isEmpty() ? null : v;
    }

    /**
     * Shared base for both card types: a white rounded column with elevation and 16dp side
     * padding.
     */
    private static LinearLayout shell(Context ctx) {
        LinearLayout card = Ui.col(ctx);
        card.setBackground(Ui.round(0xFFFFFFFF, Ui.dp(ctx, 28)));
        card.setElevation(Ui.dp(ctx, 16));
        card.setPadding(Ui.dp(ctx, 16), Ui.dp(ctx, 6), Ui.dp(ctx, 16), Ui.dp(ctx, 16));
        return card;
    }

    /** Заголовок плашки: метка, название точки и крест; за него плашку можно перетаскивать. */
    private static View brand(Context ctx, String place) {
        // Header row that is at least 40dp high; its touch listener below drags the window.
        LinearLayout row = Ui.row(ctx);
        row.setMinimumHeight(Ui.dp(ctx, 40));

        FrameLayout mark = new FrameLayout(ctx);
        mark.setBackground(Ui.round(Ui.PAPER2, Ui.dp(ctx, 7)));
        ImageView img = new ImageView(ctx);
        img.setImageResource(R.drawable.kl_mark);
        mark.addView(img, new FrameLayout.LayoutParams(Ui.dp(ctx, 13), Ui.dp(ctx, 14), Gravity.CENTER));
        row.addView(mark, Ui.lp(Ui.dp(ctx, 22), Ui.dp(ctx, 22)));

        // The place name is appended after a separator only when it is non-empty.
        TextView name = Ui.text(ctx, "elletix" + (place == null || place.isEmpty() ? "" : " · " + place),
                12.5f, Ui.SUB, Ui.bold(ctx));
        LinearLayout.LayoutParams nameLp = Ui.weight(1);
        nameLp.leftMargin = Ui.dp(ctx, 8);
        row.addView(Ui.oneLine(name), nameLp);

        FrameLayout x = new FrameLayout(ctx);
        x.setContentDescription("Скрыть");
        x.addView(Ui.icon(ctx, R.drawable.kl_ic_x, Ui.MUTED, 20),
                new FrameLayout.LayoutParams(Ui.dp(ctx, 20), Ui.dp(ctx, 20), Gravity.CENTER));
        x.setOnClickListener(v -> hide());
        LinearLayout.LayoutParams xlp = Ui.lp(Ui.dp(ctx, 44), Ui.dp(ctx, 44));
        // The negative right margin moves the 44dp touch target of the close button out toward the
        // card's padding.
        xlp.rightMargin = -Ui.dp(ctx, 10);
        row.addView(x, xlp);

        // Holds the finger's raw Y and the window's lp.y at the moment of ACTION_DOWN.
        final float[] down = new float[2];
        row.setOnTouchListener((v, e) -> {
            // The statics are read when the touch happens, not when the view is built, so a header
            // built at a rejected level simply has no effect.
            if (root == null || lp == null) return false;
            if (e.getAction() == MotionEvent.ACTION_DOWN) {
                down[0] = e.getRawY(); down[1] = lp.y; return true;
            }
            if (e.getAction() == MotionEvent.ACTION_MOVE) {
                // New y is the starting y plus the finger's movement, clamped to minY..maxY. For
                // example, a press at raw 800 with y 456, moved to raw 900, gives 556.
                lp.y = Math.max(minY, Math.min(maxY, Math.round(down[1] + e.getRawY() - down[0])));
                try { ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE)).updateViewLayout(root, lp); }
                catch (Exception ignored) { }
                return true;
            }
            // DOWN, MOVE and UP are consumed; any other action, such as CANCEL, returns false.
            return e.getAction() == MotionEvent.ACTION_UP;
        });
        return row;
    }

    /** Строка-пояснение с иконкой. */
    private static View info(Context ctx, int icon, int color, CharSequence text) {
        LinearLayout box = Ui.row(ctx);
        // Top gravity keeps the icon level with the first line when the text wraps.
        box.setGravity(Gravity.TOP);
        box.setBackground(Ui.round(Ui.PAPER, Ui.dp(ctx, 14)));
        box.setPadding(Ui.dp(ctx, 12), Ui.dp(ctx, 10), Ui.dp(ctx, 12), Ui.dp(ctx, 10));
        box.addView(Ui.icon(ctx, icon, color, 18));
        TextView t = Ui.text(ctx, text, 13.5f, Ui.SUB, Ui.medium());
        LinearLayout.LayoutParams lp = Ui.weight(1);
        lp.leftMargin = Ui.dp(ctx, 9);
        box.addView(t, lp);
        return box;
    }

    /**
     * Only mid gets the dark colour and bold style; pre and post keep the TextView's own colour.
     */
    private static CharSequence boldPart(Context ctx, String pre, String mid, String post) {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append(pre);
        int s = ssb.length();
        ssb.append(mid);
        ssb.setSpan(new ForegroundColorSpan(Ui.INK), s, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(new StyleSpan(Typeface.BOLD), s, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.append(post);
        return ssb;
    }

    /** Подстановки {key}, {phone} и {localId} для шаблонов путей. */
    private static Map<String, String> vars(JSONObject card, String phone, String localId) {
        Map<String, String> vars = new HashMap<>();
        vars.put("key", card != null ? optTrimmed(card, "key") : null);
        vars.put("phone", phone);
        vars.put("localId", localId);
        return vars;
    }

    // ───── карточка известной ─────

    static View known(Context ctx, JSONObject c, String phone, String localId, int level) {
        // Builds the card for a known client. Higher levels shrink the avatar and title and use an
        // 8dp gap instead of 12dp from level 2; the number of visits goes 3, 2, then none; note
        // lines go unlimited, 4, 2, then 1.
        int gap = Ui.dp(ctx, level >= 2 ? 8 : 12);
        TimeZone tz = NumbersDb.tz(ctx);
        long now = System.currentTimeMillis();
        // Section switches from the settings; any missing key counts as shown, because each check
        // uses optBoolean with true as the default.
        JSONObject show = NumbersDb.settings(ctx).optJSONObject("show");
        if (show == null) show = new JSONObject();

        LinearLayout root = shell(ctx);
        root.addView(brand(ctx, NumbersDb.place(ctx)), Ui.fillW());

        final boolean preview = "preview".equals(localId);
        // While locked, the debt amount, visits, spending, favourite master and note are hidden. A
        // preview card is never treated as locked.
        final boolean locked = !preview && AppLock.lockedNow(ctx);

        LinearLayout body = Ui.col(ctx);

        // Шапка: аватар с кольцом, имя, давность визита и последняя услуга.
        LinearLayout head = Ui.row(ctx);
        String name = optTrimmed(c, "name");
        // A record without a name shows the formatted phone number as the title.
        if (name == null) name = Phones.pretty(phone);
        // The ring value is −1 for a new client, the record's number when ring is present (NaN if
        // it is not numeric), and NaN otherwise.
        double ringV = c.optBoolean("isNew", false) ? -1
                : (c.has("ring") && !c.isNull("ring") ? c.optDouble("ring", Double.NaN) : Double.NaN);
        boolean vip = c.optBoolean("vip", false);
        // Avatar size in dp: 68 at level 0, 56 at levels 1 and 2, and 48 at level 3. The title
        // steps through 27, 24 and 21 in the same way.
        float size = level >= 3 ? 48 : level >= 1 ? 56 : 68;
        head.addView(Ui.avatar(ctx, size, (float) ringV, Fmt.initials(name), false, vip));

        LinearLayout names = Ui.col(ctx);
        TextView title = Ui.text(ctx, name, level >= 3 ? 21 : level >= 1 ? 24 : 27,
                Ui.INK, Ui.serif(ctx));
        title.setMaxLines(level >= 2 ? 1 : 2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        names.addView(title, Ui.fillW());

        long lastAt = Fmt.parse(c.opt("lastAt"));
        // since is null when there is neither a valid lastAt nor the isNew flag.
        String since = lastAt > 0 ? Fmt.ago(lastAt, now, tz)
                : (c.optBoolean("isNew", false) ? "ещё не была" : null);
        String last = optTrimmed(c, "lastLine");
        if (last == null) {
            String svc = optTrimmed(c, "lastService");
            String mas = optTrimmed(c, "lastMaster");
            // Service and master are joined when both are present; otherwise whichever one exists
            // is used, or null.
            last = svc != null && mas != null ? svc + " · " + mas : (svc != null ? svc : mas);
        }
        // На последней ступени остаётся только давность визита.
        if (level >= LAST && since != null) last = null;
        if (since != null || last != null) {
            SpannableStringBuilder sub = new SpannableStringBuilder();
            // The time since the last visit is bold and goes on the first line; the last service
            // goes on a second line under it.
            if (since != null) sub.append(boldPart(ctx, "", since, ""));
            if (last != null) sub.append(since != null ? "\n" : "").append(last);
            TextView lastLine = Ui.text(ctx, sub, 13.5f, Ui.SUB, Ui.medium());
            LinearLayout.LayoutParams lp = Ui.fillW();
            lp.topMargin = Ui.dp(ctx, 5);
            names.addView(lastLine, lp);
        }

        LinearLayout.LayoutParams nlp = Ui.weight(1);
        nlp.leftMargin = Ui.dp(ctx, 14);
        head.addView(names, nlp);
        LinearLayout.LayoutParams hlp = Ui.fillW();
        hlp.topMargin = Ui.dp(ctx, 4);
        body.addView(head, hlp);

        // Пилюли
        Ui.Flow flow = new Ui.Flow(ctx, Ui.dp(ctx, 6));
        if (vip) flow.addView(Ui.badge(ctx, R.drawable.kl_ic_crown, "VIP", Ui.OCHRE_SOFT, Ui.OCHRE_INK));
        long debt = c.optLong("debt", 0);
        // A positive debt shows a pill unless show.debt is false; when locked, only the word is
        // shown without the amount.
        if (debt > 0 && show.optBoolean("debt", true)) {
            // Под замком сумма долга не показывается.
            flow.addView(Ui.badge(ctx, R.drawable.kl_ic_receipt,
                    locked ? "Долг" : "Долг " + Fmt.rub(debt), Ui.CORAL_SOFT, Ui.CORAL_INK));
        }
        if (c.optBoolean("noCall", false)) {
            flow.addView(Ui.badge(ctx, R.drawable.kl_ic_phoneoff, "Не звонить", Ui.CORAL_SOFT, Ui.CORAL_INK));
        }
        // Fmt.birthday may return null, in which case no pill is added.
        String bd = Fmt.birthday(optTrimmed(c, "birthday"), now, tz);
        if (bd != null) flow.addView(Ui.badge(ctx, R.drawable.kl_ic_cake, bd, Ui.POWDER_SOFT, Ui.POWDER_INK));
        if (flow.getChildCount() > 0) {
            LinearLayout.LayoutParams flp = Ui.fillW();
            flp.topMargin = gap;
            body.addView(flow, flp);
        }

        // Следующая запись.
        JSONObject next = c.optJSONObject("next");
        // −1 when there is no next booking; only a positive timestamp builds the block.
        long nextAt = next != null ? Fmt.parse(next.opt("at")) : -1;
        if (nextAt > 0) {
            LinearLayout nx = Ui.row(ctx);
            nx.setBackground(Ui.roundStroke(Ui.SAGE_SOFT2, Ui.dp(ctx, 18), Ui.dp(ctx, 1), Ui.SAGE_LINE));
            nx.setPadding(Ui.dp(ctx, 10), Ui.dp(ctx, 10), Ui.dp(ctx, 8), Ui.dp(ctx, 10));

            LinearLayout date = Ui.col(ctx);
            date.setGravity(Gravity.CENTER);
            date.setBackground(Ui.roundStroke(0xFFFFFFFF, Ui.dp(ctx, 13),
                    Ui.dp(ctx, 1), 0x14000000));
            TextView dn = Ui.text(ctx, Fmt.dayNum(nextAt, tz), 22, Ui.INK, Ui.serif(ctx));
            dn.setGravity(Gravity.CENTER);
            date.addView(dn, Ui.wrap());
            TextView mw = Ui.text(ctx, Fmt.monWd(nextAt, tz), 11, Ui.SUB, Ui.bold(ctx));
            LinearLayout.LayoutParams ml = Ui.wrap();
            ml.topMargin = Ui.dp(ctx, 3);
            date.addView(mw, ml);
            nx.addView(date, Ui.lp(Ui.dp(ctx, 56), Ui.dp(ctx, 58)));

            LinearLayout details = Ui.col(ctx);
            TextView pre = Ui.oneLine(Ui.text(ctx, "Следующая запись · " + Fmt.until(nextAt, now, tz),
                    11.5f, Ui.SAGE_DEEP, Ui.bold(ctx)));
            String service = optTrimmed(next, "service");
            TextView main = Ui.oneLine(Ui.text(ctx, Fmt.hm(nextAt, tz)
                            + (service != null ? " · " + service : ""),
                    14.5f, Ui.INK, Ui.bold(ctx)));
            // At levels 0 and 1 these lines may wrap to two; from level 2 they stay on one line as
            // set by oneLine.
            if (level <= 1) { twoLines(pre); twoLines(main); }
            details.addView(pre);
            LinearLayout.LayoutParams vl = Ui.fillW();
            vl.topMargin = Ui.dp(ctx, 2);
            details.addView(main, vl);

            LinearLayout second = Ui.row(ctx);
            String master = optTrimmed(next, "master");
            if (master != null) {
                second.addView(Ui.oneLine(Ui.text(ctx, master, 12.5f, Ui.SUB, Ui.medium())), Ui.wrap());
            }
            String come = optTrimmed(next, "come");
            if (come != null) {
                int bg, fg; String t;
                // "yes" and "no" get their own colours; any other non-empty value shows the
                // waiting badge.
                if ("yes".equals(come)) { bg = Ui.SAGE_SOFT; fg = Ui.SAGE_DEEP; t = "Придёт"; }
                else if ("no".equals(come)) { bg = Ui.CORAL_SOFT; fg = Ui.CORAL_INK; t = "Не придёт"; }
                else { bg = Ui.OCHRE_SOFT; fg = Ui.OCHRE_INK; t = "Придёт? ждём"; }
                TextView cb = Ui.text(ctx, t, 12, fg, Ui.bold(ctx));
                cb.setBackground(Ui.round(bg, Ui.dp(ctx, 8)));
                cb.setPadding(Ui.dp(ctx, 7), Ui.dp(ctx, 4), Ui.dp(ctx, 7), Ui.dp(ctx, 4));
                LinearLayout.LayoutParams cl = Ui.wrap();
                cl.leftMargin = Ui.dp(ctx, 8);
                second.addView(cb, cl);
            }
            if (second.getChildCount() > 0) {
                LinearLayout.LayoutParams sl = Ui.fillW();
                sl.topMargin = Ui.dp(ctx, 3);
                details.addView(second, sl);
            }
            LinearLayout.LayoutParams vlp = Ui.weight(1);
            vlp.leftMargin = Ui.dp(ctx, 12);
            nx.addView(details, vlp);

            LinearLayout.LayoutParams nxlp = Ui.fillW();
            nxlp.topMargin = gap;
            body.addView(nx, nxlp);
        }

        // Блок визитов: последние визиты, траты и любимый мастер.
        LinearLayout vis = Ui.col(ctx);
        vis.setBackground(Ui.round(Ui.PAPER, Ui.dp(ctx, 14)));
        vis.setPadding(Ui.dp(ctx, 12), Ui.dp(ctx, 10), Ui.dp(ctx, 12), Ui.dp(ctx, 10));

        JSONArray visits = c.optJSONArray("visits");
        // Number of visits to list: 3 at level 0, 2 at level 1, none from level 2.
        int showVisits = level == 0 ? 3 : level == 1 ? 2 : 0;
        if (!locked && showVisits > 0 && visits != null && visits.length() > 0
                && show.optBoolean("visits", true)) {
            vis.addView(Ui.text(ctx, "Последние визиты", 11.5f, Ui.SAGE_DEEP, Ui.bold(ctx)));
            // Entries with no date, service or master are skipped but still use up the limit, so
            // fewer lines than showVisits may appear.
            for (int i = 0; i < Math.min(showVisits, visits.length()); i++) {
                JSONObject v = visits.optJSONObject(i);
                if (v == null) continue;
                StringBuilder line = new StringBuilder();
                long at = Fmt.parse(v.opt("at"));
                if (at > 0) line.append(Fmt.dShort(at, tz));
                String vs = optTrimmed(v, "service");
                String vm = optTrimmed(v, "master");
                if (vs != null) line.append(line.length() > 0 ? " · " : "").append(vs);
                if (vm != null) line.append(line.length() > 0 ? " · " : "").append(vm);
                if (line.length() == 0) continue;
                TextView lt = Ui.oneLine(Ui.text(ctx, line.toString(), 13,
                        Ui.INK, Ui.medium()));
                LinearLayout.LayoutParams lp = Ui.fillW();
                lp.topMargin = Ui.dp(ctx, 4);
                vis.addView(lt, lp);
            }
        }

        // Spending and favourite master are dropped at level 3 and while locked.
        boolean wantSpent = level < LAST && !locked && c.has("spent") && !c.isNull("spent")
                && show.optBoolean("spent", true);
        String favMaster = !locked && level < LAST ? optTrimmed(c, "favMaster") : null;
        if (wantSpent || favMaster != null) {
            LinearLayout facts = Ui.row(ctx);
            if (wantSpent) {
                facts.addView(Ui.icon(ctx, R.drawable.kl_ic_wallet, Ui.SAGE_DEEP, 16));
                TextView sp = Ui.oneLine(Ui.text(ctx, "Потратила " + Fmt.rub(c.optLong("spent", 0)),
                        13, Ui.SUB, Ui.medium()));
                LinearLayout.LayoutParams slp = Ui.wrap();
                slp.leftMargin = Ui.dp(ctx, 5);
                slp.rightMargin = Ui.dp(ctx, 12);
                facts.addView(sp, slp);
            }
            if (favMaster != null) {
                facts.addView(Ui.icon(ctx, R.drawable.kl_ic_heart, Ui.POWDER_INK, 16));
                TextView fm = Ui.oneLine(Ui.text(ctx, "чаще у мастера: " + favMaster,
                        13, Ui.SUB, Ui.medium()));
                LinearLayout.LayoutParams flp2 = Ui.weight(1);
                flp2.leftMargin = Ui.dp(ctx, 5);
                facts.addView(fm, flp2);
            }
            LinearLayout.LayoutParams factsLp = Ui.fillW();
            // The 8dp gap applies only when visit lines are already above this row.
            factsLp.topMargin = Ui.dp(ctx, vis.getChildCount() > 0 ? 8 : 0);
            vis.addView(facts, factsLp);
        }
        // The block is added only when it has content, so a locked or level-3 card shows no empty
        // box.
        if (vis.getChildCount() > 0) {
            LinearLayout.LayoutParams blp = Ui.fillW();
            blp.topMargin = Ui.dp(ctx, 8);
            body.addView(vis, blp);
        }
        String note = optTrimmed(c, "note");
        if (!locked && note != null && show.optBoolean("note", true)) {
            LinearLayout nr = Ui.row(ctx);
            nr.setGravity(Gravity.TOP);
            nr.setBackground(Ui.round(Ui.OCHRE_SOFT, Ui.dp(ctx, 14)));
            nr.setPadding(Ui.dp(ctx, 12), Ui.dp(ctx, 11), Ui.dp(ctx, 12), Ui.dp(ctx, 11));
            nr.addView(Ui.icon(ctx, R.drawable.kl_ic_note, Ui.OCHRE_INK, 18));
            TextView nt = Ui.text(ctx, note, 13.5f, Ui.OCHRE_INK, Ui.bold(ctx));
            // Level 0 leaves the note unlimited; higher levels cut it to 4, 2 or 1 lines with an
            // ellipsis.
            if (level > 0) {
                nt.setMaxLines(level == 1 ? 4 : level == 2 ? 2 : 1);
                nt.setEllipsize(TextUtils.TruncateAt.END);
            }
            LinearLayout.LayoutParams nlp2 = Ui.weight(1);
            nlp2.leftMargin = Ui.dp(ctx, 9);
            nr.addView(nt, nlp2);
            LinearLayout.LayoutParams nrl = Ui.fillW();
            nrl.topMargin = Ui.dp(ctx, 8);
            body.addView(nr, nrl);
        }

        // The lock hint takes the place of the hidden sections.
        if (locked) {
            TextView lock = Ui.text(ctx,
                    "Примечание и история — после отпечатка или ПИН", 12.5f, Ui.MUTED, Ui.medium());
            LinearLayout.LayoutParams llp = Ui.fillW();
            llp.topMargin = Ui.dp(ctx, 10);
            body.addView(lock, llp);
        }

        root.addView(body, Ui.fillW());

        // Кнопки.
        LinearLayout foot = Ui.row(ctx);
        Map<String, String> vars = vars(c, phone, localId);
        String cardPath = optTrimmed(c, "cardPath");
        // A path from the record is used only when Nav.safePath accepts it; otherwise the template
        // from NumbersDb, or the default shown here, is filled with the vars.
        if (Nav.safePath(cardPath) == null) {
            cardPath = Nav.fill(NumbersDb.path(ctx, "card", "/salon/clients/{key}"), vars);
        }
        String bookPath = optTrimmed(c, "bookPath");
        if (Nav.safePath(bookPath) == null) {
            bookPath = Nav.fill(NumbersDb.path(ctx, "book",
                            "/salon/calendar?book=1&client={key}"), vars);
        }

        // Final copies so the click lambdas can capture the chosen paths.
        final String cardUrl = cardPath;
        final String bookUrl = bookPath;
        LinearLayout cb = btn(Ui.button(ctx, R.drawable.kl_ic_user, "Карточка", "soft"));
        cb.setOnClickListener(v -> {
            // The window is hidden before navigating; on a preview card the button only hides it.
            hide();
            if (!preview) Nav.open(ctx, cardUrl, localId);
        });
        LinearLayout bb = btn(Ui.button(ctx, R.drawable.kl_ic_plus, "Записать", "primary"));
        bb.setOnClickListener(v -> {
            hide();
            if (!preview) Nav.open(ctx, bookUrl, localId);
        });
        foot.addView(cb, Ui.weight(1));
        // Weights of 1 and 1.25 split the row roughly 44% to 56%, so the booking button is the
        // wider one.
        LinearLayout.LayoutParams r2 = Ui.weight(1.25f);
        r2.leftMargin = Ui.dp(ctx, 8);
        foot.addView(bb, r2);
        LinearLayout.LayoutParams fl = Ui.fillW();
        fl.topMargin = gap;
        root.addView(foot, fl);
        return root;
    }

    /** Пометить кнопку, чтобы fitButtons мог её найти. */
    private static LinearLayout btn(LinearLayout b) {
        // Must equal the tag that collectButtons looks for.
        b.setTag("btn");
        return b;
    }

    private static void twoLines(TextView t) {
        t.setSingleLine(false);
        t.setMaxLines(2);
        t.setEllipsize(TextUtils.TruncateAt.END);
    }

    // ───── карточка новой ─────

    static View unknown(Context ctx, String phone, String localId, int level) {
        // Builds the card for a number that is not in the list, with the same size steps by level
        // as the known-client card.
        int gap = Ui.dp(ctx, level >= 2 ? 8 : 12);
        LinearLayout root = shell(ctx);
        root.addView(brand(ctx, NumbersDb.place(ctx)), Ui.fillW());

        LinearLayout head = Ui.row(ctx);
        // Ring −1 and empty initials, with the flag passed as true, give the placeholder avatar.
        head.addView(Ui.avatar(ctx, level >= 3 ? 48 : level >= 1 ? 56 : 68, -1, "", true, false));
        LinearLayout names = Ui.col(ctx);
        names.addView(Ui.text(ctx, "Новый номер",
                level >= 3 ? 21 : level >= 1 ? 24 : 27, Ui.INK, Ui.serif(ctx)), Ui.fillW());
        TextView sub = Ui.text(ctx, "нет среди клиенток точки",
                13.5f, Ui.SUB, Ui.medium());
        LinearLayout.LayoutParams lp = Ui.fillW();
        lp.topMargin = Ui.dp(ctx, 5);
        names.addView(sub, lp);
        LinearLayout.LayoutParams nl = Ui.weight(1);
        nl.leftMargin = Ui.dp(ctx, 14);
        head.addView(names, nl);
        LinearLayout.LayoutParams hl = Ui.fillW();
        hl.topMargin = Ui.dp(ctx, 4);
        root.addView(head, hl);

        // Последний звонок с этого номера: {когда, вид звонка}.
        String[] hist = "preview".equals(localId) ? new String[] { "вчера в 19:40", "missedNotCalledBack" }
                : Tracker.history(ctx, phone);
        // hist is null when there is no earlier call. hist[1] picks the wording: a missed call not
        // returned (highlighted), an outgoing call, or any other incoming call.
        if (hist != null) {
            View pill;
            if ("missedNotCalledBack".equals(hist[1])) {
                pill = info(ctx, R.drawable.kl_ic_in, Ui.CORAL,
                        boldPart(ctx, "Звонил ", hist[0], " — не перезвонили"));
            } else if ("outgoing".equals(hist[1])) {
                pill = info(ctx, R.drawable.kl_ic_out, Ui.SUB,
                        boldPart(ctx, "Вы звонили ", hist[0], ""));
            } else {
                pill = info(ctx, R.drawable.kl_ic_in, Ui.SUB,
                        boldPart(ctx, "Звонил ", hist[0], ""));
            }
            LinearLayout.LayoutParams pl = Ui.fillW();
            pl.topMargin = gap;
            root.addView(pill, pl);
        }
        // The hint about asking for the name appears only at levels 0 and 1.
        if (level < 2) {
            View hint = info(ctx, R.drawable.kl_ic_info, Ui.SUB,
                    "Спросите имя — номер уже будет в записи");
            LinearLayout.LayoutParams hintLp = Ui.fillW();
            // The gap is smaller when a history pill sits directly above.
            hintLp.topMargin = Ui.dp(ctx, hist != null ? 8 : 12);
            root.addView(hint, hintLp);
        }

        // Fills {phone} in the template; key is null here because there is no client record.
        String bookNew = Nav.fill(NumbersDb.path(ctx, "bookNew",
                "/salon/calendar?book=1&phone={phone}"), vars(null, phone, localId));
        LinearLayout book = btn(Ui.button(ctx, R.drawable.kl_ic_userplus,
                "Записать как нового клиента", "primary"));
        book.setOnClickListener(v -> { hide();
            if (!"preview".equals(localId)) Nav.open(ctx, bookNew, localId); });
        LinearLayout.LayoutParams bl = Ui.fillW();
        bl.topMargin = gap;
        root.addView(book, bl);
        LinearLayout foot = Ui.row(ctx);
        LinearLayout spam = btn(Ui.button(ctx, R.drawable.kl_ic_shield, "Это спам", "warn"));
        spam.setOnClickListener(v -> {
            hide();
            // Spam is reported only for a real call; the preview only hides the card.
            if (!"preview".equals(localId)) markSpam(ctx, phone, localId);
        });
        LinearLayout x = btn(Ui.button(ctx, R.drawable.kl_ic_x, "Закрыть", "ghost"));
        x.setOnClickListener(v -> hide());
        foot.addView(spam, Ui.weight(1));
        foot.addView(x, Ui.weight(1));
        LinearLayout.LayoutParams fl = Ui.fillW();
        fl.topMargin = Ui.dp(ctx, 6);
        root.addView(foot, fl);
        return root;
    }

    /** Запомнить номер как спам и отправить исход звонка. */
    static void markSpam(Context ctx, String phone, String localId) {
        // Stores the number locally first, then sends the outcome "spam". If adding the phone to
        // the body throws, the outcome is still sent without it.
        NumbersDb.addSpam(ctx, phone);
        JSONObject body = Tracker.outcomeBody(null, localId, "spam", false);
        try { body.put("phone", phone); } catch (Exception ignored) { }
        Calls.post(ctx, "outcome", body);
    }

    /**
     * Sample client whose dates are relative to now: next booking in 3 days, visits 21 and 49 days
     * ago, with 86 400 000 ms per day.
     */
    private static JSONObject demo() {
        try {
            long now = System.currentTimeMillis();
            JSONObject next = new JSONObject();
            next.put("at", now + 3 * 86_400_000L);
            next.put("service", "Маникюр + покрытие");
            next.put("master", "Кира Ланская");
            next.put("come", "wait");
            JSONArray visits = new JSONArray();
            visits.put(new JSONObject().put("at", now - 21 * 86_400_000L)
                    .put("service", "Маникюр").put("master", "Кира"));
            visits.put(new JSONObject().put("at", now - 49 * 86_400_000L)
                    .put("service", "Маникюр + дизайн").put("master", "Кира"));
            return new JSONObject()
                    .put("name", "Алла Вишня (образец)")
                    .put("ring", 0.72)
                    .put("lastAt", now - 21 * 86_400_000L)
                    .put("lastLine", "маникюр у Киры")
                    .put("vip", true)
                    .put("debt", 60000)
                    .put("noCall", true)
                    .put("next", next)
                    .put("visits", visits)
                    .put("spent", 1_840_000)
                    .put("favMaster", "Кира")
                    .put("note", "Просит напоминать в MAX, не звонком");
        } catch (Exception e) {
            // On any JSON error the demo falls back to an empty record, which known renders with
            // the phone number as the title.
            return new JSONObject();
        }
    }
}
