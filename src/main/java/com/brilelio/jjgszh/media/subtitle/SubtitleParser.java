/*
 * Turns subtitle or lyric text into a list of Cue in microseconds. parse unifies line endings,
 * then chooses a single format by looking at the content in a fixed order: ASS markers first, then
 * LRC time tags (only when the text has no "-->"), and otherwise SRT/VTT-style scanning for arrow
 * time lines. All three parsers turn time strings into microseconds through parseClock or
 * fractionToMicros, and each one leaves out cues whose text is blank.
 */
package com.brilelio.jjgszh.media.subtitle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 字幕文件的解析：{@code .srt} | {@code .vtt} | {@code .ass} | {@code .lrc}
 * <p>
 * 产出统一一串 {@link Cue}。
 */
public final class SubtitleParser {

    private SubtitleParser() { }

    /** 识别时间线：兼容 SRT 的逗号和 VTT 的点，也兼容省略小时的写法。 */
    private static final Pattern TIME_LINE = Pattern.compile(
            "^\\s*(\\d{1,2}:)?\\d{1,3}:\\d{1,2}[.,]\\d{1,3}\\s*-->\\s*"
                    + "(\\d{1,2}:)?\\d{1,3}:\\d{1,2}[.,]\\d{1,3}.*$");

    /** LRC 的时间标签，如 {@code [mm:ss.xx]}。 */
    private static final Pattern LRC_TAG =
            Pattern.compile("\\[(\\d{1,3}):(\\d{1,2})([.:]\\d{1,3})?\\]");

    /** ASS 正文里 {@code {...}} 形式的覆盖样式标签。 */
    private static final Pattern ASS_OVERRIDE = Pattern.compile("\\{[^}]*\\}");

    /** LRC 最后一行没有下一行可接，默认显示这么久。 */
    private static final long LRC_TAIL_DURATION_US = 5_000_000L;

    static int compareTimes(long[] a, long[] b) {
        return Long.compare(a[0], b[0]);
    }

    /**
     * Null input gives an empty list. The ASS check comes first because an ASS script can contain
     * bracketed text that would pass the LRC check.
     */
    public static List<Cue> parse(String text) {
        if (text == null) {
            return new ArrayList<>();
        }
        final String clean = text.replace("\r\n", "\n").replace('\r', '\n');
        // Any one ASS marker is enough, even with no Dialogue lines, and in that case the SRT/LRC
        // parsers are never tried.
        if (looksLikeAss(clean)) {
            return parseAss(clean);
        }
        if (looksLikeLrc(clean)) {
            return parseLrc(clean);
        }
        return parseSrtLike(clean);
    }

    private static boolean looksLikeAss(String text) {
        return text.contains("[Script Info]")
                || text.contains("[Events]")
                || text.contains("\nDialogue:")
                || text.startsWith("Dialogue:");
    }

    // ---- SRT / VTT ------------------------------------------------------------

    private static List<Cue> parseSrtLike(String text) {
        final List<Cue> cues = new ArrayList<>();
        final String[] lines = text.split("\n", -1);
        int index = 0;
        // Lines are scanned until a time line is found; cue numbers, WEBVTT headers and NOTE
        // blocks are skipped because they do not match TIME_LINE.
        while (index < lines.length) {
            final String line = lines[index];
            if (!TIME_LINE.matcher(line).matches()) {
                index++;
                continue;
            }
            final int arrow = line.indexOf("-->");
            // parseClock trims its input, so the spaces around the arrow do not matter.
            final long start = parseClock(line.substring(0, arrow));
            // 结束时间后面可能跟着 VTT 的定位信息，砍到空白为止就是时间。
            final String rest = line.substring(arrow + 3).trim();
            final int space = indexOfWhitespace(rest);
            // Only the first token after the arrow is the end time; with no whitespace the whole
            // rest is used.
            final long end = parseClock(space > 0 ? rest.substring(0, space) : rest);

            final StringBuilder body = new StringBuilder();
            index++;
            while (index < lines.length) {
                final String content = lines[index];
                // A blank line ends the cue's text, as in standard SRT blocks.
                if (content.trim().isEmpty()) {
                    break;
                }
                if (TIME_LINE.matcher(content).matches()) {
                    break; // 没有空行分隔，直接挨到下一条的时间线。
                }
                // A line of digits directly followed by a time line is the next cue's number, so
                // it is not appended to this cue's text.
                if (index + 1 < lines.length && isIndexLine(content)
                        && TIME_LINE.matcher(lines[index + 1]).matches()) {
                    break; // 下一条带着序号。
                }
                if (body.length() > 0) {
                    body.append('\n');
                }
                body.append(stripTags(content));
                index++;
            }
            // An end earlier than the start is raised to the start by Cue, so such cues get zero
            // duration instead of being dropped.
            final Cue cue = new Cue(start, end, body.toString().trim());
            if (!cue.isEmpty()) {
                cues.add(cue);
            }
        }
        return cues;
    }

