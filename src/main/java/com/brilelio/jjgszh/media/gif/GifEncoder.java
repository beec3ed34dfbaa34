/*
 * Writes an animated GIF89a stream. The constructor emits the signature, logical screen
 * descriptor, global palette and loop extension. Each addFrame then writes a graphic control
 * extension, a full-canvas image descriptor and LZW data through the shared LzwEncoder, and close
 * appends the trailer. Every frame must hold width*height palette indices, and nothing can be
 * added after close.
 */
package com.brilelio.jjgszh.media.gif;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;

/**
 * GIF89a 编码器：全局调色板 + 每帧一个无局部表的完整帧 + NETSCAPE 循环扩展。
 *
 * <p>使用方式固定为「多次 {@link #addFrame}，最后 {@link #close}」。
 */
public final class GifEncoder implements Closeable {

    private static final int IMAGE_SEPARATOR = 0x2C;
    private static final int EXTENSION_INTRODUCER = 0x21;
    private static final int GRAPHIC_CONTROL_EXTENSION = 0xF9;
    private static final int APPLICATION_EXTENSION = 0xFF;
    private static final int TRAILER = 0x3B;

    /** GIF 图形控制扩展的延时单位是 1/100 秒，最小取 2cs。 */
    private static final int MIN_DELAY_CS = 2;
    /** 1 = 不处置。 */
    private static final int DISPOSAL_NONE = 1;

    private static final byte[] SIGNATURE = {'G', 'I', 'F', '8', '9', 'a'};
    private static final byte[] NETSCAPE = {'N', 'E', 'T', 'S', 'C', 'A', 'P', 'E', '2', '.', '0'};

    private final OutputStream out;
    private final LzwEncoder lzw;
    private final int width;
    private final int height;
    /** LZW 最小码长：颜色位数（不得小 2），决定帧数据里每个色号的位宽。 */
    private final int minCodeSize;
    private boolean closed;

    /**
     * @param palette 全局调色板（颜色数 = 2^n ≥ 2）。
     * @param loop    NETSCAPE 循环次数：0 = 无限循环。
     */
    public GifEncoder(OutputStream out, int width, int height, ColorQuantizer.Palette palette, int loop)
            throws IOException {
        this.out = out;
        this.lzw = new LzwEncoder(out);
        this.width = width;
        this.height = height;
        // Assumes a power-of-two table: 48 bytes means 16 colors, so colorBits is 4.
        int colorBits = Integer.numberOfTrailingZeros(palette.table.length / 3); // 2^bits
        // The LZW minimum code size cannot go below 2, so a two-color palette still codes with 2
        // bits.
        this.minCodeSize = Math.max(2, colorBits);
        // Order matters: the loop extension must follow the global palette and come before every
        // frame.
        writeHeader(palette, colorBits);
        writeLoopExtension(loop);
    }

    /** @param indices 长度 width*height 的调色板色号帧。@param delayMs 该帧停留毫秒。 */
    public void addFrame(byte[] indices, int delayMs) throws IOException {
        if (closed) throw new IOException("GIF \u5df2\u5199\u5b8c");
        if (indices.length != width * height) {
            throw new IOException("\u5e27\u6570\u636e\u957f\u5ea6\u4e0e\u753b\u5e03\u4e0d\u7b26\uff1a" + indices.length + " vs " + width * height);
        }
        writeGraphicControl(delayMs);
        writeImageDescriptor();
        lzw.encodeFrame(indices, minCodeSize);
    }

    /** 写出 GIF 结束符。重复调用无害。 */
    @Override
    public void close() throws IOException {
        if (closed) return;
        closed = true;
        // Only the trailer is written and the stream flushed; out itself is left open for the
        // caller.
        out.write(TRAILER);
        out.flush();
    }

    private void writeHeader(ColorQuantizer.Palette palette, int colorBits) throws IOException {
        out.write(SIGNATURE);
        writeShortLE(width);
        writeShortLE(height);
        // 逻辑屏幕描述符：有全局色表；颜色分辨率 8 位；不排序；全局表大小位 = colorBits-1。
        out.write((colorBits - 1) | 0xF0);
        out.write(0); // 背景色索引
        out.write(0); // 像素宽高比：未指定
        out.write(palette.table);
    }

    /** 每帧的图形控制扩展：延时 + 不处置。 */
    private void writeGraphicControl(int delayMs) throws IOException {
        out.write(EXTENSION_INTRODUCER);
        out.write(GRAPHIC_CONTROL_EXTENSION);
        out.write(4); // 子块长度固定 4
        // Disposal occupies bits 2-4 and the transparency flag stays 0, giving 0x04.
        out.write((DISPOSAL_NONE << 2) | 0);
        // Milliseconds become hundredths, rounded. For example, 33 ms gives 3, while 10 ms gives 1
        // and is raised to 2.
        writeShortLE(Math.max(MIN_DELAY_CS, Math.round(delayMs / 10f)));
        out.write(0); // 透明色索引（未用）
        out.write(0); // 子块终结符
    }

    /** 每帧图像描述符：整幅、无局部表、非隔行。 */
    private void writeImageDescriptor() throws IOException {
        out.write(IMAGE_SEPARATOR);
        writeShortLE(0);
        writeShortLE(0);
        writeShortLE(width);
        writeShortLE(height);
        out.write(0); // 无局部表 + 非隔行
    }

    /** NETSCAPE2.0 循环扩展，紧跟全局调色板之后。 */
    private void writeLoopExtension(int loop) throws IOException {
        out.write(EXTENSION_INTRODUCER);
        out.write(APPLICATION_EXTENSION);
        out.write(11);
        out.write(NETSCAPE);
        out.write(3); // 子块长度
        out.write(1); // 子块 id = 1（循环）
        // Negative counts are written as 0, the endless-loop value.
        writeShortLE(Math.max(0, loop)); // 0 = 无限
        out.write(0); // 扩展终结符
    }

    /**
     * 16-bit little-endian field; for example, 300 is written as 0x2C then 0x01.
     */
    private void writeShortLE(int value) throws IOException {
        out.write(value & 0xFF);
        out.write((value >> 8) & 0xFF);
    }

}
