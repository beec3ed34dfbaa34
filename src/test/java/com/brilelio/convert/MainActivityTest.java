/*
 * Exercises MainActivity after analytics consent has been granted, against the local test server:
 * the update prompt from the served config, the review prompt after conversions, and the profile
 * tab. setUp empties the server and consumes the just-converted state, so no earlier test's files
 * or conversion reach this one. Each test writes server files and prefs before start() builds the
 * activity. The controller is kept in a field so resume() can replay pause and resume, and so
 * tearDown can reach the activity's UpdateChecker by reflection and wait for its fetch and the
 * review switch before clearing analytics and the server.
 */
package com.brilelio.convert;

import static com.brilelio.convert.ShellPagesTest.assertLegal;
import static com.brilelio.convert.ShellPagesTest.click;
import static com.brilelio.convert.ShellPagesTest.text;
import static com.brilelio.convert.ShellPagesTest.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Process;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.brilelio.jjgszh.analytics.AnalyticsClient;
import com.brilelio.jjgszh.analytics.AnalyticsTestSupport;
import com.brilelio.jjgszh.review.ReviewPromptGateTest;
import com.brilelio.jjgszh.review.ReviewSwitchClient;
import com.brilelio.pdf.convert.ConvertPrefs;
import com.brilelio.pdf.convert.HistoryActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

