/*
 * Reads duration, video size and video presence for a media Uri through MediaMetadataRetriever and
 * wraps them in an immutable Info. probe turns missing or unparseable fields into 0 through
 * parseLong. On any failure it returns an all-zero Info rather than null. summary and
 * formatDuration turn the values into display text.
 */
package com.brilelio.jjgszh.media;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.util.Locale;

/**
 * 读出媒体文件的基本信息：时长、画面尺寸、是否含视频。
 */
public final class MediaProbe {

    public static final class Info {
        public final long durationMs;
        public final int width;
        public final int height;
        public final boolean hasVideo;

        public Info(long durationMs, int width, int height, boolean hasVideo) {
            this.durationMs = durationMs;
            this.width = width;
            this.height = height;
            this.hasVideo = hasVideo;
        }

        /**
         * Includes only the parts that have values, so the separator appears only when both are
         * present, and an all-zero Info gives an empty string.
         */
        public String summary() {
            StringBuilder sb = new StringBuilder();
            if (durationMs > 0) {
                sb.append("时长 ").append(formatDuration(durationMs));
            }
            if (hasVideo && width > 0 && height > 0) {
                if (sb.length() > 0) {
                    sb.append("  ·  ");
                }
                sb.append(width).append('x').append(height);
            }
            return sb.toString();
        }
    }

    private MediaProbe() {
    }

    public static Info probe(Context context, Uri input) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, input);
            // A missing duration key becomes 0, which summary treats as unknown.
            long duration = parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            boolean hasVideo = "yes".equals(
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO));
            int width = (int) parseLong(
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int height = (int) parseLong(
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            // 旋转 90/270 度时宽高对调
            long rotation = parseLong(
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            // Example: a 1920x1080 stream with rotation 90 is reported as 1080x1920.
            if (rotation == 90 || rotation == 270) {
                int swap = width;
                width = height;
                height = swap;
            }
            return new Info(duration, width, height, hasVideo);
        } catch (Exception e) {
            // 读取失败时返回空信息
            return new Info(0, 0, 0, false);
        } finally {
            // Errors from release are swallowed so that they cannot replace the Info being
            // returned.
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Truncates to whole seconds and shows hours only when there are any: 65,400 ms gives 01:05
     * and 3,725,000 ms gives 1:02:05.
     */
    public static String formatDuration(long millis) {
        long seconds = millis / 1000;
        long h = seconds / 3600;
        long m = (seconds % 3600) / 60;
        long s = seconds % 60;
        if (h > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", h, m, s);
        }
        return String.format(Locale.US, "%02d:%02d", m, s);
    }

    /**
     * Both null and non-numeric text return 0, so callers cannot tell an absent field from a zero
     * value.
     */
    private static long parseLong(String value) {
        if (value == null) {
            return 0;
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
