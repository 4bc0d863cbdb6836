/*
 * Phone number forms used across the calls module. norm gives the one key the app stores and
 * compares numbers by: the digits with the country code and no "+", a Russian trunk 8 turned into
 * 7 and a bare ten-digit Russian number given its 7, so "+7 (912) 345-67-89", "8 912 345 67 89"
 * and "9123456789" all become 79123456789. pretty shows such a key to people, and tail gives the
 * last ten digits, the part every written form of one number shares (NumbersDb's fallback index).
 */
package ru.elletix.app.calls;

/** Номера: ключ (79123456789), вид для людей (+7 912 345-67-89), хвост из 10 цифр. */
final class Phones {
    private Phones() {}

    /**
     * Ключ номера: только цифры с кодом страны, без "+", 8→7; null, если номера нет. Вход — как
     * его пишут люди и отдают журнал вызовов и сервер; чужие буквы (скрытый номер, USSD) → null.
     * Idempotent: norm(norm(x)) equals norm(x).
     */
    static String norm(String s) {
        if (s == null) return null;
        String t = s.trim();
        // Only what people write inside a number may come along with the digits; a call-log
        // value such as "-2" for a hidden caller, letters or "*100#" is no number.
        if (t.isEmpty() || !t.matches("\\+?[0-9()\\-. ]+")) return null;
        String d = t.replaceAll("\\D", "");
        if (d.startsWith("00")) d = d.substring(2);          // 00 — международный выход
        if (d.length() == 11 && d.startsWith("8")) d = "7" + d.substring(1);
        else if (d.length() == 10 && !t.startsWith("+")) d = "7" + d;   // 912…/495… без кода
        // E.164 allows at most 15 digits; fewer than 11 is a short or local number, not a client.
        return d.length() >= 11 && d.length() <= 15 ? d : null;
    }

    /**
     * Для показа: российский номер — "+7 912 345-67-89", прочие — "+" и цифры; что не номер,
     * показывается как есть ("" вместо null).
     */
    static String pretty(String s) {
        String n = norm(s);
        if (n == null) return s == null ? "" : s;
        if (n.length() == 11 && n.startsWith("7"))
            return "+7 " + n.substring(1, 4) + " " + n.substring(4, 7) + "-"
                + n.substring(7, 9) + "-" + n.substring(9);
        return "+" + n;
    }

    /** Последние 10 цифр номера (null, если цифр меньше): общий хвост 8…, +7… и 9…. */
    static String tail(String s) {
        if (s == null) return null;
        String d = s.replaceAll("\\D", "");
        return d.length() >= 10 ? d.substring(d.length() - 10) : null;
    }
}
