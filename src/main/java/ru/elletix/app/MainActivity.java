/*
 * Hosts the web front end inside a Capacitor bridge and wires the native modules around it.
 * onCreate registers plugins before the bridge is built, then sets up the PIN lock, guest mode,
 * back handling, WebView tuning and page-load listeners; the lifecycle callbacks forward to the
 * same modules in a fixed order. Every navigation request ends in loadPath, which either starts
 * the native dialer or loads a route into the bridge WebView. That covers deep links, push taps,
 * and routes released later by the lock or guest mode through the loadPath callback they are
 * given.
 */
package ru.elletix.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

import ru.elletix.app.calls.CallStrip;
import ru.elletix.app.calls.CallsPlugin;
import ru.elletix.app.calls.DialerActivity;
import ru.elletix.app.calls.Nav;
import ru.elletix.app.lock.AppLock;
import ru.elletix.app.lock.LockPlugin;
import ru.elletix.app.lock.PinQuestion;
import ru.elletix.app.push.PushCheck;
import ru.elletix.app.push.PushOpen;
import ru.elletix.app.push.PushReg;
import ru.elletix.app.shared.DeviceReg;
import ru.elletix.app.shared.SharedMode;
import ru.elletix.app.shared.SharedPlugin;
import ru.elletix.app.update.UpdatePlugin;
import ru.elletix.app.update.Updater;
import ru.elletix.app.vault.VaultPlugin;

/**
 * Нативная оболочка (Capacitor) фронта.
 *
 * MainActivity — только склейка: регистрация плагинов и вызовы фасадов
 * из подпакетов (calls/ lock/ shared/ push/ update/ vault/).
 */
