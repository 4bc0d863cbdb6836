/*
 * Builds the calls screen's views in code from a shared color palette, dp conversion, font loading
 * with system fallbacks, and small factories for text, rounded backgrounds, tinted icons, rows,
 * columns and layout params. The composite builders badge, button and avatar are made only from
 * those factories, so a change to a palette entry or a helper reaches every component. Three
 * custom views sit alongside them. Ring draws the progress circle that avatar uses, MaxScroll caps
 * a scroll view's height, and Flow wraps children into rows that are left-aligned or centred.
 * Every method is static and keeps no state, and each call returns a new view.
 */
package ru.elletix.app.calls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import ru.elletix.app.R;

/** Общий словарь компонентов экрана «Звонки» — тёплая палитра. */
final class Ui {

    /**
     * Colors are ARGB ints with full alpha, passed straight to setTextColor, setColor and setTint
     * rather than resolved from resources.
     */
    static final int PAPER = 0xFFF7F4EE, PAPER2 = 0xFFF1ECE3, CARD = 0xFFFFFFFF;
    static final int INK = 0xFF2B2A2E, SUB = 0xFF5F5B5A, MUTED = 0xFF8F8A86;
    static final int SAGE = 0xFF5C6B55, SAGE_DEEP = 0xFF46523F;
    static final int SAGE_SOFT = 0xFFE9EDE4, SAGE_SOFT2 = 0xFFF1F4ED, SAGE_LINE = 0xFFDFE5D8;
    static final int CORAL = 0xFFB8553F, CORAL_INK = 0xFF8F3D2C, CORAL_SOFT = 0xFFF8E5DF;
    static final int OCHRE = 0xFFC99A3A, OCHRE_INK = 0xFF7A5A12, OCHRE_SOFT = 0xFFF6ECD4;
    static final int TRACK = 0xFFEBE5DA;
    static final int NEW_RING = 0xFFB9C4B0, POWDER_SOFT = 0xFFF6ECE9, POWDER_INK = 0xFF7D4A45;

    private Ui() {}

