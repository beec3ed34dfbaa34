/*
 * Uses PdfBox for Android to merge several PDFs, copy a page range into a new file, and rotate
 * every page. It also reads a document's page count and its first page's rotation, taking all
 * input from content Uris. Each public method calls ensureInitialized first, so the library's
 * resources load once per process, and loads documents with the same mixed memory setting.
 * Encrypted input is rejected everywhere except firstPageRotation, which returns 0 instead. The
 * three writing operations check cancellation and report progress per step, save to the output
 * File, and then verify the file is not empty. Failures, cancellation included, surface as
 * IOException, except in firstPageRotation, which falls back to 0.
 */
package com.brilelio.pdf.convert;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.io.MemoryUsageSetting;
import com.tom_roush.pdfbox.multipdf.PDFMergerUtility;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * PDF 合并、页码提取、页面旋转等工具。
 */
public final class PdfToolkit {
    /**
     * volatile lets the unlocked check in ensureInitialized see the flag only after the assignment
     * inside the lock has been made.
     */
    private static volatile boolean initialized;

    /** 上报进度：{@code done} 已完成步数，{@code total} 步数总计 */
    public interface Progress {
        /**
         * total counts steps, not pages. merge uses the input count plus one, because the final
         * merge is an extra step. Each writing operation ends with done equal to total.
         */
        void onProgress(int done, int total);
    }

    private PdfToolkit() {
    }

    /** 加载与合并 PDF 时使用的内存设置。 */
    private static MemoryUsageSetting memorySetting() {
        // Mixed mode keeps up to 16 MiB in main memory and moves the rest to temporary files, so
        // large documents need not fit in RAM.
        return MemoryUsageSetting.setupMixed(16 * 1024 * 1024L);
    }

    private static void ensureInitialized(Context context) {
        if (initialized) {
            return;
        }
        // The second check under the lock keeps PDFBoxResourceLoader.init from running twice when
        // two threads pass the first check together.
        synchronized (PdfToolkit.class) {
            if (!initialized) {
                PDFBoxResourceLoader.init(context);
                initialized = true;
            }
        }
    }

    /** 把多份 PDF 按给定顺序合并为一份。 */
    public static void merge(Context context, List<Uri> inputs, File output, AtomicBoolean cancelled,
            Progress progress) throws IOException {
        ensureInitialized(context);
        if (inputs.size() < 2) {
            throw new IOException("至少需要选择两个 PDF 文件");
        }
        // This first pass fully loads each input to reject encrypted or empty files before the
        // output file is opened. Each document is closed again, and the merge below reopens every
        // Uri.
        for (int idx = 0; idx < inputs.size(); idx++) {
            if (cancelled.get()) {
                throw new IOException("已取消");
            }
            if (progress != null) {
                progress.onProgress(idx, inputs.size() + 1);
            }
            try (InputStream in = open(context, inputs.get(idx));
                    PDDocument doc = PDDocument.load(in, "", memorySetting())) {
                requireNotEncrypted(doc);
                if (doc.getNumberOfPages() == 0) {
                    throw new IOException("第 " + (idx + 1) + " 个文件没有可用页面");
                }
            }
        }
        MemoryUsageSetting memSettings = memorySetting();
        PDFMergerUtility merger = new PDFMergerUtility();
        // Every stream opened for the merger is recorded, so the finally block closes all of them,
        // even if a later open or the merge itself throws.
        ArrayList<InputStream> openedInputs = new ArrayList<>(inputs.size());
        try (OutputStream out = new FileOutputStream(output)) {
            for (Uri uri : inputs) {
                InputStream inputStream = open(context, uri);
                openedInputs.add(inputStream);
                merger.addSource(inputStream);
            }
            merger.setDestinationStream(out);
            if (progress != null) {
                progress.onProgress(inputs.size(), inputs.size() + 1);
            }
            merger.mergeDocuments(memSettings);
        } finally {
            // Try-with-resources has already closed the output file before this block runs. Each
            // input's close failure is caught separately, so every remaining stream still gets
            // closed.
            for (InputStream openedInput : openedInputs) {
                try {
                    openedInput.close();
                } catch (IOException ignored) {
                    // 关闭失败不影响已写出的结果
                }
            }
        }
        if (progress != null) {
            progress.onProgress(inputs.size() + 1, inputs.size() + 1);
        }
        requireNonEmpty(output);
    }

