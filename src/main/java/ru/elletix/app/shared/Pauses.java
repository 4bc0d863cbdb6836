/*
 * Turns a count of consecutive failed attempts into a pause length and computes how much of it
 * remains. The remainder uses elapsedRealtime within one boot, otherwise the wall clock, and is
 * never shorter than a known server deadline. The remainder can also be formatted as Russian text
 * with correct plural forms.
 */
package ru.elletix.app.shared;

/**
 * Ступенчатые паузы после неверных попыток ввода на общем устройстве.
 */
public final class Pauses {
    public static final int FREE_FAILS = 5;
    public static final int HARD_FAILS = 20;

    /** ступени 30 с / 1 мин / 5 мин / 15 мин. */
    static final long[] PAUSES_MS = {30_000, 60_000, 300_000, 900_000};
    public static final long MAX_PAUSE_MS = 15 * 60_000L;

    private Pauses() {}

    /** длительность паузы после fails подряд неверных попыток (0 до пятой подряд). */
    public static long pauseMs(int fails) {
        if (fails < FREE_FAILS) return 0;
        // Fails 5 → 30 s, 6 → 1 min, 7 → 5 min, 8 and above → 15 min, since the index is clamped
        // to the last step.
        return PAUSES_MS[Math.min(fails - FREE_FAILS, PAUSES_MS.length - 1)];
    }

    /**
     * Остаток паузы. В той же загрузке считается по elapsedRealtime, иначе по настенным
     * часам (startMs ноль — пауза не запускалась). Известный серверный срок не даёт
     * паузе сократиться. Сверху остаток ограничен max(pauseMs, MAX_PAUSE_MS).
     */
    public static long remaining(long pauseMs, long startEl, int startBoot, long startMs,
                                 long nowEl, int nowBoot, long nowMs, long srvUntil, long srvNow) {
        if (pauseMs <= 0 && srvUntil <= 0) return 0;
        long local = 0;
        if (startMs > 0) {
            // Example: a 60,000 pause started at elapsed 1,000, now 31,000 in the same boot →
            // 30,000 left; after a reboot with 20,000 ms gone on the wall clock → 40,000; a wall
            // clock set back gives the full pause.
            local = (startBoot == nowBoot && nowEl >= startEl)
                    ? (startEl + pauseMs - nowEl)
                    : (nowMs - startMs >= 0 ? pauseMs - (nowMs - startMs) : pauseMs);
        }
        if (srvUntil > 0 && srvNow > 0) local = Math.max(local, srvUntil - srvNow);
        // The cap keeps a far server deadline or a skewed clock from holding longer than 15 min,
        // unless the pause itself is longer.
        long rem = Math.min(local, Math.max(pauseMs, MAX_PAUSE_MS));
        return rem > 0 ? rem : 0;
    }

    /** Текст «Подождите N секунд» либо «Подождите N минут». */
    public static String waitText(long ms) {
        long sec = (ms + 999) / 1000;
        if (sec < 60) {
            return "Подождите " + sec + " " + plural(sec, "секунду", "секунды", "секунд");
        }
        // Minutes round up: 61,000 ms → 61 s → "2 минуты".
        long min = (sec + 59) / 60;
        return "Подождите " + min + " " + plural(min, "минуту", "минуты", "минут");
    }

    /** «5:00» — обратный отсчёт в минутах и секундах. */
    public static String mmss(long ms) {
        long sec = (ms + 999) / 1000;
        // 65,000 ms → "1:05".
        return (sec / 60) + ":" + (sec % 60 < 10 ? "0" : "") + (sec % 60);
    }

    public static String plural(long n, String one, String few, String many) {
        long m = Math.abs(n) % 100, r = m % 10;
        // 11..19 always take the many form: 12 → "секунд", 22 → "секунды", 21 → "секунду".
        if (m > 10 && m < 20) return many;
        if (r > 1 && r < 5) return few;
        if (r == 1) return one;
        return many;
    }

    public static boolean hard(int fails) { return fails >= HARD_FAILS; }
}
