/*
 * Cuts a time range out of a media source into an MP4 without re-encoding. trim opens a
 * MediaExtractor and selects the audio or video tracks that the tracks mode allows and
 * isMp4Muxable accepts. It maps each selected track to a MediaMuxer track, then copies compressed
 * samples from the sync sample at or before startUs up to endUs. Timestamps are shifted so the
 * first copied sample sits at zero. The Result reports the real start, the last written sample
 * time, the kept track count and the skipped MIME types, which describeMime turns into readable
 * labels.
 */
package com.brilelio.jjgszh.media;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 逐包搬运式音视频裁剪。
 *
 * MediaExtractor 逐个读取原始样本，直接写进 MediaMuxer 输出 MP4，
 * 不经过解码器，既不损失画质也不改动编码。
 * 起点从 startUs 之前最近的关键帧开始，实际起止时间通过
 * actualStartUs / actualEndUs 交给调用方。
 * 放不进 MP4 容器的轨道会被丢弃并记录在结果里。
 */
public final class MediaTrimmer {
    /**
     * Minimum size of the single reusable sample buffer; trim enlarges it to the largest
     * KEY_MAX_INPUT_SIZE among the kept tracks.
     */
    private static final int DEFAULT_BUFFER_SIZE = 1048576;
    /**
     * Track modes for trim; only the audio-only and video-only values are tested, so any other
     * value keeps both audio and video tracks.
     */
    public static final int TRACKS_ALL = 0;
    public static final int TRACKS_VIDEO_ONLY = 2;
    public static final int TRACKS_AUDIO_ONLY = 1;
    private MediaTrimmer() {
    }

    /**
     * Known MIME types get fixed labels; other audio or video types lose their six-character
     * prefix and are upper-cased, so "video/avc" becomes "AVC 视频"; anything else is returned
     * unchanged.
     */
    public static String describeMime(String mime) {
        if (mime == null) return "未知";
        switch (mime) {
            case MediaFormat.MIMETYPE_AUDIO_MPEG:         return "MP3 音频";
            case "audio/mpeg-L2":                         return "MP2 音频";
            case "audio/raw":                             return "PCM 音频";
            case MediaFormat.MIMETYPE_VIDEO_VP8:          return "VP8 视频";
            case MediaFormat.MIMETYPE_VIDEO_VP9:          return "VP9 视频";
            case MediaFormat.MIMETYPE_AUDIO_FLAC:         return "FLAC 音频";
            case MediaFormat.MIMETYPE_AUDIO_OPUS:         return "Opus 音频";
            case MediaFormat.MIMETYPE_AUDIO_AC3:          return "AC3 音频";
            case MediaFormat.MIMETYPE_AUDIO_EAC3:         return "E-AC3 音频";
            case MediaFormat.MIMETYPE_AUDIO_VORBIS:       return "Vorbis 音频";
            default:
                if (mime.startsWith("audio/")) return mime.substring(6).toUpperCase() + " 音频";
                if (mime.startsWith("video/")) return mime.substring(6).toUpperCase() + " 视频";
                return mime;
        }
    }

    /** MP4 容器能接得住的 mime 白名单 */
    public static boolean isMp4Muxable(String mime) {
        // A null MIME type is never muxable; trim adds each rejected type to the dropped list.
        if (mime == null) return false;
        switch (mime) {
            case MediaFormat.MIMETYPE_AUDIO_AAC:
            case MediaFormat.MIMETYPE_AUDIO_AMR_WB:
            case MediaFormat.MIMETYPE_VIDEO_AVC:
            case MediaFormat.MIMETYPE_VIDEO_HEVC:
            case MediaFormat.MIMETYPE_VIDEO_AV1:
            case MediaFormat.MIMETYPE_VIDEO_MPEG4:
            case "video/3gpp":
            case "audio/3gpp":
                return true;
            default:
                return false;
        }
    }
    /**
     * Receives a ratio from 0 to 1 on the thread that is running trim.
     */
    public interface Progress {
        void onProgress(float ratio);
    }

    /** 裁剪结果统计 */
    public static final class Result {
        /**
         * Time of the first copied sample, which can be earlier than the requested start because
         * copying begins at a sync sample.
         */
        public final long actualStartUs;
        /**
         * Source time of the last sample actually written, or actualStartUs if no sample was
         * written.
         */
        public final long actualEndUs;
        public final int trackCount;
        public final List<String> droppedMimes;

        public Result(long actualStartUs, long actualEndUs, int trackCount,
                      List<String> droppedMimes) {
            this.actualStartUs = actualStartUs;
            this.actualEndUs = actualEndUs;
            this.trackCount = trackCount;
            this.droppedMimes = droppedMimes;
        }

        public long durationUs() {
            return Math.max(0L, actualEndUs - actualStartUs);
        }

        /** 被丢弃轨道的说明；没有丢弃时为空串 */
        public String droppedNote() {
            if (droppedMimes.isEmpty()) return "";
            StringBuilder sb = new StringBuilder();
            for (String mime : droppedMimes) {
                // Labels are joined with the same enumeration comma that trim uses in its error
                // message.
                if (sb.length() > 0) sb.append('、');
                sb.append(describeMime(mime));
            }
            return "源文件的 " + sb + " 轨道无法放进 MP4 容器，已丢弃";
        }
    }

