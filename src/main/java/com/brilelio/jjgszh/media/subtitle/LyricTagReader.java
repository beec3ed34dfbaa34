/*
 * Extracts embedded lyrics from a media byte stream by looking at its first ten bytes: an "ID3"
 * prefix sends the stream to the ID3v2 frame walker, which looks for USLT or SYLT frames, and
 * anything else is walked as MP4 boxes down through moov, udta, meta and ilst to a ©lyr atom. SYLT
 * frames become cues directly, while plain text from USLT or ©lyr goes through fromText, so text
 * that happens to carry timestamps still yields cues via SubtitleParser. CountingStream tracks how
 * many bytes have been consumed so the MP4 walk can stop at MAX_SKIP, and its rewind must be
 * paired with each PushbackInputStream.unread to keep that count right. Size and length checks
 * that fail return the shared EMPTY result instead of throwing.
 */
package com.brilelio.jjgszh.media.subtitle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * 从媒体文件里读出内嵌的歌词标签。
 * <p>
 * 支持两处：MP3 的 ID3v2 帧（{@code USLT}/{@code SYLT}），以及 M4A/MP4 的 {@code ©lyr} 原子。
 */
public final class LyricTagReader {

    private LyricTagReader() { }

    /** 读取结果：带时间轴的字幕，以及纯文本歌词。 */
    public static final class Result {

        /** 能拿到的时间轴，拿不到时为空列表。 */
        public final List<Cue> cues;

        /** 纯文本歌词，没有时间信息。 */
        public final String plainText;

        /** 来源说明。 */
        public final String source;

        /**
         * cues is stored as given, and isEmpty/isTimed read it, so callers must pass a non-null
         * list.
         */
        public Result(List<Cue> cues, String plainText, String source) {
            this.cues = cues;
            this.plainText = plainText == null ? "" : plainText;
            this.source = source;
        }

        /**
         * A result counts as empty only when it has no cues and its plain text is blank after
         * trimming.
         */
        public boolean isEmpty() {
            return cues.isEmpty() && plainText.trim().isEmpty();
        }

        public boolean isTimed() {
            return !cues.isEmpty();
        }
    }

    /**
     * Shared by every "nothing found" path, so a caller can get the same instance from several
     * calls.
     */
    private static final Result EMPTY =
            new Result(new ArrayList<>(), "", "");

    /** MP4 歌词原子允许的最大体积。 */
    private static final int MAX_PAYLOAD = 4 * 1024 * 1024;

    /** 在容器里找歌词最多看多少字节。 */
    private static final long MAX_SKIP = 512L * 1024 * 1024;

    /** MP4 里的 {@code ©lyr}。 */
    private static final byte[] ATOM_LYRICS = {
            (byte) 0xA9, 'l', 'y', 'r'
    };

    // ---- 入口 ----------------------------------------------------------------

    /**
     * 看头几个字节是哪种容器，分派过去。
     *
     * <ul>
     *   <li>{@code ID3}——MP3</li>
     *   <li>别的——按 MP4 容器往下翻</li>
     * </ul>
     */
    public static Result read(InputStream input) throws IOException {
        // The pushback capacity of 16 is larger than the 10-byte head, so the unread below always
        // fits.
        final PushbackInputStream pushback = new PushbackInputStream(input, 16);
        final CountingStream in = new CountingStream(pushback);
        final byte[] head = new byte[10];
        // A stream shorter than ten bytes cannot hold an ID3 header or a box header, so it yields
        // EMPTY.
        if (!in.readFully(head, 0, head.length)) {
            return EMPTY;
        }
        if (head[0] == 'I' && head[1] == 'D' && head[2] == '3') {
            return readId3(in, head);
        }
        // 不是 ID3：把读过的头几个字节退回去，计数也退回去，再按 MP4 的盒子从头往下翻。
        pushback.unread(head, 0, head.length);
        // readFully will count these ten bytes again when they are re-read, so without this rewind
        // every MP4 offset, and the MAX_SKIP check, would be off by ten.
        in.rewind(head.length);
        return readMp4(in);
    }

    // ---- ID3v2（MP3）----------------------------------------------------------

