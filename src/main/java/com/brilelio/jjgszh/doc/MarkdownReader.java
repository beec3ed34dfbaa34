/*
 * Scans the text line by line and tries the block kinds in a fixed order: blank, fence, heading,
 * divider, list item, table row, quote, and otherwise paragraph. Each branch moves the index past
 * the lines it used and adds one block to the DocText. startsBlock repeats these tests, so a
 * paragraph stops where any other block begins. The first non-empty level-1 heading also becomes
 * the title.
 */
package com.brilelio.jjgszh.doc;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Markdown / 纯文本 → {@link DocText}。逐行识别 {@link DocWriter} 写出的那些块，
 * 其余文字按空行分段。
 */
public final class MarkdownReader {

    /**
     * "#" alone is a level-1 heading with empty text, while "####### x" does not match and ends up
     * as a paragraph.
     */
    private static final Pattern HEADING = Pattern.compile("^\\s{0,3}(#{1,6})(?:\\s+(.*))?$");
    private static final Pattern LIST_ITEM = Pattern.compile("^([ \\t]*)(?:[-*+]|\\d{1,9}[.)])\\s+(.*)$");
    /**
     * Three or more of one character from -, * and _, with optional spaces: "- - -" matches, "-*-"
     * does not.
     */
    private static final Pattern DIVIDER = Pattern.compile("^\\s{0,3}([-*_])(?:\\s*\\1){2,}\\s*$");
    private static final Pattern QUOTE = Pattern.compile("^\\s{0,3}>\\s?(.*)$");
    private static final Pattern FENCE = Pattern.compile("^\\s{0,3}(```|~~~).*$");
    private static final Pattern TABLE_SEPARATOR = Pattern.compile("^\\s*\\|?(\\s*:?-+:?\\s*\\|)+\\s*(:?-+:?\\s*)?$");

    private MarkdownReader() {}

    public static DocText read(String text) {
        DocText doc = new DocText();
        if (text == null) return doc;
        String[] lines = text.split("\r\n|\r|\n", -1);
        boolean titleTaken = false;
        int i = 0;
        while (i < lines.length) {
            String line = lines[i];
            Matcher m;
            if (line.trim().isEmpty()) {
                i++;
            } else if ((m = FENCE.matcher(line)).matches()) {
                // Everything up to the closing fence of the same kind is kept verbatim; an open
                // fence runs to the end of the text.
                String fence = m.group(1);
                StringBuilder code = new StringBuilder();
                int start = ++i;
                while (i < lines.length && !isClosingFence(lines[i], fence)) {
                    if (i > start) code.append('\n');
                    code.append(lines[i]);
                    i++;
                }
                // Steps past the closing fence; if the fence was never closed, i is already past
                // the end and the loop ends.
                i++;
                doc.addCode(code.toString());
            } else if ((m = HEADING.matcher(line)).matches()) {
                String heading = m.group(2) == null ? "" : m.group(2).trim();
                int level = m.group(1).length();
                doc.addHeading(level, heading);
                // Example: "# A" then "# B" gives two level-1 headings but only "A" as title; a
                // bare "#" is added but never taken as title.
                if (!titleTaken && level == 1 && !heading.isEmpty()) {
                    doc.setTitle(heading);
                    titleTaken = true;
                }
                i++;
            } else if (DIVIDER.matcher(line).matches()) {
                doc.addDivider();
                i++;
            } else if ((m = LIST_ITEM.matcher(line)).matches()) {
                // The level is indent width divided by 4: one tab or four spaces gives level 1,
                // two spaces still give level 0.
                doc.addListItem(indentWidth(m.group(1)) / 4, m.group(2).trim());
                i++;
            } else if (line.trim().startsWith("|")) {
                if (!TABLE_SEPARATOR.matcher(line).matches()) doc.addTableRow(splitRow(line.trim()));
                i++;
            } else if ((m = QUOTE.matcher(line)).matches()) {
                // The quote runs to the next blank line; lines without '>' are lazy continuations.
                StringBuilder quote = new StringBuilder(m.group(1));
                i++;
                while (i < lines.length && !lines[i].trim().isEmpty()) {
                    Matcher q = QUOTE.matcher(lines[i]);
                    // Example: "> a", "b", "> c" becomes "a\nb\nc".
                    quote.append('\n').append(q.matches() ? q.group(1) : lines[i]);
                    i++;
                }
                doc.addQuote(quote.toString());
            } else {
                // A paragraph ends at a blank line or where another block starts.
                StringBuilder paragraph = new StringBuilder(line);
                i++;
                while (i < lines.length && !lines[i].trim().isEmpty() && !startsBlock(lines[i])) {
                    paragraph.append('\n').append(lines[i]);
                    i++;
                }
                doc.addParagraph(paragraph.toString().trim());
            }
        }
        return doc;
    }

    private static boolean isClosingFence(String line, String fence) {
        String t = line.trim();
        // The closing line may hold only the same fence character: "````" closes "```", while
        // "```js" and "~~~" do not.
        return t.startsWith(fence) && t.replace(fence.charAt(0), ' ').trim().isEmpty();
    }

    private static boolean startsBlock(String line) {
        return FENCE.matcher(line).matches() || HEADING.matcher(line).matches()
                || DIVIDER.matcher(line).matches() || LIST_ITEM.matcher(line).matches()
                || line.trim().startsWith("|") || QUOTE.matcher(line).matches();
    }

    /** 前导空白宽度，制表符按 4 个空格算。 */
    private static int indentWidth(String indent) {
        int width = 0;
        for (int i = 0; i < indent.length(); i++) width += indent.charAt(i) == '\t' ? 4 : 1;
        return width;
    }

    /** "| a | b\|c |" → [a, b|c]：按未转义的竖线拆格，去掉首尾竖线。 */
    private static List<String> splitRow(String row) {
        List<String> cells = new ArrayList<>();
        StringBuilder cell = new StringBuilder();
        for (int i = 1; i < row.length(); i++) {
            char c = row.charAt(i);
            if (c == '\\' && i + 1 < row.length() && row.charAt(i + 1) == '|') {
                cell.append('|');
                i++;
            } else if (c == '|') {
                cells.add(cell.toString().trim());
                cell.setLength(0);
            } else {
                cell.append(c);
            }
        }
        // Text after the last pipe is kept only when not blank, so a closing '|' adds no empty
        // cell; inner empty cells stay: "| a || b" gives [a, , b].
        if (!cell.toString().trim().isEmpty()) cells.add(cell.toString().trim());
        return cells;
    }
}
