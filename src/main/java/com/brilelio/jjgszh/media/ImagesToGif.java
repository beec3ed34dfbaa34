/*
 * Combines several images into one animated GIF that uses a single shared palette. convert takes
 * the canvas size from the first image. It then decodes each input in turn, fits it onto a white
 * canvas of that size and passes its pixels to a ColorQuantizer accumulator, keeping only a short
 * array per frame. After all frames are read, the palette is built once, and each stored array is
 * mapped to bytes and handed to GifEncoder. Frames that fail to decode are skipped, while a cancel
 * throws IOException.
 */
package com.brilelio.jjgszh.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import com.brilelio.pdf.convert.ConvertEngine;
import com.brilelio.pdf.convert.ImageResizer;
import com.brilelio.jjgszh.media.gif.ColorQuantizer;
import com.brilelio.jjgszh.media.gif.GifEncoder;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 多张图片合成一个 GIF 动画。
 * <p>
 * 所有帧共用一个调色板，由 gif 包下的 {@link ColorQuantizer} 量化、{@link GifEncoder} 编码。
 */
public final class ImagesToGif {

    /** 最多合成的帧数，超出的图片被忽略。 */
    public static final int MAX_FRAMES = 60;

    public static final int DEFAULT_DELAY_MS = 500;

    public static final int DEFAULT_COLORS = 256;

    /** 默认的长边上限（像素）。 */
    public static final int DEFAULT_MAX_EDGE = 480;

    private ImagesToGif() {
    }

    /**
     * @param inputs  图片 Uri，按给定顺序作帧，最多截断到 {@link #MAX_FRAMES}
     * @param output  输出的 GIF 文件
     * @param progress 取值 0~1，含编码阶段
     * @return 实际写进成片的帧数
     */
    public static int convert(Context context, List<Uri> inputs, File output, int maxEdge,
                              int delayMs, int colors, AtomicBoolean cancelled,
                              Progress progress) throws IOException {
        if (inputs.isEmpty()) {
            throw new IOException("没有选择图片");
        }
        // Only the first 60 inputs are used, in the given order.
        int frameCount = Math.min(inputs.size(), MAX_FRAMES);

        // 以第一张的尺寸为所有帧的统一画布
        int[] canvas = measureCanvas(context, inputs.get(0), maxEdge);
        int width = canvas[0];
        int height = canvas[1];
        int pixelCount = width * height;

        ColorQuantizer.Accumulator accumulator = new ColorQuantizer.Accumulator();
        List<short[]> frameBuckets = new ArrayList<>(frameCount);
        // A single pixel buffer is reused for every frame, and getPixels overwrites it each time.
        int[] argb = new int[pixelCount];
        // 逐张解码，同一时刻只持有当前这一张的位图
        for (int i = 0; i < frameCount; i++) {
            if (cancelled.get()) {
                throw new IOException("已取消");
            }
            Bitmap decoded = null;
            Bitmap framed = null;
            try {
                decoded = ConvertEngine.decodeImage(context, inputs.get(i));
                // 归一到统一画布尺寸，白色背景
                framed = ImageResizer.resize(decoded, width, height,
                        ImageResizer.FIT_CONTAIN, Color.WHITE);
                framed.getPixels(argb, 0, width, 0, 0, width, height);
            } catch (Exception | OutOfMemoryError e) {
                // 单帧读取失败时跳过该帧，已拿到的位图在 finally 中回收
                continue;
            } finally {
                // resize can return the bitmap it was given, so a shared bitmap is recycled only
                // once, through decoded.
                if (framed != null && framed != decoded) {
                    framed.recycle();
                }
                if (decoded != null) {
                    decoded.recycle();
                }
            }
            // Each kept frame costs a new array of pixelCount shorts; at 480x270 that is 129,600
            // shorts, about 253 KiB per frame.
            short[] buckets = new short[pixelCount];
            accumulator.add(argb, buckets);
            frameBuckets.add(buckets);
            if (progress != null) {
                // Progress follows the loop index, so skipped frames still advance it, and it
                // reaches 0.7 after the last input.
                progress.onProgress(0.7f * (i + 1) / frameCount);
            }
        }
        if (frameBuckets.isEmpty()) {
            throw new IOException("没有一张图片能被读取");
        }

        // The palette is built from the colors of every kept frame together, so encoding cannot
        // start until all frames have been read.
        ColorQuantizer.Palette palette = accumulator.build(colors);
        if (progress != null) {
            progress.onProgress(0.8f);
        }

        byte[] frame = new byte[pixelCount];
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(output), 65536)) {
            // The inner try closes the encoder before the outer try closes the buffered file
            // stream.
            try (GifEncoder encoder = new GifEncoder(out, width, height, palette, 0)) {
                for (int i = 0; i < frameBuckets.size(); i++) {
                    if (cancelled.get()) {
                        throw new IOException("已取消");
                    }
                    // Converts frame i's stored per-pixel values into the reused byte buffer,
                    // which addFrame encodes with the same delay for every frame.
                    palette.mapBuckets(frameBuckets.get(i), pixelCount, frame);
                    encoder.addFrame(frame, delayMs);
                    if (progress != null) {
                        progress.onProgress(0.8f + 0.2f * (i + 1) / frameBuckets.size());
                    }
                }
            }
        }
        if (progress != null) {
            progress.onProgress(1f);
        }
        // Counts only the frames that decoded, so the result can be smaller than the number of
        // inputs used.
        return frameBuckets.size();
    }

    /**
     * 解码第一张图片，按长边上限算出统一画布尺寸。
     */
    private static int[] measureCanvas(Context context, Uri input, int maxEdge) throws IOException {
        // The first image is decoded here for its size and decoded again in the main loop.
        Bitmap bitmap = ConvertEngine.decodeImage(context, input);
        int width;
        int height;
        try {
            width = bitmap.getWidth();
            height = bitmap.getHeight();
        } finally {
            bitmap.recycle();
        }
        if (width <= 0 || height <= 0) {
            throw new IOException("无法读取第一张图片的尺寸");
        }
        // Both edges are scaled by the same factor so that the long edge equals maxEdge; 1920x1080
        // with maxEdge 480 becomes 480x270, and smaller images keep their size.
        int longEdge = Math.max(width, height);
        if (longEdge > maxEdge) {
            width = Math.round((float) width * maxEdge / longEdge);
            height = Math.round((float) height * maxEdge / longEdge);
        }
        // The 1-pixel minimum covers very thin images: 2000x1 at 480 rounds to 480x0, which
        // becomes 480x1.
        return new int[]{Math.max(1, width), Math.max(1, height)};
    }

    public interface Progress {
        /** 0~1 总进度：前 70% 为逐帧解码量化，0.8 之后为编码 */
        void onProgress(float value);
    }
}
