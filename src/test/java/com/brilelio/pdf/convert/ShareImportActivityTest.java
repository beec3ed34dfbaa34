/*
 * Shares two images, inserted into a MediaStore provider, to ShareImportActivity with
 * ACTION_SEND_MULTIPLE, first through the consent dialog and then again with consent already
 * given. After consent the activity lists converter choices in rv_files; clicking one starts
 * ConvertActivity or MediaConvertActivity with the mode, the display names and staged copies of
 * the inputs, then finishes. The h2000dp qualifier makes the screen tall enough for all rows to be
 * laid out at once, which titles relies on when it compares child count with item count.
 */
package com.brilelio.pdf.convert;

import static com.brilelio.pdf.convert.ResultViewerActivityTest.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brilelio.convert.R;
import com.brilelio.jjgszh.media.MediaConvertActivity;

import host.MediaStoreProvider;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Two images shared to the app wait for consent, are staged, and open the chosen converter. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class ShareImportActivityTest {

    /**
     * Inserts a row carrying the display name and MIME type, then writes the bytes through the
     * provider's output stream; the returned content Uri is what the share intent carries.
     */
    private static Uri image(Context ctx, String name, String mime, byte[] bytes) throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        Uri uri = ctx.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (OutputStream out = ctx.getContentResolver().openOutputStream(uri)) {
            out.write(bytes);
        }
        return uri;
    }

    /**
     * Searches only rows that are laid out, and fails with the missing title as the message.
     */
    private static View choice(RecyclerView rv, String title) {
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            if (title.equals(((TextView) row.findViewById(R.id.tv_entry_title)).getText().toString())) return row;
        }
        throw new AssertionError(title);
    }

    private static List<String> titles(RecyclerView rv) throws InterruptedException {
        return await(() -> {
            // Returns null until an adapter is set and every item has a child view, so a
            // half-built list is never read.
            if (rv.getAdapter() == null || rv.getChildCount() == 0 || rv.getChildCount() != rv.getAdapter().getItemCount()) return null;
            List<String> titles = new ArrayList<>();
            for (int i = 0; i < rv.getChildCount(); i++) {
                titles.add(((TextView) rv.getChildAt(i).findViewById(R.id.tv_entry_title)).getText().toString());
            }
            return titles;
        });
    }

    private static byte[] read(Context ctx, Uri uri) throws Exception {
        try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void sharedImagesAfterConsentOpenTheChosenConverter() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // Registers MediaStoreProvider under the media authority so MediaStore Uris resolve during
        // the test.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        Uri a = image(ctx, "a.png", "image/png", new byte[]{1, 2, 3});
        Uri b = image(ctx, "b.jpg", "image/jpeg", new byte[]{4, 5});
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(a, b)));

        ShareImportActivity first = Robolectric.buildActivity(ShareImportActivity.class, send).setup().get();
        Dialog consent = ShadowDialog.getLatestDialog();
        assertTrue(consent.isShowing());
        // Nothing is read before consent.
        assertFalse(new File(ctx.getCacheDir(), "shared_imports").exists());
        consent.findViewById(R.id.btn_consent_accept).performClick();

        RecyclerView rv = first.findViewById(R.id.rv_files);
        // The order matches ImportOptions for two images: image, img2pdf, imgcompress, imgresize,
        // stitch, img2gif.
        assertEquals(Arrays.asList("图片格式转换", "图片转 PDF", "图片压缩", "图片尺寸调整", "长图拼接", "图片转 GIF"), titles(rv));
        choice(rv, "图片格式转换").performClick();
        Intent convert = shadowOf(first).getNextStartedActivity();
        assertEquals(ConvertActivity.class.getName(), convert.getComponent().getClassName());
        assertEquals("image", convert.getStringExtra("mode"));
        // Names come from DISPLAY_NAME and keep the share order.
        assertEquals(Arrays.asList("a.png", "b.jpg"), convert.getStringArrayListExtra("shared_input_names"));
        ArrayList<Uri> staged = convert.getParcelableArrayListExtra("shared_input_uris");
        assertEquals(2, staged.size());
        // The staged copies hold the same bytes as the shared images, in the same order.
        assertArrayEquals(new byte[]{1, 2, 3}, read(ctx, staged.get(0)));
        assertArrayEquals(new byte[]{4, 5}, read(ctx, staged.get(1)));
        // The activity finishes once it has started the converter.
        assertTrue(first.isFinishing());

        // With consent given, a second share is staged at once; a media entry opens MediaConvertActivity.
        ShareImportActivity second = Robolectric.buildActivity(ShareImportActivity.class, send).setup().get();
        RecyclerView rv2 = second.findViewById(R.id.rv_files);
        // Called only to wait until every row is laid out.
        titles(rv2);
        choice(rv2, "长图拼接").performClick();
        Intent stitch = shadowOf(second).getNextStartedActivity();
        assertEquals(MediaConvertActivity.class.getName(), stitch.getComponent().getClassName());
        assertEquals("stitch", stitch.getStringExtra("mode"));
        // The second share stages both inputs again.
        assertEquals(2, stitch.getParcelableArrayListExtra("shared_input_uris").size());
    }
}
