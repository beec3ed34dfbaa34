/*
 * Streams raw PCM bytes into a file behind a 44-byte zero placeholder while counting them. On
 * close it seeks back and overwrites the placeholder with a little-endian RIFF/WAVE header built
 * from the format fields and that count. Writes must come before close, and repeated close calls
 * do nothing.
 */
package com.brilelio.jjgszh.media;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * 写入 PCM WAV 文件（小端）。{@link #close()} 会回填 RIFF/data 块大小。
 */
public final class WavWriter implements PcmWriter {

    /** RIFF(12) + "fmt "(4+4+16) + "data"(4+4) = 44。 */
    public static final int HEADER_SIZE = 44;

    private static final int FMT_CHUNK_SIZE = 16;
    private static final short FORMAT_PCM = 1;

    private final RandomAccessFile file;
    private final int sampleRate;
    private final int channels;
    private final int bitsPerSample;
    private long dataSize;
    private boolean closed;

    public WavWriter(@NonNull File file, int sampleRate, int channels, int bitsPerSample)
            throws IOException {
        // Only sampleRate and channels are validated; bitsPerSample is taken as given.
        if (sampleRate <= 0 || channels <= 0) {
            throw new IOException("音频参数无效：" + sampleRate + "Hz/" + channels + "声道");
        }
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.bitsPerSample = bitsPerSample;
        this.file = new RandomAccessFile(file, "rw");
        // Truncating first ensures that leftover bytes from an older, longer file cannot trail the
        // new data.
        this.file.setLength(0L);
        // 先写占位头，close() 时回填实际的数据大小
        this.file.write(new byte[HEADER_SIZE]);
    }

    @Override
    public void write(@NonNull byte[] data, int offset, int length) throws IOException {
        // Zero or negative lengths are ignored, so the byte count never drops.
        if (length <= 0) return;
        file.write(data, offset, length);
        dataSize += length;
    }

    @Override
    public void close() throws IOException {
        if (closed) return;
        // Marked closed before the header write, so a failed write is not retried by a second
        // close and the file is still closed.
        closed = true;
        try {
            file.seek(0);
            file.write(buildHeader());
        } finally {
            file.close();
        }
    }

    /** 已写入的音频数据字节数（不含头）。 */
    public long dataSize() {
        return dataSize;
    }

    private byte[] buildHeader() {
        // Example: 44100 Hz, 2 channels and 16 bits give a byteRate of 176400 and a blockAlign of
        // 4.
        int byteRate = sampleRate * channels * bitsPerSample / 8;
        short blockAlign = (short) (channels * bitsPerSample / 8);
        // 36 is the header length after the RIFF size field (44 − 8). Both sizes are clamped to
        // the 32-bit maximum, and the int casts then write them as unsigned 32-bit values.
        long riffSize = Math.min(0xFFFFFFFFL, 36L + dataSize);
        long subchunk2 = Math.min(0xFFFFFFFFL, dataSize);

        byte[] header = new byte[HEADER_SIZE];
        int offset = 0;
        offset = putAscii(header, offset, "RIFF");
        offset = putIntLE(header, offset, (int) riffSize);
        offset = putAscii(header, offset, "WAVE");
        offset = putAscii(header, offset, "fmt ");
        offset = putIntLE(header, offset, FMT_CHUNK_SIZE);
        offset = putShortLE(header, offset, FORMAT_PCM);
        offset = putShortLE(header, offset, (short) channels);
        offset = putIntLE(header, offset, sampleRate);
        offset = putIntLE(header, offset, byteRate);
        offset = putShortLE(header, offset, blockAlign);
        offset = putShortLE(header, offset, (short) bitsPerSample);
        offset = putAscii(header, offset, "data");
        // The data size is the last header field, so its returned offset is not needed.
        putIntLE(header, offset, (int) subchunk2);
        return header;
    }

    private static int putAscii(byte[] buf, int offset, String s) {
        for (int i = 0; i < s.length(); i++) buf[offset + i] = (byte) s.charAt(i);
        return offset + s.length();
    }

    private static int putIntLE(byte[] buf, int offset, int value) {
        // Least significant byte first, as the WAV format's little-endian fields require.
        buf[offset] = (byte) (value & 0xff);
        buf[offset + 1] = (byte) ((value >> 8) & 0xff);
        buf[offset + 2] = (byte) ((value >> 16) & 0xff);
        buf[offset + 3] = (byte) ((value >> 24) & 0xff);
        return offset + 4;
    }

    private static int putShortLE(byte[] buf, int offset, short value) {
        buf[offset] = (byte) (value & 0xff);
        buf[offset + 1] = (byte) ((value >> 8) & 0xff);
        return offset + 2;
    }
}