    /** 抽取 fromPage..toPage（1-based，含两端）成一份新 PDF。返回实际抽取页数。 */
    public static int extractPages(Context context, Uri input, int fromPage, int toPage, File output,
            AtomicBoolean cancelled, Progress progress) throws IOException {
        ensureInitialized(context);
        try (InputStream stream = open(context, input);
                PDDocument source = PDDocument.load(stream, "", memorySetting())) {
            try (PDDocument destination = new PDDocument(memorySetting())) {
                requireNotEncrypted(source);
                int total = source.getNumberOfPages();
                // Both ends are clamped into 1..total and to is never below from. With 10 pages,
                // 0..50 becomes 1..10 and 8..3 becomes 8..8; with none, no page is taken.
                int from = Math.max(1, Math.min(fromPage, total));
                int to = Math.min(total, Math.max(from, Math.min(toPage, total)));
                for (int page = from; page <= to; page++) {
                    if (cancelled.get()) {
                        throw new IOException("已取消");
                    }
                    if (progress != null) {
                        progress.onProgress(page - from, to - from + 1);
                    }
                    // Page numbers here are 1-based, while PdfBox page indexes are 0-based.
                    destination.importPage(source.getPage(page - 1));
                }
                if (destination.getNumberOfPages() == 0) {
                    throw new IOException("没有可提取的页面");
                }
                try (OutputStream outputStream = new FileOutputStream(output)) {
                    destination.save(outputStream);
                }
                if (progress != null) {
                    progress.onProgress(to - from + 1, to - from + 1);
                }
                requireNonEmpty(output);
                // This equals the number of imported pages, since the loop ran over from..to
                // inclusive.
                return to - from + 1;
            }
        }
    }

    /** 返回第 1 页的旋转角度（规范到 0~359）；加密、无页面或读取失败时返回 0。 */
    public static int firstPageRotation(Context context, Uri input) {
        ensureInitialized(context);
        try {
            try (InputStream stream = open(context, input);
                    PDDocument document = PDDocument.load(stream, "", memorySetting())) {
                if (document.isEncrypted() || document.getNumberOfPages() == 0) {
                    return 0;
                }
                PDPage page = document.getPage(0);
                // Adding 360 before the second modulo maps negative rotations into 0..359, so -90
                // becomes 270 and 450 becomes 90.
                return ((page.getRotation() % 360) + 360) % 360;
            }
        } catch (Exception ignored) {
            return 0;
        }
    }

    /** 返回文档总页数。 */
    public static int pageCount(Context context, Uri input) throws IOException {
        ensureInitialized(context);
        try (InputStream stream = open(context, input);
                PDDocument document = PDDocument.load(stream, "", memorySetting())) {
            requireNotEncrypted(document);
            return document.getNumberOfPages();
        }
    }

    /**
     * 把每一页的旋转角加上 angleCw（先规范到 0~359 并向下取整到 90 的倍数），
     * 结果写入 output，返回页数。
     */
    public static int rotatePages(Context context, Uri input, int angleCw, File output,
            AtomicBoolean cancelled, Progress progress) throws IOException {
        ensureInitialized(context);
        int normalized = ((angleCw % 360) + 360) % 360;
        // Examples: -90 normalizes to 270 and stays 270; 135 rounds down to 90; 359 rounds down to
        // 270; 45 becomes 0, leaving every page unchanged.
        int delta = normalized - normalized % 90; // 向下取整到 90 的倍数

        try (InputStream stream = open(context, input);
                PDDocument document = PDDocument.load(stream, "", memorySetting())) {
            requireNotEncrypted(document);
            int total = document.getNumberOfPages();
            if (total == 0) {
                throw new IOException("这个 PDF 没有页面");
            }
            for (int page = 0; page < total; page++) {
                if (cancelled.get()) {
                    throw new IOException("已取消");
                }
                if (progress != null) {
                    progress.onProgress(page, total);
                }
                PDPage pdPage = document.getPage(page);
                int currentRotation = pdPage.getRotation();
                // The sum is reduced modulo 360, so a page at 270 rotated by 180 ends at 90.
                int newRotation = (currentRotation + delta) % 360;
                pdPage.setRotation(newRotation);
            }
            // The output file is opened only after every page has been updated, so cancelling
            // mid-loop never opens or writes it here.
            try (OutputStream outputStream = new FileOutputStream(output)) {
                document.save(outputStream);
            }
            if (progress != null) {
                progress.onProgress(total, total);
            }
            requireNonEmpty(output);
            return total;
        }
    }

    /**
     * openInputStream can return null, and this turns that into an IOException so callers deal
     * only with exceptions.
     */
    private static InputStream open(Context context, Uri uri) throws IOException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("无法打开文件");
        }
        return in;
    }

    /**
     * Keeps a writing operation from reporting success when its output file is missing or zero
     * bytes long.
     */
    private static void requireNonEmpty(File file) throws IOException {
        if (!file.exists() || file.length() <= 0) {
            throw new IOException("生成结果为空");
        }
    }

    private static void requireNotEncrypted(PDDocument document) throws IOException {
        // The message directs the user to the separate password-removal tool before retrying.
        if (document.isEncrypted()) {
            throw new IOException("这个 PDF 已加密。\n请先用「PDF 解除密码」去掉加密，再回来处理。");
        }
    }
}
