/*
 * Keeps the phone-number database and the server-provided settings in one JSON root that is lazily
 * read from the Vault file and mirrored into three in-memory indexes. Every public method calls
 * ensure first, so the first call in a process loads the file, and later calls reuse the memory
 * copy. apply merges a server response into a copy of the root, then setRoot rebuilds the indexes
 * and save writes the whole root back. Lookups, spam checks and getters read only memory, and all
 * access goes through the class lock.
 */
package ru.elletix.app.calls;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Номера + настройки, персистентно в приватном хранилище через Vault (numbers.bin).
 * Полный слепок (full) или дельта (items/removed); поиск — подстрокой.
 *
 * JSON-модель в памяти: {v, cursor, scope, syncedAt, place, tz, items:{phone→entity},
 * spam:[phones], paths:{...}, settings:{...}}.
 */
final class NumbersDb {

  private static final String FILE = "numbers.bin";

  /**
   * Once set, root never becomes null again in the process, because wipe and forget install an
   * empty snapshot rather than clearing it.
   */
  private static JSONObject root;                              // null = не загружен
  /**
   * The indexes hold the same JSONObject instances as root's "items", so they must be rebuilt by
   * setRoot whenever root is replaced.
   */
  private static final Map<String, JSONObject> byPhone = new HashMap<>();
  /**
   * When several keys give the same Phones.tail result, the key iterated last wins.
   */
  private static final Map<String, JSONObject> byTail = new HashMap<>();
  private static final Set<String> spam = new HashSet<>();

  private NumbersDb() {}

  static synchronized void ensure(Context ctx) {
    if (root != null) return;
    JSONObject loaded = null;
    byte[] raw = Vault.readFile(ctx, FILE);
    if (raw != null) {
      try {
        loaded = new JSONObject(new String(raw, StandardCharsets.UTF_8));
      } catch (Exception ignored) {
        // битый файл — стартуем с пустого слепка ниже
      }
    }
    // A missing or unparsable file gives the same result as a first start: an empty snapshot with
    // no cursor.
    setRoot(loaded != null ? loaded : empty());
  }

  private static JSONObject empty() {
    JSONObject r = new JSONObject();
    try {
      r.put("v", 1);
      r.put("items", new JSONObject());
      r.put("spam", new JSONArray());
    } catch (Exception ignored) {}
    return r;
  }

  /**
   * Rebuilds all three indexes from scratch, so callers must assign a complete root here instead
   * of editing the indexes directly.
   */
  private static void setRoot(JSONObject r) {
    root = r;
    byPhone.clear();
    byTail.clear();
    spam.clear();
    JSONObject items = r.optJSONObject("items");
    if (items != null) {
      for (Iterator<String> it = items.keys(); it.hasNext(); ) {
        String key = it.next();
        JSONObject e = items.optJSONObject(key);
        if (e == null) continue;
        byPhone.put(key, e);
        byTail.put(Phones.tail(key), e);
      }
    }
    JSONArray sp = r.optJSONArray("spam");
    if (sp != null) {
      for (int i = 0; i < sp.length(); i++) {
        // Spam entries pass through Phones.norm on load, and values for which it returns null are
        // dropped.
        String n = Phones.norm(sp.optString(i));
        if (n != null) spam.add(n);
      }
    }
  }

  /**
   * Also true after wipe or forget, because both leave an empty root in place.
   */
  static synchronized boolean loaded() { return root != null; }

  /** Номер в базе? → entity или null. Сначала точное совпадение, затем по хвосту номера. */
  static synchronized JSONObject find(Context ctx, String phone) {
    ensure(ctx);
    if (phone == null) return null;
    // The exact lookup uses the argument as given, while apply stores keys through Phones.norm, so
    // an un-normalized argument can only match through the tail index.
    JSONObject e = byPhone.get(phone);
    if (e != null) return e;
    return byTail.get(Phones.tail(phone));           // запасной путь — по хвосту
  }

  /**
   * Подстрочный поиск по номерам: 8↔7, без-префиксный 9… (до 10 цифр) ищем как 79…,
   * ввод ≥3 цифр, подстрока.
   * Возвращает {phone,entity} до limit + {null,total} последним элементом.
   */
  static synchronized List<Object[]> search(Context ctx, String digits, int limit) {
    ensure(ctx);
    List<Object[]> out = new ArrayList<>();
    // Non-digits are stripped, so "+7 (912)" becomes "7912". Input shorter than three digits skips
    // the scan, and the result is just the total entry with 0.
    String d = digits == null ? "" : digits.replaceAll("\\D", "");
    int total = 0;
    if (d.length() >= 3) {
      // For example, "8912" gives v1 = "7912", so it matches keys starting with 7912. For "912",
      // ru is true and the length is at most 10, so keys starting with "7912" match too.
      String v1 = d.startsWith("8") ? "7" + d.substring(1) : null;
      boolean ru = d.startsWith("8") || d.startsWith("7") || d.startsWith("9");
      for (Map.Entry<String, JSONObject> en : byPhone.entrySet()) {
        String nk = en.getKey();
        boolean hit = nk.contains(d) || (v1 != null && nk.startsWith(v1))
            || (ru && d.length() <= 10 && d.startsWith("9") && nk.startsWith("7" + d));
        if (!hit) continue;
        // total counts every hit, including those beyond limit. Result order follows HashMap
        // iteration and is unspecified.
        total++;
        if (out.size() < limit) out.add(new Object[] { nk, en.getValue() });
      }
    }
    out.add(new Object[] { null, total });
    return out;
  }

