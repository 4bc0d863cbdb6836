/*
 * Extends the bridge's chrome client so media-only file inputs open a platform picker and capture
 * inputs open the camera, while other inputs fall through to the base class; permission requests
 * reach the base class only for camera or microphone from one https origin. onShowFileChooser
 * classifies the input with ChooserRules, then follows either withCamera, startCapture and
 * launchCamera, or pickMedia; every activity start goes through launch and onPicked routes the
 * result back. The field pending holds the one callback the page waits on, and each asynchronous
 * step checks it still equals its own callback, so a newer chooser cancels older flows.
 */
package ru.elletix.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebChromeClient;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Capacitor's BridgeWebChromeClient + native file chooser.
 *
 * Media-only uploads go to the platform photo picker (ACTION_PICK_IMAGES on
 * API 33+, ACTION_GET_CONTENT otherwise), and capture inputs
 * (<input capture>) go to the photo camera / video recorder. Everything
 * else is left to the base class.
 */
public class KlChromeClient extends BridgeWebChromeClient {

    /**
     * Source of the activity used for permissions, dialogs and the FileProvider, and of both
     * result launchers.
     */
    private final Bridge bridge;

    /** Maps one picker/camera result to the chosen Uri(s), or null. */
    private interface ResultHandler { Uri[] handle(ActivityResult result); }
    /** Delivers the camera permission outcome for one request. */
    private interface PermHandler { void done(boolean granted); }

    /**
     * One launcher serves every picker and camera start, so only the most recent start's routing
     * is kept in onResult and resultFor.
     */
    private final ActivityResultLauncher<Intent> pickLauncher;
    private ValueCallback<Uri[]> pending;     // chooser callback awaiting an answer
    private ResultHandler onResult;            // maps a picker/camera result to Uris (null if cancelled)
    private ValueCallback<Uri[]> resultFor;   // which pick the current result answers, so a late ActivityResult isn't routed to a newer pick

    /**
     * Shared by all camera requests; onCamPerm holds the continuation of the latest one only.
     */
    private final ActivityResultLauncher<String> camPermLauncher;
    private PermHandler onCamPerm;            // pending camera-permission continuation

