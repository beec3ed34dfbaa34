/*
 * Holds a title and an ordered list of typed blocks, built through chained add methods and read in
 * order by the PDF renderer and the text writer. The add methods normalize their input: heading
 * levels are clamped to 1..6, list levels to 0 or above, null text becomes empty, and blank blocks
 * other than dividers are dropped. Table rows use their own filter and keep their cells as given.
 */
package com.brilelio.jjgszh.doc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 文档统一的中间表示（IR）：先解析成本结构的块序列，再由 {@link DocPdfRenderer} /
 * {@link DocWriter} 从同一份数据写出 PDF、TXT、Markdown。
 *
 * <p>块类型刻意保持少而稳：标题、段落、列表项、表格行、代码、引用、分隔线。
 */
public final class DocText {

    /**
     * Type codes read by switch statements in the renderer and the writer, which both treat an
     * unrecognised value as a paragraph.
     */
    public static final int HEADING = 0;
    public static final int PARAGRAPH = 1;
    public static final int LIST_ITEM = 2;
    public static final int TABLE_ROW = 3;
    public static final int CODE = 4;
    public static final int DIVIDER = 5;
    public static final int QUOTE = 6;

    /** 单个块。不同 type 使用不同字段：列表项用 level+text、表格行用 cells、其余用 text。 */
    public static final class Block {
        public final int type;
        /** 标题级别 1..6，或列表缩进层级 0.. */
        public final int level;
        public final String text;
        /**
         * Never null; non-table blocks get an empty list.
         */
        public final List<String> cells;

        public Block(int type, int level, String text, List<String> cells) {
            this.type = type;
            this.level = level;
            this.text = text == null ? "" : text;
            this.cells = cells == null ? Collections.<String>emptyList() : cells;
        }

        /**
         * A divider is never blank. Blocks with cells are never blank; other blocks are blank when
         * their text is only whitespace.
         */
        public boolean isBlank() {
            return cells.isEmpty() && text.trim().isEmpty() && type != DIVIDER;
        }
    }

    /**
     * blocks() returns this list itself, so callers see, and can change, the live list.
     */
    private final List<Block> blocks = new ArrayList<>();
    private String title = "";

    public DocText setTitle(String title) {
        // A null title leaves the previous title unchanged.
        if (title != null) this.title = title.trim();
        return this;
    }

    public String title() {
        return title;
    }

    public List<Block> blocks() {
        return blocks;
    }

    public boolean isEmpty() {
        return blocks.isEmpty();
    }

    public DocText addHeading(int level, String text) {
        // Out-of-range levels are clamped, so 0 becomes 1 and 9 becomes 6.
        return add(HEADING, Math.max(1, Math.min(6, level)), text, null);
    }

    public DocText addParagraph(String text) {
        return add(PARAGRAPH, 0, text, null);
    }

    public DocText addListItem(int level, String text) {
        return add(LIST_ITEM, Math.max(0, level), text, null);
    }

    /** 整行全空则不添加；有内容时单元格原样保留，以维持列对齐。 */
    public DocText addTableRow(List<String> cells) {
        // A row is kept only if at least one cell has non-whitespace text. The list is copied, so
        // later changes to the caller's list do not reach the block.
        if (cells == null || cells.isEmpty()) return this;
        boolean any = false;
        for (String c : cells) {
            if (c != null && !c.trim().isEmpty()) {
                any = true;
                break;
            }
        }
        if (any) blocks.add(new Block(TABLE_ROW, 0, "", new ArrayList<>(cells)));
        return this;
    }

    public DocText addCode(String code) {
        return add(CODE, 0, code, null);
    }

    public DocText addQuote(String text) {
        return add(QUOTE, 0, text, null);
    }

    public DocText addDivider() {
        return add(DIVIDER, 0, "", null);
    }

    private DocText add(int type, int level, String text, List<String> cells) {
        Block b = new Block(type, level, text, cells);
        if (!b.isBlank()) blocks.add(b);
        return this;
    }

    /** 结构摘要：块数、标题数、表格行数。 */
    public String summary() {
        // For example, 10 blocks containing 2 headings and 3 table rows give "共 10 段，2 个标题，3 行表格".
        if (blocks.isEmpty()) return "未解析到内容";
        int headings = 0, tables = 0;
        for (Block b : blocks) {
            if (b.type == HEADING) headings++;
            else if (b.type == TABLE_ROW) tables++;
        }
        StringBuilder sb = new StringBuilder("共 ").append(blocks.size()).append(" 段");
        if (headings > 0) sb.append("，").append(headings).append(" 个标题");
        if (tables > 0) sb.append("，").append(tables).append(" 行表格");
        return sb.toString();
    }
}
