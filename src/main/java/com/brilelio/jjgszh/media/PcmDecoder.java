/*
 * Decodes the audio track of a media Uri into interleaved 16-bit PCM and pushes it to a PcmSink,
 * optionally limited to a [startUs, endUs) time window. decode opens an AudioInput and seeks when
 * a start is given. It then configures a MediaCodec decoder from the track's MediaFormat, hands
 * both to runDecodeLoop, and stops and releases the codec on every exit path. The loop alternates
 * between feeding compressed samples and draining decoded buffers; the sink gets onFormat before
 * any onPcm, and float output is converted to 16-bit by normalize before trimming to the window.
 * Progress is a fraction of the window, ending with a final 1, and the cancelled flag is polled
 * every pass and raised as an IOException.
 */
package com.brilelio.jjgszh.media;

import android.content.Context;
import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicBoolean;

/** 音频轨 → 交错 16-bit PCM：解码器吐 float 时在此归一转换成 16-bit。 */
public final class PcmDecoder {

    private PcmDecoder() {}

    /**
     * Wait of 10 ms passed to each dequeue call, so the loop wakes regularly to check cancellation
     * instead of blocking.
     */
    private static final long DEQUEUE_TIMEOUT_US = 10_000L;

    /**
     * Receives decoder output: onFormat with the output sample rate and channel count, then onPcm
     * chunks of 16-bit interleaved samples.
     */
    public interface PcmSink {
        void onFormat(int sampleRate, int channels) throws IOException;

        /** 整块 16-bit 交错 PCM。 */
        void onPcm(byte[] data, int offset, int length) throws IOException;
    }

    /** 整首解码（从头到尾）。 */
    public static void decode(Context context,
                              Uri uri,
                              AtomicBoolean cancelled,
                              Progress progress,
                              PcmSink sink) throws IOException {
        // Zero start and zero end mean no seek and no trimming, so the whole track is decoded.
        decode(context, uri, 0, 0, cancelled, progress, sink);
    }

    /**
     * 解码 [startUs, endUs) 时间窗的音频。
     *
     * <p>seek 之后解码可能从窗口起点之前开始，所以输出同时按 {@code < startUs} 与
     * {@code >= endUs} 裁剪，只保留该窗口那一段。
     *
     * @param startUs 窗口起点（微秒）；0 表示从文件开头
     * @param endUs   窗口终点（微秒）；0 表示到文件结尾
     */
    public static void decode(Context context,
                              Uri uri,
                              long startUs, long endUs,
                              AtomicBoolean cancelled,
                              Progress progress,
                              PcmSink sink) throws IOException {
        // Declared outside the try so the finally can stop and release it when configure, start or
        // the loop throws; it stays null if createDecoderByType fails.
        MediaCodec codec = null;
        // try-with-resources closes the input on every exit path, including cancellation.
        try (AudioInput input = AudioInput.open(context, uri, cancelled)) {
            AudioTrack track = input.track;
            // The seek may land before startUs, for example on an earlier sync sample;
            // runDecodeLoop trims the excess.
            if (startUs > 0) {
                input.seekTo(startUs);
            }
            codec = MediaCodec.createDecoderByType(track.mime);
            // No surface, no crypto and flags 0, so decoded audio comes back in ByteBuffers.
            codec.configure(track.format, null, null, 0);
            codec.start();
            runDecodeLoop(input, codec, track.durationUs, startUs, endUs, cancelled, progress, sink);
        } finally {
            if (codec != null) {
                try {
                    // stop can throw when the codec never reached a running state; the exception
                    // is swallowed so release still runs.
                    codec.stop();
                } catch (Exception ignored) {
                }
                codec.release();
            }
        }
    }

