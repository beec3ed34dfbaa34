package com.brilelio.pdf.convert;

import a8.k_2;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import c3.k0_2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import u7.d_2;
import u7.j_2;

import w7.a_2;

/**
 * PDF 压缩：逐页遍历资源里的图像，按档位缩小后重新编码，新图不比原图小就保留原图；
 * 整个结果不比原文件小时直接输出原文件。
 */
public final class PdfCompressor {

    /**
     * The three presets are indices into EDGES and QUALITIES, so compress accepts only 0 to 2 and
     * both arrays must keep exactly three entries in this order.
     */
    public static final int CLEAR = 0;    // 清晰：偏清晰，小幅瘦身
    public static final int BALANCED = 1; // 平衡
    public static final int SMALL = 2;    // 小：优先变小，可能轻微损失

    // 按档位：图片长边上限(px) / 编码质量
    private static final int[] EDGES = {2400, 1600, 1080};
    /**
     * For example, SMALL caps the long edge at 1080 px and encodes at quality 0.60, while CLEAR
     * allows 2400 px at 0.88.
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
     * This returns the live array, so a caller that writes into it changes every later
     * compression.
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
        // The interrupt flag is only read, not cleared, so the thread stays interrupted for the
        // caller.
        if (cancelled.get() || Thread.currentThread().isInterrupted()) {
            throw new IOException("\u5df2\u53d6\u6d88");
        }
    }

    /**
     * The input is copied to a temp file first because the document is opened from a File and the
     * size check at the end compares against it. On any exception, output is deleted.
     */
    public static Result compress(
            Context context,
            Uri input,
            File output,
            int preset,
            AtomicBoolean cancelled,
            PdfToolkit.Progress progress) throws IOException {
        // This is checked before any file is created, so a bad preset can never index past EDGES.
        if (preset < 0 || preset > 2) {
            throw new IOException("\u538b\u7f29\u6863\u4f4d\u65e0\u6548");
        }
        // 为 PDF 库设置应用级 AssetManager
        k0_2.a = context.getApplicationContext().getApplicationContext().getAssets();
        File source = File.createTempFile("pdf-compress-source-", ".pdf", context.getCacheDir());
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
            // These are the same arguments as PdfSecurity.memorySetting(), so keep the two in
            // step.
            a_2 memory = new a_2(true, true, 16L * 1024L * 1024L, -1L);
            memory.e = context.getCacheDir();
            try (a8.c_2 document = a8.c_2.F(source, memory)) {
                // Both rejections happen before any page is rewritten or anything is saved.
                if (document.E()) {
                    throw new IOException("\u8fd9\u4e2a PDF \u5df2\u52a0\u5bc6\uff0c\u8bf7\u5148\u7528\u300cPDF \u89e3\u9664\u5bc6\u7801\u300d\u5904\u7406");
                }
                if (!document.B().isEmpty()) {
                    throw new IOException("\u8fd9\u4e2a PDF \u542b\u6570\u5b57\u7b7e\u540d\uff0c\u8bf7\u4f7f\u7528\u672a\u7b7e\u540d\u7684\u526f\u672c\u538b\u7f29");
                }
                int pageCount = document.o();
                if (pageCount == 0) {
                    throw new IOException("\u8fd9\u4e2a PDF \u6ca1\u6709\u9875\u9762");
                }
                // One Optimizer serves every page, so images and resource dictionaries shared
                // between pages are handled only once.
                Optimizer optimizer = new Optimizer(document, preset, cancelled);
                for (int i = 0; i < pageCount; i++) {
                    checkCancelled(cancelled);
                    if (progress != null) {
                        // Progress counts finished pages: i of pageCount before page i, then
                        // pageCount of pageCount after saving.
                        progress.onProgress(i, pageCount);
                    }
                    optimizer.resources(document.A(i).d(), 0);
                }
                checkCancelled(cancelled);
                document.I(output);
                optimizedImages = optimizer.count;
                if (progress != null) {
                    progress.onProgress(pageCount, pageCount);
                }
            }
            checkCancelled(cancelled);
            // The test is >= so an equal size also falls back. If before and after are both
            // 5,000,000, the source is copied over, afterBytes is 5,000,000 and optimizedImages is
            // 0.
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
            // This is set only right before the return, so any earlier exception, cancellation
            // included, leaves the partial output to be deleted.
            outputComplete = true;
            return new Result(before, output.length(), optimizedImages);
        } finally {
            //noinspection ResultOfMethodCallIgnored
            source.delete();
            if (!outputComplete) {
                // 未完成的输出文件不保留
                //noinspection ResultOfMethodCallIgnored
                output.delete();
            }
        }
    }

    /**
     * This overwrites output. Cancellation is checked after each read of up to 64 KiB and once
     * more after the file is closed.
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
        final a8.c_2 document;
        final int preset;
        final AtomicBoolean cancelled;
        /**
         * Identity sets and maps are used so that a dictionary or stream reached by several paths
         * counts once, whatever its equals says.
         */
        final Set<d_2> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        // 同一份图像被多处引用时只处理一次，结果回填到每个引用
        final Map<u7.r_2, m8.c_2> replacements = new IdentityHashMap<>();
        int count;

        public Optimizer(a8.c_2 document, int preset, AtomicBoolean cancelled) {
            this.document = document;
            this.preset = preset;
            this.cancelled = cancelled;
        }

        /** 单图重编码：返回值要么是 obj 原样（未替换），要么是更小的新图像。 */
        public m8.c_2 optimize(m8.c_2 obj) throws IOException {
            if (obj.n()) {
                return obj;
            }
            b8.i_2 pdfObj = obj.a;
            // 带遮罩或不符合条件的图像保持原样
            if (pdfObj.a.c.containsKey(j_2.A2)
                    || pdfObj.a.c.containsKey(j_2.Z3)
                    || obj.g() != 8
                    || obj.i().d() > 3) {
                return obj;
            }
            // This skips empty sizes and anything over 64,000,000 pixels. 8000x8000 passes and
            // 8001x8000 does not. The long cast keeps the product from overflowing int.
            if (obj.m() <= 0 || obj.j() <= 0
                    || (long) obj.m() * obj.j() > 64_000_000L) {
                return obj;
            }
            // 按 2 的倍数降采样，直到长边不超过目标长边的两倍
            int subsample = 1;
            // With integer division, for BALANCED the threshold is 3200. A 7000 px long edge gives
            // 7000 > 3200, so 2. Then 3500 > 3200, so 4. Then 1750 stops at subsample 4.
            while (Math.max(obj.m(), obj.j()) / subsample > EDGES[preset] * 2) {
                subsample *= 2;
            }
            Bitmap bitmap = null;
            // The bitmap held in obj.b is reused only when obj.d equals this subsample and the
            // soft reference has not been cleared.
            boolean cached = subsample == obj.d
                    && obj.b != null
                    && (bitmap = obj.b.get()) != null;
            if (!cached) {
                u7.r_2 maskDict = pdfObj.a;
                m8.c_2 sMaskImage = null;
                u7.r_2 sMaskStream = maskDict.E(j_2.Z3);
                if (sMaskStream != null) {
                    sMaskImage = new m8.c_2(new b8.i_2(sMaskStream), null);
                }
                m8.c_2 mask = null;
                if (!(maskDict.G(j_2.A2) instanceof u7.a_2)) {
                    u7.r_2 maskStream = maskDict.E(j_2.A2);
                    if (maskStream != null) {
                        mask = new m8.c_2(new b8.i_2(maskStream), null);
                    }
                }
                if (sMaskImage != null) {
                    b8.i_2 smaskImpl = sMaskImage.a;
                    Bitmap base = m8.d_2.e(obj, subsample,
                            obj.h());
                    Bitmap s = m8.d_2.e(sMaskImage, 1, null);
                    boolean alphaChunk = smaskImpl.a.A(j_2.b2, false);
                    float[] decodeArray = null;
                    u7.b_2 decode = smaskImpl.a.M(j_2.C2);
                    if (decode instanceof u7.a_2) {
                        float[] matte = ((u7.a_2) decode).I();
                        // A Matte array shorter than obj.i().d() is logged, and the mask is
                        // applied without it.
                        if (matte.length < obj.i().d()) {
                            Log.e("PdfBox-Android", "Image /Matte entry not long enough for colorspace, skipped");
                        } else {
                            decodeArray = obj.i().e(matte);
                        }
                    }
                    bitmap = obj.f(base, s, alphaChunk, true, decodeArray);
                } else if (mask != null && mask.n()) {
                    Bitmap base = m8.d_2.e(obj, subsample,
                            obj.h());
                    Bitmap m = m8.d_2.e(mask, 1, null);
                    bitmap = obj.f(base, m,
                            mask.a.a.A(j_2.b2, false),
                            false, null);
                } else {
                    bitmap = m8.d_2.e(obj, subsample,
                            obj.h());
                }
                if (subsample <= obj.d) {
                    obj.d = subsample;
                    obj.b = new SoftReference<>(bitmap);
                }
            }
            // A decode that yields no bitmap keeps the original image.
            if (bitmap == null) {
                return obj;
            }
            m8.c_2 slim;
            try {
                // Power-of-two sampling is coarse, and this brings the long edge down to the
                // preset limit.
                bitmap = ConvertEngine.scaleDownToEdge(bitmap, EDGES[preset]);
                checkCancelled(cancelled);
                slim = m8.a_2.a(document, bitmap, QUALITIES[preset]);
                // Equal size counts as no gain, so the original is kept and count is not raised.
                if (slim.a.a.g0() >= pdfObj.a.g0()) {
                    return obj; // 新版本不比原图小，沿用原图
                }
                count++;
            } finally {
                // The bitmap is recycled on every exit from the try, including the keep-original
                // return.
                bitmap.recycle();
            }
            return slim;
        }

        /**
         * Null, depth beyond 32 and already visited dictionaries return at once, which bounds
         * nested or cyclic forms to 33 levels (0 to 32).
         */
        public void resources(k_2 res, int depth) throws IOException {
            if (res == null || depth > 32 || !visited.add(res.a)) {
                return;
            }
            // 先复制名字列表：遍历过程中会改写 /XObject
            List<j_2> names = new ArrayList<>();
            for (j_2 name : res.f(j_2.P4)) {
                names.add(name);
            }
            for (j_2 name : names) {
                checkCancelled(cancelled);
                i8.d_2 object = res.g(name);
                if (object instanceof l8.a_2) {
                    l8.a_2 form = (l8.a_2) object;
                    resources(form.d(), depth + 1);
                    continue;
                }
                if (!(object instanceof m8.c_2)) {
                    continue; // 其他 XObject 不处理
                }
                m8.c_2 obj = (m8.c_2) object;
                u7.r_2 cos = obj.a.a;
                // Results are memoized by stream identity, so an image under several names or
                // pages is encoded once and every reference gets the same result.
                if (!replacements.containsKey(cos)) {
                    replacements.put(cos, optimize(obj));
                }
                m8.c_2 result = replacements.get(cos);
                // optimize returns obj itself when it keeps the original, so this identity test
                // rewrites only entries that actually got a smaller image.
                if (result != obj) {
                    res.i(j_2.P4, name, result);
                }
            }
        }
    }
}
