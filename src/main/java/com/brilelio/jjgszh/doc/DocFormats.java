/*
 * Maps a file's leading bytes and its name to one of the TYPE_ int codes, and turns those codes
 * into Chinese display text. detect checks the signatures in a fixed order (PDF, then OLE2, then
 * zip) and reads zip part names to tell the three OOXML kinds apart. It falls back to extensionOf
 * only when the bytes don't settle the type. describe and legacyOfficeAdvice build user-facing
 * messages from the resulting code and file name.
 */
package com.brilelio.jjgszh.doc;

import com.brilelio.jjgszh.doc.ooxml.OoxmlZip;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * 识别文档格式：魔数优先，扩展名兜底。
 *
 * <p>docx / xlsx / pptx 的 zip 头一模一样，要看 zip 里的 part 名才能区分。
 */
public final class DocFormats {

    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_TEXT = 1;
    public static final int TYPE_MARKDOWN = 2;
    public static final int TYPE_DOCX = 3;
    public static final int TYPE_XLSX = 4;
    public static final int TYPE_PPTX = 5;
    public static final int TYPE_PDF = 6;
    /** OLE2 复合档（.doc/.xls/.ppt 老格式），应用不读，给替代建议。 */
    public static final int TYPE_LEGACY_OFFICE = 7;

    private static final byte[] ZIP = {0x50, 0x4B, 0x03, 0x04};
    private static final byte[] PDF = {0x25, 0x50, 0x44, 0x46};          // %PDF
    private static final byte[] OLE2 = {(byte) 0xD0, (byte) 0xCF, 0x11, (byte) 0xE0,
            (byte) 0xA1, (byte) 0xB1, 0x1A, (byte) 0xE1};               // D0CF11E0A1B11AE1

    private DocFormats() {}

    /** 识别格式：魔数优先，扩展名兜底。 */
    public static int detect(byte[] head, String fileName) {
        // Null or empty input is unknown even when the name has a known extension, because the
        // extension fallback is never reached.
        if (head == null || head.length == 0) return TYPE_UNKNOWN;

        // PDF
        if (startsWith(head, PDF)) return TYPE_PDF;

        // OLE2 复合文档：.doc/.xls/.ppt 老格式
        if (startsWith(head, OLE2)) return TYPE_LEGACY_OFFICE;

        // OOXML：看 zip 里的 part 名定是 docx / xlsx / pptx，认不出时按扩展名。
        if (startsWith(head, ZIP)) {
            try {
                // Only entries passed by isOoxmlEntry are requested, and the first matching key in
                // iteration order decides the type. If reading throws IOException, the exception
                // is swallowed and the extension switch below decides.
                for (String name : OoxmlZip.read(new ByteArrayInputStream(head),
                        DocFormats::isOoxmlEntry).keySet()) {
                    if (name.equals("word/document.xml")) return TYPE_DOCX;
                    if (name.startsWith("xl/worksheets/")) return TYPE_XLSX;
                    if (name.startsWith("ppt/slides/")) return TYPE_PPTX;
                }
            } catch (IOException ignored) {
                // 读不出 zip 内容时按扩展名判断
            }
            // A zip whose parts and extension both fail to match is unknown, not text; for
            // example, "a.zip" gives "zip" and therefore TYPE_UNKNOWN.
            switch (extensionOf(fileName)) {
                case "docx": return TYPE_DOCX;
                case "xlsx": return TYPE_XLSX;
                case "pptx": return TYPE_PPTX;
                default: return TYPE_UNKNOWN;
            }
        }

        // Input with no known signature ends here. "notes.md" and "X.MARKDOWN" become markdown,
        // while a null name or any other extension, including none, becomes plain text.
        String ext = extensionOf(fileName);
        if ("md".equals(ext) || "markdown".equals(ext)) return TYPE_MARKDOWN;
        return TYPE_TEXT; // 其余一律按纯文本
    }

    /** 小写扩展名：取最后一个 "." 之后的部分，没有则返回空串。 */
    public static String extensionOf(String name) {
        if (name == null) return "";
        // The last dot wins, so "a.tar.gz" yields "gz". "archive." and "noext" both yield "", and
        // ".md" yields "md".
        int dot = name.lastIndexOf('.');
        if (dot < 0 || dot == name.length() - 1) return "";
        return name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    private static boolean isOoxmlEntry(String name) {
        return name.equals("word/document.xml")
                || name.startsWith("xl/worksheets/")
                || name.startsWith("ppt/slides/");
    }

    /** 格式的中文名称。 */
    public static String describe(int type) {
        switch (type) {
            case TYPE_DOCX: return "Word 文档";
            case TYPE_XLSX: return "Excel 表格";
            case TYPE_PPTX: return "PowerPoint 演示文稿";
            case TYPE_PDF: return "PDF";
            case TYPE_LEGACY_OFFICE: return "Office 97-2003 老格式";
            case TYPE_MARKDOWN: return "Markdown";
            case TYPE_TEXT: return "纯文本";
            default: return "未知格式";
        }
    }

    public static String legacyOfficeAdvice(String fileName) {
        String ext = extensionOf(fileName);
        // "report.xls" gives ".xlsx". Any other extension gets the generic wording, and an empty
        // extension shows "doc/xls/ppt" in the parentheses.
        String target = "doc".equals(ext) ? ".docx"
                : "xls".equals(ext) ? ".xlsx"
                : "ppt".equals(ext) ? ".pptx" : "新版格式";
        return "这是 Office 97-2003 的老格式（" + (ext.isEmpty() ? "doc/xls/ppt" : "." + ext)
                + "），本应用不支持。\n用 Word、WPS 或手机上的 Office 打开它，"
                + "「另存为」" + target + " 后再回来即可。";
    }

    private static boolean startsWith(byte[] head, byte[] magic) {
        // Checking the length first keeps the index loop inside head.
        if (head.length < magic.length) return false;
        for (int i = 0; i < magic.length; i++) {
            if (head[i] != magic[i]) return false;
        }
        return true;
    }
}
