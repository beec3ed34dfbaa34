/*
 * Reads every text subtitle track of a media Uri through MediaExtractor and turns its samples into
 * timed Cue lists. extract scans the track formats and keeps those with a readable text MIME. It
 * then reads them one at a time with readTrack, which selects a track, rewinds it, collects each
 * sample's time and decoded text, and unselects it. Each cue ends where the next sample starts,
 * and the last one lasts three seconds; cues reporting isEmpty are dropped, and tracks left with
 * no cues are omitted. Progress spans all tracks in equal slices, and the cancelled flag aborts
 * the work with an IOException.
 */
package com.brilelio.jjgszh.media;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;

import com.brilelio.jjgszh.media.subtitle.Cue;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public final class SubtitleExtractor {

    private SubtitleExtractor() {}

    /**
     * 3GPP timed-text MIME, whose samples begin with a two-byte big-endian text length.
     */
    private static final String MIME_TX3G = "text/3gpp-tt";
    /**
     * Display time for the last cue, which has no following sample to end it.
     */
    private static final long TAIL_DURATION_US = 3_000_000L;
    /**
     * 256 KiB read buffer, reused for every sample of a track.
     */
    private static final int BUFFER_SIZE = 256 * 1024;

    /**
     * For tx3g, the header bytes 0x00 0x05 give len 5, and the five bytes after them are decoded;
     * len is capped to the bytes present. Other MIMEs, and tx3g samples under two bytes, decode
     * the whole payload as UTF-8.
     */
    private static String decodePayload(byte[] payload, String mime) {
        if (MIME_TX3G.equals(mime) && payload.length >= 2) {
            int len = ((payload[0] & 0xff) << 8) | (payload[1] & 0xff);
            len = Math.min(len, payload.length - 2);
            if (len <= 0) return "";
            return new String(payload, 2, len, StandardCharsets.UTF_8);
        }
        return new String(payload, StandardCharsets.UTF_8);
    }

    /**
     * One extracted track: its extractor index, lower-cased MIME, language ("" when absent or und)
     * and a non-empty cue list.
     */
    public static final class Track {
        public final int index;
        public final String mime;
        public final String language;
        public final List<Cue> cues;

        public Track(int index, String mime, String language, List<Cue> cues) {
            this.index = index;
            this.mime = mime;
            this.language = language;
            this.cues = cues;
        }

        /** 多轨时的后缀；单轨返回空串。 */
        public String suffix(int ordinal, int total) {
            // With three tracks, one tagged eng gets _eng, while an untagged one gets _轨 followed
            // by its ordinal.
            if (total <= 1) return "";
            return language.isEmpty() ? "_轨" + ordinal
                    : ("_" + language);
        }
    }

    /**
     * Receives overall progress in 0..1 across all tracks.
     */
    public interface Progress {
        void onProgress(float progress);
    }

    /**
     * 提取文件里所有可读的字幕轨。CEA-608/708 与 TTML 轨会被跳过。
     */
    public static List<Track> extract(Context context,
                                      Uri uri,
                                      AtomicBoolean cancelled,
                                      Progress progress) throws IOException {
        // Released in the finally, so cancellation, errors and the early return all free it.
        MediaExtractor extractor = new MediaExtractor();
        List<Track> out = new ArrayList<>();
        try {
            extractor.setDataSource(context, uri, null);
            List<Integer> subtitleTracks = new ArrayList<>();
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                String mime = mimeOf(extractor.getTrackFormat(i));
                if (isReadableTextTrack(mime)) subtitleTracks.add(i);
            }
            // With no text tracks the empty list is returned at once, and the final onProgress(1)
            // below is not reached on this path.
            if (subtitleTracks.isEmpty()) return out;

            int total = subtitleTracks.size();
            for (int k = 0; k < total; k++) {
                if (cancelled.get()) throw new IOException("已取消");
                int trackIndex = subtitleTracks.get(k);
                MediaFormat format = extractor.getTrackFormat(trackIndex);
                // k and total place this track's progress in the k-th equal slice of the overall
                // bar.
                List<Cue> cues = readTrack(extractor, trackIndex, format, cancelled, progress,
                        k, total);
                if (!cues.isEmpty()) {
                    out.add(new Track(trackIndex, mimeOf(format), languageOf(format), cues));
                }
            }
        } finally {
            extractor.release();
        }
        if (progress != null) progress.onProgress(1f);
        return out;
    }

    /** 可直接读样本的字幕轨:SubRip / 通用 text/。 */
    private static boolean isReadableTextTrack(String mime) {
        // mimeOf turns a missing MIME into "", which is rejected here.
        if (mime.isEmpty()) return false;
        // CEA-608/708 与 TTML 轨跳过。
        if (mime.startsWith("text/x-cea")) return false;
        if (mime.contains("ttml")) return false;
        return mime.startsWith("text/")
                || "application/x-subrip".equals(mime);
    }

    private static String mimeOf(MediaFormat format) {
        String mime = format.containsKey(MediaFormat.KEY_MIME)
                ? format.getString(MediaFormat.KEY_MIME) : null;
        // Lower-cased with Locale.ROOT so MIME comparisons do not depend on the device locale.
        return mime == null ? "" : mime.toLowerCase(Locale.ROOT);
    }

    private static String languageOf(MediaFormat format) {
        String lang = format.containsKey(MediaFormat.KEY_LANGUAGE)
                ? format.getString(MediaFormat.KEY_LANGUAGE) : null;
        // Both "und" (undetermined) and a missing value become "", which suffix treats as
        // untagged.
        if (lang == null || lang.isEmpty() || "und".equalsIgnoreCase(lang)) return "";
        return lang;
    }

    private static List<Cue> readTrack(MediaExtractor extractor,
                                       int trackIndex,
                                       MediaFormat format,
                                       AtomicBoolean cancelled,
                                       Progress progress,
                                       int trackOrdinal,
                                       int trackTotal) throws IOException {
        // readSampleData only returns samples of selected tracks, so selecting one at a time keeps
        // tracks apart; the seek rewinds to the start.
        extractor.selectTrack(trackIndex);
        extractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);

        String mime = mimeOf(format);
        long durationUs = format.containsKey(MediaFormat.KEY_DURATION)
                ? format.getLong(MediaFormat.KEY_DURATION) : 0L;

        ByteBuffer buffer = ByteBuffer.allocate(BUFFER_SIZE);
        // Start times parallel to texts, matched by index.
        List<long[]> starts = new ArrayList<>();
        List<String> texts = new ArrayList<>();

        boolean endOfStream = false;
        // Exits at end of stream or on cancellation; endOfStream tells the two apart.
        while (!cancelled.get()) {
            ((Buffer) buffer).clear();
            // A negative size means the track has no more samples.
            int sampleSize = extractor.readSampleData(buffer, 0);
            if (sampleSize < 0) {
                endOfStream = true;
                break;
            }
            long sampleTimeUs = extractor.getSampleTime();
            // Copies the sample into a fresh array because the buffer is reused for the next
            // sample.
            byte[] data = new byte[sampleSize];
            ((Buffer) buffer).position(0);
            buffer.get(data, 0, sampleSize);
            String text = decodePayload(data, mime);
            texts.add(text);
            starts.add(new long[]{sampleTimeUs});

            if (progress != null && durationUs > 0) {
                // The second of four tracks (ordinal 1) at half its duration reports (1 + 0.5) / 4
                // = 0.375.
                float base = Math.min(1f, sampleTimeUs / (float) durationUs);
                progress.onProgress((trackOrdinal + base) / trackTotal);
            }

            extractor.advance();
        }
        // The track is unselected on both paths, before throwing or building cues.
        if (!endOfStream) {
            extractor.unselectTrack(trackIndex);
            throw new IOException("已取消");
        }
        extractor.unselectTrack(trackIndex);

        // 每条字幕持续到下一条开始；最后一条持续 TAIL_DURATION_US
        List<Cue> cues = new ArrayList<>();
        // Samples at 1 s and 4 s give cues 1–4 s and 4–7 s.
        for (int i = 0; i < texts.size(); i++) {
            long start = starts.get(i)[0];
            long end;
            if (i + 1 < starts.size()) {
                end = starts.get(i + 1)[0];
            } else {
                end = start + TAIL_DURATION_US;
            }
            // Text is trimmed before the emptiness check; a dropped sample's start still ends the
            // cue before it.
            Cue cue = new Cue(start, end, texts.get(i).trim());
            if (!cue.isEmpty()) cues.add(cue);
        }
        return cues;
    }
}
