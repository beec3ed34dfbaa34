/*
 * Rewrites a FLAC stream into a minimal form: leading ID3v2 tags and every metadata block other
 * than STREAMINFO are dropped, then the audio frames are copied byte for byte. copy walks the
 * headers with readFully and skipFully, which poll the cancel flag and throw EOFException on a
 * short stream. A running count of skipped tag and metadata bytes is capped by checkMetadataSize.
 * copy returns false when the bytes after any ID3 tags are not the fLaC marker, and throws on
 * malformed headers, cancellation or an empty audio section.
 */
package com.brilelio.jjgszh.media;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

/** 规范 FLAC 输入：跳过 ID3 标签与多余的元数据块，只保留 STREAMINFO 再复制音频帧。 */
final class FlacInputNormalizer {
    /**
     * Upper bound of 64 MiB on skipped tag and metadata bytes, checked after each ID3 tag and each
     * dropped block.
     */
    private static final int MAX_METADATA_BYTES = 64 * 1024 * 1024;
    private FlacInputNormalizer() {}

    public static boolean copy(InputStream input, OutputStream output, AtomicBoolean cancelled) throws IOException {
        byte[] buffer = new byte[32 * 1024];
        // Ten bytes fit a whole ID3v2 header; metadata block headers use only the first four.
        byte[] header = new byte[10];
        readFully(input, header, 4, cancelled);
        long metadataBytes = 0;
        // Several ID3 tags in a row are all skipped; after each, the next four bytes are read as a
        // fresh header.
        while (header[0] == 'I' && header[1] == 'D' && header[2] == '3') {
            int version = header[3] & 0xff;
            if (version < 2 || version > 4) throw new IOException("");
            // Reads revision, flags and the four size bytes into offsets 4..9, behind the four
            // bytes already read.
            readFully(input, header, 4, 6, cancelled);
            int size = 0;
            // The size is synchsafe: seven bits per byte, high bit must be clear. Example: bytes
            // 00 00 02 01 give (2 << 7) | 1 = 257.
            for (int i = 6; i < 10; i++) {
                if ((header[i] & 0x80) != 0) throw new IOException("");
                size = (size << 7) | header[i];
            }
            // Version 4 with flag bit 0x10 has a 10-byte footer after the tag body.
            int footer = version == 4 && (header[5] & 0x10) != 0 ? 10 : 0;
            metadataBytes += 10L + size + footer;
            checkMetadataSize(metadataBytes);
            skipFully(input, size + footer, buffer, cancelled);
            readFully(input, header, 4, cancelled);
        }
        // Not FLAC: returns false, and the bytes read so far are not pushed back.
        if (header[0] != 'f' || header[1] != 'L' || header[2] != 'a' || header[3] != 'C') return false;
        readFully(input, header, 4, cancelled);
        // The first block must be STREAMINFO: type 0 with exactly 34 data bytes.
        if ((header[0] & 0x7f) != 0 || blockLength(header) != 34) throw new IOException("");
        boolean last = (header[0] & 0x80) != 0;
        byte[] streamInfo = new byte[34];
        readFully(input, streamInfo, 34, cancelled);
        metadataBytes += 4L + 34;
        while (!last) {
            readFully(input, header, 4, cancelled);
            // A second STREAMINFO (type 0) and type 127 are rejected; any other block is skipped
            // whole.
            if ((header[0] & 0x7f) == 0 || (header[0] & 0x7f) == 127) throw new IOException("FLAC 元数据类型无效");
            last = (header[0] & 0x80) != 0;
            int dataBytes = blockLength(header);
            metadataBytes += 4L + dataBytes;
            checkMetadataSize(metadataBytes);
            skipFully(input, dataBytes, buffer, cancelled);
        }
        // Writes the marker and a STREAMINFO header with the last-block bit clear, since one more
        // block follows.
        output.write(new byte[]{'f', 'L', 'a', 'C', 0, 0, 0, 34});
        output.write(streamInfo);
        // 0x81 sets the last-block bit on an empty type 1 block (PADDING), closing the metadata
        // section.
        output.write(new byte[]{(byte) 0x81, 0, 0, 0});
        long audioBytes = 0;
        while (true) {
            checkCancelled(cancelled);
            int n = input.read(buffer);
            if (n < 0) break;
            // Zero-byte reads retry; only end of stream stops the copy.
            if (n == 0) continue;
            output.write(buffer, 0, n);
            audioBytes += n;
        }
        // A valid header with no frames after it fails.
        if (audioBytes == 0) throw new IOException("");
        return true;
    }

    /**
     * Block length is the 24-bit big-endian value after the type byte.
     */
    private static int blockLength(byte[] header) {
        return ((header[1] & 0xff) << 16) | ((header[2] & 0xff) << 8) | (header[3] & 0xff);
    }

    private static void checkCancelled(AtomicBoolean cancelled) throws IOException {
        if (cancelled.get()) throw new IOException("");
    }

    private static void checkMetadataSize(long bytes) throws IOException {
        if (bytes > MAX_METADATA_BYTES) throw new IOException("");
    }

    private static void skipFully(InputStream input, long bytes, byte[] buffer, AtomicBoolean cancelled)
            throws IOException {
        while (bytes > 0) {
            int n = (int) Math.min(buffer.length, bytes);
            readFully(input, buffer, n, cancelled);
            bytes -= n;
        }
    }

    private static void readFully(InputStream input, byte[] buffer, int count, AtomicBoolean cancelled)
            throws IOException {
        readFully(input, buffer, 0, count, cancelled);
    }

    private static void readFully(InputStream input, byte[] buffer, int offset, int count, AtomicBoolean cancelled)
            throws IOException {
        int done = 0;
        while (done < count) {
            checkCancelled(cancelled);
            int n = input.read(buffer, offset + done, count - done);
            if (n < 0) throw new EOFException("音频文件头不完整");
            if (n == 0) continue;
            done += n;
        }
    }
}
