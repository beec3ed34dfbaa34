/*
 * Turns a stream of 16-bit little-endian interleaved PCM bytes into an MP3 file through
 * Mp3Encoder. write accepts byte runs of any length and holds partial frames in carry. It decodes
 * complete frames to shorts and keeps only the first two channels when there are more. It encodes
 * them in slices of up to 8192 frames, appending each result to the file. close flushes the
 * encoder's buffered frames, writes the info tag over the start of the file and releases the
 * encoder and file; write then throws.
 */
package com.brilelio.jjgszh.media;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public final class Mp3Writer implements PcmWriter{
    private final Mp3Encoder encoder;
    private final RandomAccessFile file;
    private final int encodeChannels;
    private final int sourceChannels;
    private final byte[] mp3Buffer;
    private short[] pcmBuffer = new short[0];
    private short[] sliceBuffer = new short[0];
    private short[] downmixBuffer = new short[0];
    /**
     * carry grows to fit incoming bytes and never shrinks; carryLength counts the pending bytes at
     * its start.
     */
    private byte[] carry = new byte[4];
    private int carryLength;
    private boolean closed;
    private static final int CHUNK_SAMPLES = 8192;
    private static final int INFO_TAG_CAPACITY = 4096;
    /**
     * Ascending order is needed by nearestMp3SampleRate, which keeps the last rate not above the
     * source rate.
     */
    private static final int[] MP3_SAMPLE_RATES = {8000, 11025, 12000, 16000, 22050, 24000, 32000, 44100, 48000};

    /**
     * @param pcmChannels PCM 的声道数
     */
    public Mp3Writer(File out, int sampleRate, int pcmChannels, int kbps) throws IOException {
        // Rates below the first table entry are rejected because no lower output rate exists.
        if (sampleRate < MP3_SAMPLE_RATES[0]) {
            throw new IOException("采样率 " + sampleRate + "Hz 过低，MP3 不支持");
        }
        this.sourceChannels = Math.max(1, pcmChannels);
        // MP3 最多两个声道；超过两个声道时只保留前两个
        this.encodeChannels = Math.min(2, sourceChannels);
        // Example: 48 000 stays 48 000, 96 000 becomes 48 000 and 47 000 becomes 44 100.
        int outRate = nearestMp3SampleRate(sampleRate);
        int bitrate = Math.max(8, Math.min(320, kbps));
        this.encoder = new Mp3Encoder(sampleRate, encodeChannels, outRate, bitrate, Mp3Encoder.QUALITY_BALANCED);
        // Sized for one full slice of CHUNK_SAMPLES frames, the most encodeFrames passes at once.
        this.mp3Buffer = new byte[Mp3Encoder.outputBufferSize(CHUNK_SAMPLES)];
        try {
            this.file = new RandomAccessFile(out, "rw");
            this.file.setLength(0);
        } catch (IOException e) {
            // Closing the encoder here frees its native handle when the output file cannot be
            // opened.
            encoder.close();
            throw e;
        }
    }


    /** 把新到的 PCM 字节追加到暂存区 */
    private void appendCarry(byte[] b, int off, int len) {
        if (len <= 0) return;
        if (carry.length < carryLength + len) {
            byte[] nb = new byte[carryLength + len];
            System.arraycopy(carry, 0, nb, 0, carryLength);
            carry = nb;
        }
        System.arraycopy(b, off, carry, carryLength, len);
        carryLength += len;
    }

    private short[] downmix(short[] pcm, int frames) {
        int n = frames * encodeChannels;
        if (downmixBuffer.length < n) {
            downmixBuffer = new short[n];
        }
        for (int f = 0; f < frames; f++) {
            int src = f * sourceChannels;
            for (int i = 0; i < encodeChannels; i++) {
                // Copies channels 0 and 1 of each frame, so from a 6-channel frame only the first
                // two of every six samples are kept.
                downmixBuffer[f * encodeChannels + i] = pcm[src + i];
            }
        }
        return downmixBuffer;
    }
    /** 按块编码 PCM 并把 MP3 数据写入文件 */
    private void encodeFrames(short[] pcm, int samples) throws IOException {
        int total = samples / sourceChannels;
        if (total <= 0) return;
        // After downmixing, pcm holds frames of encodeChannels samples each, which the slice
        // offsets below rely on.
        if (sourceChannels > encodeChannels) pcm = downmix(pcm, total);
        for (int off = 0; off < total; ) {
            int sliceFrames = Math.min(CHUNK_SAMPLES, total - off);
            int n = sliceFrames * encodeChannels;
            if (sliceBuffer.length < n) {
                sliceBuffer = new short[n];
            }
            System.arraycopy(pcm, off * encodeChannels, sliceBuffer, 0, n);
            int bytes = encoder.encode(sliceBuffer, sliceFrames, mp3Buffer);
            if (bytes > 0) file.write(mp3Buffer, 0, bytes);
            off += sliceFrames;
        }
    }


    private static int nearestMp3SampleRate(int sourceRate) {
        int out = MP3_SAMPLE_RATES[0];
        for (int rate : MP3_SAMPLE_RATES) {
            if (rate <= sourceRate) out = rate;
        }
        return out;
    }

    @Override
    public void close() throws IOException {
        if (closed) return;
        closed = true;
        try {
            // Flushing comes before reading the info tag so the tag can cover every encoded frame.
            int tail = encoder.flush(mp3Buffer);
            if (tail > 0) file.write(mp3Buffer, 0, tail);
            byte[] infoTag = new byte[INFO_TAG_CAPACITY];
            int infoLen = encoder.infoTag(infoTag);
            if (infoLen > 0) {
                // The tag overwrites the first infoLen bytes at offset 0 rather than being
                // appended.
                file.seek(0);
                file.write(infoTag, 0, infoLen);
            }
        } finally {
            // Runs even when flush or tag writing throws, so the native handle and file are always
            // released.
            encoder.close();
            file.close();
        }
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        if (closed) throw new IOException("编码器已关闭");
        if (len <= 0) return;
        appendCarry(b, off, len);
        // Example: in stereo with 7 pending bytes a frame is 4 bytes, so 4 bytes become 2 samples
        // and the other 3 move to the front of carry for the next call.
        int choppedCarry = carryLength - (carryLength % (sourceChannels * Short.BYTES));
        if (choppedCarry <= 0) return;
        int samples = choppedCarry / Short.BYTES;
        if (pcmBuffer.length < samples) pcmBuffer = new short[samples];
        for (int i = 0; i < samples; i++) {
            // The low byte is masked to stay unsigned, while the shifted high byte keeps its sign,
            // giving the signed 16-bit value.
            pcmBuffer[i] = (short) ((carry[i * 2] & 0xff) | (carry[i * 2 + 1] << 8));
        }
        int remain = carryLength - choppedCarry;
        if (remain > 0) System.arraycopy(carry, choppedCarry, carry, 0, remain);
        carryLength = remain;
        encodeFrames(pcmBuffer, samples);
    }
}
