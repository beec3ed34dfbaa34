/*
 * Turns subtitle bytes into a String by choosing a charset in a fixed order. A byte order mark
 * wins first, then strict UTF-8, then GB18030, and finally ISO-8859-1. The stream variant buffers
 * the whole input in memory under a size cap, then uses the same byte-array path.
 */
package com.brilelio.jjgszh.media.subtitle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

public final class TextDecoder {

    /**
     * 16 MiB, that is 16,777,216 bytes.
     */
    private static final int MAX_BYTES = 16 * 1024 * 1024;

    private TextDecoder() {
    }

    public static String decode(InputStream in) throws IOException {
        return decode(readAll(in));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] tmp = new byte[64 * 1024];
        int total = 0;
        int n;
        // The cap is checked before each chunk is written, so reading stops on the first chunk
        // that pushes the total over the limit. Nothing buffered so far is returned. The loop also
        // ends if read returns 0.
        while ((n = in.read(tmp)) > 0) {
            total += n;
            if (total > MAX_BYTES) {
                throw new IOException("字幕文件过大");
            }
            buffer.write(tmp, 0, n);
        }
        return buffer.toByteArray();
    }

    public static String decode(byte[] data) {
        if (data == null || data.length == 0) {
            return "";
        }
        // Byte order marks take precedence over any detection.
        if (startsWith(data, (byte) 0xEF, (byte) 0xBB, (byte) 0xBF)) {
            // The mark bytes are skipped so the result does not start with U+FEFF.
            return new String(data, 3, data.length - 3, StandardCharsets.UTF_8);
        }
        if (startsWith(data, (byte) 0xFF, (byte) 0xFE)) {
            return new String(data, 2, data.length - 2, StandardCharsets.UTF_16LE);
        }
        if (startsWith(data, (byte) 0xFE, (byte) 0xFF)) {
            return new String(data, 2, data.length - 2, StandardCharsets.UTF_16BE);
        }
        // Strict decoding means invalid sequences are not silently replaced. Plain ASCII input is
        // accepted here.
        String utf8 = tryStrict(data, StandardCharsets.UTF_8);
        if (utf8 != null) {
            return utf8;
        }
        // Not valid UTF-8: fall back to GB18030, then Latin-1.
        try {
            // Charset.forName throws if GB18030 is unavailable. Latin-1 maps every byte to a
            // character, so that fallback cannot fail.
            return new String(data, Charset.forName("GB18030"));
        } catch (Exception ignored) {
            return new String(data, StandardCharsets.ISO_8859_1);
        }
    }

    private static boolean startsWith(byte[] data, byte... prefix) {
        if (data.length < prefix.length) {
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            if (data[i] != prefix[i]) {
                return false;
            }
        }
        return true;
    }

    private static String tryStrict(byte[] data, Charset charset) {
        // REPORT makes decode throw instead of substituting characters, so a null return means the
        // bytes are not valid in this charset.
        CharsetDecoder decoder = charset.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT);
        try {
            return decoder.decode(ByteBuffer.wrap(data)).toString();
        } catch (CharacterCodingException e) {
            return null;
        }
    }
}
