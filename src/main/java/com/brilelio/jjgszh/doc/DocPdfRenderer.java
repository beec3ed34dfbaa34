/*
 * Renders a DocText block list into a paginated PDF. render opens the first page, hands each block
 * to drawBlock, checks cancellation and reports progress between blocks, then finishes the last
 * page and writes the document to the stream. drawBlock picks a paint and spacing for each block
 * type and passes the drawing to a Cursor, which owns the current page, its canvas and the
 * vertical position y. All wrapped text is laid out with StaticLayout and drawn in whole-line
 * slices, so no line is split across a page break, and each new page resets y to the top margin.
 */
package com.brilelio.jjgszh.doc;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 文档 → PDF 渲染：用 PdfDocument 逐块排版，带标题阶梯、列表缩进与整行分页。
 * 只接受已用 {@link DocText} 规范化过的内容。
 */
public final class DocPdfRenderer {
    private DocPdfRenderer() {}

    /**
     * Page size in PDF points: 595x842 is A4, and a 56 margin on each side leaves a content width
     * of 595 - 2*56 = 483.
     */
    private static final int PAGE_WIDTH = 595;
    private static final int PAGE_HEIGHT = 842;
    private static final int MARGIN = 56;
    /**
     * Indent added per list level: a level-0 item is indented 18 and a level-1 item 36.
     */
    private static final int INDENT_STEP = 18;
    /**
     * Multiplier passed to StaticLayout, and also used to estimate one line's height before a
     * bullet is drawn.
     */
    private static final float LINE_SPACING = 1.35f;
    private static final float BODY_SIZE = 11f;
    private static final float CODE_SIZE = 9.5f;
    // 标题 1..6 的字号（下标 0 不用）。
    private static final float[] HEADING_SIZES = {0, 20, 16, 14, 12.5f, 11.5f, 11f};
    // 防极端输入无限分页。
    private static final int MAX_PAGES = 2000;

    /** 排版进度回调，0..1。 */
    public interface Progress {
        void onProgress(float fraction);
    }

    /**
     * Throws IOException before any page exists if the document has no blocks. cancelled is read
     * before every block, so it must not be null, and a block already being drawn is finished
     * before a cancel is seen. On cancel or any exception, the finally closes the PdfDocument
     * without writing it. With four blocks, progress receives 0.25, 0.5, 0.75 and 1.0.
     */
    public static void render(DocText doc, OutputStream out, AtomicBoolean cancelled, Progress progress)
            throws IOException {
        if (doc.isEmpty()) throw new IOException("文档里没有可输出的内容");
        PdfDocument pdf = new PdfDocument();
        Cursor cur = new Cursor(pdf);
        try {
            cur.startPage();
            List<DocText.Block> blocks = doc.blocks();
            for (int i = 0; i < blocks.size(); i++) {
                if (cancelled.get()) throw new IOException("已取消");
                drawBlock(cur, blocks.get(i));
                if (progress != null) progress.onProgress((i + 1f) / blocks.size());
            }
            // The open page must be finished first, because PdfDocument will not write while a
            // page is still started.
            cur.finishPage();
            pdf.writeTo(out);
        } finally {
            pdf.close();
        }
    }

