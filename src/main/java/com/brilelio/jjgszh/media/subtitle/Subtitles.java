/*
 * Converts subtitle text between formats by parsing it into cues with SubtitleParser and rendering
 * them with SubtitleWriter, and builds a one-line summary of a cue list. The FORMAT_ constants are
 * the exact strings SubtitleWriter switches on.
 */
package com.brilelio.jjgszh.media.subtitle;

import java.util.List;

public final class Subtitles {

    public static final String FORMAT_SRT = "srt";
    public static final String FORMAT_VTT = "vtt";
    public static final String FORMAT_LRC = "lrc";
    public static final String FORMAT_TXT = "txt";

    private Subtitles() {
    }

    public static String convert(String content, String targetFormat) {
        List<Cue> cues = SubtitleParser.parse(content);
        return SubtitleWriter.write(cues, targetFormat);
    }

    public static String extensionOf(String format) {
        // The format key doubles as the file extension, unchanged.
        return format;
    }

    public static String summarize(List<Cue> cues) {
        if (cues.isEmpty()) {
            return "未解析到任何内容";
        }
        // Coverage is taken from the last cue in list order. substring(0, 8) keeps HH:MM:SS and
        // drops the milliseconds.
        long lastEnd = cues.get(cues.size() - 1).endUs;
        return "共 " + cues.size() + " 条，覆盖到 "
                + SubtitleWriter.clock(lastEnd, '.').substring(0, 8);
    }
}
