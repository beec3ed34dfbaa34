/*
 * Joins several images end to end into one bitmap, along a vertical or horizontal axis, and
 * encodes it to the given stream. measureAll first gets every image's size, with the axes swapped
 * for quarter-turn orientations. stitch takes the smallest cross-axis size as the shared width
 * (vertical) or height (horizontal), shrinks it through clampByTotalPixels, and allocates the
 * output once. Each source is then decoded, drawn at a running offset and recycled before the
 * next, so one source bitmap sits beside the output at a time.
 */
package com.brilelio.pdf.convert;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * ImageStitcher: 将多图拼接为一张长图（纵向）或宽图（横向）。
 */
public final class ImageStitcher {

    public static final int DIRECTION_VERTICAL = 0;
    public static final int DIRECTION_HORIZONTAL = 1;

    /**
     * Output area cap applied by clampByTotalPixels; MAX_SOURCE_PIXELS is the per-image limit
     * passed to decodeImage.
     */
    private static final long MAX_TOTAL_PIXELS = 80_000_000L;
    private static final long MAX_SOURCE_PIXELS = 16_000_000L;

    /** 进度回调：nowIndex=已完成的张数，total=总张数。 */
    public interface Progress { void onProgress(int nowIndex, int total); }

    private ImageStitcher() {}

    // ------------------------------------------------------------------
    // Phase 1: 预计算
    // ------------------------------------------------------------------

    private static List<int[]> measureAll(Context context, List<Uri> uris) throws IOException {
        List<int[]> measurements = new ArrayList<>(uris.size());
        for (int i = 0; i < uris.size(); i++) {
            int[] m = ConvertEngine.measureImage(context, uris.get(i));
            // One image without a readable size fails the whole stitch.
            if (m[0] <= 0 || m[1] <= 0) throw new IOException("无法读取图片尺寸");
            // measureImage ignores EXIF but decodeImage draws the rotated bitmap, so orientations
            // 5-8 (a quarter turn) swap width and height here.
            try (InputStream in = context.getContentResolver().openInputStream(uris.get(i))) {
                // If the EXIF read throws, the error is ignored and the unswapped size is kept.
                int orientation = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                if (orientation >= ExifInterface.ORIENTATION_TRANSPOSE && orientation <= ExifInterface.ORIENTATION_ROTATE_270) m = new int[]{m[1], m[0]};
            } catch (Exception ignored) {
            }
            measurements.add(m);
        }
        return measurements;
    }

    // 等比缩放后（非裁剪）在拼接轴上的长度。
    private static int scaledExtent(int[] measurement, int refExtent, boolean vertical) {
        // Gives the length along the stitch axis once the cross side is scaled to refExtent, never
        // below 1. Example: vertical, a 3000x4000 image with refExtent 1000 gives round(4000 *
        // 1000 / 3000) = 1333.
        return vertical
                ? Math.max(1, Math.round((float) measurement[1] * refExtent / measurement[0]))
                : Math.max(1, Math.round((float) measurement[0] * refExtent / measurement[1]));
    }

    // 若总像素超上限，线性缩小参考尺寸（按面积等比）使之不再超过上限。
    private static int clampByTotalPixels(List<int[]> measurements, int refExtent,
            boolean vertical, int gap) {
        long sumExtent = 0L;
        for (int i = 0; i < measurements.size(); i++) {
            sumExtent += scaledExtent(measurements.get(i), refExtent, vertical);
            // n images get n-1 gaps.
            if (i > 0) sumExtent += gap;
        }
        long totalPixels = sumExtent * refExtent;
        if (totalPixels <= MAX_TOTAL_PIXELS) return refExtent;
        // Both the cross size and the scaled lengths grow with refExtent, so area grows with its
        // square, hence the square root. Example: 320,000,000 pixels gives shrink sqrt(0.25) =
        // 0.5, turning a refExtent of 2000 into 1000.
        double shrink = Math.sqrt((double) MAX_TOTAL_PIXELS / totalPixels);
        return Math.max(1, (int) (refExtent * shrink));
    }

