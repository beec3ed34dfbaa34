/*
 * Trims a time range out of an audio source and saves it, choosing the route from the mime of the
 * audio track PcmDecoder finds. trim probes the mime with a short-lived MediaExtractor, planFor
 * maps it and the FLAC encoder check to a Plan, and the plan's kind sends the work to
 * MediaTrimmer's remux, to copyMp3Frames, or to decodeRange. decodeRange feeds decoded PCM into a
 * WAV, FLAC or AAC writer. Each route returns or derives an actual start and end in microseconds,
 * and trim wraps them with the plan in a Result. Every route receives the same AtomicBoolean and
 * progress callback.
 */
package com.brilelio.jjgszh.media;

import android.content.Context;
import android.media.MediaExtractor;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 音频的区间截取与转存。
 *
 * 按源音轨的 mime 选择通路：
 * <ul>
 *   <li><b>直通（AAC）</b>：交给 MediaTrimmer 的 remux 通道，输出 mp4/m4a。</li>
 *   <li><b>MP3 帧拷贝</b>：按容器时间戳逐帧搬运原始 MP3 数据。</li>
 *   <li><b>解码重编码</b>：PcmDecoder 解码出 PCM，再写成 WAV / FLAC / AAC 192k。</li>
 * </ul>
 */
public final class AudioTrimmer {

    private AudioTrimmer() {}

    /** 处理计划：通路 + 输出外观。纯函数，便于测试与预估。 */
    public static final class Plan {
        /**
         * Route labels tested by trim's switch; the decode route is also trim's default, so any
         * unrecognised kind is decoded.
         */
        public static final String KIND_REMUX = "remux";
        /** 解码重编码（包括 PCM→WAV、FLAC→FLAC、其他格式→AAC）。 */
        public static final String KIND_DECODE = "decode";
        /** MP3 帧拷贝，保持原 MP3 流与码率。 */
        public static final String KIND_MP3_COPY = "";

        /**
         * kind picks the route in trim, while extension and mime describe the output file rather
         * than the source.
         */
        public final String kind;
        public final String extension;
        public final String mime;
        /** 解码重编码时所用的写出器格式："wav" / "flac"，其余值写成 AAC。remux/copy 路径为 null。 */
        public final String writerFormat;
        /**
         * lossless and note are only carried along; nothing in this class reads them after planFor
         * sets them.
         */
        public final boolean lossless;
        public final String note;
        public Plan(String kind, String extension, String mime, String writerFormat, boolean lossless, String note) {
            this.kind = kind;
            this.extension = extension;
            this.mime = mime;
            this.writerFormat = writerFormat;
            this.lossless = lossless;
            this.note = note;
        }
    }

    /**
     * Holds what was actually written: the first and last frame times for MP3 copy, MediaTrimmer's
     * values for remux, and for decode the requested start with the requested end or the source
     * duration.
     */
    public static final class Result {
        public final Plan plan;
        public final long actualStartUs;
        public final long actualEndUs;
        public Result(Plan plan, long actualStartUs, long actualEndUs) {
            this.plan = plan;
            this.actualStartUs = actualStartUs;
            this.actualEndUs = actualEndUs;
        }
        /**
         * Clamped at 0, so a Result built from start 5_000_000 and an end of 0 from a failed
         * duration lookup gives 0, not a negative length.
         */
        public long durationUs() { return Math.max(0, actualEndUs - actualStartUs); }
    }

    /**
     * Receives a fraction; copyMp3Frames clamps it to 0..1 and finishes with exactly 1.
     */
    public interface Progress { void onProgress(float percent); }

    // ---- 决策 ----

