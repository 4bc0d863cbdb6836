/*
 * Turns timestamps, day counts, kopeck amounts and durations into short Russian display strings.
 * parse turns incoming values into a long millisecond time, or -1 on failure. The other methods
 * take a millisecond value plus a time zone, build a ru-locale Calendar via cal and compare
 * calendar dates through dayDiff. plural picks the Russian noun form for every count-based phrase.
 */
package ru.elletix.app.calls;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Форматер дат/сумм. */
final class Fmt {
  private Fmt() { }

  static final String[] MON = {"янв","фев","мар","апр","мая","июн","июл","авг","сен","окт","нояб","дек"};
  static final String[] MON_G = {"января","февраля","марта","апреля","мая","июня","июля","августа","сентября","октября","ноября","декабря"};
  static final String[] WD = {"вс","пн","вт","ср","чт","пт","сб"};

  /** Разбор ISO-дат и epoch; -1 если не удалось. */
  static long parse(Object v) {
    if (v == null) return -1;
    if (v instanceof Number) return ((Number) v).longValue();
    String s = String.valueOf(v).trim();
    if (s.isEmpty() || "null".equals(s)) return -1;
    // Only runs of ten or more digits are read as epoch numbers; shorter ones fall through to the
    // date patterns.
    if (s.matches("^\\d{10,}$")) {
      try { return Long.parseLong(s); } catch (NumberFormatException e) { return -1; }
    }
    // Fractional seconds are cut, and a trailing Z becomes +00:00 so the XXX patterns can read it.
    s = s.replaceFirst("(T\\d{2}:\\d{2}:\\d{2})\\.\\d+", "$1");
    if (s.endsWith("Z")) s = s.substring(0, s.length() - 1) + "+00:00";
    String[] pats = {"yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mmXXX",
        "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"};
    for (String p : pats) {
      try {
        SimpleDateFormat f = new SimpleDateFormat(p, Locale.US);
        f.setLenient(false);
        // Patterns without an offset are read in the device's default zone.
        if (!p.contains("X")) f.setTimeZone(TimeZone.getDefault());
        Date d = f.parse(s);
        if (d != null) return d.getTime();
      } catch (Exception ignored) {
      }
    }
    return -1;
  }

  static Calendar cal(long ms, TimeZone tz) {
    Calendar c = Calendar.getInstance(tz, new Locale("ru"));
    c.setTimeInMillis(ms);
    return c;
  }

  static int dayDiff(long a, long b, TimeZone tz) {
    Calendar ca = cal(a, tz), cb = cal(b, tz);
    long da = utcDay(ca), db = utcDay(cb);
    // Both dates are taken as UTC midnights, so the result counts calendar days, not 24-hour
    // spans: 23:50 and 00:10 the next day differ by 1.
    return (int) Math.round((db - da) / 86_400_000.0);
  }

  private static long utcDay(Calendar c) {
    Calendar u = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    u.clear();
    u.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
    return u.getTimeInMillis();
  }

  static String plural(int n, String one, String few, String many) {
    // Examples: 1 and 21 give one, 3 and 104 give few, and 5, 11 and 112 give many.
    int m10 = Math.abs(n) % 100, m1 = m10 % 10;
    if (m10 > 10 && m10 < 20) return many;
    if (m1 == 1) return one;
    if (m1 >= 2 && m1 <= 4) return few;
    return many;
  }

  /** «была вчера», «была 3 дня назад», «была месяц назад», «была год назад». */
  static String ago(long ts, long now, TimeZone tz) {
    int d = dayDiff(ts, now, tz);
    if (d <= 0) return "была сегодня";
    if (d == 1) return "была вчера";
    if (d < 7) return "была " + d + " " + plural(d, "день", "дня", "дней") + " назад";
    if (d < 31) {
      // Weeks and months are rounded: 10 days is one week, 11 days two weeks, 45 days one month
      // and 364 days twelve months.
      int w = Math.max(1, Math.round(d / 7f));
      return w == 1 ? "была неделю назад"
          : "была " + w + " " + plural(w, "неделю", "недели", "недель") + " назад";
    }
    if (d < 365) {
      int m = Math.max(1, Math.round(d / 30.4f));
      return m == 1 ? "была месяц назад"
          : "была " + m + " " + plural(m, "месяц", "месяца", "месяцев") + " назад";
    }
    int y = Math.max(1, Math.round(d / 365f));
    return y == 1 ? "была год назад"
        : "была " + y + " " + plural(y, "год", "года", "лет") + " назад";
  }

  /** «сегодня», «завтра», «послезавтра», «через N дней». */
  static String until(long when, long now, TimeZone tz) {
    // Arguments are reversed relative to ago, so past times fall into the today case.
    int d = dayDiff(now, when, tz);
    if (d <= 0) return "сегодня";
    if (d == 1) return "завтра";
    if (d == 2) return "послезавтра";
    return "через " + d + " " + plural(d, "день", "дня", "дней");
  }

