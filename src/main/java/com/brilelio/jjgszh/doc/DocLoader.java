/*
 * Reads a document from a content Uri into memory and turns it into a DocText, or into an
 * XlsxReader.Sheet for spreadsheets. Each entry point loads the bytes with readAll, classifies
 * them with DocFormats.detect, then dispatches to a reader or throws an IOException with a
 * user-facing message. PDF loading first initialises PDFBox once through a volatile flag.
 */
package com.brilelio.jjgszh.doc;

import android.content.Context;
import android.net.Uri;

import com.brilelio.jjgszh.doc.ooxml.DocxReader;
import com.brilelio.jjgszh.doc.ooxml.PptxReader;
import com.brilelio.jjgszh.doc.ooxml.XlsxReader;
import com.brilelio.jjgszh.media.subtitle.TextDecoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import com.tom_roush.pdfbox.io.MemoryUsageSetting;

import com.tom_roush.pdfbox.pdmodel.PDDocument;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;

import com.tom_roush.pdfbox.text.PDFTextStripper;

/**
 * 文档读取入口：按 Uri 和文件名识别格式，返回统一的 {@link DocText}。
 */
public final class DocLoader {

    /**
     * A full read rejects anything over 64 MiB, while a file of exactly 64 MiB is accepted.
     */
    private static final int MAX_BYTES = 64 * 1024 * 1024;
    private static volatile boolean pdfBoxReady;

    private DocLoader() {}

    /** 只识别格式，返回中文名；读不出就返回空串。 */
    public static String describe(Context context, Uri uri, String fileName) {
        try {
            // The probe asks for 8 KiB, but chunked reading can return up to 64 KiB here. Any
            // failure, including an unreadable Uri, yields "".
            return DocFormats.describe(DocFormats.detect(readAll(context, uri, 8 * 1024), fileName));
        } catch (Exception ignored) {
            return "";
        }
    }

    /** 给 PDF 库设置 AssetManager，只设一次。 */
    private static void ensurePdfBox(Context context) {
        // Double-checked locking: once the flag is set, the unlocked read skips the lock. The
        // second check stops two threads from both initialising, and volatile makes the write
        // visible to other threads.
        if (pdfBoxReady) return;
        synchronized (DocLoader.class) {
            if (pdfBoxReady) return;
            PDFBoxResourceLoader.init(context.getApplicationContext());
            pdfBoxReady = true;
        }
    }

    /** 读取文档，返回结构化正文；格式不支持或读取失败时抛 IOException。 */
    public static DocText read(Context context, Uri uri, String fileName) throws IOException {
        byte[] content = readAll(context, uri);
        int type = DocFormats.detect(content, fileName);
        switch (type) {
            case DocFormats.TYPE_DOCX:
                return DocxReader.read(new ByteArrayInputStream(content));
            case DocFormats.TYPE_PPTX:
                return PptxReader.read(new ByteArrayInputStream(content));
            case DocFormats.TYPE_XLSX:
                // Spreadsheets are refused here; readSheet is the entry point that accepts them.
                throw new IOException("这是 Excel 表格，请用「表格转 CSV」处理。");
            case DocFormats.TYPE_PDF:
                return readPdf(context, content);
            case DocFormats.TYPE_MARKDOWN:
            case DocFormats.TYPE_TEXT:
                return MarkdownReader.read(TextDecoder.decode(content));
            case DocFormats.TYPE_LEGACY_OFFICE:
                throw new IOException(DocFormats.legacyOfficeAdvice(fileName));
            default:
                throw new IOException("认不出这个文件的格式，支持 Word、PPT、PDF、Markdown 与纯文本。");
        }
    }

    /** 读 xlsx 的第一个工作表，不是 xlsx 时抛 IOException。 */
    public static XlsxReader.Sheet readSheet(Context context, Uri uri, String fileName) throws IOException {
        byte[] content = readAll(context, uri);
        int type = DocFormats.detect(content, fileName);
        // This check comes before the type check so that an old .xls file gets conversion advice
        // instead of the generic "not Excel" message.
        if (type == DocFormats.TYPE_LEGACY_OFFICE) {
            throw new IOException(DocFormats.legacyOfficeAdvice(fileName));
        }
        if (type != DocFormats.TYPE_XLSX) {
            throw new IOException("这不是 Excel 表格（识别为" + DocFormats.describe(type) + "）。");
        }
        return XlsxReader.readFirstSheet(new ByteArrayInputStream(content));
    }

    /** 取出 PDF 的文字层，每行一段。 */
    private static DocText readPdf(Context context, byte[] content) throws IOException {
        ensurePdfBox(context);
        // The document is opened with an empty password. The mixed setting keeps up to 16 MiB in
        // main memory and spills the rest to temporary files.
        try (PDDocument doc = PDDocument.load(
                new ByteArrayInputStream(content), "",
                MemoryUsageSetting.setupMixed(16L * 1024 * 1024))) {
            // Any document reported as encrypted is rejected, even one that opened with the empty
            // password.
            if (doc.isEncrypted()) {
                throw new IOException("这个 PDF 已加密，无法读取内容。");
            }
            PDFTextStripper stripper = new PDFTextStripper();
            stripper.setSortByPosition(true);
            String text = stripper.getText(doc);
            // Whitespace-only output means there is no text layer, so the method explains the
            // scanned-page case instead of returning an empty DocText.
            if (text == null || text.trim().isEmpty()) {
                throw new IOException("这个 PDF 里没有文本层，多半是扫描件或整页图片。\n"
                        + "把图片里的字认出来需要 OCR，本应用不具备该能力。");
            }
            DocText out = new DocText();
            // Each normalized line is trimmed and added as one paragraph; blank lines reach
            // addParagraph as empty strings.
            for (String line : TextNormalizer.normalize(text).split("\n")) {
                out.addParagraph(line.trim());
            }
            return out;
        }
    }

    private static byte[] readAll(Context context, Uri uri) throws IOException {
        return readAll(context, uri, MAX_BYTES);
    }

    /** 读入内容；超过 limit 时，limit 已达 MAX_BYTES 就报错，否则截断返回。 */
    private static byte[] readAll(Context context, Uri uri, int limit) throws IOException {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                throw new IOException("无法读取所选文件");
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
                // The size check runs after each chunk is written, so the result can exceed the
                // limit by up to one 64 KiB buffer.
                if (out.size() > limit) {
                    // Only a full read treats overflow as an error. A smaller limit just stops
                    // reading: with limit 8192 and a first chunk of 65536 bytes, all 65536 bytes
                    // are returned.
                    if (limit >= MAX_BYTES) {
                        throw new IOException("文件过大，无法处理");
                    }
                    break; // 只作探针，读够即止
                }
            }
            return out.toByteArray();
        }
    }
}
