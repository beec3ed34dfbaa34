package com.brilelio.pdf.convert;

import static org.junit.Assert.assertEquals;

import com.brilelio.convert.ConvertCatalog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Which converters a shared batch is offered. */
public class ImportOptionsTest {

    private static List<String> modes(List<String> names, List<String> mimes) {
        List<String> modes = new ArrayList<>();
        for (ConvertCatalog.Entry e : ImportOptions.forFiles(names, mimes)) modes.add(e.mode);
        return modes;
    }

    @Test
    public void choicesFollowKindAndCount() {
        // One GIF may be split into frames; several images are stitched or animated instead.
        assertEquals(Arrays.asList("image", "img2pdf", "imgcompress", "imgresize", "gif2img"),
                modes(List.of("anim.gif"), List.of("image/gif")));
        assertEquals(Arrays.asList("image", "img2pdf", "imgcompress", "imgresize", "stitch", "img2gif"),
                modes(List.of("a.gif", "b.png"), List.of("image/gif", "image/png")));
        // Several PDFs are only merged; a single document gets its own tools.
        assertEquals(List.of("pdfmerge"), modes(List.of("a.pdf", "b.pdf"), List.of("", "")));
        assertEquals(List.of("doc2pdf", "doc2text"), modes(List.of("a.docx"), List.of("application/octet-stream")));
        // The extension wins over the type; the type decides when there is no known extension.
        assertEquals(List.of("audiomerge"), modes(List.of("a.mp3", "b"), List.of("image/png", "audio/mpeg")));
        // Mixed, unknown or multiple documents give nothing.
        assertEquals(List.of(), modes(List.of("a.png", "b.pdf"), List.of("image/png", "application/pdf")));
        assertEquals(List.of(), modes(List.of("a.zip"), List.of("application/zip")));
        assertEquals(List.of(), modes(List.of("a.srt", "b.srt"), List.of("", "")));
    }
}
