/*
 * Turns the opening seconds of a video into an animated GIF. convert clamps its options and probes
 * the first frame to choose an output size. It then samples evenly spaced frames, feeding each
 * one's pixels into a ColorQuantizer accumulator and keeping that frame's bucket array. Once every
 * frame is in, one shared palette is built, and each cached frame is mapped to palette indices and
 * written through GifEncoder. Progress runs 0 to 0.7 while sampling, reaches 0.8 once the palette
 * exists, and climbs to 1 while writing; the retriever is released on every exit path.
 */
package com.brilelio.jjgszh.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brilelio.jjgszh.media.gif.ColorQuantizer;
import com.brilelio.jjgszh.media.gif.GifEncoder;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 将视频编码为 GIF。视频解码由系统 MediaMetadataRetriever 完成。
 * <p>流程：抽帧缩放 → 颜色统计 → 量化为全局调色板 → 逐帧写出。
 */
public final class VideoToGif {

    /**
     * convert never reads these defaults itself; it only clamps whatever values it is passed.
     */
    public static final int DEFAULT_MAX_SECONDS = 10;
    public static final int DEFAULT_FPS = 8;
    public static final int DEFAULT_COLORS = 256;
    public static final int DEFAULT_MAX_EDGE = 320;

    /** 单张 GIF 帧数上限。 */
    private static final int MAX_FRAMES = 200;

    private VideoToGif() { }

    public interface Progress {
        /** @param fraction 0~1 */
        void onProgress(float fraction);
    }

