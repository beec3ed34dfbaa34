/*
 * Builds small PDFs with PdfBox under Robolectric's native graphics, runs PdfToolkit.extractPages
 * and PdfCompressor.compress on them, then reloads the written files to check which pages, sizes
 * and byte counts came out. setUp must run PDFBoxResourceLoader.init before any PdfBox call, and
 * every input and output file lives in the app cache directory.
 */
package com.brilelio.pdf.convert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.graphics.image.LosslessFactory;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;

import java.io.File;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Rules of the PDF engines that the screen cannot reach (MediaConvertModesTest runs the modes). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PdfToolsTest {
    /**
     * Never set, so the cancel flag handed to each engine lets it run to the end.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean();
    private Context ctx;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        PDFBoxResourceLoader.init(ctx);
    }

    private File out(String name) {
        return new File(ctx.getCacheDir(), name);
    }

    @Test
    public void extractClampsTheRange() throws Exception {
        File src = out("five.pdf");
        try (PDDocument doc = new PDDocument()) {
            // Widths 101 to 105 tag each page, so page 4 of the source is the one 104 points wide.
            for (int w = 101; w <= 105; w++) {
                doc.addPage(new PDPage(new PDRectangle(w, 200)));
            }
            doc.save(src);
        }
        File part = out("part.pdf");
        // 4..50 becomes 4..5; 0..1 becomes 1..1.
        assertEquals(2, PdfToolkit.extractPages(ctx, Uri.fromFile(src), 4, 50, part, cancelled, null));
        try (PDDocument doc = PDDocument.load(part)) {
            // The first extracted page is source page 4, the start of the clamped range 4..5.
            assertEquals(104, doc.getPage(0).getMediaBox().getWidth(), 0.01f);
            assertEquals(105, doc.getPage(1).getMediaBox().getWidth(), 0.01f);
        }
        assertEquals(1, PdfToolkit.extractPages(ctx, Uri.fromFile(src), 0, 1, part, cancelled, null));
    }

    @Test
    public void compressReencodesLargeImages() throws Exception {
        File big = out("photo.pdf");
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage();
            doc.addPage(page);
            // Random colours compress badly without loss, so the embedded image is large enough
            // for re-encoding to shrink it.
            int[] noise = new int[400 * 300];
            Random random = new Random(1);
            for (int i = 0; i < noise.length; i++) {
                // Alpha is forced to 0xff and the colour takes the low 24 bits; seed 1 makes every
                // run build the same image.
                noise[i] = 0xff000000 | random.nextInt(0x1000000);
            }
            Bitmap bmp = Bitmap.createBitmap(noise, 400, 300, Bitmap.Config.ARGB_8888);
            bmp.setHasAlpha(false);
            PDImageXObject img = LosslessFactory.createFromImage(doc, bmp);
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                // The 400x300 pixel image is drawn into 300x200 points of the page.
                cs.drawImage(img, 0, 0, 300, 200);
            }
            doc.save(big);
        }
        File slim = out("slim.pdf");
        PdfCompressor.Result r = PdfCompressor.compress(ctx, Uri.fromFile(big), slim,
                PdfCompressor.BALANCED, cancelled, null);
        assertEquals(1, r.optimizedImages);
        assertTrue(r.afterBytes < r.beforeBytes);
        // The reported byte counts are the exact lengths of the input and output files.
        assertEquals(big.length(), r.beforeBytes);
        assertEquals(slim.length(), r.afterBytes);
        try (PDDocument doc = PDDocument.load(slim)) {
            // new PDPage() is US Letter, 612 by 792 points, and the compressed copy keeps that
            // page size.
            assertArrayEquals(new float[]{612, 792},
                    new float[]{doc.getPage(0).getMediaBox().getWidth(), doc.getPage(0).getMediaBox().getHeight()},
                    0.01f);
        }
    }
}
