/*
 * Draws a source bitmap into a new ARGB_8888 bitmap of exactly the requested size. It either crops
 * the centre to fill the whole area (FIT_CROP) or fits the whole image inside, centred over a
 * background colour (FIT_CONTAIN). The source is only read here and is not recycled.
 */
package com.brilelio.pdf.convert;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

public final class ImageResizer {
    public static final int FIT_CROP = 0;
    public static final int FIT_CONTAIN = 1;
    public static final int[] SIZE_ID_1INCH = {295, 413};
    public static final int[] SIZE_ID_2INCH = {413, 579};
    public static final int[] SIZE_ID_SMALL_2INCH = {413, 531};
    public static final int[] SIZE_SQUARE_800 = {800, 800};

    private ImageResizer() {}

    public static Bitmap resize(Bitmap source, int width, int height,
            int fitMode, int backgroundColor) {
        // A zero or negative size becomes 1, so a 0x0 request returns a 1x1 bitmap.
        int safeWidth = Math.max(1, width);
        int safeHeight = Math.max(1, height);
        Bitmap output = Bitmap.createBitmap(safeWidth, safeHeight,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        // Any fitMode other than FIT_CONTAIN is drawn as a crop, which fills white first; that
        // white shows only through transparent source pixels.
        canvas.drawColor(fitMode == FIT_CONTAIN ? backgroundColor : Color.WHITE);
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();
        // A source with no pixels yields just the filled background.
        if (sourceWidth <= 0 || sourceHeight <= 0) return output;
        if (fitMode == FIT_CONTAIN) {
            // Example: a 1000x500 source into 400x400 gives scale min(0.4, 0.8) = 0.4. That draws
            // 400x200 at left 0 and top 100, leaving background bands above and below.
            float scale = Math.min(safeWidth / (float) sourceWidth,
                    safeHeight / (float) sourceHeight);
            int drawWidth = Math.max(1, Math.round(sourceWidth * scale));
            int drawHeight = Math.max(1, Math.round(sourceHeight * scale));
            int left = (safeWidth - drawWidth) / 2;
            int top = (safeHeight - drawHeight) / 2;
            canvas.drawBitmap(source, null, new Rect(left, top,
                    left + drawWidth, top + drawHeight), null);
            return output;
        }
        // Example: a 1000x500 source into 400x400 gives scale max(0.4, 0.8) = 0.8. That crops
        // 500x500 from left 250 and top 0, then stretches the crop over the full output.
        float scale = Math.max(safeWidth / (float) sourceWidth,
                safeHeight / (float) sourceHeight);
        int cropWidth = Math.max(1, Math.round(safeWidth / scale));
        int cropHeight = Math.max(1, Math.round(safeHeight / scale));
        int cropLeft = Math.max(0, (sourceWidth - cropWidth) / 2);
        int cropTop = Math.max(0, (sourceHeight - cropHeight) / 2);
        canvas.drawBitmap(source, new Rect(cropLeft, cropTop,
                Math.min(sourceWidth, cropLeft + cropWidth),
                Math.min(sourceHeight, cropTop + cropHeight)),
                new Rect(0, 0, safeWidth, safeHeight), null);
        return output;
    }
}
