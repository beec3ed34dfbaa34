/*
 * Turns the main body of a .docx into a DocText by streaming SAX events. read pulls only
 * word/document.xml out of the ZIP through OoxmlZip, and parse hands those bytes to SecureXml
 * together with a DocumentHandler. The handler gathers text from w:t elements into a paragraph
 * buffer, or into a cell buffer while a table cell is open. Paragraph properties seen before a
 * paragraph closes (pStyle, outlineLvl, numPr, ilvl) set heading or list state, which
 * flushParagraph uses and then resets. Rows of outermost tables become DocText table rows, and the
 * first level-1 heading also becomes the document title.
 */
package com.brilelio.jjgszh.doc.ooxml;

import com.brilelio.jjgszh.doc.DocText;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * .docx 读取器：从正文部件流式提取段落、标题和表格。
 *
 * 安全：所有传入的正文部件都经过 {@link SecureXml} 解析，外部实体一律拒绝。
 */
public final class DocxReader {

    /** 正文部件路径。 */
    public static final String DOCUMENT_PART = "word/document.xml";

    private DocxReader() {
    }

    public static boolean isDocumentPart(String path) {
        return DOCUMENT_PART.equals(path);
    }

    /**
     * 是否为 .docx：以正文部件为准，不仅看扩展名。
     */
    public static boolean isDocx(Map<String, byte[]> parts) {
        return parts.containsKey(DOCUMENT_PART);
    }

    /**
     * 流式解析正文部件字节，提取段落/标题/表格。外部实体一律拒绝。
     */
    public static DocText parse(byte[] bytes) throws IOException {
        // A new DocText is made for each call and filled while the parser streams, so it is
        // complete only when SecureXml.parse returns without throwing.
        DocText out = new DocText();
        SecureXml.parse(bytes, new DocumentHandler(out), "Word 正文");
        return out;
    }

    /**
     * 从 .docx 字节流读取文档正文。
     *
     * @param in docx 字节流
     * @return 提取出的文档内容
     * @throws IOException 输入不是有效 docx、缺正文或不安全（外部实体）
     */
    public static DocText read(InputStream in) throws IOException {
        // The filter accepts only the body part, so other entries are skipped unread and do not
        // count toward OoxmlZip's size limits.
        Map<String, byte[]> parts = OoxmlZip.read(in, path -> DOCUMENT_PART.equals(path));
        byte[] document = parts.get(DOCUMENT_PART);
        // OoxmlZip already fails on a stream with no ZIP entries; this case is a real ZIP without
        // a Word body, such as a .pptx.
        if (document == null) {
            throw new IOException("这个文件里没有 Word 正文，可能不是 .docx 文档");
        }
        return parse(document);
    }

    /**
     * 流式解析正文 XML，按段落、表格写入 DocText。
     */
    public static final class DocumentHandler extends DefaultHandler {
        private final DocText doc;
        private final StringBuilder run = new StringBuilder();    // 当前段落累计文本
        private boolean inText;                                   // 是否在 <w:t> 内
        private boolean titleTaken;                               // 第一个 1 级标题已作为标题
        /**
         * Set by numPr and cleared at each paragraph end, so list state never leaks into the next
         * paragraph.
         */
        private boolean listItem;
        private int listIndent;
        private int headingLevel;                                  // 0 表示正文段
        private int tableDepth;                                    // 表格嵌套层数

        /**
         * Counts open w:tc elements inside any table depth; while it is above zero, append routes
         * all text into cell instead of run.
         */
        private int cellDepth;                                    // 单元格嵌套层数

        private final StringBuilder cell = new StringBuilder();   // 当前单元格收集

        public DocumentHandler(DocText doc) {
            this.doc = doc;
        }

