// Stand-in for android.graphics.pdf.PdfRenderer.Page's native half (PDFium), which Robolectric does
// not have: a Robolectric shadow. Sizes are in points; render() draws the page with PDFBox-Android's
// PDFRenderer.
package host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.pdf.PdfRenderer;

import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.rendering.ImageType;
import com.tom_roush.pdfbox.rendering.PDFRenderer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Reads the page's crop box once at construction and swaps width and height for a quarter-turned
 * page. render rasterises the page with PDFBox at the transform's scale, then draws that image
 * through the transform.
 */
@Implements(PdfRenderer.Page.class)
public class ShadowPdfRendererPage {
    private ShadowPdfRenderer renderer;
    private int index;
    private int width;
    private int height;

    @Implementation
    protected void __constructor__(PdfRenderer owner, int index) {
        this.renderer = Shadow.extract(owner);
        this.index = index;
        PDPage page = renderer.document.getPage(index);
        PDRectangle box = page.getCropBox();
        boolean turned = page.getRotation() % 180 != 0;
        width = (int) (turned ? box.getHeight() : box.getWidth());
        height = (int) (turned ? box.getWidth() : box.getHeight());
    }

    @Implementation
    protected int getIndex() {
        return index;
    }

    @Implementation
    protected int getWidth() {
        return width;
    }

    @Implementation
    protected int getHeight() {
        return height;
    }

    /** Without a transform the page fills the clip (or the whole bitmap), as PdfRenderer does. */
    @Implementation
    protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
        Matrix matrix = transform;
        if (matrix == null) {
            matrix = new Matrix();
            RectF target = destClip != null ? new RectF(destClip)
                    : new RectF(0, 0, destination.getWidth(), destination.getHeight());
            matrix.setRectToRect(new RectF(0, 0, width, height), target, Matrix.ScaleToFit.FILL);
        }
        float scale = Math.max(0.01f, matrix.mapRadius(1f));
        Bitmap page;
        try {
            page = new PDFRenderer(renderer.document).renderImage(index, scale, ImageType.ARGB);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Matrix draw = new Matrix(matrix);
        draw.preScale(1f / scale, 1f / scale);
        Canvas canvas = new Canvas(destination);
        if (destClip != null) {
            canvas.clipRect(destClip);
        }
        canvas.drawBitmap(page, draw, new Paint(Paint.FILTER_BITMAP_FLAG));
        page.recycle();
    }

    /**
     * This does nothing, so the page stays usable. PdfRenderer.Page's close frees the page and
     * makes later calls on it throw IllegalStateException.
     */
    @Implementation
    protected void close() {
    }
}