    /**
     * Converts density-independent pixels to whole pixels with the context's display metrics;
     * Math.round picks the nearest pixel, so on a 2.75x screen dp(c, 10) gives round(27.5) = 28.
     */
    static int dp(Context c, float v) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, c.getResources().getDisplayMetrics()));
    }

    static Typeface serif(Context c) {
        // A failed font load or a null result falls back to the system serif face, so the screen
        // still renders.
        try { Typeface t = ResourcesCompat.getFont(c, R.font.kl_prata); if (t != null) return t; }
        catch (Exception ignored) {}
        return Typeface.SERIF;
    }

    static Typeface bold(Context c) {
        // Same fallback pattern as serif, ending at the default bold face.
        try { Typeface t = ResourcesCompat.getFont(c, R.font.kl_manrope_bold); if (t != null) return t; }
        catch (Exception ignored) {}
        return Typeface.DEFAULT_BOLD;
    }

    static Typeface medium() { return Typeface.create("sans-serif-medium", Typeface.NORMAL); }

    static TextView text(Context c, CharSequence s, float sp, int color, Typeface tf) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setTextColor(color);
        t.setTypeface(tf);
        // Font padding is dropped so the text height stays close to the font size, and the 1.15
        // multiplier adds back some space between wrapped lines.
        t.setIncludeFontPadding(false);
        t.setLineSpacing(0, 1.15f);
        return t;
    }

    /**
     * Changes and returns the same TextView so it can wrap a text(...) call inline; long labels
     * are cut to one line that ends in an ellipsis.
     */
    static TextView oneLine(TextView t) {
        t.setSingleLine(true);
        t.setEllipsize(TextUtils.TruncateAt.END);
        return t;
    }

    /**
     * The radius is applied as given, in pixels; callers pass dp()-converted values, or a full
     * view size to get a circle or pill.
     */
    static GradientDrawable round(int color, float radiusPx) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(radiusPx);
        return d;
    }

    static GradientDrawable roundStroke(int color, float radiusPx, int strokePx, int strokeColor) {
        GradientDrawable d = round(color, radiusPx);
        d.setStroke(strokePx, strokeColor);
        return d;
    }

    static ImageView icon(Context c, int res, int tint, float sizeDp) {
        ImageView v = new ImageView(c);
        Drawable d = ContextCompat.getDrawable(c, res);
        if (d != null) {
            // mutate() gives this drawable its own state, so the tint does not spread to other
            // users of the same resource.
            d = d.mutate();
            d.setTint(tint);
            v.setImageDrawable(d);
        }
        // The view is sized even when getDrawable returns null, so spacing stays stable; callers
        // that add it to a FrameLayout with explicit params override these.
        int px = dp(c, sizeDp);
        v.setLayoutParams(new LinearLayout.LayoutParams(px, px));
        return v;
    }

    static LinearLayout row(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.HORIZONTAL);
        // Children are centred vertically so icons line up with text of a different height.
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }

    static LinearLayout col(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    static LinearLayout.LayoutParams lp(int w, int h) { return new LinearLayout.LayoutParams(w, h); }

    static LinearLayout.LayoutParams wrap() {
        return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    static LinearLayout.LayoutParams fillW() {
        return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    static LinearLayout.LayoutParams weight(float w) {
        // Zero width lets a horizontal LinearLayout share out leftover space by weight.
        return new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, w);
    }

    static void marginTop(View v, int px) {
        // Takes effect only when the view already has margin-capable layout params, so call it
        // after the view is added or given params; otherwise it does nothing.
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        if (lp instanceof ViewGroup.MarginLayoutParams) ((ViewGroup.MarginLayoutParams) lp).topMargin = px;
    }

    /** Плашка статуса: иконка + подпись, мягкий фон. */
    static View badge(Context c, int iconRes, String label, int bg, int fg) {
        // Padding is uneven, 10 dp before the icon and 12 dp after the label, and the 32 dp
        // minimum height keeps badges the same height even with shorter text.
        LinearLayout l = row(c);
        l.setBackground(round(bg, dp(c, 10)));
        l.setPadding(dp(c, 10), 0, dp(c, 12), 0);
        l.setMinimumHeight(dp(c, 32));
        l.addView(icon(c, iconRes, fg, 15));
        TextView t = text(c, label, 13.5f, fg, bold(c));
        LinearLayout.LayoutParams p = wrap();
        p.leftMargin = dp(c, 5);
        l.addView(t, p);
        return l;
    }

    /** Кнопка с иконкой и подписью: primary (зелёная) / soft (мягкая) / ghost (прозрачная) / warn. */
    static LinearLayout button(Context c, int iconRes, String label, String kind) {
        LinearLayout b = row(c);
        b.setGravity(Gravity.CENTER);
        int fg;
        // Any kind other than primary or soft takes the transparent branch; warn only changes the
        // text color, and an unknown kind looks like ghost but keeps the 52 dp height set below.
        if ("primary".equals(kind)) {
            b.setBackground(round(SAGE, dp(c, 16)));
            b.setElevation(dp(c, 4));
            fg = CARD;
        } else if ("soft".equals(kind)) {
            b.setBackground(round(PAPER2, dp(c, 16)));
            fg = INK;
        } else {
            b.setBackground(round(Color.TRANSPARENT, dp(c, 14)));
            fg = "warn".equals(kind) ? CORAL_INK : SUB;
        }
        b.setMinimumHeight(dp(c, "ghost".equals(kind) || "warn".equals(kind) ? 46 : 52));
        b.setPadding(dp(c, 12), 0, dp(c, 12), 0);
        // Soft buttons tint the icon a deeper green than their ink text; every other kind uses one
        // color for icon and text.
        int ic = "soft".equals(kind) ? SAGE_DEEP : fg;
        // An iconRes of 0 skips the icon, but the label still keeps its 7 dp left margin.
        if (iconRes != 0) b.addView(icon(c, iconRes, ic, 20));
        TextView t = oneLine(text(c, label, 15, fg, bold(c)));
        LinearLayout.LayoutParams p = wrap();
        p.leftMargin = dp(c, 7);
        b.addView(t, p);
        // Clickable and focusable let the row take clicks and focus like a standard button once a
        // caller attaches a listener.
        b.setClickable(true);
        b.setFocusable(true);
        return b;
    }

    /** Псевдо-аватар контакта: кольцо прогресса вокруг иконки телефона/инициалов, опционально корона. */
    static View avatar(Context c, float sizeDp, float progress, String initials, boolean photo, boolean crown) {
        int sz = dp(c, sizeDp);
        FrameLayout f = new FrameLayout(c);
        f.setLayoutParams(new LinearLayout.LayoutParams(sz, sz));
        // Ring fills the whole frame and is added first, so the photo or initials circle draws
        // over its centre; avatars of 60 dp or more get a 3 dp stroke and smaller ones 2.4 dp.
        f.addView(new Ring(c, progress, sizeDp >= 60 ? 3f : 2.4f), new FrameLayout.LayoutParams(sz, sz));
        // The inner circle leaves a 10% gap on each side for the ring: for sz = 150 px, round(15)
        // = 15, so in = 150 - 30 = 120 px.
        int in = sz - 2 * Math.round(sz * 0.1f);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(in, in, Gravity.CENTER);
        if (photo) {
            FrameLayout p = new FrameLayout(c);
            p.setBackground(round(PAPER2, sz));
            p.addView(icon(c, R.drawable.kl_ic_phone, SUB, 26),
                new FrameLayout.LayoutParams(dp(c, 26), dp(c, 26), Gravity.CENTER));
            f.addView(p, lp);
        } else {
            // Initials scale with the avatar: at 56 dp the text is 56 * 0.3 * 0.95 ≈ 16 sp.
            TextView t = text(c, initials, sizeDp * 0.3f * 0.95f, POWDER_INK, serif(c));
            t.setGravity(Gravity.CENTER);
            t.setBackground(round(POWDER_SOFT, sz));
            f.addView(t, lp);
        }
        if (crown) {
            // The crown badge is 34% of the avatar size and its glyph 58% of that; the
            // card-colored 2.5 dp stroke sets it apart from the ring beneath.
            int crownSz = Math.round(sz * 0.34f);
            FrameLayout k = new FrameLayout(c);
            k.setBackground(roundStroke(OCHRE_SOFT, crownSz, dp(c, 2.5f), CARD));
            k.addView(icon(c, R.drawable.kl_ic_crown, OCHRE_INK, sizeDp * 0.34f * 0.58f),
                new FrameLayout.LayoutParams(Math.round(crownSz * 0.58f), Math.round(crownSz * 0.58f), Gravity.CENTER));
            FrameLayout.LayoutParams kp = new FrameLayout.LayoutParams(crownSz, crownSz, Gravity.BOTTOM | Gravity.END);
            kp.bottomMargin = Math.round(sz * 0.02f);
            // The negative right margin places the crown slightly past the frame's right edge, and
            // child clipping is turned off on the frame below.
            kp.rightMargin = -Math.round(sz * 0.02f);
            f.addView(k, kp);
        }
        f.setClipChildren(false);
        return f;
    }

    /** Кольцо прогресса: progress 0..1, NaN — не рисуется, <0 — пунктир. */
    static final class Ring extends View {
        /**
         * Track is the full background circle; arc is the filled part drawn over it with round
         * caps.
         */
        private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint arc = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF box = new RectF();
        private final float progress;
        private final float stroke;

        Ring(Context c, float progress, float strokeDp) {
            super(c);
            this.progress = progress;
            this.stroke = dp(c, strokeDp);
            track.setStyle(Paint.Style.STROKE);
            track.setStrokeWidth(stroke);
            arc.setStyle(Paint.Style.STROKE);
            arc.setStrokeWidth(stroke);
            arc.setStrokeCap(Paint.Cap.ROUND);
            // Negative progress gives a dashed track and no arc, since onDraw draws the arc only
            // above zero; NaN compares false here and takes the else branch, but onDraw returns
            // before drawing anything.
            if (progress < 0) {
                track.setColor(NEW_RING);
                float[] dash = {dp(c, 3), dp(c, 4.5f)};
                track.setPathEffect(new DashPathEffect(dash, 0));
            } else {
                track.setColor(TRACK);
                // Progress of 1 or more turns the arc ochre; anything below stays green.
                arc.setColor(progress >= 1f ? OCHRE : SAGE);
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (Float.isNaN(progress)) return;
            // Insetting by half the stroke keeps the whole stroke inside the view bounds instead
            // of clipping it at the edges.
            float inset = stroke / 2f;
            box.set(inset, inset, getWidth() - inset, getHeight() - inset);
            canvas.drawOval(box, track);
            // The arc starts at the top (-90 degrees) and sweeps clockwise; progress 0.25 gives 90
            // degrees, and values above 1 are capped at a full circle.
            if (progress > 0) canvas.drawArc(box, -90f, 360f * Math.min(progress, 1f), false, arc);
        }
    }

    /** ScrollView с потолком высоты. */
    static final class MaxScroll extends ScrollView {
        private final int max;
        MaxScroll(Context c, int maxPx) {
            super(c);
            max = maxPx;
            setVerticalScrollBarEnabled(false);
            setOverScrollMode(View.OVER_SCROLL_NEVER);
        }
        @Override protected void onMeasure(int wSpec, int hSpec) {
            // The parent's height spec is replaced with AT_MOST max, so the view grows with its
            // content up to max pixels and then scrolls.
            super.onMeasure(wSpec, MeasureSpec.makeMeasureSpec(max, MeasureSpec.AT_MOST));
        }
    }

    /** Простой перенос детей по строкам с заданным зазором. */
    static final class Flow extends ViewGroup {
        private final int gap;
        /**
         * Read only in shift, so it must be set before layout to centre the rows.
         */
        boolean center;
        Flow(Context c, int gapPx) { super(c); gap = gapPx; }

        @Override protected void onMeasure(int wSpec, int hSpec) {
            int w = MeasureSpec.getSize(wSpec);
            int x = 0, h = 0;
            int rowH = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View v = getChildAt(i);
                // Each child may be as wide as the whole flow and as tall as it likes.
                v.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                // The x > 0 check keeps the first child of a row from wrapping, so a child wider
                // than the flow gets its own row rather than leaving an empty one.
                if (x > 0 && x + v.getMeasuredWidth() > w) {
                    h += rowH + gap;
                    x = 0;
                    rowH = 0;
                }
                // x carries a trailing gap after each child; onLayout subtracts it again when it
                // works out the free space.
                x += v.getMeasuredWidth() + gap;
                rowH = Math.max(rowH, v.getMeasuredHeight());
            }
            // Height is the finished rows with their gaps plus the last row; the width spec size
            // is always used as the width, and the height spec is never read.
            setMeasuredDimension(w, h + rowH);
        }

        @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int w = r - l;
            int x = 0, y = 0, rowH = 0;
            int rowStart = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View v = getChildAt(i);
                int vw = v.getMeasuredWidth(), vh = v.getMeasuredHeight();
                if (x > 0 && x + vw > w) {
                    // Free space for the finished row: with w = 300, gap 10 and three 100 px
                    // children, the third wraps at x = 220, so free = 300 - 210 = 90 and a centred
                    // first row moves 45 px right.
                    shift(rowStart, i, w - (x - gap));
                    y += rowH + gap;
                    x = 0;
                    rowH = 0;
                    rowStart = i;
                }
                v.layout(x, y, x + vw, y + vh);
                x += vw + gap;
                rowH = Math.max(rowH, vh);
            }
            // The loop never closes the last row, so it is shifted here.
            shift(rowStart, getChildCount(), w - (x - gap));
        }

        /** Центрирует ряд детей от {@code from} до {@code to} по свободному остатку. */
        private void shift(int from, int to, int free) {
            // free <= 0 means the row is full or overflowing, so it stays left-aligned.
            if (!center || free <= 0) return;
            int off = free / 2;
            for (int i = from; i < to; i++) getChildAt(i).offsetLeftAndRight(off);
        }
    }
}