        @Override
        public void startElement(String uri, String local, String qName, Attributes a) {
            // The parser is not namespace-aware, so qName keeps prefixes such as "w:t"; stripping
            // lets prefixed and unprefixed names both match.
            String nm = strip(qName);
            switch (nm) {
                case "t":
                    inText = true;
                    break;
                case "tab":
                    // A tab becomes a single space.
                    append(" ");
                    break;
                case "br":
                case "cr":
                    append("\n");
                    break;
                case "pStyle":
                    applyStyle(value(a, "w:val"));
                    break;
                case "outlineLvl":
                    // A w:val of 0 to 5 maps to heading levels 1 to 6, e.g. "2" gives level 3; a
                    // missing or out-of-range value gives -1 or is ignored. If pStyle and
                    // outlineLvl both appear, the one read later wins.
                    int lvl = number(value(a, "w:val"), -1);
                    if (lvl >= 0 && lvl <= 5) {
                        headingLevel = lvl + 1; // outlineLevel 0 对应 H1
                    }
                    break;
                case "numPr":
                    listItem = true;
                    break;
                case "ilvl":
                    // A missing value falls back to 0, and a negative one is raised to 0.
                    listIndent = Math.max(0, number(value(a, "w:val"), 0));
                    break;
                case "tbl":
                    // Flushing first puts any pending body text into DocText before the table's
                    // rows, keeping document order, and also clears paragraph styles.
                    flushParagraph(); // 表格前先结束上方段落
                    tableDepth++;
                    break;
                case "tr":
                    // Rows and cells of a nested table stay text of the outer cell.
                    if (tableDepth == 1) {
                        row = new ArrayList<>();
                    }
                    break;
                case "tc":
                    // The cell buffer is cleared only for cells of the outermost table, so text
                    // from a nested cell builds up inside the enclosing cell.
                    if (tableDepth > 0) {
                        cellDepth++;
                        if (tableDepth == 1) cell.setLength(0);
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            // Only character data inside w:t is kept; text in any other element is dropped.
            if (inText) {
                append(new String(ch, start, length));
            }
        }

        @Override
        public void endElement(String uri, String local, String qName) {
            String nm = strip(qName);
            switch (nm) {
                case "t":
                    inText = false;
                    break;
                case "p":
                    flushParagraph();
                    break;
                case "tc":
                    if (tableDepth > 0 && cellDepth > 0) {
                        cellDepth--;
                        // A nested cell only lowers the depth; its text stays in the outer cell's
                        // buffer until that cell closes.
                        if (tableDepth > 1) break;
                        // row is null when the cell was not opened inside a depth-1 w:tr, and then
                        // the cell text is discarded.
                        if (row != null) {
                            // Empty cells are still added as "" so that column positions stay
                            // aligned across rows.
                            row.add(cell.toString().trim());
                        }
                        cell.setLength(0);
                    }
                    break;
                case "tr":
                    // Each outer row is added once and then row is set to null, so a stray closing
                    // tag cannot add it again.
                    if (tableDepth == 1 && row != null) {
                        doc.addTableRow(row);
                        row = null;
                    }
                    break;
                case "tbl":
                    // The guard keeps tableDepth from going negative on an unmatched closing tag.
                    if (tableDepth > 0) {
                        tableDepth--;
                    }
                    break;
                default:
                    break;
            }
        }

        /**
         * 当前表格行的单元格收集。
         */
        private List<String> row;

        /**
         * 把正文段文本追加到对应的收集器。
         */
        private void append(String s) {
            if (cellDepth > 0) {
                cell.append(s);
            } else {
                run.append(s);
            }
        }

        /**
         * 解析段落样式名决定标题层级。
         */
        private void applyStyle(String style) {
            if (style == null || style.isEmpty()) {
                return;
            }
            // Lowercasing and removing spaces make "Heading 2" into "heading2", which gives level
            // 2. A bare "heading" gives 1, "标题3" gives 3, "2" gives 2, and "heading10" or "7" are
            // clamped to 0, a body paragraph.
            String s = style.toLowerCase(Locale.ROOT).replace(" ", "");
            if (s.equals("title")) {
                headingLevel = 1;
            } else if (s.startsWith("heading")) {
                headingLevel = clamp(number(s.substring("heading".length()), 1));
            } else if (s.startsWith("标题")) {
                // substring(2) skips the two-character prefix.
                headingLevel = clamp(number(s.substring(2), 1));
            } else if (isAllDigits(s)) {
                headingLevel = clamp(number(s, 0));
            }
        }

        private void flushParagraph() {
            // Inside a cell, a paragraph end only adds one separating space, so several paragraphs
            // in one cell join as "a b". Heading and list state set inside the cell is discarded.
            if (cellDepth > 0) {
                if (cell.length() > 0 && cell.charAt(cell.length() - 1) != ' ') {
                    cell.append(' ');
                }
                resetParagraphStyle();
                return;
            }
            // Paragraphs that are empty or only whitespace produce nothing, but their style state
            // is still reset below.
            String text = run.toString().trim();
            run.setLength(0);
            if (!text.isEmpty()) {
                // Heading takes priority over list item, which takes priority over a plain
                // paragraph; a numbered heading is recorded only as a heading.
                if (headingLevel > 0) {
                    doc.addHeading(headingLevel, text);
                    // Only the first level-1 heading becomes the title; the "title" style also
                    // counts, because applyStyle maps it to level 1.
                    if (!titleTaken && headingLevel == 1) {
                        doc.setTitle(text);
                        titleTaken = true;
                    }
                } else if (listItem) {
                    doc.addListItem(listIndent, text);
                } else {
                    doc.addParagraph(text);
                }
            }
            resetParagraphStyle();
        }

        private void resetParagraphStyle() {
            headingLevel = 0;
            listItem = false;
            listIndent = 0;
        }

        private static int clamp(int level) {
            // Any level outside 1 to 6 becomes 0, which makes the paragraph body text.
            return level >= 1 && level <= 6 ? level : 0;
        }
    }

    /**
     * 解析开头的连续数字，没有数字或溢出时返回 fallback。
     */
    public static int number(String text, int fallback) {
        // Only the leading digits are read: "12abc" gives 12, "abc" or "" give fallback, and a
        // digit run too large for int, such as "99999999999", also gives fallback.
        if (text == null || text.isEmpty()) {
            return fallback;
        }
        int end = 0;
        while (end < text.length() && Character.isDigit(text.charAt(end))) {
            end++;
        }
        if (end == 0) {
            return fallback;
        }
        try {
            return Integer.parseInt(text.substring(0, end));
        } catch (NumberFormatException ex) {
            return fallback;
        }
    }

    private static boolean isAllDigits(String s) {
        if (s.isEmpty()) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isDigit(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * 按限定名取属性值；取不到时忽略命名空间前缀再匹配一次。
     */
    public static String value(Attributes a, String qName) {
        // An exact match on the qualified name comes first. Otherwise the local name is compared,
        // so "w:val" also matches "val" or any other prefix, and the first such attribute wins.
        String v = a.getValue(qName);
        if (v != null) {
            return v;
        }
        String want = strip(qName);
        for (int i = 0; i < a.getLength(); i++) {
            if (strip(a.getQName(i)).equals(want)) {
                return a.getValue(i);
            }
        }
        return null;
    }

    /**
     * 去命名空间前缀：w:t → t。
     */
    public static String strip(String qName) {
        // Only the text up to the first colon is removed; a name without a colon is returned
        // unchanged.
        int i = qName.indexOf(':');
        return i < 0 ? qName : qName.substring(i + 1);
    }
}
