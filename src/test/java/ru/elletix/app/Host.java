package ru.elletix.app;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;
import com.getcapacitor.WebViewListener;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import ru.elletix.stub.Site;

/** Test helpers that play the host's part: start the app as Android does, and call plugins as the page does. */
public final class Host {
    private static final AtomicInteger ids = new AtomicInteger();
    private static ActivityController<MainActivity> running;

    private Host() {}

    /** The stand-in site, with its state cleared. */
    public static Site site() {
        Site s = Site.get();
        s.reset();
        return s;
    }

    /** A launcher start of MainActivity, through onCreate, onStart and onResume. */
    public static MainActivity start() {
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    public static MainActivity start(Intent intent) {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "124.0.6367.82";
        ShadowWebView.setCurrentWebViewPackage(webView);
        intent.setClassName("ru.elletix.app", MainActivity.class.getName());
        running = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return running.get();
    }

    /** Hands intent to the running MainActivity as Android does for a singleTask activity. */
    public static void newIntent(Intent intent) {
        running.newIntent(intent);
        idle();
    }

    /**
     * Calls plugin.method as the page at Site.ORIGIN + pagePath does (pagePath null: the page stays), and waits
     * for the answer: {"success":true,"data":{…}} or {"success":false,"error":{"message","code"}}.
     */
    public static JSONObject call(MainActivity a, String pagePath, String plugin, String method, JSONObject options)
            throws Exception {
        WebView wv = a.getBridge().getWebView();
        if (pagePath != null) wv.loadUrl(Site.ORIGIN + pagePath);
        String id = "cb" + ids.incrementAndGet();
        JSONObject msg = new JSONObject().put("callbackId", id).put("pluginId", plugin).put("methodName", method)
                .put("options", options == null ? new JSONObject() : options);
        ((MessageHandler) shadowOf(wv).getJavascriptInterface("androidBridge")).postMessage(msg.toString());
        String mark = "\"callbackId\":\"" + id + "\"";
        long end = System.currentTimeMillis() + 10_000;
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        while (System.currentTimeMillis() < end) {
            String js = shadowOf(wv).getLastEvaluatedJavascript();
            if (js != null && js.contains(mark)) {
                String json = js.substring(js.indexOf('(') + 1, js.lastIndexOf(')'));
                return new JSONObject(json);
            }
            if (!main.isIdle()) main.runOneTask();
            else Thread.sleep(5);
        }
        fail(plugin + "." + method + " gave no answer");
        return null;
    }

    /** The page's addListener(plugin, event): its answers are what evaluated(id) finds. */
    public static String listen(MainActivity a, String plugin, String event) throws Exception {
        String id = "cb" + ids.incrementAndGet();
        JSONObject msg = new JSONObject().put("callbackId", id).put("pluginId", plugin).put("methodName", "addListener")
                .put("options", new JSONObject().put("eventName", event));
        WebView wv = a.getBridge().getWebView();
        ((MessageHandler) shadowOf(wv).getJavascriptInterface("androidBridge")).postMessage(msg.toString());
        idle();
        return id;
    }

    /** Every script the app evaluates in a WebView, for tests under @Config(shadows = Host.Scripts.class). */
    @Implements(WebView.class)
    public static class Scripts extends ShadowWebView {
        static final List<String> ALL = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            ALL.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    /** The data of the last answer the page got for callback id (see Scripts), or null. */
    public static JSONObject evaluated(String id) throws Exception {
        for (int i = Scripts.ALL.size() - 1; i >= 0; i--) {
            String js = Scripts.ALL.get(i);
            if (js.contains("\"callbackId\":\"" + id + "\""))
                return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')'))).optJSONObject("data");
        }
        return null;
    }

    /** The app leaves the screen and comes back: onPause, onStop, onStart, onResume. */
    public static void returnTo() {
        running.pause().stop().start().resume();
        idle();
    }

    /** A finished load of Site.ORIGIN + path, as Capacitor reports it to MainActivity's listeners at 100 %,
     *  a progress the host's WebView never reports. */
    public static void pageLoaded(MainActivity a, String path) {
        WebView wv = a.getBridge().getWebView();
        wv.loadUrl(Site.ORIGIN + path);
        List<WebViewListener> ls = ReflectionHelpers.callInstanceMethod(a.getBridge(), "getWebViewListeners");
        for (WebViewListener l : ls) l.onPageLoaded(wv);
        idle();
    }

    /** Runs the main looper and waits up to 10 s for cond, which background threads may make true. */
    public static void await(String what, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (cond.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        assertTrue(what, cond.getAsBoolean());
    }

    /** Runs what the main looper holds now. */
    public static void idle() {
        ShadowLooper.idleMainLooper();
    }
}
