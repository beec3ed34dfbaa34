/*
 * Runs the activity's PDF, image, audio and video modes from opening to saved output. open() hands
 * inputs over as intent extras and pick() answers the picker; choose(), password() and range() set
 * options, and convert() waits for Convert to enable, clicks it and waits for the result card,
 * returning its title and body. Saved files are read back per MediaStore collection through
 * MediaStoreProvider. Media inputs exist only as tracks registered with the extractor shadow or
 * TimedExtractor, decoded by pass-through codecs. The shadow classes at the end record what the
 * code hands to Presentation, the muxer and the encoder settings builder, for the tests to assert.
 */
package com.brilelio.jjgszh.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.media3.effect.Presentation;
import androidx.media3.transformer.VideoEncoderSettings;

import com.brilelio.convert.R;
import com.brilelio.jjgszh.media.gif.ColorQuantizer;
import com.brilelio.jjgszh.media.gif.GifEncoder;
import com.brilelio.pdf.convert.DownloadsUris;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.encryption.InvalidPasswordException;

import host.MediaStoreProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMuxer;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The PDF, image, audio and video modes run from {@code MediaConvertActivity.createIntent(ctx, mode)}
 * with the inputs handed over as a share does, options chosen on screen, Convert pressed, and the
 * saved files read back from the MediaStore collections they went to. For the media modes the test
 * gives Robolectric's extractor fake the files' tracks and its codec fake pass-through decoders, as a
 * device gives its codecs (its muxer fake writes the raw samples).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaConvertModesTest {
    /**
     * Collections that image, audio and video outputs go to; PDF outputs go to
     * DownloadsUris.getDownloadsUri() instead.
     */
    private static final Uri IMAGES = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
    private static final Uri AUDIO = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
    private static final Uri VIDEOS = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);

    private Context ctx;
    private MediaConvertActivity activity;

    @Before
    public void setUp() {
        // PDFBox must load its resources before a document is built, and the media provider must
        // be registered before any activity saves or any query reads back.
        ctx = RuntimeEnvironment.getApplication();
        PDFBoxResourceLoader.init(ctx);
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    // ---- inputs ----

    private Uri file(String name, byte[] bytes) throws IOException {
        File f = new File(ctx.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(bytes);
        }
        return Uri.fromFile(f);
    }

    /** A PDF whose pages have the given widths (points), so each page can be told apart. */
    private Uri pdf(String name, float... widths) throws IOException {
        try (PDDocument doc = new PDDocument()) {
            for (float w : widths) {
                // Every page is 200 pt high and takes its width from the list, so output pages can
                // be identified by width alone.
                doc.addPage(new PDPage(new PDRectangle(w, 200)));
            }
            return file(name, save(doc));
        }
    }

    private static byte[] save(PDDocument doc) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        doc.save(out);
        return out.toByteArray();
    }

    private Uri image(String name, int w, int h, int color, int orientation) throws IOException {
        File f = new File(ctx.getCacheDir(), name);
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(f)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        if (orientation != ExifInterface.ORIENTATION_NORMAL) {
            ExifInterface exif = new ExifInterface(f.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
            exif.saveAttributes();
        }
        return Uri.fromFile(f);
    }

    // ---- the screen ----

    private void open(String mode, Uri... inputs) {
        ArrayList<String> names = new ArrayList<>();
        for (Uri uri : inputs) {
            // Each display name is the file name, sent alongside the Uris as a share would.
            names.add(uri.getLastPathSegment());
        }
        // The extra keys shared_input_uris and shared_input_names are the ones this test relies on
        // the activity reading.
        Intent intent = MediaConvertActivity.createIntent(ctx, mode)
                .putParcelableArrayListExtra("shared_input_uris", new ArrayList<>(Arrays.asList(inputs)))
                .putStringArrayListExtra("shared_input_names", names);
        activity = Robolectric.buildActivity(MediaConvertActivity.class, intent).setup().get();
    }

    /** Opens the mode with nothing selected and picks {@code input} in the system picker. */
    private void pick(String mode, Uri input) {
        activity = Robolectric.buildActivity(MediaConvertActivity.class,
                MediaConvertActivity.createIntent(ctx, mode)).setup().get();
        activity.findViewById(R.id.btn_media_pick).performClick();
        // Takes the picker intent the click started and returns the chosen Uri as a successful
        // result.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(input));
    }

    /**
     * Polls for up to 60 s of wall-clock time, idling the main looper each round so posted UI
     * updates run, and sleeping 20 ms so work on other threads can progress.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 60_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** Clicks the option radio labelled {@code label}. */
    private void choose(String label) {
        ViewGroup options = activity.findViewById(R.id.ll_media_options);
        RadioButton radio = find(options, RadioButton.class, label);
        radio.performClick();
    }

    /**
     * Depth-first search for the first view of the given type whose text equals text, where null
     * text matches any such view; when text is given the view is cast to TextView.
     */
    private <T extends View> T find(View root, Class<T> type, String text) {
        if (type.isInstance(root) && (text == null || ((TextView) root).getText().toString().equals(text))) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void password(String text) {
        // Types into the first EditText found in the options panel.
        find(activity.findViewById(R.id.ll_media_options), EditText.class, null).setText(text);
    }

    /** Sets the range bars (per mille of the total the probe read) once they are enabled. */
    private void range(int start, int end) throws InterruptedException {
        // The bars stay disabled until the input has been probed, so setting progress earlier
        // would be lost.
        waitFor(() -> activity.findViewById(R.id.sb_range_start).isEnabled());
        ((SeekBar) activity.findViewById(R.id.sb_range_start)).setProgress(start);
        ((SeekBar) activity.findViewById(R.id.sb_range_end)).setProgress(end);
    }

    /** Waits for the probe, presses Convert and returns the result text once the job ended. */
    private String convert() throws InterruptedException {
        View button = activity.findViewById(R.id.btn_media_convert);
        // Convert also starts disabled until the probe finishes.
        waitFor(button::isEnabled);
        button.performClick();
        View card = activity.findViewById(R.id.card_media_result);
        waitFor(() -> card.getVisibility() == View.VISIBLE);
        String title = ((TextView) activity.findViewById(R.id.tv_media_result_title)).getText().toString();
        // Title and body are joined by a newline so callers can check the status prefix and the
        // message in one string.
        return title + "\n" + ((TextView) activity.findViewById(R.id.tv_media_result)).getText();
    }

    private static void succeeded(String result) {
        assertTrue(result, result.startsWith("转换完成"));
    }

    /** The saved files of a MediaStore collection, by display name, in insertion order. */
    private Map<String, byte[]> saved(Uri collection) throws IOException {
        // LinkedHashMap keeps the cursor's row order, which tests rely on when they take files by
        // position.
        Map<String, byte[]> files = new LinkedHashMap<>();
        try (Cursor c = ctx.getContentResolver().query(collection, new String[]{
                MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null)) {
            while (c.moveToNext()) {
                Uri uri = ContentUris.withAppendedId(collection, c.getLong(0));
                try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buf = new byte[8192];
                    // read returns -1 at end of stream; the loop stops on any value that is not
                    // positive.
                    for (int n; (n = in.read(buf)) > 0; ) {
                        out.write(buf, 0, n);
                    }
                    files.put(c.getString(1), out.toByteArray());
                }
            }
        }
        return files;
    }

    private byte[] onlySaved(Uri collection) throws IOException {
        Map<String, byte[]> files = saved(collection);
        // The key set is the failure message, naming every file that was saved.
        assertEquals(files.keySet().toString(), 1, files.size());
        return files.values().iterator().next();
    }

    private static float[] widths(PDDocument doc) {
        float[] w = new float[doc.getNumberOfPages()];
        for (int i = 0; i < w.length; i++) {
            w[i] = doc.getPage(i).getMediaBox().getWidth();
        }
        return w;
    }

    private static Bitmap decode(byte[] bytes) {
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    // ---- PDF modes ----

    @Test
    public void pdfmerge() throws Exception {
        open(MediaConvertActivity.MODE_PDF_MERGE, pdf("a.pdf", 100, 110), pdf("b.pdf", 120));
        succeeded(convert());
        // Merged pages keep input order: a's 100 and 110, then b's 120.
        try (PDDocument doc = PDDocument.load(onlySaved(DownloadsUris.getDownloadsUri()))) {
            assertArrayEquals(new float[]{100, 110, 120}, widths(doc), 0.01f);
        }
    }

    @Test
    public void pdfmergeRejectsSinglePdf() throws Exception {
        open(MediaConvertActivity.MODE_PDF_MERGE, pdf("only.pdf", 100));
        String result = convert();
        assertTrue(result, result.startsWith("转换未完成"));
        assertTrue(result, result.contains("至少需要选择两个 PDF 文件"));
        // A refused job must save nothing.
        assertTrue(saved(DownloadsUris.getDownloadsUri()).isEmpty());
    }

    @Test
    public void pdfextract() throws Exception {
        open(MediaConvertActivity.MODE_PDF_EXTRACT, pdf("five.pdf", 101, 102, 103, 104, 105));
        // Per-mille bars over 5 pages: 200 → page 2, 600 → page 3.
        range(200, 600);
        succeeded(convert());
        try (PDDocument doc = PDDocument.load(onlySaved(DownloadsUris.getDownloadsUri()))) {
            // Both end pages are kept, so the range is inclusive.
            assertArrayEquals(new float[]{102, 103}, widths(doc), 0.01f);
        }
    }

    @Test
    public void pdfrotate() throws Exception {
        Uri src;
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage());
            PDPage turned = new PDPage();
            // The second page starts at 270°; after choosing 180° it reads 90, so the chosen angle
            // is added to the page's rotation modulo 360, not written over it.
            turned.setRotation(270);
            doc.addPage(turned);
            src = file("rot.pdf", save(doc));
        }
        open(MediaConvertActivity.MODE_PDF_ROTATE, src);
        choose("180°");
        succeeded(convert());
        try (PDDocument doc = PDDocument.load(onlySaved(DownloadsUris.getDownloadsUri()))) {
            assertEquals(180, doc.getPage(0).getRotation());
            assertEquals(90, doc.getPage(1).getRotation());
        }
    }

    @Test
    public void pdfencrypt() throws Exception {
        open(MediaConvertActivity.MODE_PDF_ENCRYPT, pdf("plain.pdf", 100, 120));
        // The password is entered in the options panel before Convert is pressed.
        password("s3cret");
        succeeded(convert());
        byte[] locked = onlySaved(DownloadsUris.getDownloadsUri());
        try {
            PDDocument.load(locked).close();
            fail("opened without the password");
        } catch (InvalidPasswordException expected) {
        }
        try (PDDocument doc = PDDocument.load(locked, "s3cret")) {
            // The saved file uses a 128-bit key and keeps both pages.
            assertEquals(128, doc.getEncryption().getLength());
            assertEquals(2, doc.getNumberOfPages());
        }
    }

    @Test
    public void pdfdecrypt() throws Exception {
        Uri locked;
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage());
            doc.protect(new com.tom_roush.pdfbox.pdmodel.encryption.StandardProtectionPolicy(
                    "right", "right", new com.tom_roush.pdfbox.pdmodel.encryption.AccessPermission()));
            locked = file("locked.pdf", save(doc));
        }
        open(MediaConvertActivity.MODE_PDF_DECRYPT, locked);
        // A wrong password must fail without saving, and the same activity is then reused for the
        // retry.
        password("wrong");
        String result = convert();
        assertTrue(result, result.contains("密码不对，请检查后重试。"));
        assertTrue(saved(DownloadsUris.getDownloadsUri()).isEmpty());

        // Only the retry with the right password saves, so exactly one download exists afterwards.
        password("right");
        succeeded(convert());
        try (PDDocument doc = PDDocument.load(onlySaved(DownloadsUris.getDownloadsUri()))) {
            assertFalse(doc.isEncrypted());
            assertEquals(1, doc.getNumberOfPages());
        }
    }

    @Test
    public void pdfcompressKeepsSourceWhenNotSmaller() throws Exception {
        byte[] source;
        // A blank one-page PDF leaves the compressor nothing to shrink.
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage());
            source = save(doc);
        }
        open(MediaConvertActivity.MODE_PDF_COMPRESS, file("text.pdf", source));
        String result = convert();
        assertTrue(result, result.contains("未能进一步缩小，已保留原文件大小"));
        // The saved file must be byte-identical to the source.
        assertArrayEquals(source, onlySaved(DownloadsUris.getDownloadsUri()));
    }

    @Test
    public void pdf2long() throws Exception {
        Uri src;
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage(new PDRectangle(100, 200)));
            PDPage dark = new PDPage(new PDRectangle(100, 100));
            doc.addPage(dark);
            try (PDPageContentStream cs = new PDPageContentStream(doc, dark)) {
                cs.addRect(0, 0, 100, 100);
                cs.fill();
            }
            src = file("two.pdf", save(doc));
        }
        open(MediaConvertActivity.MODE_PDF_TO_LONG_IMAGE, src);
        // At width 800 the 100×200 page becomes 800×1600 and the 100×100 page 800×800, with the 24
        // px gap between them set by the next choice: 1600 + 24 + 800.
        choose("800");
        choose("中");
        choose("PNG");
        succeeded(convert());
        Bitmap image = decode(onlySaved(IMAGES));
        assertEquals(800, image.getWidth());
        assertEquals(1600 + 24 + 800, image.getHeight());
        // y 1610 falls in the white gap and y 2000 inside the filled second page.
        assertEquals(Color.WHITE, image.getPixel(400, 1610));
        assertEquals(Color.BLACK, image.getPixel(400, 2000));
    }

    // ---- image modes ----

    @Test
    public void stitch() throws Exception {
        // Stored 80x40 with Orientation=6, so shown as 40x80: it must not be cut off.
        open(MediaConvertActivity.MODE_IMAGE_STITCH,
                image("rot.jpg", 80, 40, Color.RED, ExifInterface.ORIENTATION_ROTATE_90),
                image("plain.jpg", 40, 20, Color.BLUE, ExifInterface.ORIENTATION_NORMAL));
        // The output is 40 px wide, the rotated image's shown width; the 40×20 image fits as is,
        // and with an 8 px gap the height is 80 + 8 + 20.
        choose("小");
        choose("PNG");
        succeeded(convert());
        Bitmap image = decode(onlySaved(IMAGES));
        assertEquals(40, image.getWidth());
        assertEquals(80 + 8 + 20, image.getHeight());
        // y 75 lies inside the red image and y 100 inside the blue one; thresholds allow for JPEG
        // colour shifts.
        assertTrue(Color.red(image.getPixel(20, 75)) > 200 && Color.blue(image.getPixel(20, 75)) < 60);
        assertTrue(Color.blue(image.getPixel(20, 100)) > 200 && Color.red(image.getPixel(20, 100)) < 60);
    }

    @Test
    public void imgcompress() throws Exception {
        open(MediaConvertActivity.MODE_IMAGE_COMPRESS,
                image("one.jpg", 3000, 1500, Color.GREEN, ExifInterface.ORIENTATION_NORMAL),
                image("two.jpg", 1000, 2000, Color.GRAY, ExifInterface.ORIENTATION_NORMAL));
        // 1080 caps the longer side: 3000×1500 becomes 1080×540 and 1000×2000 becomes 540×1080;
        // the outputs are read back in save order.
        choose("1080");
        choose("WEBP");
        String result = convert();
        assertTrue(result, result.startsWith("转换完成\n成功压缩 2 张"));
        Map<String, byte[]> files = saved(IMAGES);
        assertEquals(2, files.size());
        for (String name : files.keySet()) {
            assertTrue(name, name.endsWith(".webp"));
        }
        byte[][] out = files.values().toArray(new byte[0][]);
        assertEquals(1080, decode(out[0]).getWidth());
        assertEquals(540, decode(out[0]).getHeight());
        assertEquals(540, decode(out[1]).getWidth());
        assertEquals(1080, decode(out[1]).getHeight());
    }

    @Test
    public void imgresize() throws Exception {
        open(MediaConvertActivity.MODE_IMAGE_RESIZE,
                image("a.jpg", 300, 100, Color.YELLOW, ExifInterface.ORIENTATION_NORMAL),
                image("b.jpg", 100, 300, Color.CYAN, ExifInterface.ORIENTATION_NORMAL));
        // This size option gives 413×579 px for every output, whatever the input's aspect ratio.
        choose("二寸");
        choose("完整留白");
        choose("PNG");
        succeeded(convert());
        Map<String, byte[]> files = saved(IMAGES);
        assertEquals(2, files.size());
        for (byte[] png : files.values()) {
            Bitmap image = decode(png);
            assertEquals(413, image.getWidth());
            assertEquals(579, image.getHeight());
        }
        // Contain leaves white bands above and below the wide picture.
        Bitmap wide = decode(files.values().iterator().next());
        // The 300×100 picture scales to 413 wide and about 138 high, centred in 579, so y 5 lies
        // in the top white band.
        assertEquals(Color.WHITE, wide.getPixel(200, 5));
    }

    @Test
    public void img2gif() throws Exception {
        open(MediaConvertActivity.MODE_IMAGES_TO_GIF,
                image("r.jpg", 1000, 500, Color.RED, ExifInterface.ORIENTATION_NORMAL),
                image("g.jpg", 1000, 500, Color.GREEN, ExifInterface.ORIENTATION_NORMAL),
                image("b.jpg", 1000, 500, Color.BLUE, ExifInterface.ORIENTATION_NORMAL));
        // Width 320 scales the 1000×500 frames to 320×160, and 0.2 s is 20 hundredths in the GIF
        // delay field.
        choose("320");
        choose("0.2秒");
        String result = convert();
        assertTrue(result, result.contains("共 3 帧"));
        byte[] gif = onlySaved(IMAGES);
        assertEquals("GIF89a", new String(gif, 0, 6, "US-ASCII"));
        // The logical screen width and height are little-endian at bytes 6 to 9.
        assertEquals(320, (gif[6] & 0xff) | (gif[7] & 0xff) << 8);
        assertEquals(160, (gif[8] & 0xff) | (gif[9] & 0xff) << 8);
        assertArrayEquals(new int[]{3, 20}, gifBlocks(gif)); // 3 frames, 0.2 s each
    }

    @Test
    public void gif2img() throws Exception {
        // Three 8x8 frames of 4 cs each, one colour a frame, written by the app's own encoder.
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE};
        // A 4-entry palette whose fourth entry stays black; each frame's index bytes all pick one
        // of the first three colours.
        byte[] table = new byte[4 * 3];
        for (int i = 0; i < colors.length; i++) {
            table[3 * i] = (byte) Color.red(colors[i]);
            table[3 * i + 1] = (byte) Color.green(colors[i]);
            table[3 * i + 2] = (byte) Color.blue(colors[i]);
        }
        ByteArrayOutputStream gif = new ByteArrayOutputStream();
        try (GifEncoder encoder = new GifEncoder(gif, 8, 8, new ColorQuantizer.Palette(table, 4, null), 0)) {
            for (int i = 0; i < colors.length; i++) {
                byte[] frame = new byte[64];
                Arrays.fill(frame, (byte) i);
                // 40 is the delay in hundredths of a second.
                encoder.addFrame(frame, 40);
            }
        }
        pick(MediaConvertActivity.MODE_GIF_TO_IMAGES, file("anim.gif", gif.toByteArray()));
        String result = convert();
        assertTrue(result, result.startsWith("转换完成\n成功导出 3 帧"));
        Map<String, byte[]> files = saved(IMAGES);
        assertEquals(3, files.size());
        int i = 0;
        for (Map.Entry<String, byte[]> saved : files.entrySet()) {
            // Names follow anim_<digits>_<digits>_<n>.png with n counting from 1 in frame order,
            // and each frame's centre pixel must match its colour.
            assertTrue(saved.getKey(), saved.getKey().matches("anim_\\d+_\\d+_" + (i + 1) + "\\.png"));
            assertEquals(colors[i++], decode(saved.getValue()).getPixel(4, 4));
        }

        // Bytes that are not a GIF must end in a refusal message rather than a crash.
        pick(MediaConvertActivity.MODE_GIF_TO_IMAGES, file("fake.gif", "PNG?".getBytes("US-ASCII")));
        result = convert();
        assertTrue(result, result.startsWith("转换未完成") && result.contains("不是有效的 GIF 文件"));
    }

    /** Walks the GIF blocks: {image descriptors, delay of the last graphic control block}. */
    private static int[] gifBlocks(byte[] b) {
        // Skips the 6-byte signature and 7-byte logical screen descriptor; bit 7 of byte 10 flags
        // a global colour table of 3 × 2^(size + 1) bytes.
        int p = 13;
        if ((b[10] & 0x80) != 0) {
            p += 3 * (1 << ((b[10] & 7) + 1));
        }
        int images = 0;
        int delay = -1;
        // 0x3B is the trailer and 0x21 starts an extension; any other byte is taken as an image
        // descriptor.
        while (b[p] != 0x3B) {
            if (b[p] == 0x21) {
                if ((b[p + 1] & 0xff) == 0xF9) {
                    // In a graphic control extension the delay sits 4 and 5 bytes past the
                    // introducer, little-endian; the last one seen wins.
                    delay = (b[p + 4] & 0xff) | (b[p + 5] & 0xff) << 8;
                }
                p = skipSubBlocks(b, p + 2);
            } else {
                images++;
                // Byte 9 of the 10-byte descriptor holds the local colour table flag and size.
                int packed = b[p + 9] & 0xff;
                p += 10;
                if ((packed & 0x80) != 0) {
                    p += 3 * (1 << ((packed & 7) + 1));
                }
                p = skipSubBlocks(b, p + 1); // after the LZW minimum code size
            }
        }
        return new int[]{images, delay};
    }

    private static int skipSubBlocks(byte[] b, int p) {
        // Each sub-block is a length byte plus that many bytes; a zero length ends the chain.
        while (b[p] != 0) {
            p += (b[p] & 0xff) + 1;
        }
        return p + 1;
    }

    // ---- audio and video modes ----

    /** A file whose container holds the given tracks (format, then samples), for the extractor fake. */
    private Uri media(String name, Object... tracks) {
        // No file is written: the tracks are registered with the extractor shadow under this Uri's
        // data source, which is what the activity opens.
        Uri uri = Uri.fromFile(new File(ctx.getCacheDir(), name));
        for (int i = 0; i < tracks.length; i += 2) {
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(ctx, uri, null),
                    (MediaFormat) tracks[i], (byte[]) tracks[i + 1]);
        }
        return uri;
    }

    /** The decoder a device has for {@code mime}, here handing back the PCM the test stored as samples. */
    private static void decoder(String mime) {
        // Buffers of 65536 bytes; the codec copies each input to its output, so the decoded PCM
        // equals the bytes stored as samples.
        ShadowMediaCodec.addDecoder(mime, new ShadowMediaCodec.CodecConfig(65536, 65536, (in, out) -> out.put(in)));
    }

    /** The data of a WAV file, after checking its rate and channels. */
    private static byte[] wavData(byte[] wav, int rate, int channels) {
        ByteBuffer b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        // Offsets 22 and 24 are the channel count and sample rate in the 44-byte header, and the
        // data starts at 44.
        assertEquals(channels, b.getShort(22));
        assertEquals(rate, b.getInt(24));
        return Arrays.copyOfRange(wav, 44, wav.length);
    }

    private void duration(Uri uri, String ms) {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(ctx, uri),
                MediaMetadataRetriever.METADATA_KEY_DURATION, ms);
    }

    private static byte[][] samples(String prefix, int count) {
        byte[][] samples = new byte[count][];
        for (int i = 0; i < count; i++) {
            // Each sample is its prefix and index in ASCII, so the saved stream spells out which
            // samples were kept and in what order.
            samples[i] = (prefix + i).getBytes(StandardCharsets.US_ASCII);
        }
        return samples;
    }

    @Test
    public void video2audio() throws Exception {
        decoder("audio/mp4a-latm");
        // 4000 stereo frames at 8000 Hz are half a second of audio.
        byte[] pcm = AudioWritersTest.sine(8000, 2, 4000);
        open(MediaConvertActivity.MODE_VIDEO_TO_AUDIO, media("clip.mp4",
                MediaFormat.createVideoFormat("video/avc", 64, 32), new byte[100],
                MediaFormat.createAudioFormat("audio/mp4a-latm", 8000, 2), pcm));
        choose("WAV");
        succeeded(convert());
        // The audio track is decoded and written out as WAV byte for byte; the video track adds
        // nothing.
        assertArrayEquals(pcm, wavData(onlySaved(AUDIO), 8000, 2));
    }

    @Test
    public void audioToMp3() throws Exception {
        decoder("audio/raw");
        open(MediaConvertActivity.MODE_AUDIO_CONVERT, media("song.wav",
                MediaFormat.createAudioFormat("audio/raw", 44100, 2), AudioWritersTest.sine(44100, 2, 44100)));
        choose("MP3");
        choose("320k");
        succeeded(convert());
        byte[] mp3 = onlySaved(AUDIO);
        int pos = 0;
        int count = 0;
        while (pos < mp3.length) {
            assertEquals(0xFF, mp3[pos] & 0xff);
            // The mask ignores the protection bit.
            assertEquals(0xFA, mp3[pos + 1] & 0xfe);          // sync, MPEG-1 Layer III
            // The mask ignores the padding and private bits.
            assertEquals(0xE0, mp3[pos + 2] & 0xfc);          // 320 kbps, 44100 Hz
            // Frame length is 144 × bitrate / rate = 1044 bytes by integer division, plus one when
            // the padding bit is set.
            pos += 144 * 320000 / 44100 + ((mp3[pos + 2] >> 1) & 1);
            count++;
        }
        // Frames must tile the file exactly, leaving no trailing bytes.
        assertEquals(mp3.length, pos);
        // 1 s is 38.3 frames of 1152 samples, plus the info frame and the encoder's delay and padding.
        assertTrue("frames: " + count, count >= 39 && count <= 44);
        // The LAME info tag went into the first frame (after the 4-byte header and 32 bytes of side info).
        assertEquals("Info", new String(mp3, 36, 4, StandardCharsets.US_ASCII));
    }

    @Test
    public void audiomerge() throws Exception {
        decoder("audio/raw");
        byte[] stereo = AudioWritersTest.sine(8000, 2, 4000);
        byte[] mono = AudioWritersTest.sine(16000, 1, 8000);
        open(MediaConvertActivity.MODE_AUDIO_MERGE,
                media("a.wav", MediaFormat.createAudioFormat("audio/raw", 8000, 2), stereo),
                media("b.wav", MediaFormat.createAudioFormat("audio/raw", 16000, 1), mono));
        choose("WAV");
        succeeded(convert());
        // The first input sets 8000 Hz stereo: the second keeps every other frame, its channel doubled.
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write(stereo);
        // Every 4 bytes of mono are two frames; only the first is kept and its 2-byte sample
        // written twice, turning 16000 Hz mono into 8000 Hz stereo.
        for (int i = 0; i < mono.length; i += 4) {
            expected.write(mono, i, 2);
            expected.write(mono, i, 2);
        }
        assertArrayEquals(expected.toByteArray(), wavData(onlySaved(AUDIO), 8000, 2));
    }

    @Test
    public void audiomergeRejectsSingleFile() throws Exception {
        // A single input is refused with a message, and nothing is saved.
        open(MediaConvertActivity.MODE_AUDIO_MERGE, media("only.wav"));
        String result = convert();
        assertTrue(result, result.startsWith("转换未完成"));
        assertTrue(result, result.contains("至少需要选择两个音频文件"));
        assertTrue(saved(AUDIO).isEmpty());
    }

    @Test
    @Config(shadows = TimedExtractor.class)
    public void audiotrim() throws Exception {
        decoder("audio/raw");
        // 2 s of 8000 Hz mono in samples of 100 ms (800 frames).
        byte[] pcm = AudioWritersTest.sine(8000, 1, 16000);
        // 20 samples of 1600 bytes (800 mono frames each), timed every 100 ms in microseconds.
        long[] times = new long[20];
        byte[][] samples = new byte[20][];
        for (int i = 0; i < 20; i++) {
            times[i] = i * 100_000L;
            samples[i] = Arrays.copyOfRange(pcm, i * 1600, i * 1600 + 1600);
        }
        TimedExtractor.tracks.clear();
        TimedExtractor.add(MediaFormat.createAudioFormat("audio/raw", 8000, 1), times, samples);
        Uri song = media("song.wav");
        // The 2000 ms duration comes from the metadata shadow and is the total the range bars
        // divide per mille.
        duration(song, "2000");
        open(MediaConvertActivity.MODE_AUDIO_TRIM, song);
        // Per mille of 2000 ms: 260 gives 520 ms and 610 gives 1220 ms.
        range(260, 610);
        succeeded(convert());
        // 0.52 s to 1.22 s: frames 4160 to 9760.
        assertArrayEquals(Arrays.copyOfRange(pcm, 4160 * 2, 9760 * 2), wavData(onlySaved(AUDIO), 8000, 1));
    }

    @Test
    @Config(shadows = {TimedExtractor.class, HintedMuxer.class})
    public void videotrim() throws Exception {
        // 2 s: video every 250 ms with a sync frame each second, audio every 500 ms; shot in portrait.
        MediaFormat video = MediaFormat.createVideoFormat("video/avc", 64, 32);
        // A rotation of 90 on the video track should reach the muxer as its orientation hint.
        video.setInteger(MediaFormat.KEY_ROTATION, 90);
        TimedExtractor.tracks.clear();
        TimedExtractor.add(video,
                new long[]{0, 250_000, 500_000, 750_000, 1_000_000, 1_250_000, 1_500_000, 1_750_000}, 4,
                samples("V", 8));
        TimedExtractor.add(MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2),
                new long[]{0, 500_000, 1_000_000, 1_500_000}, samples("A", 4));
        Uri clip = media("clip.mp4");
        duration(clip, "2000");
        open(MediaConvertActivity.MODE_VIDEO_TRIM, clip);
        // Per mille of 2000 ms: 600 gives 1.2 s and 800 gives 1.6 s.
        range(600, 800);
        String result = convert();
        // The result reports the actual start moved back to the sync frame at 1 s.
        assertTrue(result, result.contains("实际区间：00:01 起"));
        // 1.2 s to 1.6 s: from the sync frame at 1 s to the last samples at or before 1.6 s.
        assertEquals("V4A2V5V6A3", new String(onlySaved(VIDEOS), StandardCharsets.US_ASCII));
        // HintedMuxer captured the hint taken from the track's rotation.
        assertEquals(90, HintedMuxer.degrees);
    }

    @Test
    @Config(shadows = {HandedPresentation.class, HandedEncoderSettings.class})
    public void compress() throws Exception {
        open(MediaConvertActivity.MODE_VIDEO_COMPRESS, media("clip.mp4",
                MediaFormat.createVideoFormat("video/avc", 64, 32), new byte[100]));
        // 480P must reach Presentation as the short side, and the low option must reach the
        // encoder settings as 1.5 Mbit/s.
        choose("480P");
        choose("低");
        succeeded(convert());
        assertEquals(480, HandedPresentation.shortSide);
        assertEquals(1_500_000, HandedEncoderSettings.bitrate);
    }

    /** Records the short side handed to the Media3 stand-in's Presentation. */
    @Implements(Presentation.class)
    public static class HandedPresentation {
        static int shortSide;

        @Implementation
        protected static Presentation createForShortSide(int shortSide) {
            // Keeps the argument in a static that the test reads after convert(), and returns a
            // Presentation built by its constructor so the caller still gets an object.
            HandedPresentation.shortSide = shortSide;
            return ReflectionHelpers.callConstructor(Presentation.class);
        }
    }

    /** Records the orientation hint handed to Robolectric's muxer fake, which keeps none. */
    @Implements(MediaMuxer.class)
    public static class HintedMuxer extends ShadowMediaMuxer {
        static int degrees;

        @Implementation
        protected static void nativeSetOrientationHint(long nativeObject, int degrees) {
            // Only records the hint in a static that the test reads afterwards.
            HintedMuxer.degrees = degrees;
        }
    }

    /** Records the bitrate handed to the Media3 stand-in's encoder settings. */
    @Implements(VideoEncoderSettings.Builder.class)
    public static class HandedEncoderSettings {
        static int bitrate;
        @RealObject
        private VideoEncoderSettings.Builder builder;

        @Implementation
        protected VideoEncoderSettings.Builder setBitrate(int bitrate) {
            // Returns the real builder so chained calls keep working.
            HandedEncoderSettings.bitrate = bitrate;
            return builder;
        }
    }
}
