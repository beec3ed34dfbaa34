/*
 * Shrinks a PDF by re-encoding its embedded raster images as smaller JPEGs. compress copies the
 * input URI to a cache file and loads it with PDFBox. It rejects encrypted, signed or page-less
 * documents, then hands each page's resources to a single Optimizer, which walks nested form
 * XObjects and swaps in a re-encoded image only when that image is smaller. After saving, if the
 * output is not smaller than the copy, the copy is written over the output and the replacement
 * count is reset to zero. Cancellation is checked between pages, images and copy chunks, and it
 * surfaces as an IOException.
 */
package com.brilelio.pdf.convert;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.cos.COSDictionary;
import com.tom_roush.pdfbox.cos.COSName;
import com.tom_roush.pdfbox.cos.COSStream;
import com.tom_roush.pdfbox.io.MemoryUsageSetting;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDResources;
import com.tom_roush.pdfbox.pdmodel.graphics.PDXObject;
import com.tom_roush.pdfbox.pdmodel.graphics.form.PDFormXObject;
import com.tom_roush.pdfbox.pdmodel.graphics.image.JPEGFactory;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * PDF 压缩：逐页遍历资源里的图像，按档位缩小后重新编码，新图不比原图小就保留原图；
 * 整个结果不比原文件小时直接输出原文件。
 */
public final class PdfCompressor {

    public static final int CLEAR = 0;    // 清晰：偏清晰，小幅瘦身
    public static final int BALANCED = 1; // 平衡
    public static final int SMALL = 2;    // 小：优先变小，可能轻微损失

    // 按档位：图片长边上限(px) / 编码质量
    private static final int[] EDGES = {2400, 1600, 1080};
    /**
     * Both arrays are indexed by preset, so CLEAR uses 2400 px and 0.88, BALANCED uses 1600 px and
     * 0.75, and SMALL uses 1080 px and 0.60. Their length must match the 0..2 range that compress
     * checks.
     */
    private static final float[] QUALITIES = {0.88f, 0.75f, 0.60f};

    private PdfCompressor() {
    }

    public static final class Result {
        public final long beforeBytes;
        public final long afterBytes;
        public final int optimizedImages; // 真正被替换成更小版本的图像数；0=沿用原稿图像

        public Result(long before, long after, int optimizedImages) {
            this.beforeBytes = before;
            this.afterBytes = after;
            this.optimizedImages = optimizedImages;
        }
    }

    /**
     * Returns the array that compress and Optimizer read, so writing into it changes later
     * compressions.
     */
    public static int[] getEdges() {
        return EDGES;
    }

    public static float[] getQualities() {
        return QUALITIES;
    }

    public static void throwIfCancelled(AtomicBoolean cancelled) throws IOException {
        checkCancelled(cancelled);
    }

    private static void checkCancelled(AtomicBoolean cancelled) throws IOException {
        // Either the shared flag or the thread's interrupt status counts as cancellation;
        // isInterrupted only reads the status and does not clear it.
        if (cancelled.get() || Thread.currentThread().isInterrupted()) {
            throw new IOException("\u5df2\u53d6\u6d88");
        }
    }