    /**
     * 裁剪 [startUs, endUs] 区间到 out 文件
     *
     * @param endUs <= 0 表示裁到文件尽头
     * @param tracks {@link #TRACKS_ALL} / {@link #TRACKS_AUDIO_ONLY} / {@link #TRACKS_VIDEO_ONLY}
     */
    @SuppressLint("WrongConstant")
    public static Result trim(Context ctx, Uri src, File out, long startUs, long endUs,
                              int tracks, AtomicBoolean cancel,Progress progress) throws IOException {
        // The muxer creates out before the tracks are inspected, so the file exists even when trim
        // then throws; finally releases both objects on every path.
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        boolean started = false;
        try {
            extractor.setDataSource(ctx, src, null);
            int n = extractor.getTrackCount();
            // map[i] holds the muxer track index for source track i, or -1 when the track is
            // skipped; samples from -1 tracks are never written.
            int[] map = new int[n];

            muxer = new MediaMuxer(out.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            List<String> dropped = new ArrayList<>();
            int kept = 0;
            // candidates counts tracks that match the mode, whether kept or dropped, so an empty
            // result can tell "no such track" apart from "tracks exist but cannot go into MP4".
            int candidates = 0;
            int maxIn = 0;
            // 先按轨道类型筛选，再按 mime 判断能否放进 MP4；放不进的轨道记下后丢弃
            for (int i = 0; i < n; i++) {
                map[i] = -1;
                MediaFormat fmt = extractor.getTrackFormat(i);
                String mime = fmt.getString(MediaFormat.KEY_MIME);
                if (mime == null) continue;
                boolean isVideo = mime.startsWith("video/");
                boolean isAudio = mime.startsWith("audio/");
                if (!isVideo && !isAudio) continue;
                // With TRACKS_AUDIO_ONLY a video track is skipped here before it is counted, so it
                // never appears in the dropped list.
                if (tracks == TRACKS_AUDIO_ONLY && !isAudio) continue;
                if (tracks == TRACKS_VIDEO_ONLY && !isVideo) continue;
                candidates++;
                if (!isMp4Muxable(mime)) {
                    dropped.add(mime);
                    continue;
                }
                // readSampleData only returns samples from selected tracks, so unselected tracks
                // never reach the copy loop.
                extractor.selectTrack(i);
                // The video's rotation goes to the muxer as its orientation hint.
                if (isVideo && fmt.containsKey(MediaFormat.KEY_ROTATION)) {
                    // If several video tracks carry a rotation, the last one handled here sets the
                    // hint.
                    muxer.setOrientationHint(fmt.getInteger(MediaFormat.KEY_ROTATION));
                }
                map[i] = muxer.addTrack(fmt);
                kept++;
                if (fmt.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                    maxIn = Math.max(maxIn, fmt.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
                }
            }
            // Example: an audio-only trim of a file whose only audio is Opus gives candidates 1
            // and kept 0, so the message names the Opus track instead of saying there is no audio.
            if (kept == 0) {
                if (candidates == 0) {
                    throw new IOException(tracks == TRACKS_AUDIO_ONLY
                            ? "文件里没有音频轨道" : "文件里没有可保留的轨道");
                }
                StringBuilder sb = new StringBuilder();
                for (String mime : dropped) {
                    if (sb.length() > 0) sb.append('、');
                    sb.append(describeMime(mime));
                }
                throw new IOException(sb + " 无法放进 MP4 容器，此文件不能无损裁剪");
            }
            muxer.start();
            started = true;
            // 定位到 startUs 及其之前最近的关键帧，以此为实际起点
            extractor.seekTo(Math.max(0L, startUs), MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            long firstSampleUs = Math.max(0L, extractor.getSampleTime());
            long muxStart = firstSampleUs;

            long end = endUs > 0 ? endUs : Long.MAX_VALUE;
            // Example: a start of 2 000 000 µs lands on a sync sample at 1 500 000 and endUs is 5
            // 000 000, so total is 3 500 000 and a sample at 3 250 000 reports 0.5; with no end,
            // total is 0 and only the final 1.0 is sent.
            long total = end == Long.MAX_VALUE ? 0L : Math.max(1L, end - muxStart);
            ByteBuffer buf = ByteBuffer.allocate(Math.max(DEFAULT_BUFFER_SIZE, maxIn));
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            long lastUs = muxStart;
            while (true) {
                // Cancellation is checked before each sample and ends the trim as an IOException,
                // after which finally still stops and releases the muxer.
                if (cancel.get()) throw new IOException("已取消");
                int size = extractor.readSampleData(buf, 0);
                if (size < 0) break;
                long t = extractor.getSampleTime();
                // A sample stamped exactly at end is still copied; the first later sample from any
                // selected track ends the loop.
                if (t > end) break;
                int sampleTrack = extractor.getSampleTrackIndex();
                // The range check keeps an unexpected track index from going outside map.
                if (sampleTrack >= 0 && sampleTrack < n && map[sampleTrack] >= 0) {
                    info.offset = 0;
                    info.size = size;
                    // 以实际起点为 0；MediaMuxer 不接受负的 PTS
                    info.presentationTimeUs = Math.max(0L, t - muxStart);
                    info.flags = extractor.getSampleFlags();
                    muxer.writeSampleData(map[sampleTrack], buf, info);
                    lastUs = t;
                }
                if (progress != null && total > 0 && end != Long.MAX_VALUE) {
                    progress.onProgress(Math.min(1f, (float) (t - muxStart) / total));
                }
                extractor.advance();
            }
            if (progress != null) progress.onProgress(1f);
            // Stopped here, so a failure to finish the file fails the trim.
            started = false;
            // Because started is cleared first, finally does not call stop again, and an exception
            // from this stop reaches the caller.
            muxer.stop();

            // The Result keeps a reference to the dropped list built above.
            return new Result(muxStart, lastUs, kept, dropped);
        } finally {
            if (muxer != null) {
                try {
                    // started is still true here only when an exception left the copy loop; a stop
                    // failure is swallowed so that the first exception is the one thrown.
                    if (started) muxer.stop();
                } catch (Exception ignored) {
                }
                muxer.release();
            }
            extractor.release();
        }
    }

}
