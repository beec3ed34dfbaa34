package com.brilelio.jjgszh.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.brilelio.convert.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** MediaConvertActivity starts from createIntent for a mode and shows that mode's options. */
@RunWith(RobolectricTestRunner.class)
public class MediaConvertActivityTest {

    @Test
    public void imgcompressStartsWithItsOptions() {
        MediaConvertActivity activity = Robolectric.buildActivity(MediaConvertActivity.class,
                MediaConvertActivity.createIntent(RuntimeEnvironment.getApplication(),
                        MediaConvertActivity.MODE_IMAGE_COMPRESS)).setup().get();

        assertEquals("\u56fe\u7247\u538b\u7f29",
                ((TextView) activity.findViewById(R.id.tv_media_title)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.card_media_options).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.card_media_range).getVisibility());
        assertFalse(activity.findViewById(R.id.btn_media_convert).isEnabled());

        // max_edge, quality, format; each row is a label and a radio group with its default checked.
        LinearLayout rows = activity.findViewById(R.id.ll_media_options);
        assertEquals(3, rows.getChildCount());
        String[] labels = {"\u6700\u5927\u8fb9", "\u8d28\u91cf", "\u8f93\u51fa\u683c\u5f0f"};
        String[] checked = {"1600", "\u4e2d", "JPG"};
        int[] counts = {4, 3, 2};
        for (int i = 0; i < 3; i++) {
            LinearLayout row = (LinearLayout) rows.getChildAt(i);
            assertEquals(labels[i], ((TextView) row.getChildAt(0)).getText().toString());
            RadioGroup group = (RadioGroup) row.getChildAt(1);
            assertEquals(counts[i], group.getChildCount());
            RadioButton radio = group.findViewById(group.getCheckedRadioButtonId());
            assertTrue(radio.isChecked());
            assertEquals(checked[i], radio.getText().toString());
        }
    }
}