    /**
     * Up to nine digits, with surrounding whitespace ignored, count as a cue number.
     */
    private static boolean isIndexLine(String line) {
        final String trimmed = line.trim();
        if (trimmed.isEmpty() || trimmed.length() > 9) {
            return false;
        }
        for (int i = 0; i < trimmed.length(); i++) {
            if (!Character.isDigit(trimmed.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    private static String stripTags(String line) {
        // 去掉 VTT 的样式标签，如 <b> <i> <c.red>。
        if (line.indexOf('<') < 0) {
            return line;
        }
        // Only tags that start with a letter, optionally after '/', are removed, so text such as
        // "a < b" is kept.
        return line.replaceAll("</?[a-zA-Z][^>]*>", "");
    }

    private static int indexOfWhitespace(String text) {
        for (int i = 0; i < text.length(); i++) {
            if (Character.isWhitespace(text.charAt(i))) {
                return i;
            }
        }
        return -1;
    }

    // ---- ASS / SSA ------------------------------------------------------------

    private static List<Cue> parseAss(String text) {
        final List<Cue> cues = new ArrayList<>();
        // These defaults match the standard Events order (Layer, Start, End, Style, Name, MarginL,
        // MarginR, MarginV, Effect, Text), so Dialogue lines parse even without a Format line.
        int startIdx = 1;
        int endIdx = 2;
        int textIdx = 9;
        int fieldCount = 10;
        boolean hasFormatLine = false;
        for (String line : text.split("\n", -1)) {
            final String trimmed = line.trim();
            // The most recent Format line sets fieldCount; an index keeps its earlier value when
            // that line has no matching name, so a Styles Format line followed by an Events Format
            // line ends with the Events layout.
            if (trimmed.regionMatches(true, 0, "Format:", 0, 7)) {
                final String[] fields = trimmed.substring(7).split(",");
                for (int i = 0; i < fields.length; i++) {
                    final String name = fields[i].trim().toLowerCase(Locale.ROOT);
                    if ("start".equals(name)) {
                        startIdx = i;
                    } else if ("end".equals(name)) {
                        endIdx = i;
                    } else if ("text".equals(name)) {
                        textIdx = i;
                    }
                }
                fieldCount = fields.length;
                hasFormatLine = true;
                continue;
            }
            if (trimmed.regionMatches(true, 0, "Dialogue:", 0, 9)) {
                // 只有正文允许塞逗号，按字段上限切。
                final String[] fields = trimmed.substring(9).split(",", Math.max(fieldCount, textIdx + 1));
                // Lines with too few fields to reach both the text and the end time are skipped.
                if (fields.length <= textIdx || fields.length <= endIdx) {
                    continue;
                }
                // ASS centiseconds pass through fractionToMicros: "0:00:02.50" gives 2 s plus 500
                // ms, or 2,500,000 us.
                final long start = parseClock(fields[startIdx]);
                final long end = parseClock(fields[endIdx]);
                String body = fields[textIdx];
                // Override blocks such as {\i1} are removed first, then \N and \n become line
                // breaks and \h becomes a space.
                body = ASS_OVERRIDE.matcher(body).replaceAll("");
                body = body.replace("\\N", "\n").replace("\\n", "\n").replace("\\h", " ").trim();
                final Cue cue = new Cue(start, end, body);
                if (!cue.isEmpty()) {
                    cues.add(cue);
                }
            }
        }
        return cues.isEmpty() && !hasFormatLine ? new ArrayList<>() : cues;
    }

    // ---- LRC ------------------------------------------------------------------

    private static boolean looksLikeLrc(String text) {
        // Text containing "-->" is left to the SRT/VTT parser even if it also contains bracketed
        // times.
        if (text.contains("-->") || !LRC_TAG.matcher(text).find()) {
            return false;
        }
        return true;
    }

    private static List<Cue> parseLrc(String text) {
        final List<long[]> stamps = new ArrayList<>(); // {时间, 正文下标}
        final List<String> lines = new ArrayList<>();
        for (String raw : text.split("\n", -1)) {
            final Matcher matcher = LRC_TAG.matcher(raw);
            final List<Long> times = new ArrayList<>();
            int end = 0;
            // A line may carry several tags, as in "[00:12.00][01:30.50]Chorus", which gives two
            // times for one lyric; the lyric is whatever follows the last tag's end.
            while (matcher.find()) {
                final long minute = Long.parseLong(matcher.group(1));
                final long second = Long.parseLong(matcher.group(2));
                // Example: [01:05.3] gives 65 s plus 300 ms, or 65,300,000 us.
                times.add(minute * 60L * 1_000_000L + second * 1_000_000L + fractionToMicros(matcher.group(3)));
                end = matcher.end();
            }
            if (times.isEmpty()) {
                continue;
            }
            final String lyric = raw.substring(end).trim();
            // Lines that have only tags, or no tags at all, add no stamp, so the previous lyric
            // stays on screen until the next stamped lyric.
            if (lyric.isEmpty()) {
                continue;
            }
            for (long tick : times) {
                stamps.add(new long[]{tick, lines.size()});
            }
            lines.add(lyric);
        }
        // Repeated lyrics appear out of order, so stamps are sorted by time; the sort is stable,
        // so equal times keep their file order.
        Collections.sort(stamps, (first, second) -> Long.compare(first[0], second[0]));
        final List<Cue> cues = new ArrayList<>();
        for (int i = 0; i < stamps.size(); i++) {
            final long start = stamps.get(i)[0];
            // 每行显示到下一个时间戳为止。
            final long end = i + 1 < stamps.size() ? stamps.get(i + 1)[0] : start + LRC_TAIL_DURATION_US;
            cues.add(new Cue(start, end, lines.get((int) stamps.get(i)[1])));
        }
        return cues;
    }

    // ---- 公共 ------------------------------------------------------------------

    /**
     * 解析 {@code 时:分:秒}、{@code 分:秒}、{@code 秒} 一类的时间戳，解析失败返回 0。
     * 小数部分右补零到三位按毫秒算：{@code .5} 是半秒，{@code .05} 是五十毫秒。
     */
    public static long parseClock(String text) {
        // Null or blank input returns 0, the same as unparsable input.
        if (text == null) {
            return 0;
        }
        final String trimmed = text.trim();
        if (trimmed.isEmpty()) {
            return 0;
        }
        // The last '.' or ',' splits seconds from the fraction: "01:02:03,5" gives clock
        // "01:02:03" and fraction "5".
        final int decimals = lastIndexOfAny(trimmed, '.', ',');
        final String fraction;
        final String clock;
        if (decimals >= 0) {
            fraction = trimmed.substring(decimals + 1);
            clock = trimmed.substring(0, decimals);
        } else {
            fraction = "";
            clock = trimmed;
        }
        long total = 0;
        try {
            // Fields fold from left to right in base 60: "01:02:03" gives (1*60+2)*60+3 = 3723 s,
            // so with ",5" the result is 3,723,500,000 us. An empty field counts as 0.
            for (String part : clock.split(":")) {
                final String digits = part.trim();
                total = total * 60 + Long.parseLong(digits.isEmpty() ? "0" : digits);
            }
        } catch (NumberFormatException e) {
            return 0;
        }
        return total * 1_000_000L + fractionToMicros(fraction);
    }

    /**
     * Accepts a fraction with or without its leading '.' or ':' separator, since LRC tags pass it
     * with the separator and parseClock passes it without.
     */
    private static long fractionToMicros(String fraction) {
        if (fraction == null) {
            return 0;
        }
        String digits = fraction;
        if (!digits.isEmpty() && (digits.charAt(0) == '.' || digits.charAt(0) == ':')) {
            digits = digits.substring(1);
        }
        if (digits.isEmpty()) {
            return 0;
        }
        // 只取前三位，按毫秒算。
        final StringBuilder padded = new StringBuilder(digits);
        while (padded.length() < 3) {
            padded.append('0');
        }
        try {
            // Digits after the third are ignored: "12345" gives 123 ms, or 123,000 us; a non-digit
            // among the first three gives 0.
            return Long.parseLong(padded.substring(0, 3)) * 1000L;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Returns -1 only when neither character occurs, because lastIndexOf gives -1 for a missing
     * character.
     */
    private static int lastIndexOfAny(String text, char first, char second) {
        return Math.max(text.lastIndexOf(first), text.lastIndexOf(second));
    }
}
