/*
 * Turns an audio Uri into an m4a, mp3, wav or flac file. For m4a it first asks AudioRemuxer
 * whether the source can be copied as is. Otherwise PcmDecoder decodes to PCM, and an anonymous
 * sink builds the matching PcmWriter on the first format callback and forwards each PCM chunk to
 * it. Either path ends by checking that the output file exists and is not empty.
 */
package com.brilelio.jjgszh.media;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 音频转换门面：mime 映射, 直拷优先：目标为 m4a 且源可直拷时走 {@link AudioRemuxer}，否则解码再编码. */
public final class AudioConverter {

    public static final String FORMAT_M4A = "m4a";
    public static final String FORMAT_MP3 = "mp3";
    public static final String FORMAT_WAV = "wav";
    public static final String FORMAT_FLAC = "flac";

    /** 默认目标码率（kbps）；无损格式忽略。 */
    public static final int DEFAULT_BITRATE_KBPS = 192;

    /** 转换进度回调。 */
    public interface Progress {
        void onProgress(float fraction);
    }

    private AudioConverter() {
    }

    public static String mimeOf(String format) {
        // Any other value, including m4a, maps to audio/mp4; a null format throws
        // NullPointerException from the String switch.
        switch (format) {
            case FORMAT_MP3:
                return "audio/mpeg";
            case FORMAT_WAV:
                return "audio/x-wav";
            case FORMAT_FLAC:
                return "audio/flac";
            default:
                return "audio/mp4";
        }
    }

    /** 无损输出不可调码率。 */
    public static boolean supportsBitrate(String format) {
        // Unknown formats count as supporting bitrate, as m4a and mp3 do.
        return !FORMAT_WAV.equals(format) && !FORMAT_FLAC.equals(format);
    }

    public static boolean supportsFlac() {
        return FlacWriter.isAvailable();
    }

    /**
     * 转换 {@code in} 至 {@code format}，无损格式忽略码率.
     *
     * @return {@code true} 表示走了 m4a 直拷. {@code false} 解码再编码
     */
    public static boolean convert(Context context, Uri in, String format, int bitrateKbps,
            File out, AtomicBoolean cancelled, Progress progress) throws IOException {
        if (FORMAT_M4A.equals(format) && AudioRemuxer.canRemux(context, in)) {
            // The progress adapter is built only when a callback was given.
            AudioRemuxer.remux(context, in, out, cancelled, progress == null ? null : progress::onProgress);
            requireNonEmpty(out);
            return true;
        }
        decodeAndEncode(context, in, format, bitrateKbps, out, cancelled, progress);
        requireNonEmpty(out);
        return false;
    }

    private static void decodeAndEncode(Context context, Uri in, String format, int bitrateKbps,
            File out, AtomicBoolean cancelled, Progress progress) throws IOException {
        // A one-element array lets the anonymous sink set the writer while the local variable
        // stays effectively final.
        final PcmWriter[] writer = new PcmWriter[1];
        try {
            PcmDecoder.decode(context, in, cancelled, progress == null ? null : new MediaProgressAdapter(progress),
                    new PcmDecoder.PcmSink() {
                        /** 按目标格式与声道数建写出器。 */
                        @Override
                        public void onFormat(int sampleRate, int channels) throws IOException {
                            // Only the first format is used; later calls keep the writer built for
                            // the first sample rate and channel count.
                            if (writer[0] != null) return;
                            switch (format) {
                                case FORMAT_MP3:
                                    writer[0] = new Mp3Writer(out, sampleRate, channels, bitrateKbps);
                                    break;
                                case FORMAT_WAV:
                                    writer[0] = new WavWriter(out, sampleRate, channels, 16);
                                    break;
                                case FORMAT_FLAC:
                                    writer[0] = new FlacWriter(out, sampleRate, channels);
                                    break;
                                default:
                                    // Any format not listed, including m4a, is encoded as AAC; 192
                                    // kbps becomes 192000 bits per second.
                                    writer[0] = new AacWriter(out, sampleRate, channels, bitrateKbps * 1000);
                                    break;
                            }
                        }

                        @Override
                        public void onPcm(byte[] pcm, int offset, int length) throws IOException {
                            PcmWriter target = writer[0];
                            if (target != null) {
                                target.write(pcm, offset, length);
                            } else {
                                // PCM that arrives before any format callback means no writer
                                // exists yet.
                                throw new IOException("音频参数缺失");
                            }
                        }
                    });
        } catch (Throwable failure) {
            if (writer[0] != null) {
                try {
                    // Closing releases the writer's resources; a failure while closing is ignored
                    // so the original error is the one rethrown.
                    writer[0].close();
                } catch (IOException ignored) {
                }
            }
            // Rethrowing the caught Throwable compiles because Java checks only the exceptions the
            // try block can throw, which are IOException and unchecked ones.
            throw failure;
        }
        if (writer[0] != null) {
            // Closing on success finishes the file; if no format ever arrived there is no writer
            // to close, and requireNonEmpty then reports the failure.
            writer[0].close();
        }
    }

    private static void requireNonEmpty(File out) throws IOException {
        if (!out.exists() || out.length() <= 0) {
            throw new IOException("转换结果为空，源文件可能没有可用音轨");
        }
    }

}
