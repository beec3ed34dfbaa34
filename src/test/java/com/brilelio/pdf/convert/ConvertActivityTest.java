/*
 * Drives the three conversion modes of ConvertActivity end to end: picks files through the picker
 * result, taps convert, polls until the result card shows, then reads the outputs back from
 * MediaStore. A MediaStoreProvider registered under the "media" authority stands in for
 * MediaStore, so saved images and PDFs can be queried, opened and decoded. The helpers create
 * input JPEGs and raw files in the cache directory and check the MIME type and pixel size of each
 * output.
 */
package com.brilelio.pdf.convert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.brilelio.convert.R;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import host.MediaStoreProvider;

/** The three ConvertActivity jobs, driven through the picker, the convert button and MediaStore. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConvertActivityTest {
    /**
     * Images go to the primary external images collection, and generated PDFs go to Downloads on
     * the same volume.
     */
    private final Uri IMAGES = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
    private final Uri DOWNLOADS = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Registers the provider under "media", so MediaStore writes and queries in these tests go
        // to it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    @Test
    public void imageJpgToPng() throws Exception {
        File rotated = jpeg("a.jpg", 40, 30);
        // EXIF orientation 6 marks the picture as needing a 90° clockwise turn, so a correct
        // converter swaps its width and height.
        ExifInterface exif = new ExifInterface(rotated.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.saveAttributes();
        // Four bytes that are not a JPEG, so decoding fails and it becomes the one failure in the
        // summary.
        File broken = file("b.jpg", new byte[]{1, 2, 3, 4});
        ConvertActivity a = open(ConvertActivity.MODE_IMAGE, rotated, broken, jpeg("c.jpg", 20, 50));
        a.findViewById(R.id.rb_png).performClick();
        String result = convert(a);

        // The summary begins with the counts 2 and 1 for the converted and failed inputs.
        assertTrue(result, result.startsWith("成功 2 张，失败 1 张"));
        List<Uri> out = outputs(IMAGES);
        assertEquals(2, out.size());
        // EXIF orientation 6 turns the 40x30 picture upright: 30x40.
        assertImage(out.get(0), "image/png", 30, 40);
        assertImage(out.get(1), "image/png", 20, 50);
        // Names are the source name, an 8-digit and a 6-digit time stamp, and the input's 1-based
        // position. The broken file took position 2, which is why the third input ends in _3.
        assertTrue(name(out.get(0)).matches("a_\\d{8}_\\d{6}_1\\.png"));
        assertTrue(name(out.get(1)).matches("c_\\d{8}_\\d{6}_3\\.png"));
    }

    @Test
    public void imagesToPdf() throws Exception {
        ConvertActivity a = open(ConvertActivity.MODE_IMG2PDF, jpeg("a.jpg", 40, 30), jpeg("b.jpg", 20, 50));
        String result = convert(a);

        assertTrue(result, result.startsWith("已生成 极简格式转换_"));
        List<Uri> out = outputs(DOWNLOADS);
        assertEquals(1, out.size());
        try (InputStream in = ctx.getContentResolver().openInputStream(out.get(0));
             PDDocument pdf = PDDocument.load(in)) {
            assertEquals(2, pdf.getNumberOfPages());
            // Each page takes the image's pixel size in points: the first page is 40 wide and the
            // second is 50 tall.
            assertEquals(40f, pdf.getPage(0).getMediaBox().getWidth(), 0.01f);
            assertEquals(50f, pdf.getPage(1).getMediaBox().getHeight(), 0.01f);
        }
    }

    @Test
    public void pdfToImages() throws Exception {
        // PDFBox on Android needs its resources loaded before any document is built.
        PDFBoxResourceLoader.init(ctx);
        File pdf = new File(ctx.getCacheDir(), "doc.pdf");
        try (PDDocument doc = new PDDocument()) {
            for (PDRectangle size : new PDRectangle[]{new PDRectangle(100, 80), new PDRectangle(60, 90)}) {
                PDPage page = new PDPage(size);
                doc.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
                    content.setNonStrokingColor(255, 0, 0);
                    content.addRect(0, 0, size.getWidth(), size.getHeight());
                    // Each page is filled with solid red over its whole area, so any pixel of the
                    // render should be red.
                    content.fill();
                }
            }
            doc.save(pdf);
        }
        ConvertActivity a = open(ConvertActivity.MODE_PDF2IMG, pdf);
        String result = convert(a);

        assertTrue(result, result.startsWith("成功导出 2 页"));
        List<Uri> out = outputs(IMAGES);
        assertEquals(2, out.size());
        // Pages render at 2x: 100x80 pt gives 200x160 px.
        Bitmap first = assertImage(out.get(0), "image/jpeg", 200, 160);
        assertImage(out.get(1), "image/jpeg", 120, 180);
        int px = first.getPixel(100, 80);
        // The thresholds allow for JPEG loss while still requiring the center pixel to be clearly
        // red.
        assertTrue(Integer.toHexString(px), Color.red(px) > 200 && Color.green(px) < 60);
        // Page outputs use the PDF's base name with a p and the page number.
        assertTrue(name(out.get(1)).matches("doc_\\d{8}_\\d{6}_p2\\.jpg"));
    }

    /** Opens the mode's screen and picks the files the way the system picker hands them back. */
    private ConvertActivity open(String mode, File... files) {
        ConvertActivity a = Robolectric.buildActivity(ConvertActivity.class,
                ConvertActivity.createIntent(ctx, mode)).setup().get();
        // Tapping pick starts the picker for a result; its intent is needed to send a reply
        // matched to that request.
        a.findViewById(R.id.btn_pick).performClick();
        ShadowActivity shadow = shadowOf(a);
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        // The reply carries the first file as data and every file in ClipData, the way a
        // multi-select picker answers.
        Intent picked = new Intent().setData(Uri.fromFile(files[0]));
        ClipData clip = ClipData.newRawUri(null, Uri.fromFile(files[0]));
        for (int i = 1; i < files.length; i++) {
            clip.addItem(new ClipData.Item(Uri.fromFile(files[i])));
        }
        picked.setClipData(clip);
        shadow.receiveResult(picker, Activity.RESULT_OK, picked);
        return a;
    }

    /** Taps convert and waits for the worker to hand the result to the screen. */
    private static String convert(ConvertActivity a) throws InterruptedException {
        a.findViewById(R.id.btn_convert).performClick();
        View card = a.findViewById(R.id.card_result);
        // Polls up to 600 times at 50 ms, about 30 s, idling the main looper each time so the
        // worker's posted result can reach the views.
        for (int i = 0; i < 600 && card.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The text is returned even if the card never appeared, so a timeout shows up in the
        // caller's assertion message.
        return ((TextView) a.findViewById(R.id.tv_result)).getText().toString();
    }

    private List<Uri> outputs(Uri collection) {
        List<Uri> uris = new ArrayList<>();
        try (Cursor c = ctx.getContentResolver().query(collection,
                new String[]{MediaStore.MediaColumns._ID}, null, null, null)) {
            while (c.moveToNext()) {
                uris.add(ContentUris.withAppendedId(collection, c.getLong(0)));
            }
        }
        return uris;
    }

    private String name(Uri uri) {
        try (Cursor c = ctx.getContentResolver().query(uri,
                new String[]{MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    private Bitmap assertImage(Uri uri, String mime, int width, int height) throws Exception {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        Bitmap bitmap;
        try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
            // Decoding through Options fills outMimeType, which shows the stored format regardless
            // of the file name.
            bitmap = BitmapFactory.decodeStream(in, null, opts);
        }
        assertEquals(mime, opts.outMimeType);
        assertEquals(width, bitmap.getWidth());
        assertEquals(height, bitmap.getHeight());
        return bitmap;
    }

    private File jpeg(String name, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        File f = new File(ctx.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // A solid blue bitmap saved as a quality 90 JPEG gives a valid input with known
            // dimensions.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }

    private File file(String name, byte[] bytes) throws Exception {
        File f = new File(ctx.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(bytes);
        }
        return f;
    }
}