    private static Result readId3(CountingStream in, byte[] header) throws IOException {
        // ID3v2 header layout: "ID3", major version, revision, flags byte, then a four-byte
        // sync-safe tag size that excludes these ten bytes.
        final int versionMajor = header[3] & 0xFF;
        final int flags = header[5] & 0xFF;
        final int tagSize = syncSafe(header, 6);
        // Sizes above 16 MiB are rejected before allocating the tag buffer.
        if (tagSize <= 0 || tagSize > 16 * 1024 * 1024) {
            return EMPTY;
        }
        final byte[] tag = new byte[tagSize];
        if (!in.readFully(tag, 0, tagSize)) {
            return EMPTY;
        }
        // 整个标签被反同步过：每个 0xFF 后面塞了一个 0x00，要先还原。
        final byte[] data = (flags & 0x80) != 0 ? deUnsynchronise(tag) : tag;
        int offset = 0;
        // 扩展头，直接跳过。
        if (versionMajor >= 3 && (flags & 0x40) != 0) {
            if (data.length < 4) {
                return EMPTY;
            }
            // A v4 extended-header size is sync-safe and includes its own four size bytes; a v3
            // size is a plain big-endian int that excludes them, hence the +4.
            final int extSize = versionMajor == 4 ? syncSafe(data, 0) : beInt(data, 0) + 4;
            // Clamping keeps a corrupt extended-header size from moving offset outside the tag; a
            // size past the end simply leaves no frames to read.
            offset = Math.max(0, Math.min(data.length, extSize));
        }
        // ID3v2.2 的帧头是 6 字节、三字符 ID；之后的版本是 10 字节、四字符 ID。
        final boolean legacy = versionMajor == 2;
        final int headerSize = legacy ? 6 : 10;
        // Each pass reads one frame header, then its body; the loop ends at padding, at a frame
        // whose declared size does not fit, or when no full header remains.
        while (offset + headerSize <= data.length) {
            final String id = new String(data, offset, legacy ? 3 : 4, StandardCharsets.ISO_8859_1);
            // A zero first byte cannot start a valid frame ID, so it is taken as the start of the
            // padding area.
            if (id.charAt(0) == 0) {
                break; // 填充，没帧了。
            }
            final int size;
            if (legacy) {
                // v2.2 frame sizes are three-byte big-endian integers; for example bytes 00 01 00
                // give 256.
                size = ((data[offset + 3] & 0xFF) << 16)
                        | ((data[offset + 4] & 0xFF) << 8)
                        | (data[offset + 5] & 0xFF);
                offset += 6;
            } else if (versionMajor == 4) {
                size = syncSafe(data, offset + 4);
                offset += 10;
            } else {
                size = beInt(data, offset + 4);
                offset += 10;
            }
            // The size is checked against the bytes left after the header, so the parsers below
            // never read past data.
            if (size <= 0 || size > data.length - offset) {
                break;
            }
            // The first USLT or SYLT frame that yields something non-empty wins; an empty one does
            // not stop the search, so later frames are still tried.
            if ("USLT".equals(id) || "ULT".equals(id)) {
                final Result found = parseUslt(data, offset, size);
                if (!found.isEmpty()) {
                    return found;
                }
            } else if ("SYLT".equals(id) || "SLT".equals(id)) {
                final Result found = parseSylt(data, offset, size);
                if (!found.isEmpty()) {
                    return found;
                }
            }
            offset += size;
        }
        return EMPTY;
    }

    /** {@code USLT}：非同步歌词，一整坨纯文本。 */
    private static Result parseUslt(byte[] data, int offset, int size) {
        // The frame needs encoding (1) plus language (3) plus at least one more byte.
        if (size < 5) {
            return EMPTY;
        }
        final int encoding = data[offset] & 0xFF;
        int pos = offset + 4; // 编码一字节 + 三字节语言
        final int end = offset + size;
        // The descriptor is skipped with the same encoding as the lyrics because both share the
        // frame's encoding byte; if no terminator is found, pos becomes end.
        pos = skipTerminated(data, pos, end, encoding); // 内容描述符
        if (pos >= end) {
            return EMPTY;
        }
        return fromText(decodeText(data, pos, end - pos, encoding), "USLT 歌词标签");
    }

