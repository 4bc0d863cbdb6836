/*
 * Handles the personal security question that accompanies the PIN lock. recover sends the /recover
 * request with the install id plus caller pairs, and the text helpers turn attempt counts and
 * pause lengths into user messages. offerAfterPin asks /question on the IO executor and posts a
 * jump to the question form on the main thread when the question is on but not yet set. Completion
 * is recorded only through the JavaScript bridge: questionDone checks the WebView's current URL
 * with onPage, then records the question as done, either in shared mode or in the comma-separated
 * qDoneKeys list under the current userKey. After that, on the after=pin page only, it moves on to
 * /home after a short delay.
 */
package ru.elletix.app.lock;

import android.content.Context;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONObject;

import ru.elletix.app.shared.Pauses;
import ru.elletix.app.shared.SharedMode;

/**
 * Личный контрольный вопрос к ПИНУ: восстановление, тексты пауз, предложение
 * заполнить вопрос после ПИНА и мост «ElletixLock» для формы вопроса.
 */
public final class PinQuestion {

    static final String PAGE_PATH = "/security/question";
    /**
     * Expands to "/security/question?after=pin"; onPage(url, true) accepts only URLs that carry
     * this after=pin marker.
     */
    static final String AFTER_PIN = PAGE_PATH + "?after=pin";

    private PinQuestion() {
    }

    /** POST /recover: {@code step} и {@code installId} плюс пары ключ/значение из {@code extra}. */
    static LockApi.Res recover(Context c, String step, String... extra) {
        JSONObject b = new JSONObject();
        try {
            b.put("step", step);
            b.put("installId", LockStore.installId(c));
            // extra is read as key/value pairs and an odd trailing element is dropped: with length
            // 3, i=0 puts extra[0]→extra[1], then 3<3 fails and extra[2] is ignored. A failing put
            // is swallowed and the request is still sent with whatever fields were already added.
            for (int i = 0; i + 1 < extra.length; i += 2) b.put(extra[i], extra[i + 1]);
        } catch (Exception ignored) {
        }
        return LockApi.call("POST", "/recover", b);
    }

    public static final long ASK_TTL_MS = 24L * 60 * 60 * 1000;
    public static final long POLL_MS = 4000;

    /** Только буквы, цифры, _ и -, длина 8–64. */
    public static boolean okId(String s) {
        // The anchored pattern needs the whole string to match, so 7 characters, 65 characters or
        // any space gives false, and null is rejected before the regex runs.
        return s != null && s.matches("^[A-Za-z0-9_-]{8,64}$");
    }

    /** Управляющие символы — в пробелы, обрезка краёв, не длиннее 160 символов. */
    public static String cleanQuestion(String s) {
        if (s == null) return "";
        // Control characters become spaces before trim, so a newline at an edge is trimmed away
        // and one inside becomes a space; the 160-character cut is applied after trimming.
        String clean = s.replaceAll("[\\p{Cntrl}]", " ").trim();
        return clean.length() > 160 ? clean.substring(0, 160) : clean;
    }

    /** Длительность паузы словами: секунды до минуты, дальше минуты с округлением вверх. */
    public static String pauseWord(int seconds) {
        if (seconds < 60) {
            return seconds + " " + Pauses.plural(seconds, "секунда", "секунды", "секунд");
        }
        // Ceiling division by 60: 60 s gives 1 minute, 61 s gives (61+59)/60 = 2, and 119 s also
        // gives 2.
        int minutes = (seconds + 59) / 60;
        return minutes + " " + Pauses.plural(minutes, "минута", "минуты", "минут");
    }

    public static String badText(int left, int pauseSeconds) {
        // With attempts left, the text names the count (noun form from Pauses.plural) and appends
        // the pause only when pauseSeconds > 0. For example, left=2 and pauseSeconds=90 adds
        // "потом пауза" with pauseWord(90), which is 2 minutes.
        if (left > 0) {
            String text = "Не подходит. Ещё " + left + " "
                    + Pauses.plural(left, "попытка", "попытки", "попыток");
            return pauseSeconds > 0 ? text + ", потом пауза " + pauseWord(pauseSeconds) : text;
        }
        // Zero or negative left ignores pauseSeconds and gives only the retry prompt.
        return "Не подходит. Попробуйте ещё раз";
    }

    public static String waitText(boolean wrong, long leftMs) {
        // Negative leftMs is clamped to 0 so the mm:ss text never shows a negative time.
        return (wrong ? "Не подходит. Подождите " : "Подождите ") + Pauses.mmss(Math.max(0L, leftMs));
    }

