/*
 * Stacks children in one column and, when they overflow the available height, hides the
 * highest-priority ones until the rest fit. onMeasure sums child heights, margins and padding,
 * sets each child's dropped flag and stores the result in used. onLayout reads both, so it depends
 * on the measure pass before it.
 */
package ru.elletix.app.calls;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Экран-на-экран: считает превышение контента и роняет объекты
 * с бОльшим приоритетом (больше = раньше). 0 = не ронять.
 * CENTER-дети всегда по центру доступной ширины. Сам не скроллится.
 */
final class Fit extends ViewGroup {
  boolean centerV;
  /**
   * Column height after dropping, padding included; onLayout reads it for vertical centering.
   */
  private int used;

  Fit(Context c) { super(c); }

  static final class LP extends MarginLayoutParams {
    int prio; boolean center, dropped;
    LP(int w, int h, int p) { super(w, h); prio = p; }
  }

  static LP lp(int p) { return new LP(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, p); }
  static LP wrap(int p) { LP l = new LP(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, p); l.center = true; return l; }

  void add(View v, LP l, int gapTopDp) {
    l.topMargin = gapTopDp;
    addView(v, l);
  }

  @Override protected void onMeasure(int wSpec, int hSpec) {
    int w = MeasureSpec.getSize(wSpec);
    int hMode = MeasureSpec.getMode(hSpec);
    int h = hMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE : MeasureSpec.getSize(hSpec);
    int usable = Math.max(0, w - getPaddingLeft() - getPaddingRight());

    int total = getPaddingTop() + getPaddingBottom();
    for (int i = 0; i < getChildCount(); i++) {
      View ch = getChildAt(i);
      LP l = (LP) ch.getLayoutParams();
      // Reset for every child so earlier drops are reconsidered; dropped children are INVISIBLE,
      // not GONE, so they are measured again here.
      l.dropped = false;
      if (ch.getVisibility() == GONE) continue;
      int cw = Math.max(0, usable - l.leftMargin - l.rightMargin);
      // MATCH_PARENT fills the usable width, a positive width is capped at it, and anything else
      // wraps within it.
      int wm = l.width == LayoutParams.MATCH_PARENT
          ? MeasureSpec.makeMeasureSpec(cw, MeasureSpec.EXACTLY)
          : l.width > 0
              ? MeasureSpec.makeMeasureSpec(Math.min(l.width, cw), MeasureSpec.EXACTLY)
              : MeasureSpec.makeMeasureSpec(cw, MeasureSpec.AT_MOST);
      int hm = l.height > 0
          ? MeasureSpec.makeMeasureSpec(l.height, MeasureSpec.EXACTLY)
          : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
      ch.measure(wm, hm);
      total += ch.getMeasuredHeight() + l.topMargin + l.bottomMargin;
    }

    // Each round hides one child with the highest prio. The reverse scan with a strict comparison
    // lets the later child win ties: prios 2, 3, 3 drop indices 2, 1, 0 in that order.
    while (total > h) {
      int drop = -1, bestP = 0;
      for (int i = getChildCount() - 1; i >= 0; i--) {
        View ch = getChildAt(i);
        LP l = (LP) ch.getLayoutParams();
        if (ch.getVisibility() == GONE || l.dropped || l.prio <= 0) continue;
        if (l.prio > bestP) { bestP = l.prio; drop = i; }
      }
      // Only prio 0 or less remains, so the content may stay taller than h.
      if (drop < 0) break;
      View ch = getChildAt(drop);
      LP l = (LP) ch.getLayoutParams();
      l.dropped = true;
      total -= ch.getMeasuredHeight() + l.topMargin + l.bottomMargin;
    }
    used = total;
    setMeasuredDimension(w, hMode == MeasureSpec.EXACTLY ? h : Math.min(total, h));
  }

  @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
    int w = r - l;
    int top = getPaddingTop();
    // Height 1000 with used 600 shifts the column down by 200.
    if (centerV) top += Math.max(0, (b - t) - used) / 2;
    for (int i = 0; i < getChildCount(); i++) {
      View ch = getChildAt(i);
      LP lp = (LP) ch.getLayoutParams();
      if (ch.getVisibility() == GONE) continue;
      if (lp.dropped) {
        if (ch.getVisibility() != INVISIBLE) ch.setVisibility(INVISIBLE);
        ch.layout(0, 0, 0, 0);
        continue;
      }
      // Every kept child is forced VISIBLE, so INVISIBLE set from outside does not survive a
      // layout.
      if (ch.getVisibility() != VISIBLE) ch.setVisibility(VISIBLE);
      int cy = top + lp.topMargin;
      int cw = ch.getMeasuredWidth();
      int cx = lp.center ? (w - cw) / 2 : getPaddingLeft() + lp.leftMargin;
      ch.layout(cx, cy, cx + cw, cy + ch.getMeasuredHeight());
      top = cy + ch.getMeasuredHeight() + lp.bottomMargin;
    }
  }

  /**
   * Other params are replaced by lp(0), which is full width and never dropped.
   */
  @Override protected boolean checkLayoutParams(ViewGroup.LayoutParams p) { return p instanceof LP; }
  @Override protected ViewGroup.LayoutParams generateDefaultLayoutParams() { return lp(0); }
  @Override protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) { return lp(0); }
}