    /**
     * 将视频编码为 GIF。
     *
     * @param maxEdge 输出长边上限（至少 64）；短边按原比例缩放
     * @param fps 帧率（1~25）
     * @param maxSeconds 截取视频前 N 秒
     * @param colors 全局 palette 色数（2~256）
     * @param outputFile 输出文件
     * @param cancelFlag 设为 true 时尽快中止（抛 IOException）
     */
    public static void convert(@NonNull Context context, @NonNull Uri videoUri,
                               @NonNull File outputFile,
                               int maxEdge, int fps, int maxSeconds, int colors,
                               @NonNull AtomicBoolean cancelFlag,
                               @Nullable Progress progress) throws IOException {
        // Clamping examples: maxEdge 10 becomes 64, fps 60 becomes 25, maxSeconds 0 becomes 1, and
        // colors 1000 becomes 256.
        final int edgeLimit = Math.max(64, maxEdge);
        final int targetFps = Math.max(1, Math.min(25, fps));
        final int limitSec = Math.max(1, maxSeconds);
        final int paletteSize = Math.max(2, Math.min(256, colors));

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, videoUri);
            // parseLong returns 0 for missing or unparsable metadata, so both cases end in the
            // IOException below.
            long durationMs = parseLong(retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_DURATION));
            if (durationMs <= 0) throw new IOException("无法读取视频时长");
            long clipMs = Math.min(durationMs, (long) limitSec * 1000L);
            // Example: a 30 s video with fps 8 and 10 s gives clipMs 10000 and 80 frames. 10 s at
            // 25 fps would be 250 frames, capped to 200. A 100 ms clip at 8 fps computes 0 and is
            // raised to 1.
            int frameCount = (int) Math.max(1, Math.min(MAX_FRAMES,
                    clipMs * (long) targetFps / 1000L));
            // Dividing the clip length by the frame count keeps the GIF's total duration close to
            // the clip's, even when MAX_FRAMES lowers the count, for example 10000 / 200 = 50 ms.
            int frameDelay = (int) (clipMs / frameCount);
            frameDelay = Math.max(20, frameDelay); // 每帧时长（毫秒），至少 20

            // Width and height are fixed from this probe, so every later frame is forced to the
            // same size as the encoder's canvas.
            int[] dims = probeScaledSize(retriever, edgeLimit);
            int outW = dims[0];
            int outH = dims[1];
            // pixelCount sizes argb, every cached bucket array and indices, so all of them must
            // agree with outW and outH.
            int pixelCount = outW * outH;

            // —— 第一遍：累积频次 + 缓存每帧 ——
            ColorQuantizer.Accumulator acc = new ColorQuantizer.Accumulator();
            // Holds one short array per frame that decoded. Memory grows as frames × pixelCount ×
            // 2 bytes, so 200 frames at 320×180 take about 23 MB.
            ArrayList<short[]> buckets = new ArrayList<>(frameCount);
            // Reused for every frame because acc.add consumes its contents before the next grab
            // overwrites them.
            int[] argb = new int[pixelCount];
            for (int f = 0; f < frameCount; f++) {
                if (cancelFlag.get()) throw new IOException("已取消");
                // Evenly spaced timestamps in microseconds. Multiplying before dividing keeps
                // precision: frame 40 of 80 in a 10000 ms clip gives 5,000,000 µs.
                long timeUs = (long) f * clipMs * 1000L / frameCount;
                Bitmap bitmap = grabFrame(retriever, timeUs, outW, outH);
                // Frames that fail to decode are skipped, so buckets can end up shorter than
                // frameCount. The second pass loops over buckets.size() for this reason.
                if (bitmap == null) continue;
                try {
                    bitmap.getPixels(argb, 0, outW, 0, 0, outW, outH);
                } finally {
                    // Recycled as soon as its pixels are copied, since only argb is used
                    // afterwards.
                    bitmap.recycle();
                }
                // A fresh array is needed for each frame because the list keeps every one until
                // the second pass.
                short[] buckets565 = new short[pixelCount];
                acc.add(argb, buckets565);
                buckets.add(buckets565);
                if (progress != null) {
                    progress.onProgress(0.7f * (f + 1) / frameCount);
                }
            }
            if (buckets.isEmpty()) throw new IOException("未能从视频中抽到画面");

            // The palette is built once from the counts of all frames, so it can exist only after
            // the first pass ends, and every frame shares it.
            ColorQuantizer.Palette palette = acc.build(paletteSize);
            if (progress != null) progress.onProgress(0.8f);

            // —— 第二遍：映射索引 + 写出 ——
            byte[] indices = new byte[pixelCount];
            // try-with-resources closes the encoder before the stream, in reverse order of
            // declaration, so the encoder's final bytes still reach the file.
            try (OutputStream out = new BufferedOutputStream(
                    new FileOutputStream(outputFile), 64 * 1024);
                 GifEncoder encoder = new GifEncoder(out, outW, outH, palette, 0)) {
                for (int f = 0; f < buckets.size(); f++) {
                    if (cancelFlag.get()) throw new IOException("已取消");
                    // Maps each cached bucket to its palette index, reusing the single indices
                    // buffer, which addFrame consumes before the next frame.
                    palette.mapBuckets(buckets.get(f), pixelCount, indices);
                    encoder.addFrame(indices, frameDelay);
                    if (progress != null) {
                        // Example: after the 40th of 80 written frames, the progress is 0.8 + 0.2
                        // × 40 / 80 = 0.9.
                        progress.onProgress(0.8f + 0.2f * (f + 1) / buckets.size());
                    }
                }
            }
            if (progress != null) progress.onProgress(1f);
        } finally {
            releaseQuietly(retriever);
        }
    }

    /**
     * Returns a bitmap of exactly outW × outH, or null when no frame decodes at timeUs. Below API
     * 27 it grabs the full-size frame and scales it here.
     */
    private static Bitmap grabFrame(MediaMetadataRetriever retriever, long timeUs,
                                    int outW, int outH) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            return ScaledFrameGrabber.grabScaledFrame(retriever, timeUs, outW, outH);
        }
        Bitmap bitmap = retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST);
        if (bitmap == null) return null;
        if (bitmap.getWidth() != outW || bitmap.getHeight() != outH) {
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, outW, outH, true);
            // createScaledBitmap can return the same instance, so the source is recycled only when
            // a new bitmap came back, never the one being returned.
            if (scaled != bitmap) {
                bitmap.recycle();
                bitmap = scaled;
            }
        }
        return bitmap;
    }

    private static long parseLong(@Nullable String s) {
        if (s == null) return 0L;
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /**
     * Example: a 1920×1080 source with maxEdge 320 gets scale 1/6 and becomes 320×180. A source
     * whose long edge already fits keeps its size and is never upscaled.
     */
    private static int[] probeScaledSize(MediaMetadataRetriever retriever, int maxEdge) throws IOException {
        // Uses the sync frame at time 0 because only its dimensions are needed; the bitmap is
        // recycled right after they are read.
        Bitmap probe = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        if (probe == null) throw new IOException("无法解码视频画面，格式可能不受支持");
        int srcW = probe.getWidth();
        int srcH = probe.getHeight();
        probe.recycle();
        if (srcW <= 0 || srcH <= 0) throw new IOException("视频画面尺寸异常");
        int longEdge = Math.max(srcW, srcH);
        if (longEdge <= maxEdge) return new int[]{srcW, srcH};
        float scale = (float) maxEdge / longEdge;
        int w = Math.max(1, Math.round(srcW * scale));
        int h = Math.max(1, Math.round(srcH * scale));
        return new int[]{w, h};
    }

    /**
     * Exceptions from release are swallowed so they cannot replace the result or exception of
     * convert.
     */
    private static void releaseQuietly(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception ignored) {
            // 忽略
        }
    }
}
