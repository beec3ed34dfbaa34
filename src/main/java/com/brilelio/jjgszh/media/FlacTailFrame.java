/*
 * Builds one FLAC frame for a final short block of 16-bit PCM, storing each channel's samples
 * uncompressed. encode checks its inputs, then writes a frame header holding the sample count, a
 * rate code from rateCode and the frame number in writeNumber's UTF-8-style coding. It seals the
 * header with a CRC-8, then appends verbatim subframes and a CRC-16 over the whole frame. crc
 * serves both checks by taking the width and polynomial as arguments.
 */
package com.brilelio.jjgszh.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/** 为 FLAC 帧构造器提供的最终残缺帧，保持与完整帧相同的固定块流语义。 */
final class FlacTailFrame {
    private FlacTailFrame() {}

    public static byte[] encode(byte[] pcm, int byteOffset, int samples, int channels,
                                int sampleRate, long frameNumber) throws IOException {
        // Accepts at most 4096 samples, one or two channels, a frame number up to
        // Integer.MAX_VALUE, and at least samples × channels × 2 bytes from byteOffset.
        if (samples < 1 || samples > 4096 || channels < 1 || channels > 2
                || frameNumber < 0 || frameNumber > Integer.MAX_VALUE
                || byteOffset < 0 || pcm.length - byteOffset < samples * channels * 2) {
            throw new IOException("FLAC 末块参数无效");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(20 + samples * channels * 2);
        out.write(0xff);
        // 0xFF 0xF8 is the sync code with the fixed-blocksize flag, so the header carries a frame
        // number rather than a sample number.
        out.write(0xf8);
        int rate = rateCode(sampleRate);
        // High nibble 7 means the block size is stored as a 16-bit value later in the header.
        out.write(0x70 | rate);
        // Channel nibble is channels − 1 (independent channels); 0x08 selects 16 bits per sample.
        out.write(((channels - 1) << 4) | 0x08);
        writeNumber(out, frameNumber);
        // Block size minus one, big-endian; 4096 samples becomes 0x0FFF.
        out.write((samples - 1) >>> 8);
        out.write(samples - 1);
        // Codes 12–14 append the rate after the block size: in kHz, in Hz, or in tens of Hz.
        if (rate == 12) out.write(sampleRate / 1000);
        if (rate == 13 || rate == 14) {
            int value = rate == 14 ? sampleRate / 10 : sampleRate;
            out.write(value >>> 8);
            out.write(value);
        }
        // CRC-8 with polynomial 0x07 over every header byte written so far.
        out.write(crc(out.toByteArray(), 8, 0x07));
        for (int ch = 0; ch < channels; ch++) {
            out.write(0x02);  // VERBATIM 子帧，16 位小端样本按大端写出
            for (int i = 0; i < samples; i++) {
                // Interleaved little-endian PCM: sample i of channel ch starts at byteOffset +
                // (i·channels + ch)·2.
                int p = byteOffset + (i * channels + ch) * 2;
                out.write(pcm[p + 1]);
                out.write(pcm[p]);
            }
        }
        // CRC-16 with polynomial 0x8005 over the whole frame, header CRC included.
        int crc16 = crc(out.toByteArray(), 16, 0x8005);
        out.write(crc16 >>> 8);
        out.write(crc16);
        return out.toByteArray();
    }

    private static int rateCode(int rate) {
        // The index in this table is the FLAC rate code; index 0 is a placeholder the loop skips.
        int[] rates = {0, 88200, 176400, 192000, 8000, 16000, 22050, 24000, 32000, 44100, 48000, 96000};
        for (int i = 1; i < 12; i++) if (rates[i] == rate) return i;
        // Example: 50000 Hz is not listed, so it gets code 12 and one byte of 50. Code 13 is tried
        // before 14, so 14 only covers rates above 65535 that divide by 10, and 0 leaves the rate
        // unstated in the frame.
        if (rate % 1000 == 0 && rate / 1000 <= 0xff) return 12;
        if (rate <= 0xffff) return 13;
        if (rate % 10 == 0 && rate / 10 <= 0xffff) return 14;
        return 0;
    }

    /**
     * MSB-first CRC without reflection or final XOR; the mask keeps the value to the given width.
     */
    private static int crc(byte[] data, int bits, int polynomial) {
        int crc = 0;
        for (byte value : data) {
            crc ^= (value & 0xff) << (bits - 8);
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & (1 << (bits - 1))) != 0 ? (crc << 1) ^ polynomial : crc << 1;
                crc &= (1 << bits) - 1;
            }
        }
        return crc;
    }

    private static void writeNumber(ByteArrayOutputStream out, long value) {
        // Values under 0x80 fit one byte.
        if (value < 0x80) {
            out.write((int) value);
            return;
        }
        int length = 2;
        while (value >= 1L << (5 * length + 1)) length++;
        // Lead byte: length one-bits, then the top bits of the value; write keeps only the low
        // eight bits.
        out.write((0xff << (8 - length)) | (int) (value >>> (6 * (length - 1))));
        for (int i = length - 2; i >= 0; i--) {
            out.write(0x80 | (int) ((value >>> (6 * i)) & 0x3f));
        }
    }
}
