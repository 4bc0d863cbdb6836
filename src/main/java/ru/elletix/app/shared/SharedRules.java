/*
 * Pure helpers for shared mode with no Android types, so they can be tested off-device. They cover
 * classifying the /shared HTTP outcome, adding or removing the shared token in the User-Agent,
 * computing time until the return to shared mode under a 12-hour ceiling, rejecting weak PINs,
 * validating ids, codes and logins, parsing sync timestamps, and formatting avatar and header
 * values. Nothing here keeps state, and the only internal call is uaIsShared using uaShared.
 */
package ru.elletix.app.shared;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * ЧИСТЫЕ функции режима — ноль импортов android. Всё, что можно проверить без
 * устройства, живёт здесь.
 */
public final class SharedRules {
    private SharedRules() {}

    // ── исход ответа /shared ────────────────────────────────────────────────
    public enum Act { OK, WIPE, PAUSED, SELF_ONLY, BAD_TOKEN, NOT_FOUND, RATE, OFFLINE, TEMPORARY, BAD }

    /** Классификация по HTTP-статусу; sub уточняет 423 и 401. */
    public static Act classify(int status, boolean ok, String sub) {
        // Status 0 means no HTTP response at all. ok is consulted only for 2xx, where false gives
        // BAD.
        if (status == 0)               return Act.OFFLINE;
        if (status >= 200 && status < 300)
            return ok ? Act.OK : Act.BAD;
        if (status == 410)             return Act.WIPE;
        // A null sub counts as empty, so 423 with null sub gives PAUSED and 401 with null sub
        // falls through to BAD. 410 is decided before sub is looked at.
        String s = sub == null ? "" : sub;
        if (status == 423)             return "self_only".equals(s) ? Act.SELF_ONLY : Act.PAUSED;
        if (status == 401 && "bad_token".equals(s)) return Act.BAD_TOKEN;
        if (status == 404)             return Act.NOT_FOUND;
        if (status == 429)             return Act.RATE;
        if (status >= 500)             return Act.TEMPORARY;
        return Act.BAD;                                          // 400, 403 и прочее
    }

    // ── UA: трогаем только свою метку ───────────────────────────────────────
    static final String APP_MARK = "ElletixApp/";

