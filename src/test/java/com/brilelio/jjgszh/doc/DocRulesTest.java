package com.brilelio.jjgszh.doc;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Parsing rules: the Markdown source forms MarkdownReader accepts; TextNormalizer. */
public class DocRulesTest {

    static String dump(DocText doc) {
        StringBuilder sb = new StringBuilder("title=").append(doc.title()).append('\n');
        for (DocText.Block b : doc.blocks()) {
            sb.append(b.type).append('/').append(b.level).append(':').append(b.text).append(b.cells).append('\n');
        }
        return sb.toString();
    }

    @Test
    public void markdownSourceForms() {
        DocText doc = MarkdownReader.read("Some *text*\r\nwrapped\r\n\r\n1. one\r\n* two\r\n\t+ three\r\n"
                + "|x|y|\r\n|:-|-:|\r\n***\r\n~~~java\r\ncode\r\n~~~\r\n#tag\r\n");
        assertEquals("title=\n"
                + "1/0:Some *text*\nwrapped[]\n"
                + "2/0:one[]\n2/0:two[]\n2/1:three[]\n"
                + "3/0:[x, y]\n5/0:[]\n4/0:code[]\n1/0:#tag[]\n", dump(doc));
        assertEquals(0, MarkdownReader.read("").blocks().size());
    }

    @Test
    public void normalizeCleansPdfText() {
        assertEquals("a\nb\nc d e\n\nf\tg\nh",
                TextNormalizer.normalize("a\r\nb\rc\u00A0d\u3000e\n\f\u0000f\tg\u2028\u200Bh\u0007"));
    }
}
