/*
 * Drives MainActivity's converter list under Robolectric: each test starts from a freshly set-up
 * activity with the image and media group containers captured. It then types a query into the
 * search field or clicks an entry, and reads the resulting children, visibilities and started
 * intents. The main looper is idled after setup and after each text change, so work the activity
 * posts in response has run before the asserts.
 */
package com.brilelio.convert;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilelio.jjgszh.media.MediaConvertActivity;
import com.brilelio.jjgszh.media.SubtitleReadActivity;
import com.brilelio.pdf.convert.ConvertActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The converter list in MainActivity, its search and its routing. */
@RunWith(RobolectricTestRunner.class)
public class ConvertListTest {
    /**
     * Rebuilt by openMain before every test, so one test's search text or clicks never carry into
     * the next.
     */
    private MainActivity activity;
    private LinearLayout images;
    private LinearLayout media;

    @Before
    public void openMain() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Each group holds one child view per entry, and the tests address entries by position:
        // child 0 of each group and the last child of media.
        images = activity.findViewById(R.id.ll_group_image);
        media = activity.findViewById(R.id.ll_group_media);
    }

    /**
     * Setting the text notifies any listener on the field; the idle runs whatever filtering it
     * posts, so the groups reflect the query once this returns.
     */
    private void search(String query) {
        ((EditText) activity.findViewById(R.id.et_search)).setText(query);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void searchNarrowsListOrShowsEmptyState() {
        // A query matching one image entry leaves exactly one child in the image group, hides the
        // whole media group and keeps the empty-state text hidden.
        search("jpg转pdf");
        assertEquals(1, images.getChildCount());
        assertEquals("图片转 PDF", ((TextView) images.getChildAt(0).findViewById(R.id.tv_entry_title)).getText().toString());
        assertEquals(View.GONE, media.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.tv_search_empty).getVisibility());

        // A query matching nothing hides both groups and shows the empty-state view instead.
        search("zzz");
        assertEquals(View.GONE, images.getVisibility());
        assertEquals(View.GONE, media.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_search_empty).getVisibility());
    }

    @Test
    public void tappingEntryOpensActivityOfItsMode() {
        images.getChildAt(0).performClick();  // 图片格式转换, mode "image"
        // getNextStartedActivity pops the intent from the shadow's queue, so each click is checked
        // against its own intent and not an earlier one.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConvertActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("image", started.getStringExtra("mode"));

        media.getChildAt(0).performClick();  // 视频提取音频, mode "video2audio"
        started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaConvertActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("video2audio", started.getStringExtra("mode"));

        media.getChildAt(media.getChildCount() - 1).performClick();  // 字幕阅读
        started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SubtitleReadActivity.class.getName(), started.getComponent().getClassName());
    }
}