    /** {@code SYLT}：带时间戳的同步歌词。 */
    private static Result parseSylt(byte[] data, int offset, int size) {
        // SYLT layout: encoding (1), language (3), timestamp format (1), content type (1),
        // descriptor, then repeated text+terminator+4-byte time entries.
        if (size < 7) {
            return EMPTY;
        }
        final int encoding = data[offset] & 0xFF;
        // Format 2 means times are in milliseconds; any other format (such as MPEG frames) gives
        // EMPTY.
        final int timestampFormat = data[offset + 4] & 0xFF;
        // 只认时间戳格式 2（毫秒）。
        if (timestampFormat != 2) {
            return EMPTY;
        }
        final int end = offset + size;
        int pos = offset + 6;
        pos = skipTerminated(data, pos, end, encoding); // 内容描述符
        final ArrayList<Cue> cues = new ArrayList<>();
        final ArrayList<String> texts = new ArrayList<>();
        final ArrayList<Long> times = new ArrayList<>();
        while (pos < end) {
            // An entry whose text has no terminator ends the list, since its time cannot be
            // located.
            final int textEnd = findTerminator(data, pos, end, encoding);
            if (textEnd < 0) {
                break;
            }
            final String text = decodeText(data, pos, textEnd - pos, encoding);
            pos = textEnd + terminatorSize(encoding);
            // A text without a full four-byte timestamp after it is dropped, and parsing stops
            // there.
            if (pos + 4 > end) {
                break;
            }
            // The mask reads the timestamp as unsigned, so a high bit set does not turn it
            // negative.
            final long time = beInt(data, pos) & 0xFFFFFFFFL;
            pos += 4;
            texts.add(text);
            times.add(time);
        }
        if (texts.isEmpty()) {
            return EMPTY;
        }
        // 空行跳过；每行显示到下一行开始，最后一行给五秒。
        for (int i = 0; i < texts.size(); i++) {
            // Embedded line breaks are removed because each SYLT entry is shown as a single line.
            final String line = texts.get(i).replace("\n", "").replace("\r", "").trim();
            if (line.isEmpty()) {
                continue;
            }
            // Milliseconds become microseconds: entries at 1000 ms and 4500 ms give a cue from
            // 1,000,000 to 4,500,000 us. A blank entry produces no cue, but its time still ends
            // the cue before it, so blank entries work as clear points.
            final long start = times.get(i) * 1000L;
            final long stop = i + 1 < times.size()
                    ? times.get(i + 1) * 1000L
                    : start + 5_000_000L;
            cues.add(new Cue(start, stop, line));
        }
        if (cues.isEmpty()) {
            return EMPTY;
        }
        // The plain text is rebuilt from the kept cues, one line each, so plainText and cues
        // always match.
        final StringBuilder plain = new StringBuilder();
        for (Cue cue : cues) {
            plain.append(cue.text).append('\n');
        }
        return new Result(cues, plain.toString(), "SYLT 同步歌词标签");
    }

    /**
     * Sync-safe integers use 7 bits per byte (28 bits total); bytes 00 00 02 01 decode to (2 << 7)
     * | 1 = 257.
     */
    private static int syncSafe(byte[] data, int offset) {
        return ((data[offset] & 0x7F) << 21)
                | ((data[offset + 1] & 0x7F) << 14)
                | ((data[offset + 2] & 0x7F) << 7)
                | (data[offset + 3] & 0x7F);
    }

    /**
     * Removes each 0x00 that directly follows 0xFF, undoing ID3 unsynchronisation: FF 00 E0
     * becomes FF E0, while a lone FF at the end is kept.
     */
    private static byte[] deUnsynchronise(byte[] data) {
        final ByteArrayOutputStream out =
                new ByteArrayOutputStream(data.length);
        for (int i = 0; i < data.length; i++) {
            out.write(data[i]);
            if ((data[i] & 0xFF) == 0xFF && i + 1 < data.length && data[i + 1] == 0) {
                i++;
            }
        }
        return out.toByteArray();
    }

    // ---- 文本 ------------------------------------------------------------------

    private static String decodeText(byte[] data, int offset, int length, int encoding) {
        // Zero or negative lengths give an empty string, which also covers an empty lyric body.
        if (length <= 0) {
            return "";
        }
        switch (encoding) {
            // Encoding 1 is UTF-16 with an optional BOM: FE FF selects big-endian and FF FE
            // little-endian, and the BOM bytes are dropped from the decoded range.
            case 1: {
                // UTF-16，按 BOM 判断字节序。
                Charset charset = StandardCharsets.UTF_16LE; // 没 BOM 就按这个
                int from = offset;
                int count = length;
                if (length >= 2) {
                    final int b0 = data[offset] & 0xFF;
                    final int b1 = data[offset + 1] & 0xFF;
                    if (b0 == 0xFE && b1 == 0xFF) {
                        charset = StandardCharsets.UTF_16BE;
                        from = offset + 2;
                        count = length - 2;
                    } else if (b0 == 0xFF && b1 == 0xFE) {
                        charset = StandardCharsets.UTF_16LE;
                        from = offset + 2;
                        count = length - 2;
                    }
                }
                return new String(data, from, count, charset);
            }
            // Encoding 2 is UTF-16BE with no BOM, and 3 is UTF-8, matching the ID3v2.4 encoding
            // byte values.
            case 2:
                return new String(data, offset, length, StandardCharsets.UTF_16BE);
            case 3:
                return new String(data, offset, length, StandardCharsets.UTF_8);
            default:
                // Encoding 0 and any unknown value are decoded from a copy of the exact range by
                // TextDecoder.
                final byte[] raw = new byte[length];
                System.arraycopy(data, offset, raw, 0, length);
                return TextDecoder.decode(raw); // 其余编码交给 TextDecoder 判断。
        }
    }

