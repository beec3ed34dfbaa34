/*
 * Pulls every .xml part under ppt/slides/ out of the ZIP and orders the parts by the number in
 * their file names. Each slide is parsed through SecureXml, and the text of each drawing paragraph
 * is collected. Every slide adds a level-2 "第 N 页" heading to the DocText, followed by the slide's
 * paragraphs. The first paragraph of the first slide that has text becomes the title.
 */
package com.brilelio.jjgszh.doc.ooxml;

import com.brilelio.jjgszh.doc.DocText;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * .pptx 读取器：按页码顺序抽取每张幻灯片的文本。
 */
public final class PptxReader {

    /**
     * 幻灯片部件目录。
     */
    private static final String SLIDE_DIR = "ppt/slides/";

    private PptxReader() {
    }

    public static boolean isSlidePart(String path) {
        return OoxmlZip.isXmlUnder(path, SLIDE_DIR);
    }

    /**
     * 从 .pptx 字节流读取所有幻灯片的文本。
     *
     * @param in pptx 字节流
     * @return 提取出的文档内容（大纲=幻灯片，段落=要点）
     * @throws IOException 输入不是有效 pptx 或不安全
     */
    public static DocText read(InputStream in) throws IOException {
        // Relationship files such as slide1.xml.rels fail the .xml suffix test and are never read.
        Map<String, byte[]> parts = OoxmlZip.read(in, path -> OoxmlZip.isXmlUnder(path, SLIDE_DIR));
        List<String> slides = new ArrayList<>(parts.keySet());
        // Sorting by number puts slide10 after slide9 instead of after slide1: slide2, slide10,
        // slide1 becomes 1, 2, 10. Collections.sort is stable, so names that both give 0 keep
        // archive order.
        Collections.sort(slides, new Comparator<String>() {
            public int compare(String a, String b) {
                return Integer.compare(OoxmlZip.trailingNumber(a), OoxmlZip.trailingNumber(b));
            }
        });
        // A ZIP with no slide parts is reported here; a stream that is not a ZIP has already
        // failed inside OoxmlZip.
        if (slides.isEmpty()) {
            throw new IOException("这个文件里没有幻灯片，可能不是 .pptx 演示文稿");
        }

        DocText out = new DocText();
        int page = 0;
        boolean titleTaken = false;
        for (String slide : slides) {
            // The page number is the position after sorting, not the number in the file name, so
            // slide1 and slide3 become pages 1 and 2.
            page++;
            List<String> texts = parseSlide(parts.get(slide));
            // The page heading is added even for a slide with no text, so page numbers always
            // match slide positions.
            out.addHeading(2, "第 " + page + " 页");
            for (String t : texts) {
                out.addParagraph(t);
                // titleTaken stays false through slides with no text, so the title comes from the
                // first slide that has a paragraph.
                if (!titleTaken) {
                    out.setTitle(t);
                    titleTaken = true;
                }
            }
        }
        return out;
    }

    /**
     * 流式解析幻灯片字节，返回按段聚合的文本列表。
     */
    public static List<String> parseSlide(byte[] bytes) throws IOException {
        // Both collections are final so the anonymous handler can capture them; out is filled in
        // paragraph order as events arrive.
        final List<String> out = new ArrayList<>();
        final StringBuilder paragraph = new StringBuilder();
        SecureXml.parse(bytes, new DefaultHandler() {
            boolean inText;

            public void startElement(String uri, String local, String qName, Attributes a) {
                String n = DocxReader.strip(qName);
                if (n.equals("t")) {
                    inText = true;
                } else if (n.equals("br")) {
                    // A line break becomes a space, so one paragraph stays on one line.
                    paragraph.append(' ');
                }
            }

            public void characters(char[] ch, int start, int length) {
                if (inText) {
                    // Characters are appended from the parser's array range directly, without
                    // building a String.
                    paragraph.append(ch, start, length);
                }
            }

            public void endElement(String uri, String local, String qName) {
                String n = DocxReader.strip(qName);
                if (n.equals("t")) {
                    inText = false;
                } else if (n.equals("p")) {
                    String text = paragraph.toString().trim();
                    paragraph.setLength(0);
                    if (!text.isEmpty()) {
                        out.add(text);
                    }
                }
            }
        }, "幻灯片");
        return out;
    }
}
