/*
 * Tests the number book and the outbox. run() looks up unique work by name and marks its
 * constraints met, so that WorkManager's test driver runs it. The first test covers the paged full
 * sync done by registration, the delta through SyncWorker, and a restart after an unknown cursor.
 * The second covers the 72-hour stale wipe and the recovery after it. The third covers an outbox
 * flush that drops old and 404 entries, keeps them on 401 with a flush worker armed, and wipes
 * everything once the token is revoked.
 */
package ru.elletix.app.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import ru.elletix.app.Host;
import ru.elletix.stub.CallsSite;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    /** Lets WorkManager's test driver run the unique work as Android would once the network is up. */
    private static void run(Context c, String work) throws Exception {
        // Takes the first work under the name; get() blocks on the future.
        UUID id = WorkManager.getInstance(c).getWorkInfosForUniqueWork(work).get().get(0).getId();
        WorkManagerTestInitHelper.getTestDriver(c).setAllConstraintsMet(id);
    }

    @Test
    public void numbersComeInPagesInFullThenAsChangesThroughTheWorker() throws Exception {
        Host.site();
        Context c = Rig.fresh();
        CallsSite.pageSize(2);
        CallsSite.client("79120000001", "Анна");
        CallsSite.client("79120000002", "Вера");
        // Client k3 carries two phones in two written forms, so four clients give five numbers.
        CallsSite.client("k3", new JSONObject().put("name", "Галя")
                .put("phones", new JSONArray().put("+7 912 000-00-03").put("89120000004")));
        CallsSite.client("79120000005", "Даша");
        Rig.register(c, "anna");                                 // a forced full sync: three pages
        assertEquals(5, NumbersDb.count(c));
        // A lookup by the 8-prefixed form finds a number that the site listed as +7, because both
        // reduce to one key.
        assertEquals("Галя", NumbersDb.find(c, "89120000004").getString("name"));

        // One removal, one addition and one spam mark for the delta sync to pick up.
        CallsSite.removeClient("79120000001");
        CallsSite.client("79120000006", "Ева");
        CallsSite.spam("+7 999 000-00-00");
        run(c, "kl-calls-sync");                                 // SyncWorker: the changes since the cursor
        assertNull(NumbersDb.find(c, "79120000001"));
        assertEquals("Ева", NumbersDb.find(c, "79120000006").getString("name"));
        assertTrue(NumbersDb.isSpam(c, "79990000000"));

        // a cursor the site does not know: it answers 409 restart, and the phone downloads all again
        NumbersDb.apply(c, new JSONObject().put("cursor", "gone.7")
                .put("items", new JSONArray().put(new JSONObject().put("phone", "79127777777"))), "all");
        assertEquals(6, NumbersDb.count(c));
        assertEquals(5, Calls.sync(c, false));
    }

    @Test
    public void numbersOlderThan72HoursWithoutTheSiteAreWiped() throws Exception {
        Host.site();
        Context c = Rig.fresh();
        CallsSite.client("79120000001", "Анна");
        Rig.register(c, "anna");
        // The boundary is checked from both sides: one minute short of 72 hours keeps the numbers,
        // and 73 hours wipes them.
        long h = 3_600_000L, now = System.currentTimeMillis();
        Store.putNum(c, "registeredAt", now - 72 * h + 60_000);
        Store.putNum(c, "serverOkAt", now - 72 * h + 60_000);
        assertFalse(Calls.staleCheck(c));
        assertEquals(1, NumbersDb.count(c));
        Store.putNum(c, "registeredAt", now - 73 * h);
        Store.putNum(c, "serverOkAt", now - 73 * h);
        assertTrue(Calls.staleCheck(c));
        assertEquals(0, NumbersDb.count(c));
        assertEquals("stale", Store.str(c, "wipedReason", ""));
        // A stale wipe leaves the phone registered, unlike a revoke below, so a sync brings the
        // one number back.
        assertTrue(Store.registered(c));
        assertEquals(1, Calls.sync(c, false));                   // the site answers again: all back
        assertFalse(Calls.staleCheck(c));
    }

    @Test
    public void outboxKeepsWhatMayGoLaterAndDropsTheRest() throws Exception {
        Host.site();
        Context c = Rig.fresh();
        String token = Rig.register(c, "anna");
        long now = System.currentTimeMillis();
        // Three entries: an outcome older than 7 days, which is dropped; a path the site answers
        // with 404, also dropped; and a fresh outcome, which is sent. Only n=1 arrives.
        JSONArray q = new JSONArray()
                .put(new JSONObject().put("path", "outcome").put("body", new JSONObject().put("n", 0))
                        .put("at", now - 8 * 86_400_000L))               // older than 7 days
                .put(new JSONObject().put("path", "commands/nope/picked").put("body", new JSONObject())
                        .put("at", now))                                  // 404: never issued
                .put(new JSONObject().put("path", "outcome").put("body", new JSONObject().put("n", 1))
                        .put("at", now));
        // Written through Vault as outbox.bin, so Outbox reads it as its own queue.
        Vault.writeFile(c, "outbox.bin", q.toString().getBytes(StandardCharsets.UTF_8));
        assertTrue(Outbox.flush(c));
        assertEquals(0, Outbox.size(c));
        List<JSONObject> got = CallsSite.posts("calls/outcome");
        assertEquals(1, got.size());
        assertEquals(1, got.get(0).getInt("n"));

        Store.setToken(c, "unknown-token-of-thirty-chars-x");           // 401: kept, FlushWorker armed
        Calls.post(c, "outcome", new JSONObject().put("n", 2));
        WorkManager wm = WorkManager.getInstance(c);
        // The flush work may be enqueued after the post returns, so this polls until it appears;
        // an exception counts as not yet.
        Host.await("flush work", () -> {
            try {
                return wm.getWorkInfosForUniqueWork("kl-calls-flush").get().size() == 1;
            } catch (Exception e) {
                return false;
            }
        });
        assertEquals(1, Outbox.size(c));
        // The real token is restored before the worker runs, so the kept entry goes; it is posts
        // index 1 because n=1 went first.
        Store.setToken(c, token);
        run(c, "kl-calls-flush");
        assertEquals(0, Outbox.size(c));
        assertEquals(2, CallsSite.posts("calls/outcome").get(1).getInt("n"));

        // With the token revoked, flush still returns true, but the registration is cleared and
        // the reason is recorded.
        CallsSite.revoke(token);                                          // revoked: all wiped
        Outbox.add(c, "outcome", new JSONObject().put("n", 3));
        assertTrue(Outbox.flush(c));
        assertFalse(Store.registered(c));
        assertEquals("revoked", Store.str(c, "wipedReason", ""));
    }
}