    /**
     * Unknown block types fall through to paragraph styling. Space is added after most blocks and
     * before headings (14 for levels 1 and 2, 10 for deeper levels), but space() adds nothing at
     * the top of a page.
     */
    private static void drawBlock(Cursor cur, DocText.Block block) {
        switch (block.type) {
            case DocText.HEADING: {
                cur.space(block.level <= 2 ? 14 : 10);
                // Indexes the size table by level, so the level must be in 1..6; addHeading clamps
                // it to that range.
                TextPaint p = paint(HEADING_SIZES[block.level], true, 0xFF111111);
                cur.drawText(block.text, p, 0, 0);
                cur.space(6);
                break;
            }
            case DocText.LIST_ITEM: {
                // Level 0 gives a text indent of 18 with the bullet at 8 from the margin. Level 2
                // gives 54 with the bullet at 44.
                int indent = INDENT_STEP * (block.level + 1);
                TextPaint p = paint(BODY_SIZE, false, 0xFF222222);
                // The bullet goes first. Its ensure call can start a new page, so the bullet and
                // the first text line share the same y.
                cur.drawBullet("•", indent - 10, p);
                cur.drawText(block.text, p, indent, 0);
                cur.space(3);
                break;
            }
            case DocText.TABLE_ROW:
                cur.drawTableRow(block.cells);
                break;
            case DocText.CODE: {
                TextPaint p = paint(CODE_SIZE, false, 0xFF1A1A1A);
                // Replaces the default typeface that paint() set, so code lines line up in
                // columns.
                p.setTypeface(Typeface.MONOSPACE);
                cur.drawCode(block.text, p);
                cur.space(6);
                break;
            }
            case DocText.QUOTE: {
                TextPaint p = paint(BODY_SIZE, false, 0xFF555555);
                cur.drawQuote(block.text, p);
                cur.space(6);
                break;
            }
            case DocText.DIVIDER:
                cur.drawDivider();
                break;
            case DocText.PARAGRAPH:
            default: {
                TextPaint p = paint(BODY_SIZE, false, 0xFF222222);
                cur.drawText(block.text, p, 0, 0);
                cur.space(7);
                break;
            }
        }
    }

    /**
     * Builds a fresh anti-aliased paint on each call, so callers can change it (as the code case
     * does) without affecting other blocks.
     */
    private static TextPaint paint(float size, boolean bold, int color) {
        TextPaint p = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        p.setTextSize(size);
        p.setColor(color);
        p.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        return p;
    }

    /** 表格单元格用的文字画笔。 */
    public static TextPaint createTextPaint() {
        // Fixed 10.5-point regular paint, used for every cell in drawTableRow.
        return paint(10.5f, false, 0xFF222222);
    }

    /**
     * PDF 页游标：自己持有画布，负责把 StaticLayout 的整行切片写入画布并在页底分页。
     * 文本/表格/代码/列表都走同一套整行分页，避免行被切半。
     */
    public static final class Cursor {
        /**
         * page and canvas stay null until startPage is called and again after finishPage, so any
         * draw method needs a started page.
         */
        private final PdfDocument pdf;
        private PdfDocument.Page page;
        private Canvas canvas;
        /**
         * Count of pages started so far, used as the 1-based page number in PageInfo and checked
         * against MAX_PAGES.
         */
        private int pageNumber;
        /**
         * Top of the next free area on the current page, running from MARGIN down to PAGE_HEIGHT -
         * MARGIN = 786.
         */
        private int y = MARGIN;

        public Cursor(PdfDocument pdf) {
            this.pdf = pdf;
        }

        public void startPage() {
            // Starting page 2001 throws IllegalStateException. render does not catch it, so it
            // leaves render after the finally closes the document.
            if (pageNumber >= MAX_PAGES) {
                throw new IllegalStateException("文档超过 " + MAX_PAGES + " 页，超出本应用的处理范围");
            }
            pageNumber++;
            page = pdf.startPage(new PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, pageNumber).create());
            canvas = page.getCanvas();
            y = MARGIN;
        }

        public void finishPage() {
            // The null check lets finishPage run twice without error, as happens when newPage
            // follows an explicit finish.
            if (page != null) {
                pdf.finishPage(page);
                page = null;
                canvas = null;
            }
        }

        private void newPage() {
            finishPage();
            startPage();
        }

        private StaticLayout buildLayout(String text, TextPaint paint, int width) {
            String safe = text == null ? "" : text;
            // The width is clamped to at least 1, so a very narrow table column still gets a
            // layout. With padding turned off, line tops and bottoms match the slices that are
            // clipped and measured.
            return StaticLayout.Builder.obtain(safe, 0, safe.length(), paint, Math.max(1, width))
                    .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                    .setLineSpacing(0f, LINE_SPACING)
                    .setIncludePad(false)
                    .build();
        }

