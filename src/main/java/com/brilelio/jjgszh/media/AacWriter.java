/*
 * Encodes interleaved 16-bit PCM into AAC-LC with an Android MediaCodec encoder and writes it to
 * an MPEG-4 file through MediaMuxer. write keeps partial frames in carry, trims each frame to at
 * most two channels, and feeds whole frames to the encoder, draining output after each queued
 * buffer. The muxer gets its track and starts only when the encoder reports its output format, so
 * samples are written only after that point. Callers make any number of write calls and then call
 * close. close sends end-of-stream, drains until the encoder returns it, and releases both the
 * encoder and the muxer; a write after close throws.
 */
package com.brilelio.jjgszh.media;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * AAC 编码写出. */
public final class AacWriter implements PcmWriter {

    private static final String MIME_AAC = "audio/mp4a-latm";
    /** 编码器输入缓冲区大小上限. */
    private static final int MAX_INPUT_SIZE = 64 * 1024;
    /** 轮询编码器缓冲区的超时. */
    private static final long DEQUEUE_TIMEOUT_US = 10_000L;

    private final MediaCodec encoder;
    private final MediaMuxer muxer;
    /**
     * Reused for every dequeueOutputBuffer call; drain reads its flags, offset and size right
     * after each call.
     */
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

    /** 源（解码输出）声道数，至少为 1。 */
    private final int sourceChannels;
    /** 送给 AAC 编码器的声道数，最多为 2。 */
    private final int encodeChannels;
    private final int sampleRate;

    /**
     * Stays -1 until drain adds the track on the first format-change signal.
     */
    private int muxTrack = -1;
    private boolean muxerStarted;
    /** 已送入编码器的帧数，用于推算严格递增的显示时间戳. */
    private long totalFrames;
    /** 跨分片的零散字节（凑不成完整的一帧）。 */
    private byte[] carry = new byte[4];
    private int carryLength;
    private byte[] feedBuffer = new byte[0];
    private boolean closed;

    /**
     * bitrate goes to KEY_BIT_RATE, which takes bits per second.
     */
    public AacWriter(File out, int sampleRate, int channels, int bitrate) throws IOException {
        this.sampleRate = sampleRate;
        this.sourceChannels = Math.max(1, channels);
        // 编码器只接收 ≤2 声道：多出的声道在送入前丢弃。
        this.encodeChannels = Math.min(2, this.sourceChannels);
        MediaFormat format = MediaFormat.createAudioFormat(MIME_AAC, sampleRate, encodeChannels);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, MAX_INPUT_SIZE);
        MediaCodec codec = null;
        try {
            codec = MediaCodec.createEncoderByType(MIME_AAC);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
        } catch (Exception e) {
            // A codec that was created is released before the error is rethrown.
            if (codec != null) codec.release();
            // 统一转成可读错误。
            throw new IOException("AAC 编码器初始化失败：" + e.getMessage());
        }
        this.encoder = codec;
        try {
            this.muxer = new MediaMuxer(out.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException | RuntimeException e) {
            // The encoder is already started at this point, so it is released if the output file
            // cannot be opened.
            encoder.release();
            throw e;
        }
    }

    @Override
    public void write(byte[] pcm, int offset, int length) throws IOException {
        if (closed) {
            throw new IOException("编码器已关闭");
        }
        if (length <= 0) {
            return;
        }
        appendCarry(pcm, offset, length);
        // Example: six source channels make 12-byte frames; with 30 bytes buffered, 24 are
        // consumed and 6 stay in carry for the next call.
        int frameBytes = sourceChannels * 2; // 16-bit
        int consumable = carryLength - (carryLength % frameBytes);
        if (consumable <= 0) {
            return;
        }
        byte[] src = carry;
        int srcLen = consumable;
        if (sourceChannels > encodeChannels) {
            // 通道降混：逐帧只保留前 encodeChannels 个声道。
            srcLen = downmix(consumable);
            src = feedBuffer;
        }
        feedEncoder(src, srcLen);
        int remaining = carryLength - consumable;
        if (remaining > 0) {
            // Moves the partial frame to the front so the next appendCarry continues it.
            System.arraycopy(carry, consumable, carry, 0, remaining);
        }
        carryLength = remaining;
    }

    private void appendCarry(byte[] src, int offset, int length) {
        // carry only grows, sized exactly to the pending bytes, and is never shrunk.
        if (carry.length < carryLength + length) {
            byte[] grown = new byte[carryLength + length];
            System.arraycopy(carry, 0, grown, 0, carryLength);
            carry = grown;
        }
        System.arraycopy(src, offset, carry, carryLength, length);
        carryLength += length;
    }

