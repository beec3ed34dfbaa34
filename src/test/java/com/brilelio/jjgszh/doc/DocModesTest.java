/*
 * Builds small DOCX, PPTX, XLSX, PDF and Markdown inputs in the cache directory and runs them
 * through DocLoader, DocWriter and DocPdfRenderer. Each test compares the exact text, Markdown or
 * CSV produced, or the page count and size of the rendered PDF. zip() packs name and content
 * pairs, and para, item, row and slide assemble the XML those readers parse. The last test goes
 * through MediaConvertActivity: it answers the picker with a DOCX, presses Convert, polls the main
 * looper until the result card shows, and reads the TXT back from the Downloads collection served
 * by MediaStoreProvider.
 */
package com.brilelio.jjgszh.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.brilelio.convert.R;
import com.brilelio.jjgszh.media.MediaConvertActivity;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import host.MediaStoreProvider;

/** doc2text, doc2pdf and sheet2csv through the calls MediaConvertActivity makes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DocModesTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    private Uri file(String name, byte[] data) throws IOException {
        File f = new File(ctx.getCacheDir(), name);
        Files.write(f.toPath(), data);
        return Uri.fromFile(f);
    }

    /**
     * entries alternate an entry name and its UTF-8 content, one zip entry per pair; an odd count
     * throws on the last name when i + 1 runs past the end.
     */
    private Uri zip(String name, String... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return file(name, bytes.toByteArray());
    }

    /**
     * pPr is inserted raw before the run, so passing "" gives a plain paragraph; text is not
     * XML-escaped, so it must contain no markup characters.
     */
    private static String para(String pPr, String text) {
        return "<w:p>" + pPr + "<w:r><w:t>" + text + "</w:t></w:r></w:p>";
    }

    private static String docx(String body) {
        return "<w:document xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\"><w:body>"
                + body + "</w:body></w:document>";
    }

    /**
     * Every item uses numbering id 1 and only ilvl changes; the expected outputs indent level 1 by
     * four spaces.
     */
    private static String item(int level, String text) {
        return para("<w:pPr><w:numPr><w:ilvl w:val=\"" + level + "\"/><w:numId w:val=\"1\"/></w:numPr></w:pPr>", text);
    }

    private static String row(String... cells) {
        StringBuilder sb = new StringBuilder("<w:tr>");
        for (String c : cells) sb.append("<w:tc>").append(para("", c)).append("</w:tc>");
        return sb.append("</w:tr>").toString();
    }

    /**
     * The p and a prefixes are bound to the short URIs "p" and "a", so the test passes only while
     * the slide reader accepts that binding.
     */
    private static String slide(String... texts) {
        StringBuilder sb = new StringBuilder("<p:sld xmlns:p=\"p\" xmlns:a=\"a\"><p:cSld><p:spTree><p:sp><p:txBody>");
        for (String t : texts) sb.append("<a:p><a:r><a:t>").append(t).append("</a:t></a:r></a:p>");
        return sb.append("</p:txBody></p:sp></p:spTree></p:cSld></p:sld>").toString();
    }

    @Test
    public void doc2textFromDocx() throws Exception {
        // The third table row's first cell holds a paragraph and then a nested one-row table, so
        // the output shows how a nested table folds into its cell.
        Uri uri = zip("report.docx", "word/document.xml", docx(
                para("<w:pPr><w:pStyle w:val=\"Heading1\"/></w:pPr>", "Report")
                        + item(0, "First") + item(1, "Nested")
                        + "<w:tbl>" + row("Name", "Qty") + row("Pen, blue", "3")
                        + "<w:tr><w:tc>" + para("", "Box") + "<w:tbl>" + row("red", "2") + "</w:tbl></w:tc>"
                        + "<w:tc>" + para("", "1") + "</w:tc></w:tr></w:tbl>"
                        + para("", "After the table.")));
        // The Heading1 paragraph supplies the title.
        DocText text = DocLoader.read(ctx, uri, "report.docx");
        assertEquals("Report", text.title());
        // A table in a cell stays that cell's text.
        assertEquals("Report\n\u00b7 First\n    \u00b7 Nested\nName\tQty\nPen, blue\t3\nBox red 2\t1\n"
                + "After the table.\n", DocWriter.write(text, "txt"));
        // In Markdown the heading gets "# ", list items use "- " with four spaces per level, the
        // first table row becomes the header with a "---" separator row, and plain paragraphs and
        // the heading are each followed by a blank line.
        assertEquals("# Report\n\n- First\n    - Nested\n| Name | Qty |\n| --- | --- |\n| Pen, blue | 3 |\n"
                + "| Box red 2 | 1 |\n\nAfter the table.\n\n", DocWriter.write(text, "md"));
    }

    @Test
    public void doc2textFromPptx() throws Exception {
        // slide2 is stored before slide1 in the zip, yet the output begins with slide1, so slides
        // are ordered by their number rather than by zip order.
        Uri uri = zip("talk.pptx", "ppt/slides/slide2.xml", slide("Thanks"),
                "ppt/slides/slide1.xml", slide("Welcome", "Agenda"));
        DocText text = DocLoader.read(ctx, uri, "talk.pptx");
        // Each slide starts with a heading line carrying its 1-based number, and a blank line
        // separates one slide from the next; the title comes from slide 1's first text.
        assertEquals("\u7b2c 1 \u9875\nWelcome\nAgenda\n\n\u7b2c 2 \u9875\nThanks\n", DocWriter.write(text, "txt"));
        assertEquals("Welcome", text.title());
    }

    @Test
    public void doc2textFromPdf() throws Exception {
        // PDFBox on Android needs its resources loaded before a font can be used to write the test
        // page.
        PDFBoxResourceLoader.init(ctx);
        File f = new File(ctx.getCacheDir(), "scan.pdf");
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage();
            doc.addPage(page);
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                cs.beginText();
                cs.setFont(PDType1Font.HELVETICA, 12);
                // Text starts 72 pt from the left and 700 pt from the bottom; the second line sits
                // 20 pt lower, so extraction yields two separate lines.
                cs.newLineAtOffset(72, 700);
                cs.showText("Hello PDF");
                cs.newLineAtOffset(0, -20);
                cs.showText("Second line");
                cs.endText();
            }
            doc.save(f);
        }
        DocText text = DocLoader.read(ctx, Uri.fromFile(f), "scan.pdf");
        assertEquals("Hello PDF\nSecond line\n", DocWriter.write(text, "txt"));
    }

    @Test
    public void doc2textFromMarkdown() throws Exception {
        // The source covers a heading, list, table, fenced code, quote, rule and paragraphs;
        // writing it back as md must return it unchanged, the run of three blank lines included.
        String md = "# Notes\n\n- one\n- two\n| k | v |\n| --- | --- |\n| a | 1 |\n```\nx = 1\n```\n\n> said\n\n\n---\n\nbye\n\n";
        DocText text = DocLoader.read(ctx, file("notes.md", md.getBytes(StandardCharsets.UTF_8)), "notes.md");
        assertEquals("Notes", text.title());
        assertEquals(md, DocWriter.write(text, "md"));
    }

    @Test
    public void doc2pdfLaysOutAndRejectsEmptyDocument() throws Exception {
        DocText text = DocLoader.read(ctx, zip("a.docx", "word/document.xml",
                docx(para("", "One paragraph.") + item(0, "An item"))), "a.docx");
        File out = new File(ctx.getCacheDir(), "a.pdf");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // The AtomicBoolean starts false and the progress lambda discards every value it gets.
            DocPdfRenderer.render(text, stream, new AtomicBoolean(), p -> { });
        }
        try (PDDocument pdf = PDDocument.load(out)) {
            // 595 by 842 points is A4, checked to within half a point.
            assertEquals(1, pdf.getNumberOfPages());
            assertEquals(595f, pdf.getPage(0).getMediaBox().getWidth(), 0.5f);
            assertEquals(842f, pdf.getPage(0).getMediaBox().getHeight(), 0.5f);
        }

        // A body of one empty paragraph yields no blocks, so isEmpty() holds and render must
        // refuse it with an IOException.
        DocText empty = DocLoader.read(ctx, zip("empty.docx", "word/document.xml", docx("<w:p/>")), "empty.docx");
        assertTrue(empty.isEmpty());
        try {
            DocPdfRenderer.render(empty, new ByteArrayOutputStream(), new AtomicBoolean(), p -> { });
            fail();
        } catch (IOException e) {
            // The exact message is asserted, so changing the renderer's wording breaks this test.
            assertEquals("\u6587\u6863\u91cc\u6ca1\u6709\u53ef\u8f93\u51fa\u7684\u5185\u5bb9", e.getMessage());
        }
    }

    @Test
    public void sheet2csvFromXlsx() throws Exception {
        // Cell forms covered: t="s" indexes sharedStrings by position, t="inlineStr" carries its
        // own text, and an untyped cell is its literal value.
        Uri uri = zip("prices.xlsx",
                // Price carries a phonetic reading (rPh), which is not part of its text.
                "xl/sharedStrings.xml", "<sst><si><t>Item</t></si><si><t>Price</t><rPh sb=\"0\" eb=\"5\">"
                        + "<t>\u3077\u3089\u3044\u3059</t></rPh></si><si><t>Pen, blue</t></si></sst>",
                "xl/worksheets/sheet1.xml", "<worksheet><sheetData>"
                        + "<row r=\"1\"><c r=\"A1\" t=\"s\"><v>0</v></c><c r=\"B1\" t=\"s\"><v>1</v></c></row>"
                        + "<row r=\"2\"><c r=\"A2\" t=\"s\"><v>2</v></c><c r=\"B2\"><v>1.5</v></c></row>"
                        + "<row r=\"3\"><c r=\"A3\" t=\"inlineStr\"><is><t>Say \"hi\"</t></is></c><c r=\"C3\"><v>42</v></c></row>"
                        + "</sheetData></worksheet>");
        // CSV starts with a byte order mark, ends rows with CRLF, quotes fields holding a comma or
        // quote and doubles inner quotes; the absent B3 leaves an empty field between A3 and C3.
        assertEquals("\uFEFFItem,Price\r\n\"Pen, blue\",1.5\r\n\"Say \"\"hi\"\"\",,42\r\n",
                DocWriter.toCsv(DocLoader.readSheet(ctx, uri, "prices.xlsx").rows));
    }

    /** doc2text from its start: MediaConvertActivity picks a DOCX, converts, and saves a TXT download. */
    @Test
    public void doc2textFromMediaConvertActivity() throws Exception {
        // Registers MediaStoreProvider under the "media" authority so the activity's insert into
        // Downloads and the query below both reach it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        Uri docx = zip("memo.docx", "word/document.xml", docx(
                para("<w:pPr><w:pStyle w:val=\"Heading1\"/></w:pPr>", "Memo") + item(0, "Point")));
        MediaConvertActivity a = Robolectric.buildActivity(MediaConvertActivity.class,
                MediaConvertActivity.createIntent(ctx, MediaConvertActivity.MODE_DOC_TO_TEXT)).setup().get();
        a.findViewById(R.id.btn_media_pick).performClick();
        // Takes the picker intent the click started and answers it with the DOCX Uri, as the
        // system picker would.
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(docx));
        a.findViewById(R.id.btn_media_convert).performClick();
        View card = a.findViewById(R.id.card_media_result);
        // Conversion finishes off the main thread, so up to 600 rounds of a 50 ms sleep plus a
        // looper idle, about 30 s, wait for the result card to show.
        for (int i = 0; i < 600 && card.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        String result = ((TextView) a.findViewById(R.id.tv_media_result)).getText().toString();
        // The result text must name an output whose name starts with the input's base name and an
        // underscore.
        assertTrue(result, result.startsWith("\u5df2\u751f\u6210 memo_"));

        Uri downloads = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        try (Cursor c = ctx.getContentResolver().query(downloads,
                new String[]{MediaStore.MediaColumns._ID}, null, null, null)) {
            // Exactly one download row must exist, and it holds the TXT form of the DOCX.
            assertEquals(1, c.getCount());
            c.moveToFirst();
            try (InputStream in = ctx.getContentResolver().openInputStream(
                    ContentUris.withAppendedId(downloads, c.getLong(0)))) {
                assertEquals("Memo\n\u00b7 Point\n", new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
    }
}
