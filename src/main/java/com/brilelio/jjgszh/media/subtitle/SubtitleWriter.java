/*
 * Turns a list of cues into subtitle text in one of four formats, chosen by a format string. Any
 * value that matches none of the known formats falls back to SRT. Each writer walks the cues in
 * list order and appends them to a StringBuilder. The public helpers clock and lrcStamp turn
 * microsecond timestamps into text stamps, and Subtitles also uses clock.
 */
package com.brilelio.jjgszh.media.subtitle;

import java.util.List;
import java.util.Locale;

public final class SubtitleWriter {

    private SubtitleWriter() {
    }

    public static String write(List<Cue> cues, String format) {
        switch (format) {
            case Subtitles.FORMAT_VTT:
                return writeVtt(cues);
            case Subtitles.FORMAT_LRC:
                return writeLrc(cues);
            case Subtitles.FORMAT_TXT:
                return writeTxt(cues);
            case Subtitles.FORMAT_SRT:
            default:
                return writeSrt(cues);
        }
    }

    private static String writeSrt(List<Cue> cues) {
        StringBuilder sb = new StringBuilder();
        int idx = 1;
        for (Cue cue : cues) {
            // Cues are numbered from 1 in list order, not from any index stored on the cue, and
            // every block ends with a blank line.
            sb.append(idx++)
                    .append('\n')
                    .append(clock(cue.startUs, ','))
                    .append(" --> ")
                    .append(clock(cue.endUs, ','))
                    .append('\n')
                    .append(cue.text)
                    .append("\n\n");
        }
        return sb.toString();
    }

    private static String writeVtt(List<Cue> cues) {
        StringBuilder sb = new StringBuilder("WEBVTT\n\n");
        for (Cue cue : cues) {
            sb.append(clock(cue.startUs, '.'))
                    .append(" --> ")
                    .append(clock(cue.endUs, '.'))
                    .append('\n')
                    .append(cue.text)
                    .append("\n\n");
        }
        return sb.toString();
    }

    private static String writeLrc(List<Cue> cues) {
        StringBuilder sb = new StringBuilder();
        for (Cue cue : cues) {
            // LRC keeps only the start time. Newlines in the text become spaces so that each cue
            // stays on one stamped line.
            sb.append(lrcStamp(cue.startUs))
                    .append(cue.text.replace('\n', ' '))
                    .append('\n');
        }
        return sb.toString();
    }

    private static String writeTxt(List<Cue> cues) {
        StringBuilder sb = new StringBuilder();
        for (Cue cue : cues) {
            sb.append(cue.text).append('\n');
        }
        return sb.toString();
    }

    /**
     * Truncates to whole milliseconds and never wraps hours. For example, 3,723,456,789 us gives
     * 3,723,456 ms, which prints as 01:02:03,456 with ','. Past 99 hours the hour field simply
     * grows wider.
     */
    public static String clock(long timeUs, char fractionSeparator) {
        long totalMs = timeUs / 1000;
        long hours = totalMs / 3_600_000;
        long minutes = (totalMs / 60_000) % 60;
        long seconds = (totalMs / 1000) % 60;
        long millis = totalMs % 1000;
        return String.format(Locale.US, "%02d:%02d:%02d%c%03d",
                hours, minutes, seconds, fractionSeparator, millis);
    }

    /**
     * Minutes are not wrapped into hours, and centiseconds are truncated rather than rounded. For
     * example, 3,723,456,789 us gives 3,723,456 ms, which prints as [62:03.45].
     */
    public static String lrcStamp(long timeUs) {
        long totalMs = timeUs / 1000;
        long minutes = totalMs / 60_000;
        long seconds = (totalMs / 1000) % 60;
        long centis = (totalMs % 1000) / 10;
        return String.format(Locale.US, "[%02d:%02d.%02d]", minutes, seconds, centis);
    }
}