    /**
     * UTF-16 encodings (1 and 2) end strings with two zero bytes; the others use one.
     */
    private static int terminatorSize(int encoding) {
        return encoding == 1 || encoding == 2 ? 2 : 1;
    }

    private static int findTerminator(byte[] data, int from, int end, int encoding) {
        final int step = terminatorSize(encoding);
        int pos = from;
        // For UTF-16 the scan moves two bytes at a time from from, so a zero high or low byte
        // inside a character is not mistaken for a terminator; a single trailing byte that does
        // not make a full pair is not checked.
        while (pos + step <= end) {
            if (data[pos] == 0 && (step == 1 || data[pos + 1] == 0)) {
                return pos;
            }
            pos += step;
        }
        return -1;
    }

    private static int skipTerminated(byte[] data, int from, int end, int encoding) {
        final int pos = findTerminator(data, from, end, encoding);
        // When no terminator is found, the caller sees end and treats the rest of the frame as
        // used up.
        return pos < 0 ? end : pos + terminatorSize(encoding);
    }

    /**
     * The result is signed; callers that need values of 2^31 or more mask it with 0xFFFFFFFFL.
     */
    private static int beInt(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 24)
                | ((data[offset + 1] & 0xFF) << 16)
                | ((data[offset + 2] & 0xFF) << 8)
                | (data[offset + 3] & 0xFF);
    }

    // ---- MP4 的 ©lyr --------------------------------------------------------------

    private static Result readMp4(CountingStream in) throws IOException {
        // The scan stops once more than MAX_SKIP bytes have been consumed, so a large file with no
        // lyrics is not read to the end.
        while (in.count() <= MAX_SKIP) {
            final byte[] header = new byte[8];
            if (!in.readFully(header, 0, header.length)) {
                return EMPTY;
            }
            // Box header: a four-byte unsigned size that includes the header itself, then a
            // four-character type.
            long size = beInt(header, 0) & 0xFFFFFFFFL;
            final String type = new String(header, 4, 4, StandardCharsets.ISO_8859_1);
            long headerSize = 8;
            // Size 1 means the real size follows as a 64-bit big-endian value, so the header grows
            // to 16 bytes.
            if (size == 1) {
                final byte[] ext = new byte[8];
                if (!in.readFully(ext, 0, ext.length)) {
                    return EMPTY;
                }
                size = beLong(ext, 0);
                headerSize = 16;
            } else if (size == 0) {
                return EMPTY; // 盒子延伸到文件尾，不再往下找。
            }
            // A size smaller than its own header is malformed, and would also make the skip or
            // body length negative.
            if (size < headerSize) {
                return EMPTY;
            }
            // For container boxes only the header is consumed, so the next loop pass reads their
            // first child; the walk therefore descends moov, udta, meta and ilst in file order
            // without tracking where each one ends.
            if ("moov".equals(type) || "udta".equals(type) || "ilst".equals(type)) {
                continue; // 往里钻，歌词原子就在这串盒子里面。
            }
            // meta has four version/flags bytes before its children, which must be consumed so the
            // next read lands on a child header.
            if ("meta".equals(type)) {
                // meta 是个 version/flags 盒，先吃掉四字节再往里进。
                if (!in.skipFully(4)) {
                    return EMPTY;
                }
                continue;
            }
            // The type is compared as raw bytes because the leading 0xA9 of ©lyr is not ASCII.
            if (matches(header, 4, ATOM_LYRICS)) {
                return readLyricsAtom(in, size - headerSize);
            }
            // Any other box is skipped whole, body included, to reach its next sibling.
            if (!in.skipFully(size - headerSize)) {
                return EMPTY;
            }
        }
        return EMPTY;
    }

    /** {@code ©lyr} 原子里，歌词包在一个 {@code data} 盒子里。 */
    private static Result readLyricsAtom(CountingStream in, long bodySize) throws IOException {
        // The body must hold at least a data-box header (8), type code (4) and locale (4); the
        // MAX_PAYLOAD cap also keeps the int cast below lossless.
        if (bodySize < 16 || bodySize > MAX_PAYLOAD) {
            return EMPTY;
        }
        final int length = (int) bodySize;
        final byte[] body = new byte[length];
        if (!in.readFully(body, 0, length)) {
            return EMPTY;
        }
        if (length < 16) {
            return EMPTY;
        }
        // Bytes 4 to 7 of the body are the inner box's type; bytes 0 to 3, its size, are not
        // checked, and everything after byte 16 is decoded as the lyric text.
        if (!"data".equals(new String(body, 4, 4, StandardCharsets.ISO_8859_1))) {
            return EMPTY;
        }
        // data 盒：8 字节头，4 字节类型码，4 字节语言。歌词是 UTF-8。
        return fromText(new String(body, 16, length - 16, StandardCharsets.UTF_8), "©lyr 歌词原子");
    }

    /**
     * Returns false rather than throwing when the pattern would run past the array.
     */
    private static boolean matches(byte[] data, int offset, byte[] pattern) {
        if (offset + pattern.length > data.length) {
            return false;
        }
        for (int i = 0; i < pattern.length; i++) {
            if (data[offset + i] != pattern[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads eight bytes big-endian into a long; a value with the top bit set comes out negative
     * and is then rejected by the size check in readMp4.
     */
    private static long beLong(byte[] data, int offset) {
        long value = 0;
        for (int i = 0; i < 8; i++) {
            value = (value << 8) | (data[offset + i] & 0xFF);
        }
        return value;
    }

    /**
     * Blank or null text gives EMPTY; otherwise line endings are unified and the text is kept in
     * plainText even when it yields no cues.
     */
    private static Result fromText(String text, String source) {
        if (text == null || text.trim().isEmpty()) {
            return EMPTY;
        }
        // 统一换行符。
        final String clean = text.replace("\r\n", "\n").replace('\r', '\n');
        // Lyrics stored as LRC or SRT text inside a plain tag still get timed cues here; text
        // without timestamps yields an empty cue list.
        final List<Cue> cues = SubtitleParser.parse(clean);
        return new Result(cues, clean, source);
    }

    // ---- 容器里的定位 -------------------------------------------------------------

    /** 一边读一边记账移动过多少字节。 */
    public static final class CountingStream {

        private final InputStream delegate;
        /**
         * Bytes consumed so far through readFully and skipFully, less any rewind; reads made
         * directly on the delegate are not counted.
         */
        private long count;

        public CountingStream(InputStream delegate) {
            this.delegate = delegate;
        }

        public long count() {
            return count;
        }

        /**
         * 把计数退回 {@code bytes} 字节，配合 {@code PushbackInputStream.unread} 使用。
         */
        public void rewind(long bytes) {
            // The count is not checked here, so a rewind without a matching unread makes later
            // offsets too small.
            count -= bytes;
        }

        /**
         * Loops because a single read may return fewer bytes than asked; on EOF it returns false
         * and leaves the count unchanged even if part of the buffer was filled.
         */
        public boolean readFully(byte[] buffer, int offset, int length) throws IOException {
            int done = 0;
            while (done < length) {
                final int read = delegate.read(buffer, offset + done, length - done);
                if (read < 0) {
                    return false;
                }
                done += read;
            }
            count += length;
            return true;
        }

        /**
         * Returns false when the stream ends first; the count still moves by the bytes actually
         * passed, and zero or negative requests return true at once.
         */
        public boolean skipFully(long bytes) throws IOException {
            long remaining = bytes;
            byte[] scratch = null;
            while (remaining > 0) {
                // skip may return 0 without being at EOF, so a 0 falls through to reading into the
                // scratch buffer, which is how EOF is detected.
                final long skipped = delegate.skip(remaining);
                if (skipped > 0) {
                    remaining -= skipped;
                    continue;
                }
                // skip 不动了，只能硬读着跳。
                if (scratch == null) {
                    scratch = new byte[8192];
                }
                final int toRead = (int) Math.min(scratch.length, remaining);
                final int read = delegate.read(scratch, 0, toRead);
                if (read < 0) {
                    count += bytes - remaining;
                    return false;
                }
                remaining -= read;
            }
            count += bytes;
            return true;
        }
    }
}