    // ------------------------------------------------------------------
    // Phase 2: 逐张解码绘制
    // ------------------------------------------------------------------

    public static void stitch(Context context, List<Uri> sources, int direction, int spacingPx,
            String outputMime, int quality, OutputStream output,
            AtomicBoolean cancelled, Progress progress) throws IOException {
        if (sources.isEmpty()) throw new IOException("没有可拼接的图片");
        // Any direction other than DIRECTION_HORIZONTAL is stitched vertically.
        boolean vertical = direction != DIRECTION_HORIZONTAL;

        List<int[]> measurements = measureAll(context, sources);
        int smallestCross = Integer.MAX_VALUE;
        for (int[] m : measurements) {
            // Example: vertical widths 1200, 800 and 1000 make smallestCross 800, the width every
            // image is scaled to before the pixel clamp.
            smallestCross = Math.min(smallestCross, vertical ? m[0] : m[1]);
        }
        if (smallestCross <= 0) throw new IOException("图片尺寸异常");
        // Negative spacing is treated as no gap.
        int gap = Math.max(0, spacingPx);

        int refExtent = clampByTotalPixels(measurements, smallestCross, vertical, gap);

        // Recomputed with the final refExtent; it must fit in an int because bitmap dimensions are
        // ints.
        long sumExtent = 0L;
        for (int i = 0; i < measurements.size(); i++) {
            sumExtent += scaledExtent(measurements.get(i), refExtent, vertical);
            if (i > 0) sumExtent += gap;
        }
        if (sumExtent <= 0L || sumExtent > Integer.MAX_VALUE) {
            throw new IOException("拼接后尺寸超出上限");
        }
        int outW = vertical ? refExtent : (int) sumExtent;
        int outH = vertical ? (int) sumExtent : refExtent;

        Bitmap canvasBitmap;
        try {
            canvasBitmap = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError oom) {
            // The out-of-memory error is turned into an IOException, so callers handle it like any
            // other stitch failure.
            throw new IOException("图片过多或过大，内存不足；请减少张数后重试");
        }
        try {
            Canvas canvas = new Canvas(canvasBitmap);
            canvas.drawColor(Color.WHITE);
            int offset = 0;
            for (int i = 0; i < sources.size(); i++) {
                // Cancellation is checked before each image; the throw still passes through the
                // finally that recycles the output.
                if (cancelled.get()) throw new IOException("已取消");
                // Reports i images done before image i is decoded, and then n of n once the loop
                // ends.
                if (progress != null) progress.onProgress(i, sources.size());
                Uri uri = sources.get(i);
                Bitmap bmp = ConvertEngine.decodeImage(context, uri, MAX_SOURCE_PIXELS);
                try {
                    // w: 当前图在拼接轴方向上的绘制长度（含等比缩放）
                    int w = scaledExtent(new int[]{bmp.getWidth(), bmp.getHeight()},
                            refExtent, vertical);
                    // The length is recomputed from the decoded bitmap, which is drawn already
                    // rotated, while the cross side always spans exactly refExtent.
                    Rect dst = vertical
                            ? new Rect(0, offset, refExtent, offset + w)
                            : new Rect(offset, 0, offset + w, refExtent);
                    canvas.drawBitmap(bmp, null, dst, null);
                    // The offset advances by the image length plus the gap; the white fill shows
                    // through in the gaps.
                    offset += w + gap;
                } finally {
                    // Recycled even if drawing throws, so each source is freed before the next one
                    // is decoded.
                    bmp.recycle();
                }
            }
            if (progress != null) progress.onProgress(sources.size(), sources.size());
            // Encoding happens before the finally block recycles the output bitmap.
            ConvertEngine.encode(canvasBitmap, outputMime, quality, output);
        } finally {
            canvasBitmap.recycle();
        }
    }
}
