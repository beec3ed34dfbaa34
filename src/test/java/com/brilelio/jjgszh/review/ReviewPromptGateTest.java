/*
 * Tests the prompt gate: how much use each switch level needs, the waits after "later", after
 * failures and between prompts, and the switch level that ReviewSwitchClient fetches from the
 * local TestServer. Tests write the gate's SharedPreferences keys directly, and a switch marked as
 * freshly fetched makes the gate run without a fetch. Any fetch started in the background runs on
 * the client's private executor, so tests and tearDown wait for it through awaitSwitch before
 * checking stored values or resetting the server.
 */
package com.brilelio.jjgszh.review;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.brilelio.convert.AnalyticsConsentManager;
import com.brilelio.convert.TestServer;
import com.brilelio.jjgszh.analytics.AnalyticsClient;
import com.brilelio.jjgszh.analytics.AnalyticsTestSupport;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The review gate's levels and intervals, and the switch that the local server holds. */
@RunWith(RobolectricTestRunner.class)
public class ReviewPromptGateTest {
    /**
     * Durations are in milliseconds, to match System.currentTimeMillis() and the stored
     * timestamps.
     */
    private static final long HOUR = 3600_000L;
    private static final long DAY = 24 * HOUR;

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Analytics state is reset and consent granted before each test, because the gate returns
        // false once consent is revoked.
        AnalyticsTestSupport.fresh(app);
        AnalyticsConsentManager.grantConsentAndInitialize(app);
        prefs = app.getSharedPreferences(ReviewPromptGate.PREFS, Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() throws Exception {
        // Waits for any fetch still queued before resetting the server, so it cannot run against
        // the next test's setup.
        awaitSwitch();
        AnalyticsTestSupport.clear();
        TestServer.reset();
    }

    @Test
    public void levelsSetTheUsageNeeded() throws Exception {
        use(2, 1);
        // At 2 conversions over 1 day, level 0 blocks but level 10 prompts; the next step shows
        // that 1 conversion is not enough even at level 10.
        assertFalse(gateAt(0));
        assertTrue(gateAt(10));
        use(1, 1);
        assertFalse(gateAt(10));
        // Level 1 needs both 30 conversions and 4 days: 29/4 and 30/3 fail, and only 30/4 passes.
        use(29, 4);
        assertFalse(gateAt(1));
        use(30, 3);
        assertFalse(gateAt(1));
        use(30, 4);
        assertTrue(gateAt(1));
        switchFetched(true, 1, System.currentTimeMillis() - 7 * HOUR);   // older than 6 h
        // A switch fetched 7 hours ago counts as stale and blocks the prompt; the check also
        // queues a fetch, which is why the test waits next.
        assertFalse(ReviewPromptGate.shouldPrompt(app, prefs));
        awaitSwitch();
        switchFetched(false, 10, System.currentTimeMillis());
        // A disabled switch blocks even at level 10.
        assertFalse(ReviewPromptGate.shouldPrompt(app, prefs));

        AnalyticsConsentManager.revokeConsent(app);
        assertFalse(gateAt(10));
    }

    @Test
    public void intervalsAfterLaterFailureAndPrompts() {
        use(40, 5);
        long now = System.currentTimeMillis();
        // Level 10 waits 2 days after "later" (doubling per prompt shown), 12 h after a failure.
        prefs.edit().putInt("review_prompt_count", 1).putLong("review_later_at", now - DAY).commit();
        assertFalse(gateAt(10));
        prefs.edit().putLong("review_later_at", now - 3 * DAY).commit();
        // With one prompt shown, the 2-day wait after "later" has passed after 3 days but not
        // after 1.
        assertTrue(gateAt(10));
        prefs.edit().putInt("review_prompt_count", 3).commit();
        assertFalse(gateAt(10));
        prefs.edit().putLong("review_later_at", now - 9 * DAY).commit();
        // The wait doubles with each prompt shown, so three prompts give 8 days: 3 days is too
        // short and 9 days is enough.
        assertTrue(gateAt(10));

        ReviewPromptGate.markFailure(app);
        assertFalse(gateAt(10));
        // A failure 13 hours back is past the 12-hour wait, so the gate opens again.
        prefs.edit().putLong(ReviewPromptGate.KEY_LAST_FAILURE_AT, now - 13 * HOUR).commit();
        assertTrue(gateAt(10));

        prefs.edit().putInt("review_prompt_count", 8).commit();   // level 10 asks 8 times at most
        assertFalse(gateAt(10));
        prefs.edit().putInt("review_prompt_count", 0).commit();
        // Once the prompt has been accepted it stays closed, even with the prompt count reset to
        // zero.
        ReviewPromptGate.markAccepted(prefs);
        assertFalse(gateAt(10));
    }

    @Test
    public void switchComesFromTheServer() throws Exception {
        use(40, 5);
        String id = AnalyticsClient.installId();
        TestServer.reset();
        TestServer.put("control.json", "{\"review\":{\"enabled\":true,\"intensity\":3}}");
        // The first call only queues the fetch and returns the stored level; the fetched level
        // shows up only after awaitSwitch.
        ReviewSwitchClient.currentLevel(app, prefs);   // starts the fetch
        awaitSwitch();
        assertEquals(3, ReviewSwitchClient.currentLevel(app, prefs));

        // The file for this install overrides the shared control.json.
        TestServer.put("control/" + id + ".json", "{\"review\":{\"enabled\":true,\"intensity\":12}}");
        refetch();
        // Intensity 12 is clamped to 10 when read, while the raw 12 stays stored, as the later
        // check of the stored intensity shows.
        assertEquals(10, ReviewSwitchClient.currentLevel(app, prefs));
        assertTrue(ReviewPromptGate.shouldPrompt(app, prefs));

        // A failed fetch keeps the old values but no fresh time, and is not retried for 10 min.
        TestServer.remove("control");
        TestServer.remove("control.json");
        prefs.edit().remove("review_switch_fetched_at").remove("review_switch_tried_at").commit();
        // With both timestamps cleared there is no fresh fetch, so the level reads as 0 while a
        // new fetch is queued.
        assertEquals(0, ReviewSwitchClient.currentLevel(app, prefs));
        awaitSwitch();
        // The failed fetch keeps the stored intensity of 12, and review_switch_fetched_at stays
        // unset.
        assertEquals(12, prefs.getInt("review_switch_intensity", 0));
        long tried = prefs.getLong("review_switch_tried_at", 0);
        TestServer.put("control.json", "{\"review\":{\"enabled\":true,\"intensity\":5}}");
        assertEquals(0, ReviewSwitchClient.currentLevel(app, prefs));
        awaitSwitch();
        // A second call within 10 minutes of the failed try does not fetch again, so tried_at does
        // not change, even though the server would now answer.
        assertEquals(tried, prefs.getLong("review_switch_tried_at", 0));
        assertTrue(AnalyticsTestSupport.eventNames().containsAll(
                java.util.Arrays.asList("review_switch_fetch_ok", "review_switch_fetch_failed")));
    }

    private void use(long conversions, int days) {
        // Sets the two usage counters the gate reads: total conversions and days of use.
        prefs.edit().putLong("total_conversions", conversions).putInt("usage_total_days", days).commit();
    }

    private boolean gateAt(int level) {
        // Marks the switch as fetched just now, so the gate uses this level without starting a
        // fetch.
        switchFetched(true, level, System.currentTimeMillis());
        return ReviewPromptGate.shouldPrompt(app, prefs);
    }

    /** What a fetch of the switch stores. */
    private void switchFetched(boolean enabled, int intensity, long at) {
        prefs.edit().putBoolean("review_switch_enabled", enabled).putInt("review_switch_intensity", intensity)
                .putLong("review_switch_fetched_at", at).commit();
    }

    private void refetch() throws Exception {
        // Clearing both timestamps makes the stored value stale and not recently tried, so the
        // next call queues a fetch.
        prefs.edit().remove("review_switch_fetched_at").remove("review_switch_tried_at").commit();
        ReviewSwitchClient.currentLevel(app, prefs);
        awaitSwitch();
    }

    /** Waits until the switch client's queued fetch has run. */
    public static void awaitSwitch() throws Exception {
        // The executor is a private static field read by reflection. An empty task submitted after
        // the fetch completes only once the executor reaches it, and the 20-second timeout makes a
        // stuck fetch fail the test with a TimeoutException.
        Field io = ReviewSwitchClient.class.getDeclaredField("IO");
        io.setAccessible(true);
        ((ExecutorService) io.get(null)).submit(() -> { }).get(20, TimeUnit.SECONDS);
    }
}