    /**
     * @param startUs 窗口起点（微秒）；0 表示从解码起点起算。
     * @param endUs   窗口终点（微秒，不含）；0 表示到结尾。输出只保留 {@code [startUs,endUs)}。
     */
    private static void runDecodeLoop(AudioInput input,
                                       MediaCodec codec,
                                       long totalDurationUs,
                                       long startUs,
                                       long endUs,
                                       AtomicBoolean cancelled,
                                       Progress progress,
                                       PcmSink sink) throws IOException {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // Once end-of-stream is queued, no more input is requested, but output keeps draining
        // until the EOS flag comes back.
        boolean inputEosSent = false;
        // Makes sure the sink gets onFormat before the first onPcm.
        boolean sinkStarted = false;
        boolean endReached = false; // 已输出到 endUs，结束解码
        int sampleRate = 0;
        int channelCount = 0;
        // Stays 16-bit when the output format carries no KEY_PCM_ENCODING.
        int pcmEncoding = AudioFormat.ENCODING_PCM_16BIT; // 解码器实际吐出的样本格式
        // normalize returns a larger array only when a chunk needs more room, and that array is
        // kept for later chunks.
        byte[] outBuf = new byte[0]; // 归一转换后的 16-bit 暂存，按需增长复用
        // 进度按窗口取比例：只解码 [startUs,endUs) 时从 0 走到 1，而不是按整曲。
        long windowUs = (endUs > 0) ? Math.max(1, endUs - startUs) : totalDurationUs;

        // Ends on the EOS output flag or once the window end has been emitted.
        while (!endReached) {
            if (cancelled.get()) throw new IOException("已取消");

            if (!inputEosSent) {
                // A negative index means no input buffer freed up within the timeout, so this pass
                // goes straight to draining output.
                int inIdx = codec.dequeueInputBuffer(DEQUEUE_TIMEOUT_US);
                if (inIdx >= 0) {
                    ByteBuffer inputBuffer = codec.getInputBuffer(inIdx);
                    // A null input buffer is treated like end of input.
                    int sampleSize = (inputBuffer == null) ? -1 : input.readSampleData(inputBuffer, 0);
                    // A negative size means the extractor has no more samples; an empty buffer
                    // flagged END_OF_STREAM tells the codec to flush.
                    if (sampleSize < 0) {
                        codec.queueInputBuffer(inIdx, 0, 0, 0,
                                MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputEosSent = true;
                    } else {
                        // The sample time comes back in info.presentationTimeUs, where it drives
                        // window trimming and progress.
                        codec.queueInputBuffer(inIdx, 0, sampleSize, input.getSampleTime(), 0);
                        // Advances only after the sample is queued, so the next pass reads the
                        // following sample.
                        input.advance();
                    }
                }
            }

            int outIdx = codec.dequeueOutputBuffer(info, DEQUEUE_TIMEOUT_US);
            // A format change carries no buffer index, so nothing is released for it.
            if (outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat out = codec.getOutputFormat();
                sampleRate = out.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                channelCount = out.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                if (out.containsKey(MediaFormat.KEY_PCM_ENCODING)) {
                    pcmEncoding = out.getInteger(MediaFormat.KEY_PCM_ENCODING);
                }
                sink.onFormat(sampleRate, channelCount);
                sinkStarted = true;
                // continue skips releaseOutputBuffer, which must not be called with this negative
                // status code.
                continue;
            }
            // A timeout or a buffers-changed signal carries no data.
            if (outIdx == MediaCodec.INFO_TRY_AGAIN_LATER
                    || outIdx == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                continue;
            }
            // Any other negative status is also skipped without a release call.
            if (outIdx < 0) {
                continue;
            }
            // Empty buffers, such as a bare EOS buffer, skip the data path but are still released
            // and checked for the EOS flag below.
            if (info.size > 0) {
                // 部分解码器可能不先发 INFO_OUTPUT_FORMAT_CHANGED 就直接吐 buffer，此时补发一次 onFormat
                if (!sinkStarted) {
                    MediaFormat fallback = codec.getOutputFormat();
                    sampleRate = fallback.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    channelCount = fallback.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    if (fallback.containsKey(MediaFormat.KEY_PCM_ENCODING)) {
                        pcmEncoding = fallback.getInteger(MediaFormat.KEY_PCM_ENCODING);
                    }
                    sink.onFormat(sampleRate, channelCount);
                    sinkStarted = true;
                }
                ByteBuffer outputBuffer = codec.getOutputBuffer(outIdx);
                if (outputBuffer != null) {
                    ((Buffer) outputBuffer).position(info.offset);
                    ((Buffer) outputBuffer).limit(info.offset + info.size);
                    // 按 pcmEncoding 归一转换为 16-bit 交错 PCM 再交给 sink（float 在此转换）。
                    outBuf = normalize(outputBuffer, pcmEncoding, outBuf);
                    // Counts output bytes: float input is 4 bytes per sample and becomes 2, so a
                    // 4096-byte float chunk yields 2048 bytes.
                    int writeLen = (pcmEncoding == AudioFormat.ENCODING_PCM_FLOAT)
                            ? (info.size / 2) : info.size; // float 转换后只有 2 字节/样本
                    // 窗口裁剪:
                    //  1) 起点:在 startUs 之前的样本一律丢弃
                    //  2) 结尾:输出到超过 endUs 即提前截断并结束解码
                    int channels = Math.max(1, channelCount);
                    // One frame is one 16-bit sample per channel, 4 bytes for stereo; both trims
                    // round to whole frames so channels stay aligned.
                    long bytesPerFrame = channels * 2L;
                    long sampleUs = info.presentationTimeUs;
                    int skip = 0;
                    // Example: chunk at 9.9 s, startUs 10 s, 44100 Hz stereo: 100000 us × 44100 /
                    // 1e6 = 4410 frames × 4 = 17640 bytes dropped, capped at writeLen.
                    if (startUs > 0 && sampleUs < startUs && sampleRate > 0) {
                        long dropBytes = (startUs - sampleUs) * sampleRate / 1_000_000L * bytesPerFrame;
                        skip = (int) Math.min(writeLen, dropBytes);
                        // Rounds down to a frame boundary; with 4-byte frames, a cap of 17642
                        // becomes 17640.
                        skip -= skip % (int) bytesPerFrame;
                    }
                    if (endUs > 0 && sampleRate > 0) {
                        // End time from the frame count: 4096 bytes of stereo 16-bit at 48000 Hz
                        // is 1024 frames, about 21333 us.
                        long chunkEndUs = sampleUs
                                + (writeLen / bytesPerFrame) * 1_000_000L / sampleRate;
                        if (sampleUs >= endUs) {
                            writeLen = 0; // 整块都过了窗口终点
                            endReached = true;
                        } else if (chunkEndUs > endUs) {
                            // Keeps the frames before endUs: 5000 us past sampleUs at 48000 Hz
                            // stereo keeps 240 frames, 960 bytes.
                            long keepBytes = (endUs - sampleUs) * sampleRate / 1_000_000L * bytesPerFrame;
                            writeLen = (int) Math.min(writeLen, keepBytes);
                            writeLen -= writeLen % (int) bytesPerFrame;
                            endReached = true; // 取到 endUs 后不必再解
                        }
                    }
                    // Sends bytes [skip, writeLen); nothing is sent when the start trim covers the
                    // chunk or the end trim leaves less than skip.
                    if (writeLen > skip) {
                        sink.onPcm(outBuf, skip, writeLen - skip);
                    }
                }
                // Uses the chunk start relative to startUs over the window length, clamped to
                // 0..1; with windowUs 0 nothing is reported until the final 1.
                if (progress != null && windowUs > 0) {
                    long done = Math.max(0, Math.min(windowUs, info.presentationTimeUs - startUs));
                    progress.onProgress(Math.max(0f, Math.min(1f, done / (float) windowUs)));
                }
            }
            // Each real output index goes back to the codec before the EOS check, including empty
            // buffers.
            codec.releaseOutputBuffer(outIdx, false);
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                endReached = true;
            }
        }

        if (progress != null) {
            // Sent whether the loop ended by EOS or by reaching endUs; cancellation leaves by
            // exception and skips it.
            progress.onProgress(1f);
        }
    }

