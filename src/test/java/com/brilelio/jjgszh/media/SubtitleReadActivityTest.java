/*
 * Robolectric test that writes a two-cue SRT file to the app cache, opens SubtitleReadActivity and
 * clicks the pick button, then feeds the file back as the picker result. It waits for the cue list
 * to appear and checks the shown file name, the hidden empty view, the cue count and the second
 * row's time and text. The click must come first, since the result is sent back against the intent
 * it started.
 */
package com.brilelio.jjgszh.media;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brilelio.convert.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** subread: pick an SRT in SubtitleReadActivity and see its cues listed with their times. */
@RunWith(RobolectricTestRunner.class)
public class SubtitleReadActivityTest {

    @Test
    public void listsCuesOfPickedSrt() throws Exception {
        File srt = new File(RuntimeEnvironment.getApplication().getCacheDir(), "talk.srt");
        // The second cue runs from 00:01:05,500 to 00:01:07,000, which the later assertion expects
        // as "01:05 → 01:07", with hours and milliseconds not shown.
        Files.write(srt.toPath(), ("1\n00:00:01,000 --> 00:00:02,000\nHello\n\n"
                + "2\n00:01:05,500 --> 00:01:07,000\nSecond cue\n").getBytes(StandardCharsets.UTF_8));
        SubtitleReadActivity activity = Robolectric.buildActivity(SubtitleReadActivity.class,
                SubtitleReadActivity.createIntent(RuntimeEnvironment.getApplication())).setup().get();

        activity.findViewById(R.id.btn_subread_pick).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        // A file Uri stands in for what a document picker would return.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(srt)));

        RecyclerView cues = activity.findViewById(R.id.rv_subread_cues);
        // The file is parsed on the activity's own thread; the result is posted to the main looper.
        for (long end = System.currentTimeMillis() + 5000;
                cues.getVisibility() != View.VISIBLE && System.currentTimeMillis() < end; ) {
            // Each pass runs the tasks posted to the main looper, then sleeps 20 ms so the parsing
            // thread can finish. After 5 seconds the loop stops and the assertions below report
            // the failure.
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertEquals("talk.srt", ((TextView) activity.findViewById(R.id.tv_subread_selected)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.tv_subread_empty).getVisibility());
        assertEquals(2, cues.getAdapter().getItemCount());
        // A fixed 480x800 measure and layout makes the RecyclerView bind its rows; without this
        // pass getChildAt finds no children.
        cues.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        cues.layout(0, 0, 480, 800);
        View second = cues.getChildAt(1);
        assertEquals("01:05 \u2192 01:07", ((TextView) second.findViewById(R.id.tv_cue_time)).getText().toString());
        assertEquals("Second cue", ((TextView) second.findViewById(R.id.tv_cue_text)).getText().toString());
    }
}
