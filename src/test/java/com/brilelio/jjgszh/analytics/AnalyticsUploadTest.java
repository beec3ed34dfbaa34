/*
 * Drives the analytics client end to end under Robolectric. setUp gives each test a client bound
 * to the current application and an empty local server, and tearDown wipes the client's static
 * state and the server again. Each test grants or revokes consent through AnalyticsConsentManager,
 * moves an ErrorLogActivity through its lifecycle and tracks events. It then advances the main
 * looper so timed work fires, and checks what TestServer received against what
 * AnalyticsTestSupport.pending() still counts in the store. Putting a plain value under the
 * server's "batches" key makes posts fail; removing it lets them succeed.
 */
package com.brilelio.jjgszh.analytics;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.brilelio.convert.AnalyticsConsentManager;
import com.brilelio.convert.ErrorLogActivity;
import com.brilelio.convert.TestServer;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Self-hosted analytics against the local server: recorded only with consent, posted in batches. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsUploadTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // fresh() drains the client's IO executor before anything else, so an upload queued
        // earlier cannot reach the server after the reset on the next line.
        AnalyticsTestSupport.fresh(app);
        TestServer.reset();
    }

    @After
    public void tearDown() throws Exception {
        // clear() also drains first, then nulls the static context and store, so the next test's
        // fresh() installs a new client instead of reusing this one.
        AnalyticsTestSupport.clear();
        TestServer.reset();
    }

    @Test
    public void consentedUseIsPostedInBatches() throws Exception {
        // Consent is granted before the screen starts, so the session that setup() opens records
        // app_open and screen_view, as the expected name list requires.
        AnalyticsConsentManager.grantConsentAndInitialize(app);
        ActivityController<ErrorLogActivity> screen = Robolectric.buildActivity(ErrorLogActivity.class).setup();
        AnalyticsClient.track("convert_succeeded", "conversion", Collections.singletonMap("mode", "img2pdf"));
        // Stopping the only started screen is what starts the 30 s session-end countdown on the
        // main looper.
        screen.pause().stop();
        // The session ends 30 s after the last screen stops; its end flushes what is left.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        // The session end hands its flush to the IO executor, so this wait lets the post reach the
        // server before anything is read.
        AnalyticsTestSupport.drain();

        // Zero pending shows the final flush emptied the store, so eventNames() below lists only
        // what the server received, in order.
        assertEquals(0, AnalyticsTestSupport.pending());
        JSONArray batches = TestServer.batches();
        assertEquals(Arrays.asList("app_open", "screen_view", "convert_succeeded"), AnalyticsTestSupport.eventNames());
        // Only the last batch's header is checked; it must carry this install's id and list
        // exactly one session.
        JSONObject last = batches.getJSONObject(batches.length() - 1);
        JSONObject installation = last.getJSONObject("installation");
        assertEquals(AnalyticsClient.installId(), installation.getString("id"));
        assertEquals(108, installation.getLong("versionCode"));
        assertEquals("vivo", last.getJSONObject("device").getString("channel"));
        assertEquals(1, last.getJSONArray("sessions").length());
        // Every screen_view across all batches must name the activity by its simple class name.
        for (int i = 0; i < batches.length(); i++) {
            JSONArray events = batches.getJSONObject(i).getJSONArray("events");
            for (int j = 0; j < events.length(); j++) {
                JSONObject event = events.getJSONObject(j);
                if (event.getString("name").equals("screen_view")) {
                    assertEquals("ErrorLogActivity", event.getJSONObject("properties").getString("screen"));
                }
            }
        }
    }

    @Test
    public void failedPostKeepsEventsForTheNextFlush() throws Exception {
        // While "batches" holds a non-folder value the first post fails, and the event must stay
        // in the store.
        TestServer.put("batches", "not a folder");   // the server can't store: the post fails
        AnalyticsConsentManager.grantConsentAndInitialize(app);
        AnalyticsClient.track("convert_failed", "conversion", Collections.singletonMap("mode", "pdf2img"));
        // pending() drains first, so the failed post has finished before the count is read.
        assertEquals(1, AnalyticsTestSupport.pending());

        TestServer.remove("batches");
        // Advancing 3 s of looper time passes the flush throttle, so the next track() is allowed
        // to flush at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));   // past the flush throttle
        AnalyticsClient.track("convert_succeeded", "conversion", Collections.singletonMap("mode", "pdf2img"));
        assertEquals(0, AnalyticsTestSupport.pending());
        JSONArray batches = TestServer.batches();
        // One batch holding both events shows the retained event went out with the new one,
        // neither dropped nor posted twice.
        assertEquals(1, batches.length());
        assertEquals(2, batches.getJSONObject(0).getJSONArray("events").length());
    }

    @Test
    public void nothingWithoutConsentAndRevokeClears() throws Exception {
        // Without consent the started screen and track() record nothing, and installId() stays
        // empty.
        ActivityController<ErrorLogActivity> screen = Robolectric.buildActivity(ErrorLogActivity.class).setup();
        AnalyticsClient.track("convert_succeeded", "conversion", null);
        assertEquals(0, AnalyticsTestSupport.pending());
        assertEquals("", AnalyticsClient.installId());

        // Consent given on a started screen: the open and that screen are recorded then.
        TestServer.put("batches", "not a folder");
        // Posting still fails here, so eventNames() reads app_open and screen_view back from the
        // store rather than from the server.
        AnalyticsConsentManager.grantConsentAndInitialize(app);
        assertEquals(Arrays.asList("app_open", "screen_view"), AnalyticsTestSupport.eventNames());

        // Revoking empties the store; the tracking and the screen stop that follow must add
        // nothing.
        AnalyticsConsentManager.revokeConsent(app);
        assertEquals(0, AnalyticsTestSupport.pending());
        AnalyticsClient.track("convert_succeeded", "conversion", null);
        screen.pause().stop();
        assertEquals(0, AnalyticsTestSupport.pending());

        // Consent given again: the next start opens a new session, and its events point at it.
        TestServer.remove("batches");
        AnalyticsConsentManager.grantConsentAndInitialize(app);
        // restart() starts the screen again under the renewed consent, which opens a new session;
        // the 31 s idle then ends it and flushes.
        screen.restart().resume().pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        AnalyticsTestSupport.drain();
        JSONArray batches = TestServer.batches();
        JSONObject last = batches.getJSONObject(batches.length() - 1);
        assertEquals(1, last.getJSONArray("sessions").length());
        String session = last.getJSONArray("sessions").getJSONObject(0).getString("id");
        // Every posted event must carry that new session's id.
        for (int i = 0; i < batches.length(); i++) {
            JSONArray events = batches.getJSONObject(i).getJSONArray("events");
            for (int j = 0; j < events.length(); j++) {
                assertEquals(session, events.getJSONObject(j).getString("sessionId"));
            }
        }
    }
}
