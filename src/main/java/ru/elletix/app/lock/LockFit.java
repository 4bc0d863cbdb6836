/*
 * Sizes for the lock screen at four density levels. Level 0 is the spacious layout of a tall phone;
 * each next level is a denser version of the one before: smaller gaps, type and keys, and from
 * level 2 on the brand tile, the setup explanation, the away chip and the footer hint give way.
 * LockView tries the levels in order until its page fits the height. The static helpers size the
 * 4x3 keypad the way SharedView sizes its own (round keys up to 78 dp, the digit at 40% of the key,
 * letters from 64 dp keys), and cap the system font scale so large fonts cannot break the layout.
 * All lengths are in dp and all text sizes in sp-like dp units before the font scale.
 */
package ru.elletix.app.lock;

/** Плотность экрана блокировки: уровни 0 (просторно) … 3 (тесно). */
final class LockFit {

    /** Largest key, as on the shared-device keypad. */
    static final float KEY_MAX = 78f;
    /** Smallest font scale applied; the cap is per level. */
    static final float FONT_MIN = 0.85f;

    int level;
    /** Upper bound of the system font scale applied to texts. */
    float fontCap;
    /** Column padding, gap above the keypad, and the gaps between keys. */
    int padTop, padBottom, padSide, padGap, gapV, gapH;
    /** Smallest key (dp) acceptable at this level before LockView tries the next one. */
    int keyMin;
    /** Brand tile size; 0 hides it. */
    int tile;
    float placeSp;
    int placeLines, placeGap;
    boolean nameRow;
    int nameGap;
    /** Show the "app was in the background N min" chip. */
    boolean chip;
    float headSp;
    int headGap;
    /** Show the setup explanation under the heading. */
    boolean setupText;
    float bodySp;
    int subGap;
    float titleSp;
    int titleGap;
    int dot, dotsGap, msgGap, linkPadV, btnH, btnPadV, footGap;
    /** Show the recovery hint under the "forgot PIN" link. */
    boolean footHint;
    /** Scale of the round badges (pause, biometrics); 0 hides them. */
    float iconK;
    int blockGap;
    float timerSp;
    int btnGap;

    private LockFit() {
    }

    /** Уровень плотности; значения вне 0..3 прижимаются к краю. */
    static LockFit level(int l) {
        int i = Math.max(0, Math.min(3, l));
        LockFit f = new LockFit();
        f.level = i;
        f.fontCap = new float[] {1.3f, 1.2f, 1.1f, 1.0f}[i];
        f.padTop = new int[] {28, 20, 12, 6}[i];
        f.padBottom = new int[] {20, 14, 10, 6}[i];
        f.padSide = new int[] {24, 22, 18, 14}[i];
        f.padGap = new int[] {28, 20, 12, 6}[i];
        f.gapV = new int[] {14, 12, 10, 8}[i];
        f.gapH = new int[] {22, 20, 16, 12}[i];
        f.keyMin = new int[] {66, 60, 54, 44}[i];
        f.tile = new int[] {72, 56, 0, 0}[i];
        f.placeSp = new float[] {26f, 23f, 20f, 18f}[i];
        f.placeLines = new int[] {2, 2, 1, 1}[i];
        f.placeGap = new int[] {16, 12, 8, 6}[i];
        f.nameRow = i < 3;
        f.nameGap = new int[] {10, 8, 6, 4}[i];
        f.chip = i < 2;
        f.headSp = new float[] {28f, 25f, 22f, 20f}[i];
        f.headGap = new int[] {20, 14, 10, 6}[i];
        f.setupText = i < 2;
        f.bodySp = new float[] {15.5f, 15f, 14f, 13.5f}[i];
        f.subGap = new int[] {10, 8, 6, 4}[i];
        f.titleSp = new float[] {19f, 18f, 17f, 16f}[i];
        f.titleGap = new int[] {20, 14, 10, 6}[i];
        f.dot = new int[] {14, 13, 12, 11}[i];
        f.dotsGap = new int[] {20, 16, 12, 8}[i];
        f.msgGap = new int[] {10, 8, 6, 4}[i];
        f.linkPadV = new int[] {12, 10, 8, 6}[i];
        f.btnH = new int[] {56, 54, 50, 48}[i];
        f.btnPadV = new int[] {16, 14, 12, 10}[i];
        f.footGap = new int[] {16, 12, 8, 4}[i];
        f.footHint = i < 2;
        f.iconK = new float[] {1f, 0.85f, 0.7f, 0f}[i];
        f.blockGap = new int[] {24, 18, 12, 8}[i];
        f.timerSp = new float[] {44f, 38f, 32f, 28f}[i];
        f.btnGap = new int[] {12, 10, 8, 6}[i];
        return f;
    }

    /** Системный множитель шрифта в пределах 0.85 … cap. */
    static float fontScale(float sys, float cap) {
        return Math.min(cap, Math.max(FONT_MIN, sys));
    }

    /**
     * Две панели (текст слева, клавиши справа) — только на широком и низком экране, где колонка с
     * клавиатурой по высоте не помещается: телефон лёжа.
     */
    static boolean twoPane(float wDp, float hDp) {
        return hDp < 560f && wDp >= 480f && wDp >= hDp * 1.3f;
    }

    /** Клавиша по ширине колонки: три клавиши и два промежутка внутри боковых отступов, до 78 dp. */
    static float keyByWidth(float wDp, LockFit f) {
        float k = (wDp - 2f * f.padSide - 2f * f.gapH) / 3f;
        return Math.max(0f, Math.min(KEY_MAX, k));
    }

    /**
     * Клавиша по высоте: четыре ряда и три промежутка в том, что осталось от экрана после
     * остального содержимого ({@code otherH}), и не шире, чем позволяет колонка.
     */
    static float keyFor(float cardW, float screenH, float otherH, LockFit f) {
        float byH = (screenH - otherH - 3f * f.gapV) / 4f;
        return Math.max(0f, Math.min(byH, keyByWidth(cardW, f)));
    }

    /** Цифра — 40% клавиши, не больше 34 dp, с системным шрифтом до ×1.15. */
    static float digitDp(float keyDp, float sys) {
        return Math.min(34f, keyDp * 0.4f) * fontScale(sys, 1.15f);
    }

    /** Буквы под цифрами — на клавишах от 64 dp и только на просторных уровнях. */
    static boolean showLetters(float keyDp, LockFit f) {
        return keyDp >= 64f && f.level < 2;
    }
}
