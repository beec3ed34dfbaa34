/*
 * Converts between images and PDFs on Android. decodeImage reads an image in two passes,
 * downsampling by powers of two to a pixel cap and then applying EXIF orientation. imagesToPdf
 * runs those decodes through scaleDownToEdge and draws each result as one PdfDocument page.
 * pdfToImages goes the other way: it rasterizes each page onto a white bitmap and hands it to a
 * PageSaver, while encode writes a bitmap as JPEG, PNG or WebP. The EXIF step and scaleDownToEdge
 * recycle any bitmap they replace, so callers must keep only the returned one.
 */
package com.brilelio.pdf.convert;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.pdf.PdfDocument;
import android.graphics.pdf.PdfRenderer;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/** Image <-> PDF conversion engine. */
public final class ConvertEngine {
    public static final String FORMAT_JPG = "jpg";
    public static final String FORMAT_PNG = "png";
    public static final String FORMAT_WEBP = "webp";

    /** PDF -> image: cap the longest page edge before rasterizing. */
    private static final int PDF_RENDER_MAX_EDGE = 2560;
    /** Decode/scale guard (~24 MP) so a huge photo can't OOM the app. */
    private static final long MAX_DECODE_PIXELS = 24_000_000L;
    /** Image -> PDF: cap the longest page edge. */
    private static final int PDF_PAGE_MAX_EDGE = 2200;

    private ConvertEngine() {
    }

