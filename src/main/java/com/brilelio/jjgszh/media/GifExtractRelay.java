package com.brilelio.jjgszh.media;

// GIF 抽帧进度、时间换算与监听事件的中继。
public final class GifExtractRelay implements GifExtractor.Progress {
    public final Object target_;

    public GifExtractRelay(Object target) {
        this.target_ = target;
    }

    @Override
    public void onProgress(int done, int total) {
        MediaConvertActivity.onGifExtractProgress((MediaConvertActivity) target_, done, total);
    }
}
