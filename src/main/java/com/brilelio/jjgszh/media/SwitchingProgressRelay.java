/*
 * One object serves both media trimming and subtitle extraction, since both interfaces share
 * onProgress(float). The mode given at construction decides which MediaConvertActivity handler
 * gets each value.
 */
package com.brilelio.jjgszh.media;

// mode 0/1 分派到 Activity 中不同的进度回调。
public final class SwitchingProgressRelay implements MediaTrimmer.Progress, SubtitleExtractor.Progress {
    public final int mode;

    public final MediaConvertActivity activity;

    public SwitchingProgressRelay(MediaConvertActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public final void onProgress(float p) {
        switch (this.mode) {
            case 0:
                MediaConvertActivity.onMediaTrimProgress(this.activity, p);
                return;
            // Every mode except 0 reaches the subtitle handler, so an unexpected value is treated
            // as 1.
            default:
                MediaConvertActivity.onSubtitleExtractProgress(this.activity, p);
                return;
        }
    }
}
