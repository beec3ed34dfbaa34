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
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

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
import org.robolectric.annotation.GraphicsMode;

/**
 * The PDF and image modes run from {@code MediaConvertActivity.createIntent(ctx, mode)} with the
 * inputs handed over as a share does, options chosen on screen, Convert pressed, and the saved
 * files read back from the MediaStore collections they went to.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaConvertModesTest {
    private static final Uri IMAGES = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);

    private Context ctx;
    private MediaConvertActivity activity;

    @Before
    public void setUp() {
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
            names.add(uri.getLastPathSegment());
        }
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
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(input));
    }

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
        find(activity.findViewById(R.id.ll_media_options), EditText.class, null).setText(text);
    }

    /** Waits for the probe, presses Convert and returns the result text once the job ended. */
    private String convert() throws InterruptedException {
        View button = activity.findViewById(R.id.btn_media_convert);
        waitFor(button::isEnabled);
        button.performClick();
        View card = activity.findViewById(R.id.card_media_result);
        waitFor(() -> card.getVisibility() == View.VISIBLE);
        String title = ((TextView) activity.findViewById(R.id.tv_media_result_title)).getText().toString();
        return title + "\n" + ((TextView) activity.findViewById(R.id.tv_media_result)).getText();
    }

    private static void succeeded(String result) {
        assertTrue(result, result.startsWith("转换完成"));
    }

    /** The saved files of a MediaStore collection, by display name, in insertion order. */
    private Map<String, byte[]> saved(Uri collection) throws IOException {
        Map<String, byte[]> files = new LinkedHashMap<>();
        try (Cursor c = ctx.getContentResolver().query(collection, new String[]{
                MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null)) {
            while (c.moveToNext()) {
                Uri uri = ContentUris.withAppendedId(collection, c.getLong(0));
                try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buf = new byte[8192];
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
        assertTrue(saved(DownloadsUris.getDownloadsUri()).isEmpty());
    }

    @Test
    public void pdfextract() throws Exception {
        open(MediaConvertActivity.MODE_PDF_EXTRACT, pdf("five.pdf", 101, 102, 103, 104, 105));
        waitFor(() -> activity.findViewById(R.id.sb_range_start).isEnabled());
        // Per-mille bars over 5 pages: 200 → page 2, 600 → page 3.
        ((SeekBar) activity.findViewById(R.id.sb_range_start)).setProgress(200);
        ((SeekBar) activity.findViewById(R.id.sb_range_end)).setProgress(600);
        succeeded(convert());
        try (PDDocument doc = PDDocument.load(onlySaved(DownloadsUris.getDownloadsUri()))) {
            assertArrayEquals(new float[]{102, 103}, widths(doc), 0.01f);
        }
    }

    @Test
    public void pdfrotate() throws Exception {
        Uri src;
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage());
            PDPage turned = new PDPage();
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
        password("s3cret");
        succeeded(convert());
        byte[] locked = onlySaved(DownloadsUris.getDownloadsUri());
        try {
            PDDocument.load(locked).close();
            fail("opened without the password");
        } catch (InvalidPasswordException expected) {
        }
        try (PDDocument doc = PDDocument.load(locked, "s3cret")) {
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
        password("wrong");
        String result = convert();
        assertTrue(result, result.contains("密码不对，请检查后重试。"));
        assertTrue(saved(DownloadsUris.getDownloadsUri()).isEmpty());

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
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage());
            source = save(doc);
        }
        open(MediaConvertActivity.MODE_PDF_COMPRESS, file("text.pdf", source));
        String result = convert();
        assertTrue(result, result.contains("未能进一步缩小，已保留原文件大小"));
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
        choose("800");
        choose("中");
        choose("PNG");
        succeeded(convert());
        Bitmap image = decode(onlySaved(IMAGES));
        assertEquals(800, image.getWidth());
        assertEquals(1600 + 24 + 800, image.getHeight());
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
        choose("小");
        choose("PNG");
        succeeded(convert());
        Bitmap image = decode(onlySaved(IMAGES));
        assertEquals(40, image.getWidth());
        assertEquals(80 + 8 + 20, image.getHeight());
        assertTrue(Color.red(image.getPixel(20, 75)) > 200 && Color.blue(image.getPixel(20, 75)) < 60);
        assertTrue(Color.blue(image.getPixel(20, 100)) > 200 && Color.red(image.getPixel(20, 100)) < 60);
    }

    @Test
    public void imgcompress() throws Exception {
        open(MediaConvertActivity.MODE_IMAGE_COMPRESS,
                image("one.jpg", 3000, 1500, Color.GREEN, ExifInterface.ORIENTATION_NORMAL),
                image("two.jpg", 1000, 2000, Color.GRAY, ExifInterface.ORIENTATION_NORMAL));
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
        assertEquals(Color.WHITE, wide.getPixel(200, 5));
    }

    @Test
    public void img2gif() throws Exception {
        open(MediaConvertActivity.MODE_IMAGES_TO_GIF,
                image("r.jpg", 1000, 500, Color.RED, ExifInterface.ORIENTATION_NORMAL),
                image("g.jpg", 1000, 500, Color.GREEN, ExifInterface.ORIENTATION_NORMAL),
                image("b.jpg", 1000, 500, Color.BLUE, ExifInterface.ORIENTATION_NORMAL));
        choose("320");
        choose("0.2秒");
        String result = convert();
        assertTrue(result, result.contains("共 3 帧"));
        byte[] gif = onlySaved(IMAGES);
        assertEquals("GIF89a", new String(gif, 0, 6, "US-ASCII"));
        assertEquals(320, (gif[6] & 0xff) | (gif[7] & 0xff) << 8);
        assertEquals(160, (gif[8] & 0xff) | (gif[9] & 0xff) << 8);
        assertArrayEquals(new int[]{3, 20}, gifBlocks(gif)); // 3 frames, 0.2 s each
    }

    @Test
    public void gif2img() throws Exception {
        // Three 8x8 frames of 4 cs each, one colour a frame, written by the app's own encoder.
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE};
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
            assertTrue(saved.getKey(), saved.getKey().matches("anim_\\d+_\\d+_" + (i + 1) + "\\.png"));
            assertEquals(colors[i++], decode(saved.getValue()).getPixel(4, 4));
        }

        pick(MediaConvertActivity.MODE_GIF_TO_IMAGES, file("fake.gif", "PNG?".getBytes("US-ASCII")));
        result = convert();
        assertTrue(result, result.startsWith("转换未完成") && result.contains("不是有效的 GIF 文件"));
    }

    /** Walks the GIF blocks: {image descriptors, delay of the last graphic control block}. */
    private static int[] gifBlocks(byte[] b) {
        int p = 13;
        if ((b[10] & 0x80) != 0) {
            p += 3 * (1 << ((b[10] & 7) + 1));
        }
        int images = 0;
        int delay = -1;
        while (b[p] != 0x3B) {
            if (b[p] == 0x21) {
                if ((b[p + 1] & 0xff) == 0xF9) {
                    delay = (b[p + 4] & 0xff) | (b[p + 5] & 0xff) << 8;
                }
                p = skipSubBlocks(b, p + 2);
            } else {
                images++;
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
        while (b[p] != 0) {
            p += (b[p] & 0xff) + 1;
        }
        return p + 1;
    }
}