    /**
     * Reopens the URI just to read the orientation tag; a null stream or a read error leaves it at
     * normal. Normal and unlisted values return the input untouched. Otherwise a transformed copy
     * replaces the input, and if that allocation runs out of memory the unrotated input is
     * returned.
     */
    private static Bitmap applyExifRotation(Context context, Uri uri, Bitmap bitmap) {
        // EXIF orientation, 1 = normal
        int orientation = ExifInterface.ORIENTATION_NORMAL;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in != null) {
                orientation = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            }
        } catch (Exception ignored) {
        }
        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.postScale(-1f, 1f);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.postRotate(180f);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.postScale(1f, -1f);
                break;
            // Transpose is a 90 degree turn followed by a horizontal mirror. Because postScale
            // comes after postRotate, the mirror applies to the rotated result.
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.postRotate(90f);
                matrix.postScale(-1f, 1f);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.postRotate(90f);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.postRotate(270f);
                matrix.postScale(-1f, 1f);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.postRotate(270f);
                break;
            default:
                return bitmap;
        }
        try {
            Bitmap rotated = Bitmap.createBitmap(
                    bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true
            );
            // createBitmap may return the same object when nothing changes, so only a distinct
            // result lets the original be recycled.
            if (rotated != bitmap) {
                bitmap.recycle();
            }
            return rotated;
        } catch (OutOfMemoryError ignored) {
            return bitmap;
        }
    }

    /** Decode bounded by {@code maxPixels} and honoring the EXIF orientation. */
    public static Bitmap decodeImage(Context context, Uri uri, long maxPixels) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // The first pass reads only the dimensions; no pixels are allocated.
        bounds.inJustDecodeBounds = true;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                throw new IOException("无法打开文件");
            }
            BitmapFactory.decodeStream(in, null, bounds);
        }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("不支持的图片格式");
        }
        int sample = 1;
        // Halves each edge until the pixel count fits, using a long product so large dimensions
        // cannot overflow int. With the default 24,000,000 cap, 8000x6000 (48M) gives sample 2 and
        // 4000x3000. A 6000x4000 image is exactly 24M, so it stays at sample 1 because the test is
        // strictly greater.
        while ((long) (bounds.outWidth / sample) * (bounds.outHeight / sample) > maxPixels) {
            sample *= 2;
        }
        BitmapFactory.Options decode = new BitmapFactory.Options();
        decode.inSampleSize = sample;
        Bitmap bmp;
        // The first stream was consumed by the bounds pass, so decoding needs a fresh one.
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                throw new IOException("无法打开文件");
            }
            bmp = BitmapFactory.decodeStream(in, null, decode);
        }
        if (bmp == null) {
            throw new IOException("图片解码失败");
        }
        // The sample is based on unrotated dimensions, which is fine because rotation does not
        // change the pixel count.
        return applyExifRotation(context, uri, bmp);
    }

    /** Decode capped at MAX_DECODE_PIXELS with EXIF orientation applied. */
    public static Bitmap decodeImage(Context context, Uri uri) throws IOException {
        return decodeImage(context, uri, MAX_DECODE_PIXELS);
    }

    /**
     * Encode to jpg/png/webp. JPG output flattens transparency onto white; PNG
     * ignores {@code quality}; on API 30+ a quality of 100 gives lossless WebP.
     * Throws IOException (undeclared) when encoding fails.
     */
    public static void encode(Bitmap bitmap, String format, int quality, OutputStream out) {
        Bitmap toEncode = bitmap;
        // Only JPG output with an alpha channel is flattened.
        if (FORMAT_JPG.equals(format) && bitmap.hasAlpha()) {
            toEncode = flattenToWhite(bitmap);
        }
        boolean ok;
        try {
            switch (format) {
                case FORMAT_PNG:
                    ok = toEncode.compress(Bitmap.CompressFormat.PNG, 100, out);
                    break;
                case FORMAT_WEBP:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        // On API 30 and above, a quality of 100 or more selects lossless WebP and
                        // anything lower selects lossy.
                        Bitmap.CompressFormat webp = quality >= 100
                                ? Bitmap.CompressFormat.WEBP_LOSSLESS
                                : Bitmap.CompressFormat.WEBP_LOSSY;
                        ok = toEncode.compress(webp, quality, out);
                    } else {
                        ok = toEncode.compress(Bitmap.CompressFormat.WEBP, quality, out);
                    }
                    break;
                case FORMAT_JPG:
                default:
                    // Unknown format strings are encoded as JPEG, matching the default in mimeOf.
                    ok = toEncode.compress(Bitmap.CompressFormat.JPEG, quality, out);
                    break;
            }
        } finally {
            // Only the temporary flattened copy is recycled; the caller's bitmap is left alone.
            if (toEncode != bitmap) {
                toEncode.recycle();
            }
        }
        if (!ok) {
            // sneakyThrow never returns, and writing throw in front satisfies the compiler's flow
            // checks. The IOException then reaches callers even though encode does not declare it.
            throw sneakyThrow(new IOException("图片编码失败"));
        }
    }

    private static Bitmap flattenToWhite(Bitmap src) {
        Bitmap out = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        canvas.drawColor(Color.WHITE);
        // Draws the source over an opaque white base, so transparent pixels come out white in the
        // result.
        canvas.drawBitmap(src, 0f, 0f, null);
        return out;
    }

    /** Combine pictures into one multi-page PDF, one page per picture. */
    public static void imagesToPdf(
            Context context,
            List<Uri> uris,
            OutputStream out,
            AtomicBoolean cancelled,
            @Nullable PageProgress progress
    ) throws IOException {
        PdfDocument document = new PdfDocument();
        try {
            for (int i = 0; i < uris.size(); i++) {
                // Cancelling throws before writeTo, so nothing reaches out, and the finally still
                // closes the document.
                if (cancelled.get()) {
                    throw new IOException("已取消");
                }
                if (progress != null) {
                    progress.onPage(i, uris.size());
                }
                // The 4,840,000 cap equals PDF_PAGE_MAX_EDGE squared. For example, 6000x4000
                // decodes at sample 4 as 1500x1000, which is under 2200 and left unscaled. A
                // 3000x1000 photo decodes at sample 1 and is then scaled to 2200x733.
                Bitmap page = scaleDownToEdge(decodeImage(context, uris.get(i), 4_840_000L), PDF_PAGE_MAX_EDGE);
                PdfDocument.Page pdfPage = document.startPage(
                        new PdfDocument.PageInfo.Builder(page.getWidth(), page.getHeight(), i + 1).create()
                );
                Canvas canvas = pdfPage.getCanvas();
                canvas.drawBitmap(page, 0f, 0f, null);
                document.finishPage(pdfPage);
                page.recycle();
            }
            // All pages stay in the PdfDocument until this single write.
            document.writeTo(out);
        } finally {
            document.close();
        }
    }

    /**
     * Read the image dimensions without decoding pixels; EXIF orientation
     * is not applied.
     */
    public static int[] measureImage(Context context, Uri uri) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                throw new IOException("无法打开文件");
            }
            BitmapFactory.decodeStream(in, null, bounds);
        }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("不支持的图片格式");
        }
        // EXIF orientation is not applied, so for a photo tagged as rotated 90 degrees these
        // values are swapped relative to decodeImage's result.
        return new int[]{bounds.outWidth, bounds.outHeight};
    }

    /** MIME for a conversion format (jpg/png/webp). */
    public static String mimeOf(String format) {
        switch (format) {
            case FORMAT_PNG:
                return "image/png";
            case FORMAT_WEBP:
                return "image/webp";
            case FORMAT_JPG:
            default:
                return "image/jpeg";
        }
    }

    /** Receives each rasterized page; return true if it was saved. */
    public interface PageSaver {
        /**
         * pdfToImages recycles the bitmap as soon as this returns, so implementations must finish
         * with it inside the call.
         */
        boolean savePage(Bitmap page, int index, int total);
    }

    public interface PageProgress {
        /**
         * Called before each page is processed, with a zero-based index.
         */
        void onPage(int index, int total);
    }

    /**
     * Render all PDF pages and hand each bitmap to {@code saver}. Returns
     * {saved, skipped}. Throws IOException when the file can't be opened or
     * the PDF is encrypted.
     */
    public static int[] pdfToImages(
            Context context,
            Uri uri,
            AtomicBoolean cancelled,
            @Nullable PageProgress progress,
            PageSaver saver
    ) throws IOException {
        try (ParcelFileDescriptor descriptor = context.getContentResolver()
                .openFileDescriptor(uri, "r")) {
            if (descriptor == null) {
                throw new IOException("无法打开 PDF 文件");
            }
            PdfRenderer renderer;
            try {
                // PdfRenderer throws SecurityException for password-protected documents, and that
                // is reported as an IOException instead.
                renderer = new PdfRenderer(descriptor);
            } catch (SecurityException encrypted) {
                throw new IOException("PDF 已加密，暂不支持转换");
            }
            try {
                int total = renderer.getPageCount();
                int saved = 0;
                int skipped = 0;
                for (int i = 0; i < total; i++) {
                    // Unlike imagesToPdf, cancelling here stops quietly and returns the counts
                    // reached so far.
                    if (cancelled.get()) {
                        break;
                    }
                    if (progress != null) {
                        progress.onPage(i, total);
                    }
                    // PdfRenderer allows one open page at a time, which is why the finally closes
                    // each page before the loop moves on.
                    PdfRenderer.Page page = renderer.openPage(i);
                    Bitmap bitmap = null;
                    try {
                        // The scale enlarges at most 2x and caps the longest edge at 2560. A
                        // 612x792 page gets 2560/792 ≈ 3.23, capped to 2, giving 1224x1584. A
                        // 3000x2000 page gets about 0.853, giving 2560x1707.
                        float scale = Math.min(2f, (float) PDF_RENDER_MAX_EDGE
                                / Math.max(1, Math.max(page.getWidth(), page.getHeight())));
                        if (scale <= 0f) {
                            scale = 1f;
                        }
                        bitmap = Bitmap.createBitmap(
                                Math.max(1, Math.round(page.getWidth() * scale)),
                                Math.max(1, Math.round(page.getHeight() * scale)),
                                Bitmap.Config.ARGB_8888
                        );
                        // render draws over whatever the bitmap already holds, so transparent page
                        // areas end up white rather than transparent.
                        bitmap.eraseColor(Color.WHITE);
                        page.render(
                                bitmap,
                                null,
                                null,
                                PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY
                        );
                        if (saver.savePage(bitmap, i, total)) {
                            saved++;
                        } else {
                            skipped++;
                        }
                    } catch (OutOfMemoryError oom) {
                        skipped++;
                    } finally {
                        if (bitmap != null) {
                            bitmap.recycle();
                        }
                        page.close();
                    }
                }
                return new int[]{saved, skipped};
            } finally {
                // This runs before try-with-resources closes the descriptor, so the renderer is
                // closed first.
                renderer.close();
            }
        }
    }

    /** Scale so the longest edge fits {@code maxEdge}; never upscales. */
    public static Bitmap scaleDownToEdge(Bitmap bitmap, int maxEdge) {
        int longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
        // Returns the same bitmap when it already fits, so callers may get their input back.
        if (longest <= maxEdge) {
            return bitmap;
        }
        // For example, 4000x3000 with maxEdge 2200 gives a scale of 0.55 and an output of
        // 2200x1650.
        float scale = (float) maxEdge / longest;
        Bitmap scaled = Bitmap.createScaledBitmap(
                bitmap,
                Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)),
                true
        );
        // The input is recycled whenever a new bitmap is made, so callers must not touch it
        // afterwards.
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }

    /** Throws a checked exception from a method that doesn't declare it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased at runtime. The caller's T is inferred as
        // RuntimeException, so no throws clause is required while the real checked exception
        // propagates.
        throw (T) thrown;
    }
}
