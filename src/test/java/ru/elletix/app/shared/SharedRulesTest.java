package ru.elletix.app.shared;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.elletix.app.shared.SharedRules.Act;

@RunWith(RobolectricTestRunner.class)
public class SharedRulesTest {
    @Test
    public void classifiesTheSharedCallOutcomes() {
        assertEquals(Act.OFFLINE, SharedRules.classify(0, false, null));
        assertEquals(Act.OK, SharedRules.classify(200, true, null));
        assertEquals(Act.BAD, SharedRules.classify(200, false, null));
        assertEquals(Act.WIPE, SharedRules.classify(410, false, "self_only"));
        assertEquals(Act.PAUSED, SharedRules.classify(423, false, null));
        assertEquals(Act.SELF_ONLY, SharedRules.classify(423, false, "self_only"));
        assertEquals(Act.BAD_TOKEN, SharedRules.classify(401, false, "bad_token"));
        assertEquals(Act.BAD, SharedRules.classify(401, false, null));
        assertEquals(Act.NOT_FOUND, SharedRules.classify(404, false, ""));
        assertEquals(Act.RATE, SharedRules.classify(429, false, ""));
        assertEquals(Act.TEMPORARY, SharedRules.classify(503, false, ""));
    }

    @Test
    public void pausesGrowFromTheFifthFailAndStopAtFifteenMinutes() {
        assertEquals(0, Pauses.pauseMs(4));
        assertEquals(30_000, Pauses.pauseMs(5));
        assertEquals(300_000, Pauses.pauseMs(7));
        assertEquals(Pauses.MAX_PAUSE_MS, Pauses.pauseMs(19));
    }
}
