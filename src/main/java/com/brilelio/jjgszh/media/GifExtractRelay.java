/*
 * Passes GIF extraction progress as done/total counts to
 * MediaConvertActivity.onGifExtractProgress. The untyped target is cast to that activity on every
 * call.
 */
package com.brilelio.jjgszh.media;

// GIF 拆帧导出的进度中继。
public final class GifExtractRelay implements GifExtractor.Progress {
    public final Object target;

    public GifExtractRelay(Object target) {
        this.target = target;
    }

    @Override
    public void onProgress(int done, int total) {
        MediaConvertActivity.onGifExtractProgress((MediaConvertActivity) target, done, total);
    }
}
