/*
 * Checks subtitle conversion and tag lyric extraction through the same decode, parse and write
 * calls that MediaConvertActivity makes. The convert helper chains TextDecoder, SubtitleParser and
 * SubtitleWriter over raw file bytes. The mp3 and frame helpers build a minimal ID3v2.3 file in
 * memory, so that LyricTagReader can be tested without a real audio file.
 */
package com.brilelio.jjgszh.media.subtitle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** subconvert and lyricextract through the calls MediaConvertActivity makes. */
public class SubtitleModesTest {

    private static String convert(byte[] file, String format) throws IOException {
        // The bytes go through TextDecoder first, so the charset has to be worked out from the
        // bytes alone; the SRT test depends on that with GB18030 input.
        return SubtitleWriter.write(SubtitleParser.parse(TextDecoder.decode(new ByteArrayInputStream(file))), format);
    }

    @Test
    public void srtToVtt() throws Exception {
        String srt = "1\r\n00:00:01,000 --> 00:00:02,500\r\n\u4f60\u597d\r\n\r\n"
                + "2\r\n00:00:03,000 --> 00:00:04,000\r\n\u7b2c\u4e8c\u884c\r\nline two\r\n";
        // The expected WebVTT has its header, dots instead of commas in times, no cue numbers, and
        // LF line ends even though the input used CRLF.
        assertEquals("WEBVTT\n\n00:00:01.000 --> 00:00:02.500\n\u4f60\u597d\n\n"
                        + "00:00:03.000 --> 00:00:04.000\n\u7b2c\u4e8c\u884c\nline two\n\n",
                convert(srt.getBytes(Charset.forName("GB18030")), "vtt"));
    }

    @Test
    public void assToSrt() throws Exception {
        String ass = "[Script Info]\nTitle: t\n\n[Events]\n"
                + "Format: Layer, Start, End, Style, Name, MarginL, MarginR, MarginV, Effect, Text\n"
                + "Dialogue: 0,0:00:01.50,0:00:03.00,Default,,0,0,0,,{\\b1}Hi, there\\Nsecond\n"
                + "Dialogue: 0,0:01:00.00,0:01:02.25,Default,,0,0,0,,Bye\n";
        // ASS centiseconds become milliseconds (1.50 becomes 1,500), the {\b1} override tag is
        // dropped, \N becomes a line break, and the comma inside the text stays because Text is
        // the last field.
        assertEquals("1\n00:00:01,500 --> 00:00:03,000\nHi, there\nsecond\n\n"
                        + "2\n00:01:00,000 --> 00:01:02,250\nBye\n\n",
                convert(ass.getBytes(StandardCharsets.UTF_8), "srt"));
    }

    /** An ID3v2.3 tag holding the given frames, followed by a few MPEG frame header bytes. */
    private static byte[] mp3(byte[]... frames) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] f : frames) body.write(f);
        int size = body.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The ID3v2 header is "ID3", version 3.0, no flags, then the tag size as four synchsafe
        // bytes of 7 bits each; for example 300 bytes is written as 0, 0, 2, 44, since 2 × 128 +
        // 44 = 300.
        out.write(new byte[]{'I', 'D', '3', 3, 0, 0,
                (byte) (size >> 21 & 0x7F), (byte) (size >> 14 & 0x7F), (byte) (size >> 7 & 0x7F), (byte) (size & 0x7F)});
        body.writeTo(out);
        // A few MPEG frame header bytes follow the tag, so the reader finds audio right after the
        // tag ends.
        out.write(new byte[]{(byte) 0xFF, (byte) 0xFB, (byte) 0x90, 0x64, 0, 0, 0, 0});
        return out.toByteArray();
    }

    private static byte[] frame(String id, byte[] data) {
        // An ID3v2.3 frame header is a 4-byte id, a 4-byte plain big-endian size (not synchsafe in
        // this version) and 2 flag bytes, left as zero here.
        byte[] f = new byte[10 + data.length];
        System.arraycopy(id.getBytes(StandardCharsets.ISO_8859_1), 0, f, 0, 4);
        f[4] = (byte) (data.length >>> 24);
        f[5] = (byte) (data.length >>> 16);
        f[6] = (byte) (data.length >>> 8);
        f[7] = (byte) data.length;
        System.arraycopy(data, 0, f, 10, data.length);
        return f;
    }

    @Test
    public void lyricextractFromUsltAndRejectWithoutLyrics() throws Exception {
        ByteArrayOutputStream uslt = new ByteArrayOutputStream();
        uslt.write(new byte[]{3, 'e', 'n', 'g', 0}); // UTF-8, language, empty descriptor
        uslt.write("[00:01.00]\u6b4c\u8bcd\u4e00\n[00:03.50]Line two".getBytes(StandardCharsets.UTF_8));
        LyricTagReader.Result lyric = LyricTagReader.read(new ByteArrayInputStream(
                mp3(frame("TIT2", new byte[]{0, 'S', 'o', 'n', 'g'}), frame("USLT", uslt.toByteArray()))));
        // The lyrics count as timed because every line starts with a [mm:ss.xx] stamp.
        assertTrue(lyric.isTimed());
        assertEquals("[00:01.00]\u6b4c\u8bcd\u4e00\n[00:03.50]Line two\n", SubtitleWriter.write(lyric.cues, "lrc"));
        // The plain text output drops the stamps and keeps one line per cue.
        assertEquals("\u6b4c\u8bcd\u4e00\nLine two\n", SubtitleWriter.write(lyric.cues, "txt"));

        LyricTagReader.Result none = LyricTagReader.read(new ByteArrayInputStream(
                mp3(frame("TIT2", new byte[]{0, 'S', 'o', 'n', 'g'}))));
        // A tag with a title but no USLT frame gives an empty result.
        assertTrue(none.isEmpty());
    }
}
