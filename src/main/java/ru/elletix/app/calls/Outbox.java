/*
 * Keeps a persistent FIFO queue of POST requests in the Vault file and re-sends them in order
 * through Api.call. Every operation reloads the file and writes it back, so no queue state is held
 * in memory. add appends a record and trims the oldest, and flush sends from the head and removes
 * each sent record before trying the next. flush stops and keeps the rest whenever a reply means
 * the request may work later.
 */
package ru.elletix.app.calls;

import android.content.Context;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Офлайн-очередь POST-запросов, не ушедших в сеть: живёт в приватном
 * хранилище (Vault, outbox.bin) и отправляется по порядку.
 * Формат — JSONArray [{path, body, at}], потолки: ≤500 записей,
 * ≤7 дней (старше — выкидываем).
 *
 * При отправке: 5xx/408/429/сетевая ошибка → стоп с сохранением остатка;
 * успех или иной 4xx → запись снимается.
 */
final class Outbox {

  private static final String FILE = "outbox.bin";
  private static final int MAX = 500;
  /**
   * Seven days in milliseconds: 604,800,000.
   */
  private static final long MAX_AGE = 7L * 24 * 60 * 60 * 1000;

  private Outbox() {}

  private static JSONArray load(Context ctx) {
    byte[] raw = Vault.readFile(ctx, FILE);
    if (raw == null) return new JSONArray();
    try {
      return new JSONArray(new String(raw, StandardCharsets.UTF_8));
    } catch (Exception e) {
      return new JSONArray();                     // битый файл — очередь теряем
    }
  }

  private static void save(Context ctx, JSONArray a) {
    if (a.length() == 0) {
      // An empty queue is stored as a missing file, which load reads back as an empty array.
      Vault.deleteFile(ctx, FILE);
      return;
    }
    Vault.writeFile(ctx, FILE, a.toString().getBytes(StandardCharsets.UTF_8));
  }

  /** Добавить запись в очередь. */
  static synchronized void add(Context ctx, String path, JSONObject body) {
    JSONArray a = load(ctx);
    try {
      JSONObject rec = new JSONObject();
      rec.put("path", path);
      rec.put("body", body);
      rec.put("at", System.currentTimeMillis());
      a.put(rec);
      while (a.length() > MAX) a.remove(0);       // потолок — выкидываем старые
    } catch (Exception e) {
      // If building the record fails, nothing is saved and the queue is unchanged.
      return;
    }
    save(ctx, a);
  }

  static synchronized int size(Context ctx) { return load(ctx).length(); }

  /**
   * Отправляет очередь. true — очередь пуста (или устройство не зарегистрировано).
   * false — отправка прервана, остаток сохранён.
   * При revoked очередь очищается и выполняется полный сброс.
   */
  static synchronized boolean flush(Context ctx) {
    // An unregistered device reports success without sending or changing the queue.
    if (!Store.registered(ctx)) return true;
    JSONArray a = load(ctx);
    long now = System.currentTimeMillis();
    while (a.length() > 0) {
      JSONObject rec = a.optJSONObject(0);
      // A record without "at" counts as created now, so it is never dropped as expired.
      if (rec == null || now - rec.optLong("at", now) > MAX_AGE) {
        a.remove(0);
        continue;                                 // пустое или протухшее — прочь
      }
      Api.Res r = Api.call(ctx, "POST", rec.optString("path"), rec.optJSONObject("body"), 20000);
      if (r.revoked()) {
        // The queue is emptied before the full wipe, so nothing is re-sent after revocation.
        save(ctx, new JSONArray());
        Calls.wipeAll(ctx, "revoked", false);
        return true;
      }
      // session-режим, 401 и 403 с кодом «pilot» — запись не снимаем, стоп.
      if (r.sessionMode() || (r.code == 401) || (r.code == 403 && "pilot".equals(r.error()))) {
        save(ctx, a);
        return false;
      }
      if (r.ok() || (r.code >= 400 && r.code < 500 && r.code != 408 && r.code != 429)) {
        a.remove(0);                              // успех или перманентное 4xx — снимаем
        // Saving after each removal keeps the progress if a later request stops the loop. For
        // example, a 404 is dropped and the loop continues, while a 429 keeps the record and
        // returns false.
        save(ctx, a);
      } else {
        save(ctx, a);                             // 5xx/сеть/408/429 — стоп, ретрай позже
        return false;
      }
    }
    save(ctx, a);
    return true;
  }

  static synchronized void clear(Context ctx) {
    // Deletes the file without sending anything.
    Vault.deleteFile(ctx, FILE);
  }
}
