/*
 * Renders every page of a PDF opened from a content Uri and stacks the pages top to bottom into
 * one tall bitmap with a white background. The bitmap is passed to ConvertEngine.encode, and its
 * size is returned. convert first reads all page sizes. clampByTotalPixels then shrinks the shared
 * output width so the whole image stays near the pixel cap, and scaledHeight gives each page's
 * height at that width. The long bitmap is allocated once, and each page is rendered into a
 * temporary strip that is copied in at a running y offset. Cancellation is checked and progress
 * reported once per page.
 */
package com.brilelio.pdf.convert;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 把一份 PDF 的所有页竖向拼成一张长图：逐页渲染为位图后按顺序接合。
 */
public final class PdfToLongImage {
    // 默认（也是最大）输出宽度 1600 像素
    private static final int MAX_PAGE_WIDTH = 1600;

    // 总像素上限（约 8000 万像素 ≈ 单张 ARGB_8888 位图 320 MB），超过时等比缩小输出宽度
    private static final long MAX_TOTAL_PIXELS = 80_000_000L;

    /**
     * Called before each page is rendered, with its zero-based index and the page count, and once
     * more with page equal to total after the last page.
     */
    public interface Progress {
        void onProgress(int page, int total);
    }

    private PdfToLongImage() {}

    /**
     * @param maxWidth 输出图像的最大宽度（像素），≤0 表示使用默认上限
     * @param gapPx 每页之间的白色间隔（像素），≤0 表示紧密拼接
     * @return 返回 {width,height}
     */
    public static int[] convert(Context context, Uri pdfUri, int maxWidth, int gapPx, String format,
            int quality, OutputStream output, AtomicBoolean cancelled, Progress progress) throws IOException {
        try {
            // The width is capped at MAX_PAGE_WIDTH: a request of 2000 gives 1600, 800 gives 800,
            // and 0 or a negative value gives 1600.
            int targetWidth = maxWidth > 0 ? Math.min(maxWidth, MAX_PAGE_WIDTH) : MAX_PAGE_WIDTH;
            int gap = Math.max(0, gapPx);
            ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(pdfUri, "r");
            if (pfd == null) {
                throw new IOException("无法打开 PDF 文件");
            }
            try {
                PdfRenderer openedRenderer;
                try {
                    // The renderer constructor throws SecurityException for password-protected
                    // files, and this turns it into an IOException so callers handle a single
                    // failure type.
                    openedRenderer = new PdfRenderer(pfd);
                } catch (SecurityException e) {
                    throw new IOException("PDF 已加密，暂不支持转换");
                }
                try (PdfRenderer renderer = openedRenderer) {
                    int pageCount = renderer.getPageCount();
                    if (pageCount == 0) {
                        throw new IOException("PDF 没有可用页面");
                    }

                    // 先预读每页原始尺寸，按内存上限反推渲染倍率，避免超大长图 OOM
                    int[][] sizes = new int[pageCount][];
                    // PdfRenderer allows only one open page at a time, so each page is opened just
                    // long enough to read its size and is closed before the next.
                    for (int i = 0; i < pageCount; i++) {
                        try (PdfRenderer.Page page = renderer.openPage(i)) {
                            sizes[i] = new int[]{page.getWidth(), page.getHeight()};
                        }
                    }
                    int outWidth = clampByTotalPixels(sizes, targetWidth, gap);
                    long totalH = 0;
                    // The sum is kept in a long and adds the gap only between pages, so n pages
                    // get n-1 gaps. The range check below turns an oversized total into an
                    // IOException instead of a wrapped int.
                    for (int i = 0; i < pageCount; i++) {
                        totalH += scaledHeight(sizes[i], outWidth);
                        if (i > 0) {
                            totalH += gap;
                        }
                    }
                    if (totalH <= 0 || totalH > Integer.MAX_VALUE) {
                        throw new IOException("页数过多，长图尺寸超出上限");
                    }
                    int outHeight = (int) totalH;

                    Bitmap longBitmap;
                    try {
                        // This is the only full-size allocation; an OutOfMemoryError here becomes
                        // an IOException that suggests exporting page by page.
                        longBitmap = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
                    } catch (OutOfMemoryError e) {
                        throw new IOException("页数过多，内存不足；可改用「PDF 转图片」逐页导出");
                    }
                    try {
                        Canvas canvas = new Canvas(longBitmap);
                        // The gap bands are never drawn over, so they keep this white.
                        canvas.drawColor(Color.WHITE);

                        int yOffset = 0;
                        for (int i = 0; i < pageCount; i++) {
                            if (cancelled.get()) {
                                throw new IOException("已取消");
                            }
                            if (progress != null) {
                                progress.onProgress(i, pageCount);
                            }
                            // The same scaledHeight call fed outHeight, so the bands and gaps add
                            // up exactly to the allocated height.
                            int drawHeight = scaledHeight(sizes[i], outWidth);
                            try (PdfRenderer.Page page = renderer.openPage(i)) {
                                Bitmap strip = Bitmap.createBitmap(outWidth, drawHeight,
                                        Bitmap.Config.ARGB_8888);
                                try {
                                    // Clearing to white first means that any area the renderer
                                    // leaves unpainted is opaque white in the strip.
                                    strip.eraseColor(Color.WHITE);
                                    // With no clip and no matrix, the page is fitted to the whole
                                    // strip, which already has the page's aspect ratio.
                                    page.render(strip, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                                    // The destination rect is the same size as the strip, so the
                                    // copy into the band at yOffset involves no scaling.
                                    canvas.drawBitmap(strip, null, new Rect(0, yOffset, outWidth, yOffset + drawHeight), null);
                                } finally {
                                    // Recycling each strip straight away keeps at most one
                                    // page-sized bitmap alive beside the long one.
                                    strip.recycle();
                                }
                            }
                            yOffset += drawHeight + gap;
                        }

                        if (progress != null) {
                            progress.onProgress(pageCount, pageCount);
                        }
                        ConvertEngine.encode(longBitmap, format, quality, output);
                    } finally {
                        // The long bitmap is released whether encoding succeeds or throws.
                        longBitmap.recycle();
                    }
                    return new int[]{outWidth, outHeight};
                }
            } finally {
                pfd.close();
            }
        } catch (IOException e) {
            // 原样继续抛出（调用方按 IOException 处理失败）
            throw sneakyThrow(e);
        }
    }

    /**
     * Returns a page's height scaled to outWidth with its aspect ratio kept, rounded and never
     * below 1. A 612x792 page at width 1600 gives 792*1600/612 = 2070.6, which rounds to 2071. A
     * page of width 0 or less yields 1. Float arithmetic keeps the product from overflowing an
     * int.
     */
    private static int scaledHeight(int[] pageSize, int outWidth) {
        int w = pageSize[0];
        if (w <= 0) {
            return 1;
        }
        return Math.max(1, Math.round((float) pageSize[1] * outWidth / w));
    }

    /** 若总像素超过上限，等比收缩 outWidth 使总像素不超过 MAX_TOTAL_PIXELS。 */
    private static int clampByTotalPixels(int[][] sizes, int outWidth, int gap) {
        long totalPixels = 0;
        for (int i = 0; i < sizes.length; i++) {
            totalPixels += scaledHeight(sizes[i], outWidth);
            if (i > 0) {
                totalPixels += gap;
            }
        }
        // Gap rows are full-width bands, so they count toward the pixel total as well.
        totalPixels *= outWidth;
        if (totalPixels <= MAX_TOTAL_PIXELS) {
            return outWidth;
        }
        // Scaling the width by ratio scales every page height by about the same factor, so the
        // area shrinks by ratio squared. Example: 100 pages of 1000x1414 at width 1600 with no gap
        // give 2262 rows each, or 361,920,000 pixels. Then ratio = sqrt(80e6/361.92e6) = 0.470,
        // giving width 752 and about 100*1063*752 = 79,937,600 pixels.
        double ratio = Math.sqrt((double) MAX_TOTAL_PIXELS / totalPixels);
        int newWidth = (int) (outWidth * ratio);
        return Math.max(1, newWidth);
    }

    /**
     * Throws its argument unchanged. The unchecked cast to T lets the compiler accept it without a
     * throws clause, and the RuntimeException return type lets callers write throw sneakyThrow(e).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
