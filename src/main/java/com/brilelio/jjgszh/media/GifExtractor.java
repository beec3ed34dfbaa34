/*
 * Splits an animated GIF into still frames and passes each one to a caller-supplied sink. extract
 * reads the whole file into memory and walks the GIF block structure with parseFrameDelays to get
 * one delay per image; that list sets the frame count and the timing. Movie decodes the same bytes
 * and draws each frame at the middle of that frame's time slot. Each frame goes into a fresh white
 * bitmap that is recycled as soon as the sink returns. Cancellation is checked before every frame
 * and ends the loop early without an exception.
 */
package com.brilelio.jjgszh.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Movie;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * GIF 拆帧导出。
 * <p>
 * 最多只导出 {@link #MAX_FRAMES} 张，超出的帧直接截断。每张都绘制在白底画布上。
 */
public final class GifExtractor {

    /** 最多导出的帧数。 */
    private static final int MAX_FRAMES = 500;

    /** GIF 帧间隔以 1/100 秒计，未写明时按此值处理；Movie 给不出总时长时，小于此值的也按此值处理。 */
    private static final int DEFAULT_DELAY_CS = 10;

    /**
     * Called with the zero-based index before each frame is drawn, then once with total, total
     * after the loop, including after a cancel.
     */
    public interface Progress {
        void onProgress(int done, int total);
    }

    /**
     * The bitmap passed to save is recycled right after it returns, so an implementation must not
     * keep it.
     */
    public interface FrameSink {
        /** @return 写入成功与否，失败的帧计入失败张数，但不中断整批 */
        boolean save(Bitmap frame, int index, int total);
    }

    private GifExtractor() {
    }

    /**
     * @return 长度为 2 的数组：{成功张数, 失败张数}
     */
    public static int[] extract(Context context, Uri input, AtomicBoolean cancelled,
                                Progress progress, FrameSink sink) throws IOException {
        // The whole input is loaded, up to 64 MiB, because both the block walk and
        // Movie.decodeByteArray work on the complete byte array.
        byte[] data = readAll(context, input);
        if (data.length < 6 || data[0] != 'G' || data[1] != 'I' || data[2] != 'F') {
            throw new IOException("不是有效的 GIF 文件");
        }
        // 帧延迟逐个从 GIF 块结构里读出
        List<Integer> delaysCs = parseFrameDelays(data);
        if (delaysCs.isEmpty()) {
            throw new IOException("GIF 里没有可导出的帧");
        }
        Movie movie = Movie.decodeByteArray(data, 0, data.length);
        if (movie == null) {
            throw new IOException("无法解码该 GIF");
        }
        int width = movie.width();
        int height = movie.height();
        if (width <= 0 || height <= 0) {
            throw new IOException("GIF 画面尺寸异常");
        }
        int total = Math.min(delaysCs.size(), MAX_FRAMES);
        int ok = 0;
        int failed = 0;
        int offsetMs = 0;
        int durationMs = movie.duration();
        for (int i = 0; i < total; i++) {
            if (cancelled.get()) {
                break;
            }
            if (progress != null) {
                progress.onProgress(i, total);
            }
            // Movie's timeline counts the stored delays. Only when its duration is 0 (unknown) are
            // delays below 10 cs, a 0 (unset) delay included, raised to 10, e.g. 2 cs to 100 ms.
            int delayCs = durationMs > 0 ? delaysCs.get(i)
                    : Math.max(DEFAULT_DELAY_CS, delaysCs.get(i));
            int delayMs = delayCs * 10;
            // 时间戳取本帧的中段，避免刚好落在帧切换的边界上
            int atMs = offsetMs + delayMs / 2;
            offsetMs += delayMs;
            // Clamping keeps a late midpoint inside Movie's timeline; with a 300 ms duration, a
            // computed 350 ms becomes 299 ms.
            if (durationMs > 0) {
                atMs = Math.min(atMs, durationMs - 1);
            }
            Bitmap frame = null;
            try {
                frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(frame);
                canvas.drawColor(Color.WHITE);
                movie.setTime(Math.max(0, atMs));
                movie.draw(canvas, 0, 0);
                if (sink.save(frame, i, total)) {
                    ok++;
                } else {
                    failed++;
                }
            } catch (Exception | OutOfMemoryError e) {
                failed++;
            } finally {
                if (frame != null) {
                    frame.recycle();
                }
            }
        }
        if (progress != null) {
            progress.onProgress(total, total);
        }
        return new int[]{ok, failed};
    }

    /**
     * 走一遍 GIF 块结构，返回每帧自己的延迟（1/100 秒）。沿着子块跳过数据，不会把调色板或图像数据里
     * 碰巧出现的 0x21 0xF9 当成扩展块。
     */
    private static List<Integer> parseFrameDelays(byte[] data) {
        ArrayList<Integer> delays = new ArrayList<>();
        // The walk starts after the 6-byte signature and the 7-byte logical screen descriptor,
        // whose packed byte at offset 10 flags a global color table.
        int pos = 13;
        if (pos <= data.length) {
            int packed = data[pos - 3] & 0xFF;
            if ((packed & 0x80) != 0) {
                // The table holds 3 bytes for each of 2^(n+1) entries; for n = 7 that skips 3 *
                // 256 = 768 bytes.
                pos += 3 * (1 << ((packed & 0x07) + 1));
            }
        }
        // The pending delay belongs to the next image, so an image with no graphic control
        // extension before it gets the 10 cs default.
        int delayCs = DEFAULT_DELAY_CS;
        while (pos < data.length) {
            int type = data[pos] & 0xFF;
            if (type == 0x3B) {
                break;
            }
            if (type == 0x21 && pos + 1 < data.length) {
                int label = data[pos + 1] & 0xFF;
                if (label == 0xF9 && pos + 5 < data.length) {
                    // The delay is a little-endian 16-bit value at bytes 4 and 5; 0x0A 0x00 gives
                    // 10 cs and 0x2C 0x01 gives 300 cs.
                    delayCs = ((data[pos + 4] & 0xFF) | ((data[pos + 5] & 0xFF) << 8));
                }
                pos = skipSubBlocks(data, pos + 2);
            } else if (type == 0x2C) {
                delays.add(delayCs);
                delayCs = DEFAULT_DELAY_CS;
                if (pos + 9 >= data.length) {
                    break;
                }
                int img = data[pos + 9] & 0xFF;
                pos += 10;
                if ((img & 0x80) != 0) {
                    pos += 3 * (1 << ((img & 0x07) + 1));
                }
                // The extra byte skipped is the LZW minimum code size that comes before the image
                // data sub-blocks.
                pos = skipSubBlocks(data, pos + 1);
                if (delays.size() >= MAX_FRAMES) {
                    break;
                }
            } else {
                // Any other leading byte ends the walk and keeps the delays already collected.
                break;
            }
        }
        return delays;
    }

    /**
     * Each sub-block is a length byte followed by that many bytes, and a zero length ends the
     * chain; for the bytes 03 x y z 00 the position moves by 5. On truncated data the result can
     * point past the end, which stops the caller's loop.
     */
    private static int skipSubBlocks(byte[] data, int pos) {
        while (pos < data.length) {
            int len = data[pos] & 0xFF;
            pos++;
            if (len == 0) {
                break;
            }
            pos += len;
        }
        return pos;
    }

    /**
     * Reads through the content resolver in 64 KiB chunks and throws once the running total passes
     * 64 MiB, before the chunk that crossed the limit is copied.
     */
    private static byte[] readAll(Context context, Uri input) throws IOException {
        try (InputStream in = context.getContentResolver().openInputStream(input)) {
            if (in == null) {
                throw new IOException("无法打开文件");
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[64 * 1024];
            long total = 0;
            int n;
            while ((n = in.read(buf)) > 0) {
                total += n;
                if (total > 64L * 1024 * 1024) {
                    throw new IOException("GIF 文件过大");
                }
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }
}
