/*
 * Runs UpdateChecker against configs written to the local server's ldyconfig.txt and checks which
 * of them lead to a prompt and how that prompt behaves. check() writes the config, resets
 * ShadowDialog, runs one check and waits for it, so the latest dialog is either that check's
 * prompt or null. await() is shared with MainActivityTest: it reaches the checker's private
 * executor by reflection, shuts it down, waits for it, then idles the main looper so the posted
 * dialog is shown. tearDown empties the server so the next test meets no config.
 */
package com.brilelio.convert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The update decision against the config the local server serves; the app is versionCode 108. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {

    @Test
    public void promptOnlyForNewerOrBelowMinimum() throws Exception {
        ErrorLogActivity host = Robolectric.buildActivity(ErrorLogActivity.class).setup().get();
        String pkg = host.getPackageName();

        // Same version 108, a disabled config, and a config naming another package each give no
        // prompt.
        assertNull(check(host, "{\"enabled\":true,\"latestVersionCode\":108}"));
        assertNull(check(host, "{\"enabled\":false,\"latestVersionCode\":200}"));
        assertNull(check(host, "{\"enabled\":true,\"packageName\":\"other.app\",\"latestVersionCode\":200}"));

        // The blank note " " is dropped, so the message ends with the one real note; marketUri is
        // used exactly as served, query included.
        AlertDialog optional = check(host, "{\"enabled\":true,\"packageName\":\"" + pkg + "\",\"latestVersionCode\":109,"
                + "\"latestVersionName\":\"1.0.9\",\"updateTitle\":\"新版本\",\"releaseNotes\":[\"更快\",\" \"],"
                + "\"marketUri\":\"market://details?id=" + pkg + "&from=test\"}");
        assertEquals("新版本", ShellPagesTest.title(optional));
        assertTrue(ShellPagesTest.text(optional.getWindow().getDecorView(), android.R.id.message)
                .endsWith("最新版本：1.0.9\n\n更新内容：\n• 更快"));
        // An optional prompt keeps its negative button, and opening the store closes it.
        assertEquals(View.VISIBLE, optional.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        optional.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent market = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=" + pkg + "&from=test", market.getDataString());
        assertFalse(optional.isShowing());

        // forceUpdate hides the negative button and keeps the dialog open after the store opens;
        // with no marketUri the store URI is built from the package name.
        AlertDialog forced = check(host, "{\"enabled\":true,\"latestVersionCode\":109,\"forceUpdate\":true}");
        assertEquals(View.GONE, forced.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        forced.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("market://details?id=" + pkg, shadowOf(host).getNextStartedActivity().getDataString());
        assertTrue(forced.isShowing());
        forced.dismiss();

        // latestVersionCode equals the app's 108, but minSupportedVersionCode 109 is above it, so
        // a prompt appears and, as with forceUpdate, it has no negative button.
        AlertDialog belowMinimum = check(host, "{\"enabled\":true,\"latestVersionCode\":108,\"minSupportedVersionCode\":109}");
        assertEquals(View.GONE, belowMinimum.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        belowMinimum.dismiss();
    }

    @After
    public void tearDown() throws Exception {
        TestServer.reset();
    }

    /** Serves the config, runs one check to its end and returns the prompt it showed, if any. */
    private static AlertDialog check(ErrorLogActivity host, String config) throws Exception {
        TestServer.put("ldyconfig.txt", config);
        ShadowDialog.reset();
        // A new checker for each call, since await shuts its executor down and leaves it unable to
        // take further tasks.
        UpdateChecker checker = new UpdateChecker(host);
        checker.check();
        await(checker);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Waits for the checker's fetch, then runs what it posted to the main thread. */
    static void await(UpdateChecker checker) throws Exception {
        Field field = UpdateChecker.class.getDeclaredField("executor");
        field.setAccessible(true);
        ExecutorService executor = (ExecutorService) field.get(checker);
        // shutdown lets the fetch already submitted finish but accepts no new tasks;
        // awaitTermination fails the test if it takes over 20 seconds.
        executor.shutdown();
        assertTrue(executor.awaitTermination(20, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
