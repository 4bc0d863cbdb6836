/*
 * Shows a tappable bar over the activity content while DialerService has a foreground line, with
 * the contact name or number and a duration that ticks every second. It pushes the given web view
 * down so the bar does not cover it. The activity must call onResume and onPause, which add and
 * remove the DialerService listener. All state is static and shared across activities. The
 * activity and web view are held only weakly, and a finishing screen's pause drops the bar, so a
 * finished screen is not kept alive.
 */
package ru.elletix.app.calls;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.lang.ref.WeakReference;
import java.util.Locale;

import ru.elletix.app.R;

/**
 * Плашка «к звонку» поверх экрана с webview, пока идёт звонок.
 */
public final class CallStrip {
    private static WeakReference<Activity> act = new WeakReference<>(null);
    private static View strip;
    private static TextView time;
    private static DialerService.Line line;
    /**
     * A single shared instance, so the contains and remove checks match the same object on every
     * resume and pause.
     */
    private static final Runnable listener = CallStrip::update;
    private static WeakReference<View> web = new WeakReference<>(null);
    /**
     * MIN_VALUE marks the web view's own top margin as not yet captured. Once captured, it is kept
     * for later pushes and restores.
     */
    private static int baseMargin = Integer.MIN_VALUE;
    private CallStrip() {}

    public static void onResume(Activity a, View root) {
        try {
            act = new WeakReference<>(a);
            web = new WeakReference<>(root);
            // Without this check, each resume would register the listener again and update would
            // run several times per change.
            if (!DialerService.listeners.contains(listener)) DialerService.listeners.add(listener);
            update();
        } catch (Throwable t) { /* плашка не критична */ }
    }

    public static void onPause(Activity a) {
        DialerService.listeners.remove(listener);
        // The bar stays attached across a pause; only the listener and the ticker stop until the
        // next resume. A finishing screen lets go of the bar, which the next resume builds anew.
        Calls.MAIN.removeCallbacks(tick);
        if (a.isFinishing()) hide(a);
    }

    private static void update() {
        Activity a = act.get();
        if (a == null || a.isFinishing()) return;
        try {
            // When the service is not bound, or has no foreground line, the bar is removed and the
            // web view's margin is restored.
            DialerService.Line fg = DialerService.bound() ? DialerService.foreground() : null;
            if (fg == null) { hide(a); return; }
            line = fg;
            show(a);
        } catch (Throwable t) {
            hide(a);
        }
    }

