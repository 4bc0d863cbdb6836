/*
 * Covers the activity content with a temporary WebView that renders a bundled HTML page while the
 * front end loads. show reads the asset, builds a network-blocked WebView on top of the content
 * root and arms a fallback timer; dismiss fades the WebView out, removes it and destroys it.
 * Whichever trigger comes first wins: a main-frame navigation attempt, a main-frame load error, or
 * the five-second timer. The gone flag turns every later trigger into a no-op.
 */
package ru.elletix.app;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Нативная заставка на время загрузки фронта.
 *
 * Поверх activity на время холодного старта кладётся WebView со страницей
 * из assets (public/index.html). Сеть для неё закрыта.
 *
 * Заставка прячется, когда страница пытается перейти по ссылке в основном
 * фрейме, при ошибке загрузки или по страховочному таймеру.
 */
final class Splash {

    /** Страница заставки внутри пакета. */
    private static final String ASSET = "public/index.html";
    /** Базовый адрес документа; по сети не грузится. */
    private static final String BASE  = "https://localhost/";

    /**
     * Length of the fade-out in dismiss, in milliseconds.
     */
    private static final long FADE_MS = 220L;
    /** Страховочный таймер скрытия. */
    private static final long FALLBACK_MS = 5_000L;

    private final WebView view;
    /**
     * Holds only the fallback timer, which is why dismiss can clear it with
     * removeCallbacksAndMessages(null).
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Set on the first dismiss and never reset, so each instance fades out at most once.
     */
    private boolean gone;

    private Splash(WebView v) { this.view = v; }

    /** Показывать ли вообще: только на холодный запуск из лаунчера,
     *  не при восстановлении (savedInstanceState != null). */
    static boolean wanted(Intent intent, boolean isRestore) {
        // A restored activity, a missing intent, or any intent that is not MAIN with the LAUNCHER
        // category (a deep link or a push tap, for example) gets no splash.
        if (isRestore) return false;
        if (intent == null) return false;
        if (!Intent.ACTION_MAIN.equals(intent.getAction())) return false;
        return intent.hasCategory(Intent.CATEGORY_LAUNCHER);
    }

    /** Кладёт заставку поверх контента activity. */
    static void show(AppCompatActivity activity) {
        try {
            final String html = readAsset(activity);
            // If the asset cannot be read, nothing is shown and no timer is armed.
            if (html == null) return;

            final ViewGroup root = activity.findViewById(android.R.id.content);
            if (root == null) return;

            final WebView wv = new WebView(activity);
            final Splash splash = new Splash(wv);

            wv.setBackgroundColor(0xFFFAF8F3);   // светлый фон — без вспышки чёрного
            wv.setVerticalScrollBarEnabled(false);
            wv.setHorizontalScrollBarEnabled(false);
            wv.setOverScrollMode(View.OVER_SCROLL_NEVER);

            final WebSettings s = wv.getSettings();
            // JavaScript stays on for the page, while file access, content access, DOM storage and
            // geolocation are all off.
            s.setJavaScriptEnabled(true);
            s.setAllowFileAccess(false);
            s.setAllowContentAccess(false);
            // Заставке сеть не нужна.
            s.setBlockNetworkLoads(true);
            s.setDomStorageEnabled(false);
            s.setGeolocationEnabled(false);

            wv.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
                    // Навигацию глотаем; переход в основном фрейме — сигнал спрятать заставку.
                    if (req.isForMainFrame()) splash.dismiss();
                    // Returning true means the WebView never follows a link, not even one inside a
                    // subframe.
                    return true;
                }

                @Override
                public void onReceivedError(WebView v, WebResourceRequest req, WebResourceError err) {
                    // Страница не загрузилась — прячем заставку.
                    if (req.isForMainFrame()) splash.dismiss();
                }
            });

            root.addView(wv, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            // Puts the splash above the views already in the content root.
            wv.bringToFront();

            // The page comes from the string, not the network; BASE only serves as the document's
            // origin for relative URLs.
            wv.loadDataWithBaseURL(BASE, html, "text/html", "utf-8", null);

            // Guarantees removal even if the page never navigates and never fails.
            splash.main.postDelayed(splash::dismiss, FALLBACK_MS);
        } catch (Exception ignored) {
            // Заставка — косметика. Не смогли — фронт всё равно откроется.
        }
    }

    private void dismiss() {
        if (gone) return;
        gone = true;
        // On an early dismiss, cancels the pending fallback so it cannot fire later.
        main.removeCallbacksAndMessages(null);

        // Плавно гасим, затем убираем и уничтожаем WebView.
        view.animate()
            .alpha(0f)
            .setDuration(FADE_MS)
            .withEndAction(() -> {
                // Removes the view only if it is still attached, then destroys it so it releases
                // its resources.
                if (view.getParent() instanceof ViewGroup) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
                view.destroy();
            });
    }

    private static String readAsset(AppCompatActivity a) {
        try (InputStream in = a.getAssets().open(ASSET)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // Copies the whole asset into memory in 8 KB chunks and decodes it as UTF-8; any error
            // returns null instead.
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toString(StandardCharsets.UTF_8.name());
        } catch (Exception ignored) {
            return null;
        }
    }
}
