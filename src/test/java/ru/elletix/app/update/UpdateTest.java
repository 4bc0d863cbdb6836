/*
 * Robolectric tests that drive the ElletixUpdate plugin with Host.call from a page path and read
 * its JSON replies. Each test builds an APK with apk() at a chosen version code, publishes it with
 * UpdateSite.publish, starts the activity, then calls check and then install. Install only
 * succeeds after a check has left a verified download, and answers no_update otherwise.
 * installer() finds the intent that install started, and data() unwraps a successful reply.
 */
package ru.elletix.app.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.provider.OpenableColumns;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Path;

import ru.elletix.app.Host;
import ru.elletix.app.MainActivity;
import ru.elletix.stub.UpdateSite;

/** The page's ElletixUpdate asks for a check, the newer APK is downloaded and verified, install starts the installer. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * Only this exact path may call the plugin: "/calls" and "/device/x" both get
     * forbidden_origin, so a longer path under it does not count.
     */
    private static final String PAGE = "/device";

    /** An APK of this package at the given version, made with the same aapt the build uses. */
    private static byte[] apk(int code) throws Exception {
        Path d = Files.createTempDirectory("apk");
        Path m = Files.writeString(d.resolve("AndroidManifest.xml"), "<manifest xmlns:android="
                + "\"http://schemas.android.com/apk/res/android\" package=\"ru.elletix.app\"><application/></manifest>");
        Path out = d.resolve("app.apk");
        // Needs aapt on the PATH and the framework resources at this fixed path; inheritIO puts
        // aapt's output in the test log.
        Process p = new ProcessBuilder("aapt", "package", "-f", "-M", m.toString(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "--version-code", String.valueOf(code),
                "-F", out.toString()).inheritIO().start();
        // A non-zero exit fails here, before a missing output file is read.
        assertEquals(0, p.waitFor());
        return Files.readAllBytes(out);
    }

    /** The installer intent started by the activity, or null. */
    private static Intent installer(MainActivity a) {
        Intent i;
        // Pops started intents and skips any that are not ACTION_VIEW, returning null once the
        // queue is empty; the intents it pops are used up, so a later call only sees later starts.
        do i = shadowOf(a).getNextStartedActivity(); while (i != null && !Intent.ACTION_VIEW.equals(i.getAction()));
        return i;
    }

    private static JSONObject data(JSONObject res) throws Exception {
        // The whole reply is the failure message, so a refused call shows its error.
        assertTrue(res.toString(), res.getBoolean("success"));
        return res.getJSONObject("data");
    }

    @Test
    public void checkDownloadsNewerApkAndInstallStartsInstaller() throws Exception {
        Host.site();
        // Version code 24 counts as newer while 23 counts as current in the other test, so the app
        // under test must be at version code 23.
        byte[] apk = apk(24);
        UpdateSite.publish(24, "1.2.8", apk);
        MainActivity a = Host.start();

        JSONObject st = data(Host.call(a, PAGE, "ElletixUpdate", "check", null));
        assertEquals(st.toString(), "ready", st.getString("state"));
        assertTrue(st.getBoolean("ready"));
        assertEquals("1.2.8", st.getString("latestName"));
        assertTrue(data(Host.call(a, PAGE, "ElletixUpdate", "status", null)).getBoolean("ready"));

        data(Host.call(a, PAGE, "ElletixUpdate", "install", null));
        Intent i = installer(a);
        assertTrue("installer started", i != null);
        assertEquals("application/vnd.android.package-archive", i.getType());
        assertEquals("content", i.getData().getScheme());
        // The content URI and the read grant let the installer open the file without reading app
        // storage directly.
        assertTrue((i.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The FileProvider gives the installer the downloaded file.
        try (Cursor c = a.getContentResolver().query(i.getData(), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            // The size reported for the URI equals the built APK's length, so the whole download
            // is handed over.
            assertEquals(apk.length, c.getLong(c.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }
    }

    @Test
    public void otherPagesAreRefusedAndNothingIsInstalledThatIsNotNewer() throws Exception {
        Host.site();
        UpdateSite.publish(23, "1.2.7", apk(23));
        MainActivity a = Host.start();
        // Both the other page and the longer path under PAGE are refused.
        for (String page : new String[] {"/calls", "/device/x"})
            assertEquals("forbidden_origin", Host.call(a, page, "ElletixUpdate", "check", null)
                    .getJSONObject("error").getString("code"));
        JSONObject st = data(Host.call(a, PAGE, "ElletixUpdate", "check", null));
        assertEquals(st.toString(), "current", st.getString("state"));
        assertFalse(st.getBoolean("ready"));
        assertEquals("no_update", Host.call(a, PAGE, "ElletixUpdate", "install", null)
                .getJSONObject("error").getString("code"));

        // The site names 25, but the file it serves is an older build: the download is refused.
        UpdateSite.publish(25, "1.3.0", apk(23));
        st = data(Host.call(a, PAGE, "ElletixUpdate", "check", null));
        // The check call itself still succeeds; the refusal is reported in the data's error field,
        // because the file's own version code (23) is compared, not the 25 the site names.
        assertEquals(st.toString(), "bad_apk", st.getString("error"));
        assertFalse(st.getBoolean("ready"));
        assertEquals("no_update", Host.call(a, PAGE, "ElletixUpdate", "install", null)
                .getJSONObject("error").getString("code"));
        // Null means no ACTION_VIEW intent was started at any point in this test.
        assertEquals(null, installer(a));
    }
}