        /**
         * A new page is started only if the item would cross the bottom margin and the page
         * already has content. At the top of a page an oversized item is drawn anyway, which
         * avoids an endless run of blank pages.
         */
        private void ensure(int height) {
            if (y + height > PAGE_HEIGHT - MARGIN && y > MARGIN) newPage();
        }

        public int contentWidth() {
            return PAGE_WIDTH - MARGIN * 2;
        }

        public void space(int points) {
            // Ignored at the top of a page, so no page starts with a gap.
            if (y > MARGIN) y += points;
        }

        /** 绘制一段（自动换行 + 跨页整行分页）。 */
        public void drawText(String text, TextPaint paint, int indent, int rightPadding) {
            if (text == null || text.isEmpty()) return;
            int availableWidth = contentWidth() - indent - rightPadding;
            // An indent wider than the content area draws nothing.
            if (availableWidth <= 0) return;
            StaticLayout layout = buildLayout(text, paint, availableWidth);
            int line = 0;
            while (line < layout.getLineCount()) {
                int availableHeight = PAGE_HEIGHT - MARGIN - y;
                int startLine = line;
                int endLine = line;
                while (endLine < layout.getLineCount()
                        && layout.getLineBottom(endLine) - layout.getLineTop(startLine) <= availableHeight) {
                    endLine++;
                }
                // If not even one line fits on a page that has content, break and retry on the
                // fresh page. At the top margin, force one line so an over-tall line still moves
                // the loop forward.
                if (endLine == startLine) {
                    if (y > MARGIN) {
                        newPage();
                        continue;
                    }
                    endLine = startLine + 1;
                }
                int top = layout.getLineTop(startLine);
                int bottom = layout.getLineBottom(endLine - 1);
                int drawHeight = bottom - top;
                canvas.save();
                // The translation puts the slice's top at the page's y, and the clip hides the
                // layout's other lines above and below the slice.
                canvas.translate(MARGIN + indent, y - top);
                canvas.clipRect(0, top, availableWidth, bottom);
                layout.draw(canvas);
                canvas.restore();
                y += drawHeight;
                line = endLine;
                // Lines remain only because this page is full, so the rest continues at the top of
                // a new page.
                if (line < layout.getLineCount()) newPage();
            }
        }

        public void drawBullet(String mark, int x, TextPaint paint) {
            // Reserves about one line, 11*1.35 = 14 points, then draws the mark with its baseline
            // one text size below y.
            ensure((int) (paint.getTextSize() * LINE_SPACING));
            canvas.drawText(mark, MARGIN + x, y + paint.getTextSize(), paint);
        }

        /**
         * Draws the text indented by one step, then a 2-point grey vertical line at MARGIN+4
         * beside it. Only the part of the quote on the final page gets the line.
         */
        public void drawQuote(String text, TextPaint paint) {
            int startY = y;
            int startPage = pageNumber;
            drawText(text, paint, INDENT_STEP, 0);
            // Text that went on to a new page gets its rule there from the top margin.
            if (pageNumber != startPage) startY = MARGIN;
            Paint rule = new Paint(Paint.ANTI_ALIAS_FLAG);
            rule.setColor(0xFFBBBBBB);
            rule.setStrokeWidth(2f);
            // Clamped to the bottom margin.
            int endY = Math.max(startY, Math.min(y, PAGE_HEIGHT - MARGIN));
            // An empty quote leaves y unchanged, so no line is drawn.
            if (endY > startY) canvas.drawLine(MARGIN + 4, startY, MARGIN + 4, endY, rule);
        }

        public void drawCode(String text, TextPaint paint) {
            drawText(text, paint, INDENT_STEP, 0);
        }