    private static void show(Activity a) {
        ViewGroup root = a.findViewById(android.R.id.content);
        if (root == null) return;
        // The bar is rebuilt when it is new or still belongs to another activity's content. It is
        // detached from that old parent first.
        if (strip == null || strip.getParent() != root) {
            if (strip != null && strip.getParent() instanceof ViewGroup)
                ((ViewGroup) strip.getParent()).removeView(strip);
            strip = build(a);
            // Под статус-баром и под вырезом экрана.
            WindowInsetsCompat ins = ViewCompat.getRootWindowInsets(root);
            // The top inset covers both the status bar and a display cutout. It falls back to 0
            // when insets are not yet available.
            int top = ins == null ? 0 : ins.getInsets(WindowInsetsCompat.Type.systemBars()
                | WindowInsetsCompat.Type.displayCutout()).top;
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP);
            lp.setMargins(Ui.dp(a, 10), top + Ui.dp(a, 6), Ui.dp(a, 10), 0);
            root.addView(strip, lp);
            strip.bringToFront(); // поверх webview
            // The push runs after layout, so the bar's position and height are known.
            strip.post(CallStrip::pushWeb); // сдвигаем webview под плашку
        }
        TextView name = strip.findViewWithTag("name");
        // Falls back to the raw number unless the line is known or personal.
        if (name != null) name.setText(line.known() || line.personal()
            ? line.name() : line.number());
        // Removing before posting keeps a single one-second tick chain even when show() runs many
        // times.
        Calls.MAIN.removeCallbacks(tick);
        Calls.MAIN.post(tick);
    }

    /** Сдвигает webview вниз верхним отступом, чтобы плашка не закрывала его верх. */
    private static void pushWeb() {
        View v = web.get();
        View s = strip;
        if (v == null || s == null || !(v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams))
            return;
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        if (baseMargin == Integer.MIN_VALUE) baseMargin = lp.topMargin;
        int[] w = new int[2], b = new int[2];
        v.getLocationInWindow(w);
        s.getLocationInWindow(b);
        // положение webview без уже добавленного сдвига
        int wy = w[1] - (lp.topMargin - baseMargin);
        int push = Math.max(0, b[1] + s.getHeight() + Ui.dp(s.getContext(), 6) - wy);
        // Layout params are only reassigned when the margin changes, so repeated pushes do not
        // request a new layout each time.
        if (lp.topMargin != baseMargin + push) {
            lp.topMargin = baseMargin + push;
            v.setLayoutParams(lp);
        }
    }

    private static void hide(Activity a) {
        Calls.MAIN.removeCallbacks(tick);
        line = null;
        if (strip != null && strip.getParent() instanceof ViewGroup)
            ((ViewGroup) strip.getParent()).removeView(strip);
        strip = null;
        time = null;
        View v = web.get();
        // The captured baseMargin is kept after hiding, so the next show pushes relative to the
        // same original value.
        if (v != null && baseMargin != Integer.MIN_VALUE && v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            if (mlp.topMargin != baseMargin) { mlp.topMargin = baseMargin; v.setLayoutParams(mlp); }
        }
    }

    private static View build(Activity a) {
        LinearLayout row = Ui.row(a);
        row.setBackground(Ui.round(Ui.SAGE_DEEP, Ui.dp(a, 18)));
        row.setElevation(Ui.dp(a, 8));
        row.setPadding(Ui.dp(a, 14), Ui.dp(a, 6), Ui.dp(a, 6), Ui.dp(a, 6));
        row.setMinimumHeight(Ui.dp(a, 52));
        row.addView(Ui.icon(a, R.drawable.kl_ic_phone, 0xFFFFFFFF, 20));
        TextView txt = Ui.oneLine(Ui.text(a, "", 15, 0xFFFFFFFF, Ui.bold(a)));
        txt.setTag("name");
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        tlp.leftMargin = Ui.dp(a, 10);
        row.addView(txt, tlp);
        time = Ui.oneLine(Ui.text(a, "", 20, 0xFFFFFFFF, Ui.serif(a)));
        LinearLayout.LayoutParams clp = Ui.wrap();
        clp.leftMargin = Ui.dp(a, 8);
        row.addView(time, clp);
        TextView go = Ui.oneLine(Ui.text(a, "К звонку", 14.5f, 0xFFFFFFFF, Ui.bold(a)));
        go.setGravity(Gravity.CENTER);
        go.setMinHeight(Ui.dp(a, 40));
        go.setPadding(Ui.dp(a, 14), 0, Ui.dp(a, 14), 0);
        go.setBackground(Ui.round(0x33FFFFFF, Ui.dp(a, 13)));
        LinearLayout.LayoutParams glp = Ui.wrap();
        glp.leftMargin = Ui.dp(a, 10);
        row.addView(go, glp);
        // The bar and its button share this listener. NEW_TASK is added and failures are
        // swallowed, so a tap can never crash the host screen.
        View.OnClickListener back = v -> {
            try {
                Intent i = new Intent(a, InCallActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                a.startActivity(i);
            } catch (Throwable t) {}
        };
        go.setOnClickListener(back);
        row.setOnClickListener(back); // и тапом по самой плашке
        row.setContentDescription("Вернуться к звонку");
        return row;
    }

    private static final Runnable tick = new Runnable() {
        @Override public void run() {
            updateTime();
            // Re-posts itself every second until show or hide removes it, and onPause also stops
            // it.
            Calls.MAIN.postDelayed(this, 1000);
        }
    };

    private static void updateTime() {
        TextView t = time;
        DialerService.Line l = line;
        if (t == null || l == null) return;
        // Before the call connects, the clock shows an ellipsis instead of 00:00.
        if (l.connectedAt <= 0) { t.setText("…"); return; }
        // The max keeps the display at zero if the clock reads earlier than connectedAt.
        long s = Math.max(0, (System.currentTimeMillis() - l.connectedAt) / 1000);
        long h = s / 3600, m = (s % 3600) / 60, ss = s % 60;
        // Locale.US: всегда латинские цифры
        t.setText(h > 0
            ? String.format(Locale.US, "%d:%02d:%02d", h, m, ss)
            : String.format(Locale.US, "%02d:%02d", m, ss));
    }
}
