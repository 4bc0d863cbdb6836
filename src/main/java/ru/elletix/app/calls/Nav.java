/*
 * Builds and reads the intents that open routes inside MainActivity. Outgoing intents carry a
 * path, a nonce taken from Store.nonce and optionally a call id. On arrival, fromIntent and
 * callFromIntent accept the path or id only when the nonce equals the stored one and the value
 * passes the same checks again. Every path goes through safePath, and open and pending fall back
 * to /home when it fails.
 */
package ru.elletix.app.calls;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.Map;
import java.util.regex.Pattern;

import ru.elletix.app.MainActivity;

/**
 * Навигация по внутренним маршрутам приложения через MainActivity.
 * Путь и id звонка из интента принимаются только вместе с nonce,
 * совпадающим с Store.nonce.
 */
public final class Nav {
  private Nav() { }

  public static final String SITE = "https://crm.example";

  public static final String DIALER_PATH = "/calls/dialer";

  /**
   * Only a leading slash followed by letters, digits and a fixed set of URL punctuation matches;
   * spaces and quotes do not.
   */
  private static final Pattern SAFE = Pattern.compile("^/[A-Za-z0-9_\\-./?=&%:+,~{}#]*$");

  /** Принимаем только относительные пути приложения. */
  public static String safePath(String p) {
    // Also rejects protocol-relative paths, backslashes and any ..: /calls/42?tab=info passes,
    // //host/x gives null.
    if (p == null || p.isEmpty() || p.startsWith("//") || p.contains("\\")
        || p.contains("..") || !SAFE.matcher(p).matches()) return null;
    return p;
  }

  /** `{key}` → Uri.encode(value); нет значения или ключа → пусто.
   *  Результат проходит safePath(). */
  static String fill(String pattern, Map<String, String> params) {
    String out = pattern;
    for (Map.Entry<String, String> e : params.entrySet()) {
      String v = e.getValue() != null ? Uri.encode(e.getValue()) : "";
      out = out.replace("{" + e.getKey() + "}", v);
    }
    // Placeholders left without a matching key are removed. Values are percent-encoded first, so
    // /c/{id}/{x} with id "a b" becomes /c/a%20b/.
    return safePath(out.replaceAll("\\{[A-Za-z]+\\}", ""));
  }

  public static final String EXTRA_PATH = "kl_path";
  public static final String EXTRA_NONCE = "kl_nonce";
  /** id звонка — принимается только при совпадении nonce (см. callFromIntent). */
  public static final String EXTRA_CALL = "kl_call";

  /** Внутренний интент MainActivity. */
  public static Intent intent(Context ctx, String path) {
    Intent i = new Intent(ctx, MainActivity.class);
    i.setAction("ru.elletix.app.OPEN");
    i.putExtra(EXTRA_PATH, path);
    i.putExtra(EXTRA_NONCE, Store.nonce(ctx));
    // NEW_TASK allows starting from a non-activity context; SINGLE_TOP with CLEAR_TOP reuses a
    // running MainActivity instead of stacking a new one.
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    return i;
  }

  /** То же, что выше, плюс kl_call, если callId корректен и не `preview`. */
  static Intent intent(Context ctx, String path, String callId) {
    Intent i = intent(ctx, path);
    // The id must be 1 to 80 of the listed characters; otherwise it is silently left out.
    if (callId != null && !"preview".equals(callId)
        && callId.matches("^[A-Za-z0-9_.:-]{1,80}$")) {
      i.putExtra(EXTRA_CALL, callId);
    }
    return i;
  }

  /** Старт внутреннего маршрута; небезопасный путь заменяется на /home. */
  static void open(Context ctx, String target) {
    open(ctx, target, null);
  }

  static void open(Context ctx, String target, String callId) {
    String p = safePath(target);
    if (p == null) p = "/home";
    try {
      // Failures to start the activity are swallowed.
      ctx.startActivity(intent(ctx, p, callId));
    } catch (Exception ignored) { }
  }

  /** Тот же интент, обёрнутый в PendingIntent. */
  public static PendingIntent pending(Context ctx, int reqCode, String target) {
    return pending(ctx, reqCode, target, null);
  }

  static PendingIntent pending(Context ctx, int reqCode, String target, String callId) {
    String p = safePath(target);
    // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same request
    // code; the intent is immutable.
    return PendingIntent.getActivity(ctx, reqCode,
        intent(ctx, p != null ? p : "/home", callId),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  /** callId из входящего интента MainActivity; только при совпадении nonce. */
  public static String callFromIntent(Context ctx, Intent data) {
    if (data == null) return null;
    String nonce = data.getStringExtra(EXTRA_NONCE);
    String callId = data.getStringExtra(EXTRA_CALL);
    if (callId == null || nonce == null || !nonce.equals(Store.nonce(ctx))) return null;
    // The format is checked again on arrival, matching what intent allowed when sending.
    if (!callId.matches("^[A-Za-z0-9_.:-]{1,80}$")) return null;
    return callId;
  }

  /** Путь из входящего интента MainActivity; null если это не наш штатный вход. */
  public static String fromIntent(Context ctx, Intent data) {
    if (data == null) return null;
    String p = data.getStringExtra(EXTRA_PATH);
    String nonce = data.getStringExtra(EXTRA_NONCE);
    if (p == null || nonce == null || !nonce.equals(Store.nonce(ctx))) return null;
    return safePath(p);
  }
}