    /** В скобках после ElletixApp/ убирает токен shared и, если want, добавляет его
     *  в конец. Без ElletixApp/ или без скобок → UA как есть. Идемпотентна. */
    public static String uaShared(String ua, boolean want) {
        if (ua == null) return null;
        int k = ua.indexOf(APP_MARK);
        if (k < 0) return ua;                                   // чужой/тест UA — без изменений
        // Uses the first bracketed section after the mark. The ')' is searched from lp, so a ')'
        // before the '(' is ignored.
        int lp = ua.indexOf('(', k), rp = lp < 0 ? -1 : ua.indexOf(')', lp);
        if (lp < 0 || rp < 0) return ua;
        // Tokens are trimmed, and empty ones and any existing "shared" are dropped, which also
        // normalises spacing. For a bracket holding "a;shared; b", want=true gives "a; b; shared"
        // and want=false gives "a; b".
        String[] parts = ua.substring(lp + 1, rp).split(";");
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            p = p.trim();
            if (p.isEmpty() || "shared".equals(p)) continue;
            if (sb.length() > 0) sb.append("; ");
            sb.append(p);
        }
        if (want) sb.append(sb.length() > 0 ? "; " : "").append("shared");
        // Text outside the brackets, including the brackets themselves, is kept unchanged.
        return ua.substring(0, lp + 1) + sb + ua.substring(rp);
    }

    /** UA уже несёт метку shared последним токеном в скобках после ElletixApp/. */
    public static boolean uaIsShared(String ua) {
        // uaShared always puts shared last in canonical spacing, so equality means the bracket
        // already ends that way. The contains checks also require the mark and a literal
        // "shared)".
        return ua != null
            && uaShared(ua, true).equals(ua)          // идемпотентен ⇒ метка на месте
            && ua.contains(APP_MARK) && ua.contains("shared)");
    }

    // ── возврат в общий: дедлайн возврата и потолок 12ч ────────────────────
    public static final long SESSION_MS = 12L * 3600_000;

    /** Сколько мс до возврата в общий (0 — время вышло/не включено; -1 — «не уходить»).
     *  Потолок 12ч выше любого таймера возврата (максимум 480 минут = 8ч). */
    public static long returnLeft(int mins, long returnAt, long sessionAt, long now) {
        // Example: mins=480, sessionAt 10h before now and returnAt 5h before now. Then
        // sessionLeft=2h and left=3h, so 2h is returned. The 12-hour check comes first, so even
        // mins<=0 gives 0 after 12h.
        long sessionLeft = sessionAt + SESSION_MS - now;
        if (sessionLeft <= 0) return 0;                          // потолок 12ч вышел
        if (now < returnAt || now < sessionAt) return 0;         // часы переведены назад — fail closed
        // -1 is reached only after both earlier checks pass, so "don't leave" still ends at the
        // ceiling.
        if (mins <= 0) return -1;                                // «не уходить»
        // The 60_000L literal makes the product long, so large mins don't overflow int.
        long left = returnAt + mins * 60_000L - now;
        if (left > sessionLeft) left = sessionLeft;
        return left > 0 ? left : 0;
    }

    // ── слабый PIN: повторы, последовательности, годы, частые комбинации ──

    public static boolean weakPin(CharSequence p) {
        // Anything that is not exactly four ASCII digits counts as weak, e.g. null or "12a4".
        if (p == null || p.length() != 4) return true;
        for (int i = 0; i < 4; i++) if (p.charAt(i) < '0' || p.charAt(i) > '9') return true;
        boolean rep = true, asc = true, desc = true;
        for (int i = 1; i < 4; i++) {
            // d is the step between neighbouring digits. Ascending accepts +1 or the -9 wrap, so
            // "7890" and "8901" are weak; descending mirrors this, catching "1098".
            int d = p.charAt(i) - p.charAt(i - 1);
            if (d != 0)                     rep = false;
            if (d != 1 && d != -9)          asc = false;        // 9→0 и 0→9 (цикл)
            if (d != -1 && d != 9)          desc = false;
        }
        if (rep || asc || desc) return true;
        String s = p.toString();
        // parseInt cannot fail here because all four characters are digits. Leading zeros give
        // small numbers, e.g. "0852" gives 852, which is outside the year range.
        int y = Integer.parseInt(s);
        if (y >= 1940 && y <= 2030) return true;                 // похоже на год
        // пары вида 2255, 0606, 4433
        if (s.charAt(0) == s.charAt(1) && s.charAt(2) == s.charAt(3)) return true;
        // Catches ABAB repeats such as 1212; the line above catches AABB.
        if (s.charAt(0) == s.charAt(2) && s.charAt(1) == s.charAt(3)) return true;
        // A PIN that passes every test, e.g. 3917, returns false.
        String[] bad = { "2580", "0852", "1004", "1010", "2001", "1357", "2468",
                         "0007", "1110", "1001", "0110", "0101", "1984" };
        for (String b : bad) if (b.equals(s)) return true;
        return false;
    }

    // ── id ключа файла: строго [A-Za-z0-9_-]{1,64} ─────────────────────────
    public static boolean okId(String id) {
        // An empty id, one of 65 characters, or "a.b" fails.
        return id != null && id.matches("^[A-Za-z0-9_-]{1,64}$");
    }

    // call_id: [A-Za-z0-9_.:-]{1,80}; 'preview' не считается звонком.
    public static boolean okCallId(String id) {
        // Unlike okId, '.' and ':' and up to 80 characters are allowed. The exact id "preview" is
        // still rejected although it fits the pattern.
        return id != null && id.matches("^[A-Za-z0-9_.:-]{1,80}$") && !"preview".equals(id);
    }

    // ── 6-значный код включения ────────────────────────────────────────────
    public static boolean sixDigits(CharSequence t) {
        if (t == null || t.length() != 6) return false;
        // Only ASCII '0'–'9' pass, so other Unicode digits are rejected.
        for (int i = 0; i < 6; i++) if (t.charAt(i) < '0' || t.charAt(i) > '9') return false;
        return true;
    }

    // ── логин: телефон (нормализуем) или e-mail ─────────────────────────────
    /** E-mail → lowercase; иначе только цифры и «+», 10–15 цифр.
     *  null — формат не распознан. */
    public static String cleanLogin(String t) {
        if (t == null) return null;
        String s = t.trim();
        // A trimmed length over 120 is rejected before either branch.
        if (s.isEmpty() || s.length() > 120) return null;
        if (s.contains("@"))
            return s.matches("^[^\\s@<>]+@[^\\s@<>]+\\.[^\\s@<>]+$") ? s.toLowerCase(Locale.ROOT) : null;
        // Every character except digits and '+' is dropped, then only digits are counted. "+7
        // (912) 345-67-89" gives "+79123456789" with 11 digits and is accepted.
        String p = s.replaceAll("[^0-9+]", "");
        int n = p.replace("+", "").length();
        return (n >= 10 && n <= 15) ? p : null;
    }

    // ── ISO «время последней синхронизации» → мс ───────────────────────────
    public static long parseIso(String iso) {
        if (iso == null || iso.isEmpty()) return -1;
        // The millisecond form is tried first, then whole seconds. Only a literal 'Z' suffix is
        // accepted, so offsets like +03:00 give -1.
        String[] fmts = { "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'" };
        for (String f : fmts) {
            // Each format gets a fresh SimpleDateFormat, so no instance is shared between threads.
            // Non-lenient parsing rejects out-of-range fields such as month 13.
            SimpleDateFormat sdf = new SimpleDateFormat(f, Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            sdf.setLenient(false);
            try { java.util.Date d = sdf.parse(iso); if (d != null) return d.getTime(); }
            catch (ParseException ignore) { }
        }
        return -1;
    }

    // ── инициалы и цвет аватара ────────────────────────────────────────────
    public static String initials(String fullname) {
        if (fullname == null) return "•";
        StringBuilder out = new StringBuilder();
        // Takes the upper-cased first code point of at most two non-empty words: "anna maria
        // petrova" gives "AM". Blank input splits into one empty word and yields the bullet.
        String[] w = fullname.trim().split("\\s+");
        int take = 0;
        for (String t : w) {
            if (t.isEmpty() || take == 2) continue;
            out.appendCodePoint(Character.toUpperCase(t.codePointAt(0)));
            take++;
        }
        return out.length() == 0 ? "•" : out.toString();
    }

    public static int color(String hex) {
        // Only "#RRGGBB" is accepted. OR-ing the alpha byte makes the value fully opaque, e.g.
        // "#102030" gives 0xFF102030; anything else gets the fixed default.
        if (hex == null || !hex.matches("^#[0-9a-fA-F]{6}$")) return 0xFF5B6B55;
        return 0xFF000000 | (int) Long.parseLong(hex.substring(1), 16);
    }

    // ── плашка в шапке: «среда, 15 мая» ────────────────────────────────────
    private static final String[] DAYS = { "воскресенье", "понедельник", "вторник",
        "среда", "четверг", "пятница", "суббота" };
    private static final String[] MONTHS = { "января", "февраля", "марта", "апреля",
        "мая", "июня", "июля", "августа", "сентября", "октября", "ноября", "декабря" };
    /** @param dow 1=вс … 7=сб, mon 0–11. Вне диапазона — пустая строка. */
    public static String dayLine(int dow, int date, int mon) {
        // date is not range-checked and is printed as given. dayLine(4, 15, 4) gives the header
        // example.
        if (dow < 1 || dow > 7 || mon < 0 || mon > 11) return "";
        return DAYS[dow - 1] + ", " + date + " " + MONTHS[mon];
    }

    // ── таймер возврата: допустимое значение, иначе 10 ──────────────────────
    public static int returnMin(int v) {
        int[] ok = { 0, 10, 30, 60, 120, 240, 480 };
        // Values not in the list, e.g. 45 or -1, become 10; 0 is kept.
        for (int o : ok) if (o == v) return v;
        return 10;
    }
}