    /** 把解码器吐出的样本归一转换成 16-bit 交错 PCM。
     *  - ENCODING_PCM_FLOAT（-1.0~1.0）→ 放大并夹到 ±32767，按小端写出；
     *  - ENCODING_PCM_16BIT 及其它 → 原样拷贝。
     *  写入 {@code out}（不够则分配新数组并返回），避免逐块分配。 */
    private static byte[] normalize(ByteBuffer src, int pcmEncoding, byte[] out) {
        // Native order matters only for getFloat; the 16-bit path copies raw bytes.
        src.order(ByteOrder.nativeOrder());
        if (pcmEncoding == AudioFormat.ENCODING_PCM_FLOAT) {
            // Reads the floats between position and limit, which the caller set to the chunk's
            // offset and size.
            int samples = src.remaining() / 4;
            int needed = samples * 2;
            if (out.length < needed) out = new byte[needed];
            for (int i = 0; i < samples; i++) {
                float f = src.getFloat();
                // Clamping keeps round(f × 32767) within ±32767; 0.5 gives 16384, written as 0x00
                // then 0x40.
                if (f > 1f) f = 1f; else if (f < -1f) f = -1f;
                int v = Math.round(f * 32767f);
                // Low byte first, so float-derived output is little-endian on any platform.
                out[i * 2] = (byte) (v & 0xff);
                out[i * 2 + 1] = (byte) ((v >> 8) & 0xff);
            }
            return out;
        }
        int n = src.remaining();
        // The returned array may be longer than the valid data, so callers track the length
        // themselves.
        if (out.length < n) out = new byte[n];
        src.get(out, 0, n);
        return out;
    }

    public interface Progress {
        void onProgress(float progress);
    }

    /**
     * Returns the first track whose MIME starts with audio/, with duration 0 when KEY_DURATION is
     * absent; later audio tracks are never chosen.
     */
    public static AudioTrack findAudioTrack(MediaExtractor extractor) throws IOException {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat fmt = extractor.getTrackFormat(i);
            String mime = fmt.getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith("audio/")) {
                long dur = fmt.containsKey(MediaFormat.KEY_DURATION)
                        ? fmt.getLong(MediaFormat.KEY_DURATION)
                        : 0L;
                return new AudioTrack(i, fmt, mime, dur);
            }
        }
        throw new IOException("文件里没有音频轨道");
    }

    /**
     * The format goes straight to MediaCodec.configure, the MIME picks the decoder, and a duration
     * of 0 means unknown.
     */
    public static final class AudioTrack {
        public final int index;
        public final MediaFormat format;
        public final String mime;
        public final long durationUs;

        public AudioTrack(int index, MediaFormat format, String mime, long durationUs) {
            this.index = index;
            this.format = format;
            this.mime = mime;
            this.durationUs = durationUs;
        }
    }
}
