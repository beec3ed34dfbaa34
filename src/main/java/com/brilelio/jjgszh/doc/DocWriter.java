/*
 * Turns a DocText into plain text or Markdown, and turns rows of cells into CSV. Both text writers
 * go through the blocks once, in order, appending lines. The Markdown writer also tracks whether
 * the previous block was a table row, so it can add the header separator and end tables properly.
 */
package com.brilelio.jjgszh.doc;

import java.util.List;

/**
 * {@link DocText} → 纯文本/Markdown，另提供 CSV 写出。
 */
public final class DocWriter {
    public static final String FORMAT_TXT = "txt";
    public static final String FORMAT_MD = "md";

    private DocWriter() {}

    public static String write(DocText doc, String format) {
        // Only the exact string "md" selects Markdown. Any other value, including null, gives
        // plain text.
        return FORMAT_MD.equals(format) ? toMarkdown(doc) : toPlainText(doc);
    }

    private static String toPlainText(DocText doc) {
        StringBuilder out = new StringBuilder();
        for (DocText.Block b : doc.blocks()) {
            switch (b.type) {
                case DocText.HEADING:
                    // Headings get a blank line before them, except at the very start of the
                    // output.
                    if (out.length() > 0) out.append('\n');
                    out.append(b.text).append('\n');
                    break;
                case DocText.LIST_ITEM:
                    // List items are indented four spaces per level and marked with a middle dot.
                    indent(out, b.level).append("· ").append(b.text).append('\n');
                    break;
                case DocText.TABLE_ROW: {
                    for (int i = 0; i < b.cells.size(); i++) {
                        if (i > 0) out.append('\t');
                        out.append(b.cells.get(i));
                    }
                    out.append('\n');
                    break;
                }
                case DocText.DIVIDER:
                    out.append("————————").append('\n');
                    break;
                case DocText.PARAGRAPH:
                case DocText.CODE:
                case DocText.QUOTE:
                default:
                    out.append(b.text).append('\n');
                    break;
            }
        }
        return out.toString();
    }

    private static String toMarkdown(DocText doc) {
        StringBuilder out = new StringBuilder();
        boolean prevTableRow = false;
        for (DocText.Block b : doc.blocks()) {
            switch (b.type) {
                case DocText.HEADING:
                    if (out.length() > 0) out.append('\n');
                    // The level sets the number of hashes, so level 3 gives "### ".
                    for (int i = 0; i < b.level; i++) out.append('#');
                    out.append(' ').append(b.text).append("\n\n");
                    break;
                case DocText.LIST_ITEM:
                    indent(out, b.level).append("- ").append(b.text).append('\n');
                    break;
                case DocText.TABLE_ROW:
                    // Markdown 表首行后补一条分隔线，形成合法 GFM 表格。
                    out.append('|');
                    for (String cell : b.cells) out.append(' ').append(escapePipes(cell)).append(" |");
                    out.append('\n');
                    // Only the first row of a run of consecutive rows gets a separator, which
                    // makes it the header. The separator has as many columns as that row.
                    if (!prevTableRow) {
                        out.append('|');
                        for (int i = 0; i < b.cells.size(); i++) out.append(" --- |");
                        out.append('\n');
                    }
                    break;
                case DocText.CODE:
                    out.append("```\n").append(b.text).append("\n```\n\n");
                    break;
                case DocText.QUOTE:
                    out.append("> ").append(b.text).append("\n\n");
                    break;
                case DocText.DIVIDER:
                    out.append("\n---\n\n");
                    break;
                case DocText.PARAGRAPH:
                default:
                    // A blank line first ends a table, or GFM reads the paragraph as another row.
                    if (prevTableRow) out.append('\n');
                    out.append(b.text).append("\n\n");
                    break;
            }
            prevTableRow = b.type == DocText.TABLE_ROW;
        }
        return out.toString();
    }

    /**
     * Returns the same builder so the caller can keep appending in one chain.
     */
    private static StringBuilder indent(StringBuilder out, int level) {
        for (int i = 0; i < level; i++) out.append("    ");
        return out;
    }

    private static String escapePipes(String s) {
        if (s == null) return "";
        // A GFM table row must stay on one line, so newlines become spaces. Pipes are escaped so
        // they do not split the cell.
        return s.replace("|", "\\|").replace("\n", " ");
    }

    /** CSV：每行英文逗号分隔，含逗号/引号/换行的单元格加引号并把内部引号转义为 ""。 */
    public static String toCsv(List<List<String>> rows) {
        StringBuilder out = new StringBuilder();
        // Output starts with a U+FEFF byte order mark, and each row ends with CRLF.
        out.append('\uFEFF'); // BOM
        for (List<String> cells : rows) {
            for (int i = 0; i < cells.size(); i++) {
                if (i > 0) out.append(',');
                out.append(escapeCsv(cells.get(i)));
            }
            out.append("\r\n");
        }
        return out.toString();
    }

    /**
     * Null and empty cells both become empty fields. Quoting is applied only when a comma, quote,
     * CR or LF is present, so a"b,c becomes "a""b,c".
     */
    public static String escapeCsv(String s) {
        if (s == null || s.isEmpty()) return "";
        boolean needQuote = s.indexOf(',') >= 0 || s.indexOf('"') >= 0
                || s.indexOf('\n') >= 0 || s.indexOf('\r') >= 0;
        if (!needQuote) return s;
        return '"' + s.replace("\"", "\"\"") + '"';
    }
}
