/*
 * Starts ResultViewerActivity with two blank PNGs and a UTF-8 text file written to the cache, then
 * checks the frame showing the selected output, the strip with one chip per output, and the title.
 * Outputs load asynchronously, so every check of the frame goes through await, which repeatedly
 * runs the main looper and asks a probe until it returns something. Each chip click is followed by
 * await before the frame is inspected.
 */
package com.brilelio.pdf.convert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brilelio.convert.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The viewer shows an image output, and its chips switch to another image and to a text output. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ResultViewerActivityTest {

    /**
     * At most 300 rounds, each advancing the main looper by 20 ms and sleeping 10 ms so background
     * work can finish; a null from the probe means not ready yet, and the loop ends in an
     * AssertionError.
     */
    static <T> T await(Supplier<T> probe) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            T value = probe.get();
            if (value != null) return value;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    private static Uri png(Context ctx, String name, int w, int h) throws Exception {
        File f = new File(ctx.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // The bitmap is blank; only its width and height are checked later.
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(f);
    }

    private static Bitmap shownBitmap(FrameLayout fl) {
        // Returns null unless the frame's first child is an ImageView holding a BitmapDrawable, so
        // await keeps polling while a load is still pending.
        View v = fl.getChildCount() > 0 ? fl.getChildAt(0) : null;
        if (!(v instanceof ImageView) || !(((ImageView) v).getDrawable() instanceof BitmapDrawable)) return null;
        return ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap();
    }

    @Test
    public void showsImageAndSwitchesChips() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        File txt = new File(ctx.getCacheDir(), "notes.txt");
        // The non-ASCII characters check that the text output is decoded as UTF-8.
        Files.write(txt.toPath(), "第一行 viewer text".getBytes(StandardCharsets.UTF_8));
        ResultViewerActivity a = Robolectric.buildActivity(ResultViewerActivity.class,
                ResultViewerActivity.createIntent(ctx,
                        new ArrayList<>(Arrays.asList(png(ctx, "a.png", 40, 30), png(ctx, "b.png", 20, 50), Uri.fromFile(txt))),
                        new ArrayList<>(Arrays.asList("a.png", "b.png", "notes.txt")),
                        new ArrayList<>(Arrays.asList("image/png", "image/png", "text/plain")), 0)).setup().get();
        FrameLayout fl = a.findViewById(R.id.fl_viewer);
        LinearLayout strip = a.findViewById(R.id.ll_viewer_strip);
        TextView title = a.findViewById(R.id.tv_viewer_title);
        // One chip for each of the three outputs.
        assertEquals(3, strip.getChildCount());

        Bitmap first = await(() -> shownBitmap(fl));
        assertEquals(40, first.getWidth());
        assertEquals(30, first.getHeight());
        assertEquals("a.png", title.getText().toString());
        // The final 0 passed to createIntent goes with the first chip being selected and a.png
        // shown.
        assertTrue(strip.getChildAt(0).isSelected());

        strip.getChildAt(1).performClick();
        // Right after the click the frame may still hold the 40-wide bitmap, so the probe waits
        // until the width is 20.
        Bitmap second = await(() -> {
            Bitmap b = shownBitmap(fl);
            return b != null && b.getWidth() == 20 ? b : null;
        });
        assertEquals(50, second.getHeight());
        assertEquals("b.png", title.getText().toString());
        assertTrue(strip.getChildAt(1).isSelected());
        assertFalse(strip.getChildAt(0).isSelected());

        strip.getChildAt(2).performClick();
        // A text output is shown as a ScrollView whose first child is the TextView.
        TextView text = await(() -> fl.getChildCount() > 0 && fl.getChildAt(0) instanceof ScrollView
                ? (TextView) ((ViewGroup) fl.getChildAt(0)).getChildAt(0) : null);
        assertEquals("第一行 viewer text", text.getText().toString());
        assertEquals("notes.txt", title.getText().toString());
    }
}