    public static Plan planFor(String mime, boolean flacEncoderAvailable) {
        // A null mime becomes empty because a switch on a null String throws; it then falls into
        // the default AAC re-encode.
        if (mime == null) mime = "";
        switch (mime) {
            case "audio/mpeg":
                // MP3 keeps its own container type; writerFormat stays null because no writer is
                // built on this route.
                return new Plan(Plan.KIND_MP3_COPY, "mp3", "audio/mpeg", null, true, "");
            case "audio/mp4a-latm":
                // AAC needs no re-encode and goes into an MP4 container with the .m4a extension.
                return new Plan(Plan.KIND_REMUX, "m4a", "audio/mp4", null, true, "");
            case "audio/flac":
                // The flag comes from FlacWriter.isAvailable() in trim; both branches decode to
                // PCM and store it losslessly.
                if (flacEncoderAvailable) {
                    return new Plan(Plan.KIND_DECODE, "flac", "audio/flac", "flac", true,
                            "源为 FLAC，重新写成 FLAC、仍为无损");
                }
                // 设备没有 FLAC 编码器时改存 WAV
                return new Plan(Plan.KIND_DECODE, "wav", "audio/wav", "wav", true,
                        "源为 FLAC，本机无 FLAC 编码器，已改存 WAV、仍为无损");
            // Raw PCM goes through the decode route and is wrapped as 16-bit WAV.
            case "audio/raw":
                return new Plan(Plan.KIND_DECODE, "wav", "audio/wav", "wav", true,
                        "源为 PCM，已写成 WAV、无损");
            // Example: audio/vorbis lands here and becomes an .m4a file, marked not lossless; any
            // writerFormat other than wav or flac selects AacWriter at 192_000 bit/s in
            // decodeRange.
            default:
                // 其他格式无法直接截取，解码后重新编码为 AAC，note 里写明原因。
                return new Plan(Plan.KIND_DECODE, "m4a", "audio/mp4", "", false,
                        MediaTrimmer.describeMime(mime) + "，无法直接截取，已重新编码为 AAC");
        }
    }

    // ---- 执行 ----

    /** 探测音轨 mime。 */
    public static String probeMime(Context ctx, Uri src) throws IOException {
        // The extractor is released in finally even when setDataSource or the track search throws,
        // so a failed probe leaves nothing open.
        MediaExtractor ex = new MediaExtractor();
        try {
            ex.setDataSource(ctx, src, null);
            return PcmDecoder.findAudioTrack(ex).mime;
        } finally {
            ex.release();
        }
    }

    /**
     * 执行截取。endUs = 0 表示到文件末尾。取消检查由各通路内部在循环中做。
     */
    public static Result trim(Context ctx, Uri src, File dst, long startUs, long endUs,
                              AtomicBoolean cancelled, Progress progress) throws IOException {
        // The source is opened again after this probe by the chosen route, and on the decode route
        // with endUs ≤ 0 once more by durationOf.
        String mime = probeMime(ctx, src);
        Plan plan = planFor(mime, FlacWriter.isAvailable());
        switch (plan.kind) {
            case Plan.KIND_REMUX: {
                // The Progress is adapted to MediaTrimmer's own callback type by a lambda; a null
                // callback stays null.
                MediaTrimmer.Result r = MediaTrimmer.trim(ctx, src, dst, startUs, endUs,
                        MediaTrimmer.TRACKS_AUDIO_ONLY, cancelled,
                        progress == null ? null : p -> progress.onProgress(p));
                return new Result(plan, r.actualStartUs, r.actualEndUs);
            }
            case Plan.KIND_MP3_COPY: {
                long[] actual = copyMp3Frames(ctx, src, dst, startUs, endUs, cancelled, progress);
                return new Result(plan, actual[0], actual[1]);
            }
            // Default also catches any unknown kind, so it is decoded rather than rejected.
            case Plan.KIND_DECODE:
            default: {
                decodeRange(ctx, src, dst, plan.writerFormat, startUs, endUs, cancelled, progress);
                // Decoding reports no frame times, so the end is the requested endUs, or for endUs
                // ≤ 0 the source duration. Example: start 3_000_000, end 0, 60 s source gives a
                // Result from 3_000_000 to 60_000_000.
                long dur = endUs > 0 ? endUs : durationOf(ctx, src);
                return new Result(plan, Math.max(0, startUs), dur);
            }
        }
    }

    /**
     * durationOf runs only after decoding has finished, so returning 0 on any failure keeps a
     * probe error from failing a completed trim.
     */
    private static long durationOf(Context ctx, Uri src) {
        MediaExtractor ex = new MediaExtractor();
        try {
            ex.setDataSource(ctx, src, null);
            return PcmDecoder.findAudioTrack(ex).durationUs;
        } catch (Exception e) {
            return 0;
        } finally {
            ex.release();
        }
    }

    // ---- MP3 帧拷贝 ----

