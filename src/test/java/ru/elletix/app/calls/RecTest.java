/*
 * Tests the upload of call recordings. phone() sets up a registered device with recording on and
 * the audio permission granted. talk() fakes a tracked call during which a file appears in the
 * recorder's folder, and the tests wait until the stub site holds bytes identical to that file.
 * One test checks the status and scan reports and that an unrelated older file is not uploaded.
 * The other makes the site refuse chunks and checks the retries, the failure record and the
 * recovery through SyncWorker.
 */
package ru.elletix.app.calls;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.telephony.TelephonyManager;

import androidx.work.testing.TestWorkerBuilder;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.Executors;

import ru.elletix.app.Host;
import ru.elletix.app.MainActivity;
import ru.elletix.stub.CallsSite;
import ru.elletix.stub.RecSite;

@RunWith(RobolectricTestRunner.class)
public class RecTest {
    /** The folder where the phone's recorder keeps call recordings (per test: the storage is shadowed). */
    private static File callRec() {
        // Storage is marked mounted before the directory is resolved; mkdirs does nothing when the
        // folder already exists, so every call returns the same folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File d = new File(Environment.getExternalStorageDirectory(), "MIUI/sound_recorder/call_rec");
        d.mkdirs();
        return d;
    }

    /**
     * Set only when phone(true) starts the app; the first test uses it for bridge calls.
     */
    private MainActivity page;

    /** A registered phone (with the app started), recording on in the salon's settings, the audio permission given. */
    private Context phone(boolean start) throws Exception {
        Host.site();
        CallsSite.client("79123456780", "Алла Вишня");
        Context c = Rig.fresh();
        if (start) page = Host.start(); // before the session cookie, which a start drops
        CallsSite.settings(new JSONObject("{\"rec\":{\"on\":true}}"));
        Rig.register(c, "anna");
        shadowOf((Application) c).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        return c;
    }

    /** A talk with the client that the phone's recorder saves as it ends; gives the recording. */
    private static byte[] talk(Context c, int n) throws Exception {
        // The screen event followed by OFFHOOK starts a tracked talk with the client's number; the
        // file is written while the call is off-hook, and IDLE ends the call.
        Tracker.onScreen(c, "+7 912 345-67-80", true);
        Tracker.onState(c, TelephonyManager.CALL_STATE_OFFHOOK, null);
        byte[] audio = new byte[n];
        // Seeding Random with n makes the content repeatable, and different for each size.
        new Random(n).nextBytes(audio);
        // The file name carries the client's number and n, so each test's recording has its own
        // name.
        File f = new File(callRec(), "Call@Алла(+79123456780)_" + n + ".mp3");
        Files.write(f.toPath(), audio);
        f.setLastModified(System.currentTimeMillis() - 2500);
        Tracker.onState(c, TelephonyManager.CALL_STATE_IDLE, null);
        return audio;
    }

    @Test
    public void theRecordingOfATrackedCallIsFoundAndUploaded() throws Exception {
        // A day-old recording of another number is placed before setup; the scan counts it (files
        // is 1), but it must never be uploaded.
        File older = new File(callRec(), "Call@Ольга(+79990000000)_1.mp3");
        Files.write(older.toPath(), new byte[] {1, 2, 3});
        older.setLastModified(System.currentTimeMillis() - 86_400_000L);
        Context c = phone(true);
        MainActivity a = page;

        // The status action reports recording on, the "recorder" method, the audio permission
        // given and no accessibility route.
        JSONObject rec = Host.call(a, "/calls/phone", "ElletixCalls", "status", null)
                .getJSONObject("data").getJSONObject("rec");
        assertTrue(rec.getBoolean("on"));
        assertEquals("recorder", rec.getString("method"));
        assertTrue(rec.getBoolean("audioPerm"));
        assertFalse(rec.getBoolean("a11y"));
        // The scan finds that one older file, under the recorder path.
        JSONObject scan = Host.call(a, "/calls/phone", "ElletixCalls", "recScan", null).getJSONObject("data");
        assertEquals(1, scan.getInt("files"));
        assertEquals("MIUI/sound_recorder/call_rec", scan.getJSONArray("dirs").getJSONObject(0).getString("dir"));

        byte[] audio = talk(c, 150_000);
        // The localId of the posted call event is the key under which the site stores the
        // recording.
        String id = TrackerTest.post("calls/events", 1).getString("localId");
        Host.await("recording uploaded", () -> RecSite.file(id) != null);
        assertArrayEquals(audio, RecSite.file(id));
        // After the upload the queue drains, and the last result reports ok.
        Host.await("queue empty", () -> Rec.pending(c) == 0);
        assertTrue(Rec.last(c).getBoolean("ok"));
        // The site completed one upload, so only the tracked call's recording went up.
        assertEquals(1, RecSite.done().size()); // the older file belongs to no call
    }

    @Test
    public void aChunkTheSiteRefusesIsSentAgainAndTheRecordingWaitsWhileItKeepsFailing() throws Exception {
        Context c = phone(false);
        // The site garbles RESEND + 1 chunks, one more than the app resends, so the first pass
        // gives up.
        RecSite.garble(Rec.RESEND + 1);
        byte[] audio = talk(c, 100_000);
        String id = TrackerTest.post("calls/events", 1).getString("localId");
        // Rec.last is set once the upload gives up; it carries bad_hash, and the recording stays
        // queued as 1 pending.
        Host.await("refused " + Rec.RESEND + " times", () -> Rec.last(c) != null);
        assertEquals("bad_hash", Rec.last(c).getString("error"));
        assertEquals(1, Rec.pending(c));

        // The periodic sync tries again: one more damaged chunk is sent again, then the rest goes.
        TestWorkerBuilder.from(c, SyncWorker.class, Executors.newSingleThreadExecutor()).build().doWork();
        Host.await("recording uploaded", () -> RecSite.file(id) != null);
        assertArrayEquals(audio, RecSite.file(id));
        // The refusals across both passes add up to RESEND + 1.
        assertEquals(Rec.RESEND + 1, RecSite.refused());
        Host.await("queue empty", () -> Rec.pending(c) == 0);
    }
}
