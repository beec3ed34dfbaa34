/*
 * Wraps a native MP3 encoder handle. The library is loaded once when the class initializes, and a
 * load failure is stored so that the constructor and lameVersion can report it instead of class
 * loading failing. A nonzero handle means the encoder is open. Callers encode PCM repeatedly, then
 * flush, then optionally read the info tag. close resets the handle to zero, so any later encode,
 * flush or infoTag call throws.
 */
package com.brilelio.jjgszh.media;

import java.io.IOException;

/**
 * libmp3lame 的包装。
 */
final class Mp3Encoder {

    /**
     * Quality value that Mp3Writer passes to nativeOpen.
     */
    static final int QUALITY_BALANCED = 5;
    private static final int OUTPUT_HEADROOM = 7_200;
    /**
     * Holds the Throwable from loadLibrary, or null after a successful load; catching Throwable
     * also covers UnsatisfiedLinkError.
     */
    private static final Throwable LOAD_FAILURE;
    static {
        Throwable err = null;
        try {
            System.loadLibrary("mp3encoder");
        } catch (Throwable t) {
            err = t;
        }
        LOAD_FAILURE = err;
    }

    private long handle;


    public Mp3Encoder(int sampleRate, int channels, int outSampleRate, int kbps, int quality)
            throws IOException {
        if (LOAD_FAILURE != null) {
            throw new IOException("MP3 编码器加载失败：" + LOAD_FAILURE);
        }
        // nativeOpen returns 0 when the native side does not accept the parameters.
        handle = nativeOpen(sampleRate, channels, outSampleRate, kbps, quality);
        if (handle == 0) {
            throw new IOException("MP3 编码器初始化失败，参数："
                    + sampleRate + "Hz/" + channels + "声道/" + kbps + "kbps");
        }
    }

    /**
     * LAME 版本号。
     *
     * @return 版本字符串；库未加载时为 "unavailable"，查询失败时为 "unknown"
     */
    public static String lameVersion() {
        if (LOAD_FAILURE != null) return "unavailable";
        try {
            return nativeVersion();
        } catch (Throwable t) {
            return "unknown";
        }
    }

    /**
     * 估算 MP3 输出缓冲区大小：1.25 倍样本数再加 7200 字节余量。
     *
     * @param pcmFrames 一次编码的 PCM 帧数
     * @return 输出缓冲区字节数
     */
    public static int outputBufferSize(int pcmFrames) {
        // Example: 8192 frames give 10 240 plus 7 200, for 17 440 bytes.
        return (int) (pcmFrames * 1.25f) + OUTPUT_HEADROOM;
    }



    private void requireOpen() throws IOException {
        if (handle == 0) throw new IOException("MP3 编码器已关闭");
    }
    public void close() {
        if (handle != 0) {
            // Zeroing the handle makes a second close a no-op.
            nativeClose(handle);
            handle = 0;
        }
    }

    public int encode(short[] pcm, int frames, byte[] mp3) throws IOException {
        requireOpen();
        int n = nativeEncode(handle, pcm, frames, mp3);
        if (n < 0) {
            throw new IOException("MP3 编码失败，错误码 " + n);
        }
        return n;
    }


    /** 收尾：把 LAME 缓存的尾帧推出来 */
    public int flush(byte[] mp3) throws IOException {
        requireOpen();
        int n = nativeFlush(handle, mp3);
        if (n < 0) {
            throw new IOException("MP3 收尾失败，错误码 " + n);
        }
        return n;
    }

    /**
     * 取出 LAME Info 帧
     *
     * @return 写入 buf 的字节数；失败时为 0
     */
    public int infoTag(byte[] buf) throws IOException {
        requireOpen();
        // Negative native results are reported as 0, so a caller cannot tell an error from an
        // empty tag.
        return Math.max(0, nativeGetInfoTag(handle, buf));
    }

    private static native long nativeOpen(
            int sampleRate, int channels, int outSampleRate, int kbps, int quality);
    private static native int nativeEncode(long h, short[] pcm, int frames, byte[] mp3);

    private static native int nativeFlush(long h, byte[] mp3);
    private static native int nativeGetInfoTag(long h, byte[] buf);
    private static native void nativeClose(long h);
    private static native String nativeVersion();

}