    /**
     * 复制 [startUs,endUs] 内的 MP3 帧到 dst，按容器给出的样本时间判断区间，
     * 返回实际写出的首帧与末帧时间。
     */
    private static long[] copyMp3Frames(Context ctx, Uri src, File dst, long startUs, long endUs,
                                        AtomicBoolean cancelled, Progress progress) throws IOException {
        MediaExtractor ex = new MediaExtractor();
        try (FileOutputStream out = new FileOutputStream(dst)) {
            ex.setDataSource(ctx, src, null);
            PcmDecoder.AudioTrack at = PcmDecoder.findAudioTrack(ex);
            ex.selectTrack(at.index);
            // Seeking to the previous sync sample means the first copied frame can start before
            // startUs; that earlier time is what gets reported as the actual start.
            if (startUs > 0) ex.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            // endUs <= 0 表示到文件末尾
            if (endUs <= 0) endUs = Long.MAX_VALUE;
            // Progress denominator: the whole duration when copying to the end, otherwise the
            // requested span, floored at 1 µs so it is never zero. Example: start 10 s, end 20 s
            // gives 10_000_000, and a frame at 15 s reports 0.5.
            long range = endUs == Long.MAX_VALUE
                    ? at.durationUs
                    : Math.max(1, endUs - Math.max(0, startUs));

            // The ByteBuffer receives each sample; head is a reusable array copy that grows
            // whenever a sample is larger than it.
            ByteBuffer buf = ByteBuffer.allocate(64 * 1024);
            byte[] head = new byte[64 * 1024];
            long firstPtsUs = -1, lastPtsUs = 0;

            while (true) {
                // Cancellation is checked before every frame and surfaces as an IOException.
                if (cancelled.get()) throw new IOException("已取消");
                int n = ex.readSampleData(buf, 0);
                // A negative size means there are no more samples.
                if (n < 0) break;
                long ptsUs = ex.getSampleTime();
                // Frames whose time equals endUs are still copied; the first later frame ends the
                // loop.
                if (ptsUs > endUs) break;
                // Recorded once, clamped to 0 in case the container reports a negative time.
                if (firstPtsUs < 0) firstPtsUs = Math.max(0, ptsUs);
                if (head.length < n) head = new byte[n];
                ((Buffer) buf).position(0);
                buf.get(head, 0, n);
                out.write(head, 0, n);
                if (progress != null && range > 0) {
                    float p = (float) (ptsUs - Math.max(0, startUs)) / range;
                    progress.onProgress(Math.max(0f, Math.min(1f, p)));
                }
                ex.advance();
                // lastPtsUs is the start time of the last copied frame, not the end of its audio.
                lastPtsUs = ptsUs;
            }
            // When the first frame after the seek is already past endUs nothing is copied, and
            // this is reported as an error instead of returning an empty file.
            if (firstPtsUs < 0) throw new IOException("所选区间内没有音频数据");
            if (progress != null) progress.onProgress(1f);
            return new long[]{firstPtsUs, lastPtsUs};
        } finally {
            ex.release();
        }
    }

    // ---- 解码重编码通路 ----

    /**
     * 按 [startUs,endUs] 解码，输出到 outFormat 对应的写出器（"wav"、"flac"，其余为 AAC）。
     */
    private static void decodeRange(Context ctx, Uri src, File dst, String outFormat, long startUs, long endUs,
                                    AtomicBoolean cancelled, Progress progress) throws IOException {
        // One-slot array lets the anonymous sink create the writer and lets this method close it
        // afterwards.
        final PcmWriter[] writer = new PcmWriter[1];
        try {
            // Negative starts are clamped to 0 before decoding; endUs passes through unchanged.
            PcmDecoder.decode(ctx, src, Math.max(0, startUs), endUs, cancelled,
                    progress == null ? null : new ProgressRouter(0, progress),
                    new PcmDecoder.PcmSink() {
                        @Override public void onFormat(int sampleRate, int channels) throws IOException {
                            // Only the first reported format builds a writer; later format
                            // callbacks are ignored, so the output keeps the first sample rate and
                            // channel count.
                            if (writer[0] != null) return;
                            switch (outFormat) {
                                // WAV is written with 16 bits per sample.
                                case "wav":   writer[0] = new WavWriter(dst, sampleRate, channels, 16); break;
                                case "flac":  writer[0] = new FlacWriter(dst, sampleRate, channels); break;
                                default:      writer[0] = new AacWriter(dst, sampleRate, channels, 192_000); break;
                            }
                        }
                        @Override public void onPcm(byte[] data, int offset, int len) throws IOException {
                            PcmWriter w = writer[0];
                            // PCM arriving before any format has no writer to go to, so it aborts
                            // the decode.
                            if (w == null) throw new IOException("");
                            w.write(data, offset, len);
                        }
                    });
            // Closed here first, so a failure to finish the file fails the trim.
            if (writer[0] != null) writer[0].close();
        } finally {
            // Reached on success and on failure; a close error here is swallowed so it does not
            // replace the decode's own exception.
            PcmWriter w = writer[0];
            if (w != null) try { w.close(); } catch (IOException ignored) {}
        }
        // An output that is missing or zero bytes long means the range held no audio.
        if (!dst.exists() || dst.length() <= 0) throw new IOException("所选区间内没有音频数据");
    }
}