  static String hm(long ms, TimeZone tz) {
    Calendar c = cal(ms, tz);
    return String.format(Locale.US, "%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
  }

  static String dayNum(long ms, TimeZone tz) {
    return String.valueOf(cal(ms, tz).get(Calendar.DAY_OF_MONTH));
  }

  /** «нояб, чт» */
  static String monWd(long ms, TimeZone tz) {
    Calendar c = cal(ms, tz);
    // DAY_OF_WEEK is 1 for Sunday, so WD starts with Sunday.
    return MON[c.get(Calendar.MONTH)] + ", " + WD[(c.get(Calendar.DAY_OF_WEEK) - 1)];
  }

  static String dShort(long ms, TimeZone tz) {
    Calendar c = cal(ms, tz);
    return c.get(Calendar.DAY_OF_MONTH) + " " + MON[c.get(Calendar.MONTH)];
  }

  /** «сегодня в 15:58», «вчера в …», «22 мая в …». */
  static String whenAt(long ts, long now, TimeZone tz) {
    int d = dayDiff(ts, now, tz);
    // Any other difference, including future days, shows day and month without a year.
    String day = d == 0 ? "сегодня" : d == 1 ? "вчера" : dShort(ts, tz);
    return day + " в " + hm(ts, tz);
  }

  /**
   * ДР: готовая фраза «ДР сегодня / завтра / через N дней /
   * 12 мая» либо null. Принимает «MM-DD» или «YYYY-MM-DD…».
   */
  static String birthday(String v, long now, TimeZone tz) {
    if (v == null) return null;
    String s = v.trim();
    // The year of a full date is dropped; only month and day are kept.
    if (s.matches("^\\d{4}-\\d{2}-\\d{2}.*")) s = s.substring(5, 10);
    if (!s.matches("^\\d{2}-\\d{2}$")) return null;
    int mi = Integer.parseInt(s.substring(0, 2)) - 1;
    int day = Integer.parseInt(s.substring(3, 5));
    if (mi < 0 || mi > 11 || day < 1 || day > 31) return null;
    Calendar c = cal(now, tz);
    Calendar b = (Calendar) c.clone();
    b.set(Calendar.MONTH, mi);
    // The day is clamped to the month's length in the current year, so 31 in a 30-day month
    // becomes 30; the returned phrase still shows the original day.
    b.set(Calendar.DAY_OF_MONTH, Math.min(day, b.getActualMaximum(Calendar.DAY_OF_MONTH)));
    int d = dayDiff(c.getTimeInMillis(), b.getTimeInMillis(), tz);
    // A birthday already past this year moves to the next one.
    if (d < 0) {
      b.add(Calendar.YEAR, 1);
      d = dayDiff(c.getTimeInMillis(), b.getTimeInMillis(), tz);
    }
    if (d == 0) return "ДР сегодня";
    if (d == 1) return "ДР завтра";
    if (d <= 14) return "ДР через " + d + " " + plural(d, "день", "дня", "дней");
    return "ДР " + day + " " + MON_G[mi];
  }

  /** 150000 коп → «1 500 ₽» (с неразрывными пробелами). */
  static String rub(long kopecks) {
    // Amounts are rounded to whole rubles: 123456789 kopecks become 1234568, printed as 1 234 568
    // ₽ with a non-breaking space before every third digit from the right.
    long r = Math.round(kopecks / 100.0);
    String s = String.valueOf(Math.abs(r));
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < s.length(); i++) {
      if (i > 0 && (s.length() - i) % 3 == 0) sb.append('\u00A0');
      sb.append(s.charAt(i));
    }
    return (r < 0 ? "−" : "") + sb + "\u00A0₽";
  }

  /** Длительность сек → m:ss / h:mm:ss. */
  static String dur(long sec) {
    if (sec < 0) sec = 0;
    long h = sec / 3600, m = (sec % 3600) / 60, s = sec % 60;
    // 3725 seconds give 1:02:05 and 65 give 1:05; negative input gives 0:00.
    return h > 0
        ? String.format(Locale.US, "%d:%02d:%02d", h, m, s)
        : String.format(Locale.US, "%d:%02d", m, s);
  }

  /** Аватар-инициалы: первые буквы первых двух слов. */
  static String initials(String name) {
    if (name == null) return "";
    String[] parts = name.trim().split("\\s+");
    StringBuilder sb = new StringBuilder();
    for (String p : parts) {
      if (p.isEmpty()) continue;
      int cp = p.codePointAt(0);
      // Words not starting with a letter are skipped, and collection stops after two letters.
      if (Character.isLetter(cp)) sb.appendCodePoint(Character.toUpperCase(cp));
      if (sb.length() >= 2) break;
    }
    return sb.toString();
  }

  /** «только что», «15 мин назад», «3 ч назад», «2 дня назад». */
  static String agoShort(long ts, long now) {
    if (ts <= 0) return "ещё не обновлялось";
    // Minutes are floored and future times clamp to zero: 90 minutes give 1 ч and 50 hours give 2
    // days.
    long m = Math.max(0, (now - ts) / 60000);
    if (m < 1) return "только что";
    if (m < 60) return m + " мин назад";
    long h = m / 60;
    if (h < 24) return h + " ч назад";
    long d = h / 24;
    return d + " " + plural((int) d, "день", "дня", "дней") + " назад";
  }
}
