package ru.elletix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Pair;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicReference;

import ru.elletix.app.calls.DialerActivity;
import ru.elletix.app.calls.Nav;

/** The shell's jobs: start, navigation, the page's files and camera, downloads. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    /**
     * Application context, used only to build Nav intents before any activity exists.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Host.site();
    }

    /**
     * Idles the main looper first, because loads the shell queues would otherwise not have
     * happened yet when the URL is read.
     */
    private static String loaded(MainActivity a) {
        Host.idle();
        return shadowOf(a.getBridge().getWebView()).getLastLoadedUrl();
    }

    @Test
    public void launcherStartRegistersPluginsLoadsTheSiteUnderTheSplash() {
        MainActivity a = Host.start();
        for (String p : new String[] {"ElletixCalls", "ElletixLock", "ElletixUpdate", "KlVault", "ElletixShared"})
            assertNotNull(p, a.getBridge().getPlugin(p));
        assertEquals("https://crm.example", loaded(a));
        ViewGroup content = a.findViewById(android.R.id.content);
        // The splash is the last child of the content view, so it is drawn over the site's
        // WebView, and its page comes from loadDataWithBaseURL rather than a URL.
        WebView splash = (WebView) content.getChildAt(content.getChildCount() - 1);
        assertTrue(shadowOf(splash).getLastLoadDataWithBaseURL().data.contains("<html"));
        WebSettings s = a.getBridge().getWebView().getSettings();
        assertTrue(s.getUserAgentString().contains(" model/"));
        assertTrue(s.getUserAgentString().contains("ElletixApp/"));
        // At the default font scale the zoom is 100; at scale 2.5 the second start below reports
        // 200, not 2.5 × 100 = 250.
        assertEquals(100, s.getTextZoom());
        assertTrue(!s.supportZoom() && !s.getBuiltInZoomControls());
        // with nothing of the guest mode or the lock on screen, back does what Android does by default
        a.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(a.isFinishing());

        // The font scale applies to the configuration of the next activity, so a second Host.start
        // is needed to see it.
        RuntimeEnvironment.setFontScale(2.5f);
        assertEquals(200, Host.start().getBridge().getWebView().getSettings().getTextZoom());
    }

    @Test
    public void navIntentsPushTapsAndAppLinksOpenTheirPathsAndABadNonceNothing() {
        MainActivity a = Host.start(Nav.intent(app, "/clients/5"));
        assertEquals("https://crm.example/clients/5", loaded(a));
        // The same Nav intent with its nonce replaced is ignored, so the page stays on /clients/5.
        Intent bad = Nav.intent(app, "/clients/6").putExtra(Nav.EXTRA_NONCE, "forged");
        Host.newIntent(bad);
        assertEquals("https://crm.example/clients/5", loaded(a));
        Host.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://crm.example/records/7")));
        assertEquals("https://crm.example/records/7", loaded(a));
        // An extra named google.message_id, as push messages carry, makes the shell open the url
        // extra as a site path.
        Host.newIntent(new Intent().putExtra("google.message_id", "m1").putExtra("url", "/chat/3"));
        assertEquals("https://crm.example/chat/3", loaded(a));
        // The dialer path starts DialerActivity instead of loading a page.
        Host.newIntent(Nav.intent(app, Nav.DIALER_PATH));
        assertEquals(DialerActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pageFileChooserTakesAPhotoThroughTheCameraFileProvider() {
        MainActivity a = Host.start();
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        WebView wv = a.getBridge().getWebView();
        WebChromeClient chrome = shadowOf(wv).getWebChromeClient();
        AtomicReference<Uri[]> got = new AtomicReference<>();
        ValueCallback<Uri[]> cb = got::set;
        assertTrue(chrome.onShowFileChooser(wv, cb, params(new String[] {"image/*"}, true)));
        // The shell asks the page something by script before it picks the camera; the test answers
        // with the JSON string "environment".
        shadowOf(wv).getLastEvaluatedJavascriptCallback().onReceiveValue("\"environment\"");
        Host.idle();
        ShadowActivity.IntentForResult cam = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.intent.getAction());
        Uri out = cam.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("ru.elletix.app.fileprovider", out.getAuthority());
        assertTrue(out.getPath().contains("camera"));
        // The photo comes back as the Uri in the result's data, and the page's callback gets it as
        // its only element.
        shadowOf(a).receiveResult(cam.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://cam/1")));
        Host.idle();
        assertEquals("content://cam/1", got.get()[0].toString());

        AtomicReference<String> answer = new AtomicReference<>();
        // A request from another origin is denied at once, without idling; the site's own origin
        // is granted only after the looper runs.
        chrome.onPermissionRequest(request("https://elsewhere.example", answer));
        assertEquals("deny", answer.get());
        chrome.onPermissionRequest(request("https://crm.example", answer));
        Host.idle();
        assertTrue(answer.get().startsWith("grant"));
    }

    @Test
    public void downloadsGoToTheDownloadManagerWithTheSessionOnlyFromTheSite() {
        MainActivity a = Host.start();
        CookieManager.getInstance().setCookie("https://crm.example", "slot_session=abc");
        WebView wv = a.getBridge().getWebView();
        ShadowDownloadManager dm = shadowOf((DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE));
        // A download from another origin makes no request and only shows a toast.
        shadowOf(wv).getDownloadListener().onDownloadStart("https://other.example/x.pdf", "UA/1", null,
                "application/pdf", 10);
        assertEquals(0, dm.getRequestCount());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("не скачать"));
        // The filename* parameter is percent-encoded UTF-8, and the request title is its decoded
        // name.
        shadowOf(wv).getDownloadListener().onDownloadStart("https://crm.example/files/r.pdf", "UA/1",
                "attachment; filename*=UTF-8''%D0%9E%D1%82%D1%87%D1%91%D1%82.pdf", "application/pdf", 10);
        assertEquals(1, dm.getRequestCount());
        DownloadManager.Request r = dm.getRequest(0);
        assertEquals("Отчёт.pdf", shadowOf(r).getTitle().toString());
        // The site's session cookie and the page's user agent travel with the request, so the
        // download runs as the logged-in page.
        assertTrue(shadowOf(r).getRequestHeaders().contains(Pair.create("Cookie", "slot_session=abc")));
        assertTrue(shadowOf(r).getRequestHeaders().contains(Pair.create("User-Agent", "UA/1")));
    }

    /**
     * Minimal chooser parameters; only the accept types and the capture flag vary between calls.
     */
    private static WebChromeClient.FileChooserParams params(String[] accept, boolean capture) {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return accept; }
            public boolean isCaptureEnabled() { return capture; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT); }
        };
    }

    /**
     * Records the shell's decision in answer: "deny", or "grant" followed by the first granted
     * resource.
     */
    private static PermissionRequest request(String origin, AtomicReference<String> answer) {
        return new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse(origin); }
            public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE}; }
            public void grant(String[] resources) { answer.set("grant " + resources[0]); }
            public void deny() { answer.set("deny"); }
        };
    }
}