    /** После ПИНА: если вопрос включён, но ещё не задан — открыть форму вопроса. */
    public static void offerAfterPin(Opener opener) {
        // A null opener returns before any network call is queued.
        if (opener == null) return;
        AppLock.IO.execute(() -> {
            // Only a result identical to Boolean.TRUE continues; null or false means no request is
            // made.
            if (LockApi.hasSession() != Boolean.TRUE) return;
            LockApi.Res res = LockApi.call("GET", "/question", null);
            // The defaults make an incomplete reply harmless: a missing "on" counts as off and a
            // missing "has" counts as already set, so the form opens only when both fields say so.
            if (res.ok() && res.json.optBoolean("on", false) && !res.json.optBoolean("has", true)) {
                // openPath is always invoked on the main thread, never on the IO thread that ran
                // the request.
                AppLock.MAIN.post(() -> opener.openPath(AFTER_PIN));
            }
        });
    }

    public interface Opener {
        void openPath(String path);
    }

    /** Задан ли вопрос для текущего пользователя (по списку ключей в LockStore). */
    static boolean personalDone(Context c) {
        String key = LockStore.str(c, "userKey");
        // Without a userKey the question never counts as done, and markPersonal also does nothing.
        if (key.isEmpty()) return false;
        // Wrapping both sides in commas makes the match exact per entry: key "ab" does not match
        // the list "abc,xyz", because ",abc,xyz," does not contain ",ab,".
        return ("," + LockStore.str(c, "qDoneKeys") + ",").contains("," + key + ",");
    }

    static void markPersonal(Context c) {
        String key = LockStore.str(c, "userKey");
        // The personalDone check keeps the same key from being appended twice.
        if (key.isEmpty() || personalDone(c)) return;
        String list = LockStore.str(c, "qDoneKeys");
        // The first key is stored without a leading comma, e.g. "" becomes "k1" and then "k1,k2".
        LockStore.put(c, "qDoneKeys", (list.isEmpty() ? "" : list + ",") + key);
    }

    /** Страница вопроса: https, наш хост без порта, путь вопроса (хвостовой слеш
     *  допускается); при {@code requireAfterPin} ещё и after=pin. */
    static boolean onPage(String url, boolean requireAfterPin) {
        if (url == null) return false;
        Uri u;
        try {
            u = Uri.parse(url);
        } catch (Exception e) {
            return false;
        }
        // Scheme and host are compared exactly, and any explicit port, even :443, is rejected.
        if (!"https".equals(u.getScheme())) return false;
        if (!"crm.example".equals(u.getHost())) return false;
        if (u.getPort() != -1) return false;
        String path = u.getPath();
        if (path != null && path.length() > 1 && path.endsWith("/"))
            path = path.substring(0, path.length() - 1);
        if (!PAGE_PATH.equals(path)) return false;
        // getQueryParameter reads the first "after" value; without requireAfterPin the query is
        // not looked at.
        return !requireAfterPin || "pin".equals(u.getQueryParameter("after"));
    }

    /** Мост формы вопроса: «вопрос сохранён» — ТОЛЬКО отсюда отмечаем завершение. */
    public static void attachBridge(Context a, WebView wv, Opener open) {
        if (wv == null) return;
        try {
            // The bridge keeps the application context rather than the caller's context; a failure
            // to attach is swallowed and leaves the page without the interface.
            wv.addJavascriptInterface(new Bridge(a.getApplicationContext(), wv, open), "ElletixLock");
        } catch (Throwable ignored) {
        }
    }

    public static final class Bridge {
        private final Context app;
        private final WebView wv;
        private final Opener open;

        Bridge(Context app, WebView wv, Opener open) {
            this.app = app;
            this.wv = wv;
            this.open = open;
        }

        @JavascriptInterface
        public void questionDone() {
            AppLock.MAIN.post(() -> {
                final String u;
                try {
                    u = wv.getUrl();
                } catch (Throwable t) {
                    return;
                }
                // Any question page marks completion, with or without after=pin.
                if (!onPage(u, false)) return;
                // In shared mode completion goes to SharedMode; otherwise it is recorded for the
                // current userKey.
                if (SharedMode.on(app)) SharedMode.markQuestionDone(app);
                else markPersonal(app);
                // Only the after-pin flow navigates onward, and only when an Opener was supplied.
                if (!onPage(u, true) || open == null) return;
                // Переход с паузой; адрес страницы проверяем заново.
                AppLock.MAIN.postDelayed(() -> {
                    final String u2;
                    try {
                        u2 = wv.getUrl();
                    } catch (Throwable t) {
                        return;
                    }
                    // The URL is read again after 900 ms, so if the page changed in the meantime
                    // there is no jump to /home.
                    if (onPage(u2, true)) open.openPath("/home");
                }, 900);
            });
        }
    }
}