    public static Result compress(
            Context context,
            Uri input,
            File output,
            int preset,
            AtomicBoolean cancelled,
            PdfToolkit.Progress progress) throws IOException {
        // The preset indexes EDGES and QUALITIES directly, so only 0, 1 and 2 are accepted.
        if (preset < CLEAR || preset > SMALL) {
            throw new IOException("\u538b\u7f29\u6863\u4f4d\u65e0\u6548");
        }
        // 为 PDF 库设置应用级 AssetManager
        PDFBoxResourceLoader.init(context);
        // Copying the URI stream to a cache file gives PDDocument.load a File and gives the before
        // size; finally deletes this copy on every path.
        File source = File.createTempFile("pdf-compress-source-", ".pdf", context.getCacheDir());
        // Stays false until every check has passed, so any exception, including a cancellation,
        // makes finally delete the partial output.
        boolean outputComplete = false; // 出错时只有成品没写完才删 output
        try {
            try (InputStream in = context.getContentResolver().openInputStream(input)) {
                if (in == null) {
                    throw new IOException("\u65e0\u6cd5\u6253\u5f00 PDF");
                }
                copy(in, source, cancelled);
            }
            long before = source.length();
            int optimizedImages = 0;
            // Mixed mode keeps up to 16 MiB of document buffers in memory and spills the rest into
            // the cache directory set on the next line.
            MemoryUsageSetting memory = MemoryUsageSetting.setupMixed(16L * 1024L * 1024L);
            memory.setTempDir(context.getCacheDir());
            try (PDDocument document = PDDocument.load(source, memory)) {
                if (document.isEncrypted()) {
                    throw new IOException("\u8fd9\u4e2a PDF \u5df2\u52a0\u5bc6\uff0c\u8bf7\u5148\u7528\u300cPDF \u89e3\u9664\u5bc6\u7801\u300d\u5904\u7406");
                }
                if (!document.getSignatureDictionaries().isEmpty()) {
                    throw new IOException("\u8fd9\u4e2a PDF \u542b\u6570\u5b57\u7b7e\u540d\uff0c\u8bf7\u4f7f\u7528\u672a\u7b7e\u540d\u7684\u526f\u672c\u538b\u7f29");
                }
                int pageCount = document.getNumberOfPages();
                if (pageCount == 0) {
                    throw new IOException("\u8fd9\u4e2a PDF \u6ca1\u6709\u9875\u9762");
                }
                // One Optimizer serves all pages, so its visited set and replacement map span the
                // whole document, and a resource or image shared between pages is handled once.
                Optimizer optimizer = new Optimizer(document, preset, cancelled);
                for (int i = 0; i < pageCount; i++) {
                    checkCancelled(cancelled);
                    if (progress != null) {
                        // Reports the pages finished before this one, so a 5-page file reports 0
                        // to 4 here and reports 5 of 5 only after save.
                        progress.onProgress(i, pageCount);
                    }
                    optimizer.resources(document.getPage(i).getResources(), 0);
                }
                checkCancelled(cancelled);
                document.save(output);
                // count is per distinct image stream, not per reference.
                optimizedImages = optimizer.count;
                if (progress != null) {
                    progress.onProgress(pageCount, pageCount);
                }
            }
            checkCancelled(cancelled);
            // Example: a 2,000,000-byte source that saves as 2,100,000 bytes is copied over
            // output, so the Result has after equal to before and zero optimized images.
            if (output.length() >= source.length()) {
                // 结果不比原文件小时改用原文件，且不计任何替换
                try (InputStream same = new FileInputStream(source)) {
                    copy(same, output, cancelled);
                }
                optimizedImages = 0;
            }
            if (output.length() == 0) {
                throw new IOException("\u751f\u6210\u7ed3\u679c\u4e3a\u7a7a");
            }
            outputComplete = true;
            return new Result(before, output.length(), optimizedImages);
        } finally {
            //noinspection ResultOfMethodCallIgnored
            source.delete();
            // Output is deleted whenever the method leaves without returning, including a
            // cancellation during the fallback copy.
            if (!outputComplete) {
                // 未完成的输出文件不保留
                //noinspection ResultOfMethodCallIgnored
                output.delete();
            }
        }
    }