  /** Номер помечен спамом? */
  static synchronized boolean isSpam(Context ctx, String nk) {
    ensure(ctx);
    return nk != null && spam.contains(nk);
  }

  /** Локально помечаем номер спамом и сохраняем. */
  static synchronized void addSpam(Context ctx, String phone) {
    ensure(ctx);
    // The phone is stored exactly as passed, while entries read back from the file are normalized
    // by setRoot.
    if (phone == null || spam.contains(phone)) return;
    spam.add(phone);
    try {
      JSONArray a = root.optJSONArray("spam");
      if (a == null) { a = new JSONArray(); root.put("spam", a); }
      a.put(phone);
    } catch (Exception ignored) {}
    // Each addition rewrites the whole root to the file.
    save(ctx);
  }

  // ── геттеры состояния ──

  static synchronized int count(Context ctx) { ensure(ctx); return byPhone.size(); }

  /** Курсор для дельта-синхронизации; "" — ещё не синхронизировались. */
  static synchronized String cursor(Context ctx) { ensure(ctx); return root.optString("cursor", ""); }

  static synchronized String scopeOfData(Context ctx) { ensure(ctx); return root.optString("scope", ""); }

  static synchronized long syncedAt(Context ctx) { ensure(ctx); return root.optLong("syncedAt", 0); }

  static synchronized String place(Context ctx) {
    ensure(ctx);
    String p = root.optString("place", "");
    // If the snapshot has no place, this falls back to the "place" value in Store.
    return p.isEmpty() ? Store.str(ctx, "place", "") : p;
  }

  static synchronized TimeZone tz(Context ctx) {
    ensure(ctx);
    String t = root.optString("tz", "");
    // An unrecognized id makes TimeZone.getTimeZone return GMT, not the device default.
    return t.isEmpty() ? TimeZone.getDefault() : TimeZone.getTimeZone(t);
  }

  static synchronized JSONObject settings(Context ctx) {
    ensure(ctx);
    JSONObject s = root.optJSONObject("settings");
    // The fallback object is not attached to root, so changes to it are neither kept nor saved.
    return s != null ? s : new JSONObject();
  }

  static synchronized String path(Context ctx, String key, String def) {
    ensure(ctx);
    JSONObject p = root.optJSONObject("paths");
    String v = p != null ? p.optString(key, "") : "";
    // A stored value is returned only when Nav.safePath accepts it, otherwise def is returned.
    return Nav.safePath(v) != null ? v : def;
  }

  /** Наложить слепок/дельту. full → полная замена; иначе upsert items + remove removed. */
  static synchronized void apply(Context ctx, JSONObject resp, String scope) {
    ensure(ctx);
    try {
      boolean full = resp.optBoolean("full", false);
      // A delta works on a deep copy made by re-parsing, so an exception midway (it is swallowed)
      // skips setRoot and save and leaves the current data untouched.
      JSONObject r = full ? empty() : new JSONObject(root.toString());
      JSONObject items = r.optJSONObject("items");
      if (items == null) { items = new JSONObject(); r.put("items", items); }
      JSONArray up = resp.optJSONArray("items");
      if (up != null) {
        for (int i = 0; i < up.length(); i++) {
          JSONObject e = up.optJSONObject(i);
          if (e == null) continue;
          // Кладём под каждым номером из phones[], а без него — под phone.
          JSONArray phs = e.optJSONArray("phones");
          if (phs != null && phs.length() > 0) {
            for (int j = 0; j < phs.length(); j++) {
              String k = Phones.norm(phs.optString(j));
              // An entity with several phones is stored under each normalized number as one shared
              // object, so each number finds the same entity.
              if (k != null) items.put(k, e);
            }
          } else {
            String k = Phones.norm(e.optString("phone", null));
            if (k != null) items.put(k, e);
          }
        }
      }
      JSONArray rm = resp.optJSONArray("removed");
      if (rm != null) {
        for (int i = 0; i < rm.length(); i++) {
          String k = Phones.norm(rm.optString(i));
          // Removals run after upserts, so a number listed in both "items" and "removed" ends up
          // absent.
          if (k != null) items.remove(k);
        }
      }
      // A "spam" key replaces the whole list, and a null or non-array value clears it.
      if (resp.has("spam")) r.put("spam", resp.optJSONArray("spam") != null ? resp.optJSONArray("spam") : new JSONArray());
      for (String f : new String[] { "place", "tz" }) if (resp.has(f)) r.put(f, resp.optString(f, ""));
      // paths and settings are replaced only when the response carries an object. Unlike place and
      // tz, a key with another value is ignored.
      for (String f : new String[] { "paths", "settings" }) if (resp.optJSONObject(f) != null) r.put(f, resp.optJSONObject(f));
      if (resp.has("cursor")) r.put("cursor", resp.optString("cursor", ""));
      // scope and syncedAt are set on every successful apply, even when the response carries no
      // items.
      r.put("scope", scope);
      r.put("syncedAt", System.currentTimeMillis());
      setRoot(r);
      save(ctx);
    } catch (Exception ignored) {}
  }

  private static void save(Context ctx) {
    Vault.writeFile(ctx, FILE, root.toString().getBytes(StandardCharsets.UTF_8));
  }

  /** Полный сброс: удаляет файл и очищает память. */
  static synchronized void wipe(Context ctx) {
    Vault.deleteFile(ctx, FILE);
    // Because root stays non-null, the deleted file is never re-read, and the next apply or
    // addSpam recreates it.
    setRoot(empty());
  }

  /** Сброс только в памяти; файл не трогается. */
  static synchronized void forget() {
    // The file is kept, but ensure will not reload it in this process because root is no longer
    // null.
    setRoot(empty());
  }
}
