/*
 * Robolectric tests that drive the real start sequence. They launch the manifest's launcher
 * activity, answer the consent dialog and follow the intents that get started. The accept test
 * checks that the consent flag turns on, that the splash hands off to MainActivity and finishes,
 * and that the converter list is filled. The decline test checks that the splash finishes with no
 * consent and no next activity. save writes a PNG of each step.
 */
package com.brilelio.convert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import host.MediaStoreProvider;

/**
 * The app's start, as a user starts it: the manifest's launcher, the first-run consent dialog, accept,
 * the splash, then MainActivity with the converter list. Also the README's start command: it saves a
 * PNG of each screen under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStartTest {

    @Test
    public void launcherShowsConsentThenConverterList() throws Exception {
        // The host's MediaStore, which the conversions reached from here save through.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // The launcher is resolved from the manifest rather than named, so the test follows
        // whatever activity the manifest declares.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertNotNull(launch);
        // setup drives the activity through create, start and resume, after which the consent
        // dialog must be showing.
        Activity splash = (Activity) Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();

        Dialog consent = ShadowDialog.getLatestDialog();
        assertTrue(consent.isShowing());
        View consentView = consent.getWindow().getDecorView();
        save(consentView, "1-consent.png");
        // Consent is false on a fresh start and must only turn true through the accept button.
        assertFalse(AnalyticsConsentManager.hasConsent(splash));
        consentView.findViewById(R.id.btn_consent_accept).performClick();
        assertTrue(AnalyticsConsentManager.hasConsent(splash));

        // Advances the main looper's clock by two seconds, so delayed work posted by the splash
        // runs before the next intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // Robolectric records started activities without launching them, so MainActivity is built
        // from the captured intent.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        save(main.getWindow().getDecorView(), "2-main.png");
        ViewGroup image = main.findViewById(R.id.ll_group_image);
        ViewGroup media = main.findViewById(R.id.ll_group_media);
        // Expects 32 catalog rows across both groups when the search is empty.
        assertEquals(32, image.getChildCount() + media.getChildCount());
    }

    @Test
    public void decliningConsentClosesTheApp() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_consent_decline).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(splash.isFinishing());
        assertFalse(AnalyticsConsentManager.hasConsent(splash));
        // Declining must not lead on to any other activity.
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
    }

    /** Draws a view at its laid-out size (or the screen's) into target/screens/NAME. */
    static void save(View view, String name) throws Exception {
        // A view not yet laid out has width 0, so the screen width is used and the view is
        // measured at that width with unbounded height.
        int width = view.getWidth() > 0 ? view.getWidth()
                : view.getResources().getDisplayMetrics().widthPixels;
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        // Height is kept at least 1 because Bitmap.createBitmap rejects a zero dimension.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The gray fill makes transparent areas visible in the PNG.
        canvas.drawColor(Color.GRAY);
        view.draw(canvas);
        // The screens.dir system property overrides the output directory; mkdirs creates it on
        // first use.
        File dir = new File(System.getProperty("screens.dir", "target/screens"));
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