        /**
         * Reserves 12 points and draws a 1-point rule halfway through them, 6 below the old y and
         * 6 above the new one.
         */
        public void drawDivider() {
            ensure(12);
            Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
            line.setColor(0xFFDDDDDD);
            line.setStrokeWidth(1f);
            y += 6;
            canvas.drawLine(MARGIN, y, MARGIN + contentWidth(), y, line);
            y += 6;
        }

        /**
         * Splits the content width equally, so three cells get 161 each and 153 for text after 4
         * points of padding per side. Each cell is laid out separately. The row is drawn in slices
         * of line numbers shared by every column, each slice as tall as its tallest column, so a
         * long row continues on later pages with its own borders.
         */
        public void drawTableRow(List<String> cells) {
            if (cells.isEmpty()) return;
            TextPaint paint = createTextPaint();
            int colCount = cells.size();
            int colWidth = contentWidth() / colCount;
            int cellPadding = 4;

            StaticLayout[] layouts = new StaticLayout[colCount];
            int maxLines = 0;
            for (int c = 0; c < colCount; c++) {
                layouts[c] = buildLayout(cells.get(c), paint, colWidth - cellPadding * 2);
                maxLines = Math.max(maxLines, layouts[c].getLineCount());
            }

            Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
            border.setColor(0xFFCCCCCC);
            border.setStrokeWidth(0.8f);
            border.setStyle(Paint.Style.STROKE);

            int lineIdx = 0;
            while (lineIdx < maxLines) {
                // 可用高度要扣掉单元格上下内边距。
                int availableHeight = PAGE_HEIGHT - MARGIN - cellPadding * 2 - y;
                // Breaking at the top margin would gain no space, so the line-fitting step below
                // handles that case.
                if (availableHeight <= 0 && y > MARGIN) {
                    newPage();
                    continue;
                }
                int endLine = lineIdx;
                // Tests whether one more line index still fits, measured over all columns.
                while (endLine < maxLines && segmentHeight(layouts, lineIdx, endLine + 1) <= availableHeight) {
                    endLine++;
                }
                if (endLine == lineIdx) {
                    if (y > MARGIN) {
                        newPage();
                        continue;
                    }
                    endLine = lineIdx + 1;
                }
                // Every column in the slice uses this one height, so the border rectangles line
                // up.
                int cellHeight = segmentHeight(layouts, lineIdx, endLine) + cellPadding * 2;
                for (int c = 0; c < colCount; c++) {
                    int x = MARGIN + colWidth * c;
                    canvas.drawRect(x, y, x + colWidth, y + cellHeight, border);
                    drawLayoutLines(layouts[c], lineIdx, endLine, x + cellPadding, y + cellPadding, colWidth - cellPadding * 2);
                }
                y += cellHeight;
                lineIdx = endLine;
                if (lineIdx < maxLines) newPage();
            }
        }

        private int segmentHeight(StaticLayout[] layouts, int startLine, int endLine) {
            int maxHeight = 0;
            for (StaticLayout layout : layouts) {
                if (startLine >= layout.getLineCount()) continue;
                int end = Math.min(endLine, layout.getLineCount());
                maxHeight = Math.max(maxHeight, layout.getLineBottom(end - 1) - layout.getLineTop(startLine));
            }
            return maxHeight;
        }

        /**
         * Uses the same translate-and-clip slicing as drawText. A column with no lines in the
         * range draws nothing inside its border.
         */
        private void drawLayoutLines(StaticLayout layout, int startLine, int endLine, int left, int top, int width) {
            if (startLine >= layout.getLineCount()) return;
            int end = Math.min(endLine, layout.getLineCount());
            int clipTop = layout.getLineTop(startLine);
            int clipBottom = layout.getLineBottom(end - 1);
            canvas.save();
            canvas.translate(left, top - clipTop);
            canvas.clipRect(0, clipTop, Math.max(1, width), clipBottom);
            layout.draw(canvas);
            canvas.restore();
        }
    }
}
