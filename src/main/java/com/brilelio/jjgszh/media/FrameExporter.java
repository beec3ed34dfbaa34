/*
 * Samples a fixed number of still frames spread evenly over a video's duration with
 * MediaMetadataRetriever and hands each bitmap to a caller-supplied sink. export reads the
 * duration and decodes the sync frame at time 0 once to fix a single output size. It then grabs
 * each frame at its slot's midpoint, scaled to that size, and recycles it after the sink returns.
 * Cancellation, progress and the success and failure counts are handled in that loop, and the
 * retriever is released in a finally.
 */
package com.brilelio.jjgszh.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 按视频时长均匀抽取若干帧，逐帧交由调用方保存。
 */
public final class FrameExporter {

    /** 默认导出帧数。 */
    public static final int DEFAULT_FRAME_COUNT = 8;

    /** 不缩放，保原始分辨率。 */
    public static final int EDGE_ORIGINAL = 0;

    private FrameExporter() {
    }

    public interface Progress {
        void onProgress(float fraction);
    }

    /** 收到一帧时调用，返回 true 表示保存成功。bitmap 在调用后由 exporter 回收。 */
    public interface FrameSink {
        boolean save(Bitmap bitmap, int index, int total);
    }

    /** 抽取帧并交给 sink。返回 int[]{成功数, 失败数}，失败含解码失败与保存失败。 */
    public static int[] export(Context context, Uri uri, int frameCount, int targetEdge,
                               AtomicBoolean cancelled, Progress progress, FrameSink sink) throws IOException {
        // A frameCount of zero or less still exports one frame.
        int total = Math.max(1, frameCount);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, uri);
            long durationMs = parseLong(retriever
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            // A missing or non-numeric duration parses to 0 and ends the export here.
            if (durationMs <= 0) {
                throw new IOException("无法读取视频时长");
            }
            // 先解码首帧确定输出尺寸，全程统一。
            int[] size = probeSize(retriever, targetEdge);
            int ok = 0;
            int failed = 0;
            for (int i = 0; i < total; i++) {
                // Stops early; the counts so far are returned and progress still reports 1.
                if (cancelled.get()) break;
                if (progress != null) progress.onProgress(i / (float) total);
                // 取第 i 段时长的中点（微秒）。
                long timeUs = (durationMs * 1000L * (i * 2L + 1)) / (total * 2L);
                Bitmap frame = grabFrame(retriever, timeUs, size[0], size[1]);
                if (frame == null) {
                    failed++;
                    continue;
                }
                try {
                    if (sink.save(frame, i, total)) ok++;
                    else failed++;
                } finally {
                    // Recycled even if save throws, so the sink must not keep the bitmap.
                    frame.recycle();
                }
            }
            if (progress != null) progress.onProgress(1f);
            return new int[]{ok, failed};
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    private static Bitmap grabFrame(MediaMetadataRetriever retriever, long timeUs, int width, int height) {
        // API 27 and later pass the target size to ScaledFrameGrabber; older versions decode at
        // full size and scale here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            return ScaledFrameGrabber.grabScaledFrame(retriever, timeUs, width, height);
        }
        Bitmap raw = retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST);
        if (raw == null) return null;
        if (raw.getWidth() == width && raw.getHeight() == height) return raw;
        Bitmap scaled = Bitmap.createScaledBitmap(raw, width, height, true);
        // createScaledBitmap can return its input, so raw is recycled only when a new bitmap was
        // made.
        if (scaled != raw) raw.recycle();
        return scaled;
    }

    private static long parseLong(String value) {
        if (value == null) return 0L;
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /** 解码首帧以确定输出 {w,h}：最长边超过 targetEdge（> 0）时按比例缩到 targetEdge，否则为原始尺寸。 */
    private static int[] probeSize(MediaMetadataRetriever retriever, int targetEdge) throws IOException {
        // The nearest sync frame at time 0 is decoded only to read its dimensions.
        Bitmap first = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        if (first == null) {
            throw new IOException("无法解码视频画面，格式可能不受支持");
        }
        int srcW = first.getWidth();
        int srcH = first.getHeight();
        first.recycle();
        if (srcW <= 0 || srcH <= 0) {
            throw new IOException("视频画面尺寸异常");
        }
        int longest = Math.max(srcW, srcH);
        if (targetEdge > 0 && longest > targetEdge) {
            // Example: 1920x1080 with targetEdge 1280 gives ratio 0.667 and 1280x720;
            // EDGE_ORIGINAL keeps the source size.
            float ratio = targetEdge / (float) longest;
            return new int[]{Math.max(1, Math.round(srcW * ratio)),
                    Math.max(1, Math.round(srcH * ratio))};
        }
        return new int[]{srcW, srcH};
    }
}