    public KlChromeClient(Bridge bridge) {
        super(bridge);
        this.bridge = bridge;
        // Both launchers call back into this object, where onPicked and onCamPermission read and
        // clear the stored handler fields.
        this.pickLauncher = bridge.registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), this::onPicked);
        this.camPermLauncher = bridge.registerForActivityResult(
            new ActivityResultContracts.RequestPermission(), this::onCamPermission);
        // Reap stale camera temps once per construction, off the main thread.
        final Context app = bridge.getContext().getApplicationContext();
        // Uses the application context so the thread does not hold the activity; errors are
        // swallowed inside cleanCamera.
        new Thread(() -> cleanCamera(app), "kl-cam-clean").start();
    }

    /** The one origin we grant browser powers to: crm.example over https (default port only). */
    static boolean ourOrigin(Uri u) {
        // Port -1 means no explicit port, which for https is 443; any other port, scheme or host,
        // or a null origin, is refused.
        if (u == null) return false;
        int port = u.getPort();
        return "https".equals(u.getScheme())
            && "crm.example".equals(u.getHost())
            && (port == -1 || port == 443);
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        if (request == null) return;
        if (!ourOrigin(request.getOrigin())) { request.deny(); return; }
        String[] res = request.getResources();
        // An empty or missing resource list is denied, so the base class only ever sees a
        // non-empty list of capture resources.
        if (res == null || res.length == 0) { request.deny(); return; }
        // Fail-closed allowlist: ONLY camera/mic capture; any other resource denies the request.
        for (String r : res) {
            if (!PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(r)
                    && !PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(r)) {
                request.deny();
                return;
            }
        }
        // Reached only when every requested resource is video or audio capture from the allowed
        // origin.
        super.onPermissionRequest(request);
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                     WebChromeClient.FileChooserParams params) {
        final ChooserRules.Kind k;
        // Any exception while classifying falls back to the default chooser, so a malformed accept
        // list never leaves the page unanswered.
        try { k = ChooserRules.classify(params.getAcceptTypes(), params.isCaptureEnabled()); }
        catch (Throwable t) { return super.onShowFileChooser(webView, filePathCallback, params); }
        if (k == null || k.mode == ChooserRules.OTHER) {
            return super.onShowFileChooser(webView, filePathCallback, params);
        }
        // A new chooser supersedes any prior pending callback.
        finish(pending, null);
        // The earlier callback has just been answered with null, so this one becomes the value
        // every later step compares against.
        pending = filePathCallback;
        // Only the picker path uses multiple selection; camera capture returns at most one Uri.
        final boolean multiple = params.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE;

        if (k.mode == ChooserRules.PHOTO || k.mode == ChooserRules.VIDEO) {
            withCamera(webView, filePathCallback, k.mode == ChooserRules.PHOTO);
            return true;
        }

        // PICK → the platform gallery picker; if no picker could be started,
        // fall back to the default chooser.
        if (pickMedia(filePathCallback, k.images, k.videos, multiple)) return true;
        // Cleared before handing off, so a late result from an earlier launch cannot be delivered
        // to a callback the base class now owns.
        pending = null;
        return super.onShowFileChooser(webView, filePathCallback, params);
    }

    /** Gate the camera on runtime permission, then launch. */
    private void withCamera(WebView webView, ValueCallback<Uri[]> cb, boolean photo) {
        // Without an activity nothing can be requested or started, so the page gets null at once.
        final Activity activity = bridge.getActivity();
        if (activity == null) { finish(cb, null); return; }

        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            startCapture(webView, cb, photo);
            return;
        }
        // Remember whether the permission was requested before.
        final SharedPreferences sp =
            activity.getSharedPreferences("kl_cam", Context.MODE_PRIVATE);
        // Read before the flag is written, so a first denial shows no settings hint; only a later
        // denial without rationale does.
        final boolean askedBefore = sp.getBoolean("asked", false);
        sp.edit().putBoolean("asked", true).apply();
        // Runs from onCamPermission after the system dialog; it captures cb so it can tell whether
        // a newer chooser replaced this one meanwhile.
        onCamPerm = granted -> {
            if (pending != cb) return; // chooser superseded/replaced — don't touch state
            if (granted) { startCapture(webView, cb, photo); return; }
            finish(cb, null);
            // Denied again with no rationale to show → "don't ask again";
            // point the user to the app's settings.
            if (askedBefore && !ActivityCompat.shouldShowRequestPermissionRationale(
                    activity, Manifest.permission.CAMERA)) {
                cameraHint(activity);
            }
        };
        // If launching throws, the continuation is cleared so a stray permission result cannot run
        // it, and the page is released with null.
        try { camPermLauncher.launch(Manifest.permission.CAMERA); }
        catch (Throwable t) { onCamPerm = null; finish(cb, null); }
    }

    private void onCamPermission(Boolean granted) {
        // Read and cleared before calling, so each continuation runs at most once; a null Boolean
        // counts as denied.
        PermHandler h = onCamPerm;
        onCamPerm = null;
        if (h != null) h.done(Boolean.TRUE.equals(granted));
    }

    private void startCapture(WebView webView, ValueCallback<Uri[]> cb, boolean photo) {
        // Ask the page which camera facing the clicked input wants.
        try {
            // The facing answer arrives asynchronously, so the camera is launched from the
            // callback; if evaluateJavascript throws, the back camera is used.
            webView.evaluateJavascript(ChooserRules.FACING_JS,
                v -> launchCamera(cb, photo, ChooserRules.wantsFront(v)));
        } catch (Throwable t) { launchCamera(cb, photo, false); }
    }

    private void launchCamera(ValueCallback<Uri[]> cb, boolean photo, boolean front) {
        if (pending != cb) return; // superseded while the facing JS ran
        final Activity activity = bridge.getActivity();
        if (activity == null) { finish(cb, null); return; }

        // Private temp file shared with the camera app via FileProvider.
        Uri uri = null;
        File temp = null;
        // getUriForFile throws when the FileProvider authority does not cover this directory; the
        // catch then drops the file and continues without an output Uri.
        try {
            File dir = cameraDir(activity);
            cleanDir(dir, System.currentTimeMillis()); // bound orphan accumulation before adding more
            // createTempFile makes a unique name between prefix and suffix, so two captures never
            // share a file.
            temp = File.createTempFile(photo ? "IMG_" : "VID_", photo ? ".jpg" : ".mp4", dir);
            uri = FileProvider.getUriForFile(
                activity, activity.getPackageName() + ".fileprovider", temp);
        } catch (Throwable ignored) { // temp file / FileProvider failure must never hard-fail the chooser
            if (temp != null) temp.delete();
            temp = null; uri = null;
        }
        // A photo capture needs an output file; without one use the picker instead.
        if (photo && uri == null) { if (!pickMedia(cb, true, false, false)) finish(cb, null); return; }

        // A video capture may proceed with no output Uri, in which case only the Uri the camera
        // app returns can be used.
        final Intent cap = new Intent(photo
            ? MediaStore.ACTION_IMAGE_CAPTURE : MediaStore.ACTION_VIDEO_CAPTURE);
        // Initial camera facing: the keys differ between camera apps, so set all of them.
        cap.putExtra("android.intent.extras.CAMERA_FACING", front ? 1 : 0);
        if (front) {
            cap.putExtra("android.intent.extras.LENS_FACING_FRONT", 1);
        } else {
            cap.putExtra("android.intent.extras.LENS_FACING_BACK", 1);
        }
        cap.putExtra("android.intent.extra.USE_FRONT_CAMERA", front);
        // Video caps: duration, quality and size, honored by the camera app itself.
        if (!photo) {
            // Example: the camera app is asked for at most 30 seconds and 20,971,520 bytes (20 ×
            // 1024 × 1024).
            cap.putExtra(MediaStore.EXTRA_DURATION_LIMIT, ChooserRules.VIDEO_SECONDS);
            cap.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
            cap.putExtra(MediaStore.EXTRA_SIZE_LIMIT, ChooserRules.VIDEO_MAX_BYTES);
        }
        if (uri != null) {
            cap.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            cap.setClipData(ClipData.newRawUri("", uri)); // grant to the capture app
            cap.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        // Effectively final copies for the result lambda, which runs later inside onPicked.
        final File f = temp;
        final Uri u = uri;
        boolean launched = launch(cb, cap, r -> {
            if (r.getResultCode() != Activity.RESULT_OK) { if (f != null) f.delete(); return null; } // cancelled → no orphan temp
            // A freshly created temp file is empty, so a length above zero is the only sign the
            // camera wrote the output.
            if (f != null && f.length() > 0) return new Uri[]{u};
            if (f != null) f.delete();
            // Nothing was written to the temp file → use the Uri the camera app returned, if any.
            Intent rd = r.getData();
            Uri data = rd != null ? rd.getData() : null;
            if (data != null) return new Uri[]{data};
            return null;
        });
        // Never strand the page's file click: if the camera couldn't be
        // launched, try the picker, else answer null.
        if (!launched) {
            if (f != null) f.delete();
            // Falls back to a single-item picker of the matching kind: images for photo, videos
            // for video.
            if (!pickMedia(cb, photo, !photo, false)) finish(cb, null);
        }
    }

    /** Photo picker first (API 33+), else the SAF picker; false only if both fail to start. */
    private boolean pickMedia(ValueCallback<Uri[]> cb, boolean images, boolean videos, boolean multiple) {
        // Null when both kinds are allowed, which widens the filters below.
        String type = ChooserRules.pickType(images, videos);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Intent p = new Intent(MediaStore.ACTION_PICK_IMAGES);
            if (type != null) p.setType(type);
            if (multiple) {
                // The platform limit becomes the cap; a limit of 1 or less leaves the picker
                // single-select.
                int max = MediaStore.getPickImagesMaxLimit();
                if (max > 1) p.putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, max);
            }
            // If the photo picker cannot be started, the SAF picker below is tried with the same
            // callback.
            if (launch(cb, p, KlChromeClient::pickedUris)) return true;
            // fall through to the SAF picker
        }

        Intent get = new Intent(Intent.ACTION_GET_CONTENT);
        get.addCategory(Intent.CATEGORY_OPENABLE);
        if (type != null) get.setType(type);
        else {
            get.setType("*/*"); // wildcard type, narrowed by EXTRA_MIME_TYPES
            // Example: images and videos both true give a null type, so the document picker
            // accepts anything matching either MIME group.
            get.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
        }
        if (multiple) get.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        // False here means neither picker started, and the caller then decides the fallback.
        return launch(cb, get, KlChromeClient::pickedUris);
    }

    /** Start an Intent and remember which handler + callback the result belongs to. */
    private boolean launch(ValueCallback<Uri[]> cb, Intent in, ResultHandler h) {
        // Any later launch overwrites both fields, so only the most recent start's result is
        // interpreted and delivered.
        onResult = h;
        resultFor = cb; // tag the result with the callback it belongs to
        try {
            pickLauncher.launch(in);
            return true;
        } catch (Throwable t) { // report failure so the caller falls back
            onResult = null; resultFor = null;
            return false;
        }
    }

    /**
     * Clears the routing state first so a second result on the shared launcher cannot reuse this
     * handler.
     */
    private void onPicked(ActivityResult r) {
        ResultHandler h = onResult;
        ValueCallback<Uri[]> cb = resultFor;
        onResult = null;
        resultFor = null;
        Uri[] uris = null;
        try { if (h != null && r != null) uris = h.handle(r); } catch (Throwable t) { uris = null; } // handler must never throw into the ActivityResultCallback
        // Deliver only if this result answers the CURRENT pending callback —
        // a stale/late result (superseded callback) is dropped, not mis-routed.
        if (cb != null && pending == cb) finish(cb, uris);
    }

    private static Uri[] pickedUris(ActivityResult r) {
        if (r.getResultCode() == Activity.RESULT_OK && r.getData() != null) {
            Intent d = r.getData();
            ClipData cd = d.getClipData();
            // Multi-select answers come as ClipData; items without a Uri are skipped, and if none
            // remain the single data Uri is tried.
            if (cd != null && cd.getItemCount() > 0) {
                List<Uri> list = new ArrayList<>();
                for (int i = 0; i < cd.getItemCount(); i++) { // multi-select
                    Uri u = cd.getItemAt(i).getUri();
                    if (u != null) list.add(u);
                }
                if (!list.isEmpty()) return list.toArray(new Uri[0]);
            }
            Uri single = d.getData();
            if (single != null) return new Uri[]{single};
        }
        return null; // cancelled/empty resolves null
    }

    /**
     * Clears pending only when it still holds cb, so answering a superseded callback never cancels
     * a newer chooser.
     */
    private void finish(ValueCallback<Uri[]> cb, Uri[] uris) {
        if (cb == null) return; // nothing to answer
        if (pending == cb) pending = null;
        try { cb.onReceiveValue(uris); } catch (Throwable ignored) {} // a failing callback must not crash the app
    }

    /** Camera denied for good → offer to open the app's settings. */
    private static void cameraHint(Activity activity) {
        if (activity.isFinishing()) return; // window already gone → don't show a dialog
        try {
            new AlertDialog.Builder(activity)
            .setMessage("Нет доступа к камере. Разрешите его в настройках приложения.")
            .setPositiveButton("Настройки", (d, w) -> {
                try {
                    activity.startActivity(new Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", activity.getPackageName(), null)));
                } catch (Throwable ignored) {}
            })
            .setNegativeButton("Закрыть", null)
            .show();
        } catch (Throwable ignored) {}
    }

    /** Single source of truth for the camera temp dir — capture and cleaner both use it. */
    static File cameraDir(Context ctx) {
        // Lives under the cache directory; a failed mkdirs is not checked here and surfaces later
        // as a createTempFile error.
        File d = new File(ctx.getCacheDir(), "camera");
        if (!d.isDirectory()) d.mkdirs();
        return d;
    }

    /** Delete camera temps stale beyond the TTL. */
    private static void cleanCamera(Context ctx) {
        // Runs on a background thread with no caller to report to, so every error is swallowed.
        try { cleanDir(cameraDir(ctx), System.currentTimeMillis()); } catch (Throwable ignored) {}
    }

    /** Age-based eviction of the camera temp dir. */
    private static void cleanDir(File dir, long now) {
        File[] files = dir.listFiles();
        // listFiles returns null when the directory is missing or unreadable; then there is
        // nothing to evict.
        if (files == null) return;
        for (File f : files) {
            // Subdirectories are left alone; only plain files past the TTL are deleted.
            if (f.isFile() && ChooserRules.stale(f.lastModified(), now)) f.delete();
        }
    }
}