    /**
     * Creates or truncates the file and checks cancellation after each 64 KiB read and once more
     * after closing, so a late cancellation still aborts.
     */
    private static void copy(InputStream input, File output, AtomicBoolean cancelled) throws IOException {
        try (FileOutputStream out = new FileOutputStream(output)) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                checkCancelled(cancelled);
                out.write(buffer, 0, read);
            }
        }
        checkCancelled(cancelled);
    }

    /** 递归遍历资源树，把图像换成更小的重编码版本；count = 真正落地成更小版本的替换数。 */
    public static final class Optimizer {
        final PDDocument document;
        final int preset;
        final AtomicBoolean cancelled;
        /**
         * Identity set of resource dictionaries already walked; it stops cycles and repeat walks
         * of forms reused across pages.
         */
        final Set<COSDictionary> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        // 同一份图像被多处引用时只处理一次，结果回填到每个引用
        final Map<COSStream, PDImageXObject> replacements = new IdentityHashMap<>();
        /**
         * Raised only in optimize when a strictly smaller JPEG is produced; package-visible so
         * compress can read it.
         */
        int count;

        public Optimizer(PDDocument document, int preset, AtomicBoolean cancelled) {
            this.document = document;
            this.preset = preset;
            this.cancelled = cancelled;
        }

        /** 单图重编码：返回值要么是 obj 原样（未替换），要么是更小的新图像。 */
        public PDImageXObject optimize(PDImageXObject obj) throws IOException {
            // Stencil masks are 1-bit shapes painted with the current colour, so they are returned
            // untouched.
            if (obj.isStencil()) {
                return obj;
            }
            COSStream pdfObj = obj.getCOSObject();
            // 带遮罩或不符合条件的图像保持原样
            if (pdfObj.containsKey(COSName.MASK)
                    || pdfObj.containsKey(COSName.SMASK)
                    || obj.getBitsPerComponent() != 8
                    || obj.getColorSpace().getNumberOfComponents() > 3) {
                return obj;
            }
            // Rejects empty sizes and anything over 64,000,000 pixels before decoding; 8000 x 8001
            // is 64,008,000 and is skipped.
            if (obj.getWidth() <= 0 || obj.getHeight() <= 0
                    || (long) obj.getWidth() * obj.getHeight() > 64_000_000L) {
                return obj;
            }
            // 按 2 的倍数降采样，直到长边不超过目标长边的两倍
            int subsample = 1;
            // Example: a 10,000 px long edge with BALANCED (limit 3200) gives 10000 > 3200, then
            // 5000 > 3200, then 2500, which stops; subsample 4 decodes a 2500 px edge that is then
            // passed to scaleDownToEdge with 1600.
            while (Math.max(obj.getWidth(), obj.getHeight()) / subsample > EDGES[preset] * 2) {
                subsample *= 2;
            }
            Bitmap bitmap = obj.getImage(null, subsample);
            if (bitmap == null) {
                return obj;
            }
            PDImageXObject slim;
            try {
                // bitmap is reassigned, so finally recycles whatever scaleDownToEdge returned.
                bitmap = ConvertEngine.scaleDownToEdge(bitmap, EDGES[preset]);
                checkCancelled(cancelled);
                slim = JPEGFactory.createFromImage(document, bitmap, QUALITIES[preset]);
                // Compares encoded stream lengths; a tie keeps the original, so count rises only
                // on a real size gain.
                if (slim.getCOSObject().getLength() >= pdfObj.getLength()) {
                    return obj; // 新版本不比原图小，沿用原图
                }
                count++;
            } finally {
                // Runs on every path once a bitmap was decoded, including the early return and a
                // cancellation.
                bitmap.recycle();
            }
            return slim;
        }

        public void resources(PDResources res, int depth) throws IOException {
            // A depth cap of 32 bounds form nesting, and a false from visited.add means this
            // dictionary was already walked.
            if (res == null || depth > 32 || !visited.add(res.getCOSObject())) {
                return;
            }
            // 先复制名字列表：遍历过程中会改写 /XObject
            List<COSName> names = new ArrayList<>();
            for (COSName name : res.getXObjectNames()) {
                names.add(name);
            }
            for (COSName name : names) {
                checkCancelled(cancelled);
                PDXObject object = res.getXObject(name);
                // Forms are only descended into and are never replaced themselves.
                if (object instanceof PDFormXObject) {
                    PDFormXObject form = (PDFormXObject) object;
                    resources(form.getResources(), depth + 1);
                    continue;
                }
                if (!(object instanceof PDImageXObject)) {
                    continue; // 其他 XObject 不处理
                }
                PDImageXObject obj = (PDImageXObject) object;
                COSStream cos = obj.getCOSObject();
                // Caches by the identity of the image stream, so the first reference calls
                // optimize and later references reuse its result; an image used on two pages is
                // encoded once and counted once.
                if (!replacements.containsKey(cos)) {
                    replacements.put(cos, optimize(obj));
                }
                PDImageXObject result = replacements.get(cos);
                // Writes back only when a different object came back, so entries that are kept
                // stay as they are.
                if (result != obj) {
                    res.put(name, result);
                }
            }
        }
    }
}