    /** 把 carry 里 {@code consumable} 字节（16-bit，整帧）逐帧截取前 encodeChannels 个声道写入 feedBuffer，返回写入的字节数。 */
    private int downmix(int consumable) {
        // For 24 bytes of six-channel audio there are 2 frames, and dstLen is 2*2*2 = 8 bytes, so
        // the first two channels of each frame are kept.
        int frames = consumable / (sourceChannels * 2);
        int dstLen = frames * encodeChannels * 2;
        if (feedBuffer.length < dstLen) {
            feedBuffer = new byte[dstLen];
        }
        for (int frame = 0; frame < frames; frame++) {
            int srcBase = frame * sourceChannels * 2;
            int dstBase = frame * encodeChannels * 2;
            // 拷贝前面的声道
            System.arraycopy(carry, srcBase, feedBuffer, dstBase, encodeChannels * 2);
        }
        return dstLen;
    }

    private void feedEncoder(byte[] pcm, int length) {
        int offset = 0;
        while (offset < length) {
            int index = encoder.dequeueInputBuffer(DEQUEUE_TIMEOUT_US);
            if (index < 0) {
                // 输入被占满：先排空已就绪的输出，腾出空间。
                drain(false);
                continue;
            }
            ByteBuffer input = encoder.getInputBuffer(index);
            if (input == null) {
                continue;
            }
            ((Buffer) input).clear();
            int chunk = Math.min(input.capacity(), length - offset);
            // For stereo the step is 4 bytes, so a 4098-byte slice becomes 4096.
            chunk -= chunk % (encodeChannels * 2); // 按通道数×2 对齐到整帧
            // When the input buffer holds less than one frame, it is handed back empty with the
            // current timestamp, and the call returns without sending the remaining bytes.
            if (chunk <= 0) {
                encoder.queueInputBuffer(index, 0, 0, presentationTimeUs(), 0);
                return;
            }
            input.put(pcm, offset, chunk);
            // The timestamp is taken before totalFrames grows, so the first buffer starts at 0.
            encoder.queueInputBuffer(index, 0, chunk, presentationTimeUs(), 0);
            totalFrames += (long) chunk / (encodeChannels * 2);
            offset += chunk;
            // Draining after every buffer keeps output from filling up and blocking further input.
            drain(false);
        }
    }

    /**
     * 由已送帧数换算的显示时间戳（微秒）。
     */
    private long presentationTimeUs() {
        // At 44100 Hz, 1024 frames give 1024000000 / 44100 = 23219 µs after integer division.
        return totalFrames * 1000000L / sampleRate;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        // Set before any codec call, so a second close returns at once, even if the first one
        // failed.
        closed = true;
        try {
            // Waits up to 100 ms at a time for a buffer to carry the end-of-stream flag, draining
            // ready output in between, because that is what frees input buffers.
            int index = encoder.dequeueInputBuffer(100_000L);
            while (index < 0) {
                drain(false);
                index = encoder.dequeueInputBuffer(100_000L);
            }
            encoder.queueInputBuffer(index, 0, 0, presentationTimeUs(), MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            drain(true);
        } finally {
            try {
                encoder.stop();
            } catch (Exception ignored) {
                // stop() 可能抛异常，不阻塞后续释放.
            }
            encoder.release();
            try {
                // stop is called only on a started muxer; release runs in either case.
                if (muxerStarted) {
                    muxer.stop();
                }
            } catch (Exception ignored) {
            }
            muxer.release();
        }
    }

    /** 排空编码器输出到 muxer，{@code endOfStream} 时循环等到 EOS。 */
    private void drain(boolean endOfStream) {
        while (true) {
            int index = encoder.dequeueOutputBuffer(info, DEQUEUE_TIMEOUT_US);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) {
                    return;
                }
                // At end of stream, keeps polling until the encoder yields the buffer flagged
                // end-of-stream.
                continue;
            }
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // 编码格式确定后才混流
                if (!muxerStarted) {
                    // The track format comes from the encoder, so codec-config buffers are not
                    // written as samples below.
                    muxTrack = muxer.addTrack(encoder.getOutputFormat());
                    muxer.start();
                    muxerStarted = true;
                }
                continue;
            }
            if (index < 0) {
                // Other negative codes, such as a buffer-set change, carry no data and are polled
                // past.
                continue;
            }
            ByteBuffer output = encoder.getOutputBuffer(index);
            boolean isConfig = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
            // Buffers that arrive before the muxer starts are released without being written.
            if (output != null && info.size > 0 && !isConfig && muxerStarted) {
                ((Buffer) output).position(info.offset);
                ((Buffer) output).limit(info.offset + info.size);
                muxer.writeSampleData(muxTrack, output, info);
            }
            encoder.releaseOutputBuffer(index, false);
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                return;
            }
        }
    }
}