public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Нативные плагины — до super.onCreate().
        registerPlugin(CallsPlugin.class);
        registerPlugin(LockPlugin.class);
        registerPlugin(UpdatePlugin.class);
        registerPlugin(VaultPlugin.class);
        registerPlugin(SharedPlugin.class);
        // Режим гостя: обработка холодного запуска.
        SharedMode.coldStart(this);
        super.onCreate(savedInstanceState);
        // Заставка: только на холодный запуск из лаунчера.
        if (Splash.wanted(getIntent(), savedInstanceState != null)) Splash.show(this);
        // Блокировка PIN.
        AppLock.attach(this, this::loadPath);
        // Системная «назад»: сначала режим гостя и замок, иначе — стандартное поведение.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Each onBack returns true when it consumed the press. Guest mode is asked first,
                // and the && short-circuit means the lock is asked only if guest mode left the
                // press alone.
                if (!SharedMode.onBack(MainActivity.this) && !AppLock.onBack(MainActivity.this)) {
                    // Disabling this callback before re-dispatching makes the dispatcher fall
                    // through to the next callback or the default action instead of calling this
                    // one again. Re-enabling it afterwards keeps interception for later presses.
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                    setEnabled(true);
                }
            }
        });
        // When bridge is null, every step that needs the WebView is skipped. Push and device
        // registration, intent handling and the updater below still run.
        if (bridge != null) {
            // Свой WebChromeClient (в т.ч. выбор файлов).
            if (bridge.getWebView() != null)
                bridge.getWebView().setWebChromeClient(new KlChromeClient(bridge));
            polishWebView(bridge.getWebView());
            PinQuestion.attachBridge(this, bridge.getWebView(), this::loadPath);
            // webView() re-reads bridge on each call instead of capturing the WebView once, and
            // returns null if the bridge is gone.
            SharedMode.attach(this, new SharedMode.Host() {
                public void openPath(String path) { loadPath(path); }
                public WebView webView() { return bridge != null ? bridge.getWebView() : null; }
            });
            bridge.addWebViewListener(new WebViewListener() {
                @Override
                public void onPageLoaded(WebView view) {
                    // Every finished page load hands the current URL to the lock, device
                    // registration and push modules in this order.
                    String url = view.getUrl();
                    AppLock.onPageLoaded(MainActivity.this, url);
                    DeviceReg.onPageLoaded(MainActivity.this, url);
                    PushReg.onPageLoaded(MainActivity.this, url);
                    // Если PushOpen уже что-то спросил, PushCheck не показывает вторую подсказку.
                    boolean asked = PushOpen.maybeAsk(MainActivity.this, url, AppLock.showing());
                    // Both prompts receive whether the lock screen is currently showing.
                    PushCheck.maybeShow(MainActivity.this, url, AppLock.showing(), asked);
                }
            });
        }
        // DeviceReg.onAppStart also runs in onStart, so a cold start calls it twice: once here and
        // once right after in onStart.
        PushReg.onAppStart(this);
        DeviceReg.onAppStart(this);
        // Deep-link / push-тап при холодном старте.
        openFromIntent(getIntent());
        // The updater is attached last, after any deep link or push route has been handled.
        Updater.attach(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The lock and guest mode are notified after super.onStart, and in onStop before
        // super.onStop.
        AppLock.onStart(this);
        SharedMode.onStart(this);
        DeviceReg.onAppStart(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLock.onResume(this);
        Updater.onResume(this);
        // Плашка активного звонка.
        CallStrip.onResume(this, bridge != null ? bridge.getWebView() : null);
    }

    @Override
    public void onPause() {
        CallStrip.onPause(this);
        super.onPause();
    }

    @Override
    public void onStop() {
        AppLock.onStop(this);
        SharedMode.onStop(this);
        // Гасим отложенный показ диалога обновления.
        Updater.onStop();
        super.onStop();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        SharedMode.touch();   // касание продлевает сессию гостя
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A deep link or push tap that arrives while the activity is already running takes the
        // same path as on a cold start.
        openFromIntent(intent);
    }

    /** Нативная навигация / push-тап → WebView-роут (или нативный диалер).
     *  Режим гостя или замок могут отложить переход. */
    private void openFromIntent(Intent intent) {
        // Nav has priority: PushOpen is consulted only when Nav yields no path.
        String path = Nav.fromIntent(this, intent);
        if (path != null) {
            // Deep-link потребляем один раз.
            intent.removeExtra(Nav.EXTRA_PATH);
        } else {
            path = PushOpen.fromIntent(intent);
        }
        if (path == null) return;
        // Guest mode decides first and also receives any call data from the intent. Only if it
        // does not defer does the lock get a chance, and only if neither defers is the route
        // loaded now.
        if (SharedMode.deferPath(this, path, Nav.callFromIntent(this, intent))) return;
        if (AppLock.deferPath(this, path)) return;
        loadPath(path);
    }

    /**
     * Внешний вид WebView: без свечения оверскролла, метка модели в UA,
     * масштаб текста по системному шрифту, без zoom.
     */
    private void polishWebView(WebView wv) {
        // Returns early on a missing WebView, so callers may pass bridge.getWebView() unchecked.
        if (wv == null) return;

        wv.setOverScrollMode(View.OVER_SCROLL_NEVER);
        WebSettings s = wv.getSettings();

        // UA: дописываем модель устройства, если её ещё нет.
        try {
            String ua = s.getUserAgentString();
            String tail = DeviceModel.uaTail(DeviceModel.current());
            // The " model/" check stops the tail being appended twice, and an empty tail leaves
            // the UA as is. Any failure is swallowed, keeping the default UA.
            if (ua != null && !tail.isEmpty() && !ua.contains(DeviceModel.UA_MARK)) {
                s.setUserAgentString(ua + tail);
            }
        } catch (Throwable ignored) {}

        // Runs after the model tail, so guest mode sees the UA with the tail already added.
        SharedMode.applyUa(wv, SharedMode.on(this));

        // Системный масштаб шрифта, ограниченный 85–200%.
        int base = Math.max(85, Math.min(200, Math.round(
                getResources().getConfiguration().fontScale * 100f)));
        // For example, fontScale 1.3 gives 130; 0.8 gives 80, raised to 85; 2.5 gives 250, cut to
        // 200.
        s.setTextZoom(base);

        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        Downloads.attach(this, wv);

        // Долгое нажатие на телефон, адрес, почту, картинку или ссылку поглощаем.
        wv.setOnLongClickListener(v -> {
            // Returning true consumes the long press for the listed hit types. A null hit or any
            // other type returns false and keeps the default behaviour.
            WebView.HitTestResult hit = wv.getHitTestResult();
            if (hit == null) return false;
            int type = hit.getType();
            return type == WebView.HitTestResult.PHONE_TYPE
                    || type == WebView.HitTestResult.GEO_TYPE
                    || type == WebView.HitTestResult.EMAIL_TYPE
                    || type == WebView.HitTestResult.IMAGE_TYPE
                    || type == WebView.HitTestResult.SRC_ANCHOR_TYPE
                    || type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE;
        });
    }

    /** Открывает роут во WebView; "/calls/dialer" — нативный диалер. */
    private void loadPath(String path) {
        // Only an exact match opens the dialer; the WebView stays on its current page.
        if (Nav.DIALER_PATH.equals(path)) {
            try {
                startActivity(new Intent(this, DialerActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (Exception e) { /* диалер недоступен — тихо */ }
            return;
        }
        if (bridge != null) {
            WebView wv = bridge.getWebView();
            if (wv != null) {
                // post queues loadUrl on the WebView's thread, so deferred callbacks can call
                // loadPath as well. The path is appended to the base as is, so callers pass it
                // with a leading slash.
                wv.post(() -> wv.loadUrl(Nav.SITE + path));
            }
        }
    }
}