/** MainActivity's jobs after consent: update prompt, review prompt, the profile tab's rows. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;
    private SharedPreferences prefs;
    /**
     * Null until start() runs; tearDown checks it before reading the activity's update checker.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AnalyticsTestSupport.fresh(app);
        AnalyticsConsentManager.grantConsentAndInitialize(app);
        TestServer.reset();
        // Consuming the just-converted state here keeps a conversion recorded by an earlier test
        // from counting at this test's first resume.
        ConvertPrefs.consumeJustConverted();
        // The same preferences file that holds the conversion counters and review state the app
        // reads; tests write it directly to set up counts and clear flags.
        prefs = app.getSharedPreferences("convert_prefs", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() throws Exception {
        // Awaiting the checker drains its executor, so no fetch is still running when the server's
        // files are removed.
        UpdateChecker checker = controller == null ? null : checker();
        if (checker != null) UpdateCheckerTest.await(checker);
        // Waits for any review switch fetch a resume started, for the same reason.
        ReviewPromptGateTest.awaitSwitch();
        AnalyticsTestSupport.clear();
        TestServer.reset();
    }

    @Test
    public void newerVersionShowsUpdatePrompt() throws Exception {
        // latestVersionCode 109 is above the app's 108, so the check leads to a prompt carrying
        // the served updateMessage.
        TestServer.put("ldyconfig.txt", "{\"enabled\":true,\"latestVersionCode\":109,\"updateMessage\":\"修复问题\"}");
        MainActivity main = start();
        // start() returns before the background fetch ends; awaiting the checker and idling is
        // what puts the dialog on screen.
        UpdateCheckerTest.await(checker());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("发现新版本", title(dialog));
        assertEquals("修复问题", text(dialog.getWindow().getDecorView(), android.R.id.message));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button opens the store page for this package.
        assertEquals("market://details?id=" + main.getPackageName(), shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void reviewPromptAfterConversion() throws Exception {
        // Seeds the conversion count and usage days that the review gate reads from these prefs,
        // before the activity exists.
        prefs.edit().putLong("total_conversions", 9).putInt("usage_total_days", 3).commit();
        TestServer.put("control.json", "{\"review\":{\"enabled\":true,\"intensity\":10}}");
        ReviewSwitchClient.currentLevel(app, prefs);   // the switch, as an earlier resume fetched it
        // The fetch must end before the activity is built, so the level it got is in place at the
        // first resume.
        ReviewPromptGateTest.awaitSwitch();
        MainActivity main = start();
        assertNull(ShadowDialog.getLatestDialog());   // no conversion yet

        // First round: accepting sets review_accepted and opens the store page for this package.
        AlertDialog dialog = promptAfterConversion();
        assertEquals("觉得好用？", title(dialog));
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(prefs.getBoolean("review_accepted", false));
        assertEquals("market://details?id=" + main.getPackageName(), shadowOf(main).getNextStartedActivity().getDataString());

        // Removing review_accepted allows a second prompt; its negative button stamps
        // review_later_at with a time above zero.
        prefs.edit().remove("review_accepted").commit();
        promptAfterConversion();
        click(AlertDialog.BUTTON_NEGATIVE);
        long later = prefs.getLong("review_later_at", 0);
        assertTrue(later > 0);
        ConvertPrefs.addConversions(app, 1);
        resume();
        // ShadowDialog is not reset here, so getLatestDialog still returns the dismissed second
        // prompt; a new prompt would be showing and fail this check.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());   // cooling down after "later"

        // Clearing review_later_at ends the cool-down; cancelling the third prompt stamps the time
        // again, just as "later" does.
        prefs.edit().remove("review_later_at").commit();
        promptAfterConversion().cancel();   // back
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs.getLong("review_later_at", 0) > 0);
        // Three prompts in all: one accepted, one answered "later", one cancelled.
        assertEquals(3, prefs.getInt("review_prompt_count", 0));
        List<String> events = AnalyticsTestSupport.eventNames();
        // Only review events are kept; each round logs a prompt followed by its answer, and the
        // cancel is logged as review_later.
        events.removeIf(name -> !name.matches("review_(prompt|accept|later)"));
        assertEquals(Arrays.asList("review_prompt", "review_accept", "review_prompt", "review_later",
                "review_prompt", "review_later"), events);
    }

    @Test
    public void profileRowsOpenTheirPages() throws Exception {
        // First use 36 hours ago, that is 1.5 days, is shown as 2 use days.
        prefs.edit().putLong("total_conversions", 7)
                .putLong("first_use_time", System.currentTimeMillis() - 36 * 3600_000L).commit();
        MainActivity main = start();
        View page = openProfile(main);
        assertEquals("7", text(page, R.id.tv_total_conversions));
        assertEquals("2", text(page, R.id.tv_use_days));
        assertEquals("v1.0.8", text(page, R.id.tv_version));

        // Each row is clicked and its intent popped before the next row, so every assert sees the
        // intent of its own row.
        assertEquals(HistoryActivity.class.getName(), next(main, page, R.id.item_conversion_history).getComponent().getClassName());
        assertEquals(ErrorLogActivity.class.getName(), next(main, page, R.id.item_error_log).getComponent().getClassName());
        Intent about = next(main, page, R.id.item_about);
        assertEquals(AppPageActivity.class.getName(), about.getComponent().getClassName());
        assertEquals("about", about.getStringExtra("app_page"));
        assertLegal(next(main, page, R.id.item_privacy), "privacy");
        assertLegal(next(main, page, R.id.item_terms), "agreement");
        // The feedback row opens a dialog instead of starting an activity, so it is checked
        // through ShadowDialog.
        page.findViewById(R.id.item_feedback).performClick();
        assertEquals("客服反馈", title(ShadowDialog.getLatestDialog()));
        ShadowDialog.getLatestDialog().dismiss();
        // The exit button finishes MainActivity.
        page.findViewById(R.id.btn_exit_app).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void revokingConsentClosesTheApp() throws Exception {
        MainActivity main = start();
        View page = openProfile(main);
        page.findViewById(R.id.item_revoke_consent).performClick();
        assertEquals("撤回隐私授权", title(ShadowDialog.getLatestDialog()));
        // Confirming revokes consent, disables the analytics client, leaves no queued events,
        // finishes the activity and kills the process; ShadowProcess records the kill instead of
        // ending the test JVM.
        click(AlertDialog.BUTTON_POSITIVE);
        assertFalse(AnalyticsConsentManager.hasConsent(app));
        assertFalse(AnalyticsClient.isEnabled());
        assertEquals(0, AnalyticsTestSupport.pending());
        assertTrue(main.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    /**
     * Resets ShadowDialog so getLatestDialog sees only this activity's dialogs, then creates,
     * starts and resumes it and runs posted main-thread work.
     */
    private MainActivity start() {
        ShadowDialog.reset();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private void resume() {
        // Pausing first lets onResume run again on the same instance, as when returning from
        // another screen.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * ShadowDialog is reset first, so an older, dismissed dialog cannot pass the isShowing check;
     * one added conversion followed by a resume must raise a new prompt.
     */
    private AlertDialog promptAfterConversion() {
        ShadowDialog.reset();
        ConvertPrefs.addConversions(app, 1);
        resume();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /**
     * idleFor moves the main looper's clock 200 ms ahead, so work the tab switch posts with a
     * delay also runs; rows are then found from the whole decor view.
     */
    private static View openProfile(MainActivity main) {
        main.findViewById(R.id.nav_profile).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return main.getWindow().getDecorView();
    }

    private static Intent next(MainActivity main, View page, int row) {
        page.findViewById(row).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * Reads MainActivity's private updateChecker field by reflection; renaming that field makes
     * this throw NoSuchFieldException.
     */
    private UpdateChecker checker() throws Exception {
        Field field = MainActivity.class.getDeclaredField("updateChecker");
        field.setAccessible(true);
        return (UpdateChecker) field.get(controller.get());
    }
}
