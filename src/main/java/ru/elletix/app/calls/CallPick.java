/*
 * Matches a finished call to one call-log row without touching Android APIs. logRow filters rows
 * by excluded ids, by phone, by a time window around the call, and by whether the row's
 * conversation could still have been running at callMs. It then keeps the row whose date is
 * nearest callMs.
 */
package ru.elletix.app.calls;

import java.util.Collection;
import java.util.List;

/**
 * Чистое ядро выбора строки журнала по итогам звонка.
 */
final class CallPick {
    private CallPick() {}

    /** Строка журнала — минимально нужные поля. {@code date} в мс эпохи. */
    static final class Row {
        final long id;
        final String phone;
        final int type;
        final long durSec;
        final long date;

        Row(long id, String phone, int type, long durSec, long date) {
            this.id = id;
            this.phone = phone;
            this.type = type;
            this.durSec = durSec;
            this.date = date;
        }
    }

    /** Запас после конца разговора строки при сравнении с моментом звонка. */
    static final long END_SLACK_MS = 3_000L;
    /** Запас ниже момента звонка: номер известен / неизвестен. */
    static final long BEFORE_KNOWN_MS = 30_000L;
    /**
     * The window is narrower for an unknown number because then any row's phone is accepted.
     */
    static final long BEFORE_UNKNOWN_MS = 10_000L;
    /** Запас после конца звонка. */
    static final long AFTER_END_MS = 5_000L;

    /**
     * Находит в {@code rows} строку, относящуюся к этому звонку: ближайшую по дате
     * к {@code callMs} среди строк, не исключённых и попавших в окно.
     */
    static Row logRow(List<Row> rows, String phone, long callMs, long endMs,
                      Collection<Long> exclude) {
        if (rows == null) return null;
        // With callMs 100000, a known phone gives min 70000 and an unknown one gives 90000.
        long min = callMs - (phone != null ? BEFORE_KNOWN_MS : BEFORE_UNKNOWN_MS);
        Row best = null; long bestD = Long.MAX_VALUE;
        for (Row r : rows) {
            if (r == null) continue;
            if (exclude != null && exclude.contains(r.id)) continue;
            if (phone != null && !phone.equals(r.phone)) continue;
            if (r.date < min) continue;
            // An endMs of 0 or less disables the upper bound.
            if (endMs > 0 && r.date > endMs + AFTER_END_MS) continue;
            // разговор строки закончился раньше момента звонка
            if (r.durSec > 0 && r.date + r.durSec * 1000L + END_SLACK_MS < callMs) continue;
            long d = Math.abs(r.date - callMs);
            // The comparison is strict, so on equal distance the earlier row in the list wins.
            if (d < bestD) { best = r; bestD = d; }
        }
        return best;
    }

    /**
     * True only when the state actually changed and the new status equals the connected value.
     */
    static boolean outcomeIsCurrent(int status, int connected, boolean stateChanged) {
        return stateChanged && status == connected;
    }
}
