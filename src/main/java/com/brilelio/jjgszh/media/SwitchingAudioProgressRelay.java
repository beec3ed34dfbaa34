/*
 * One progress sink serves both GIF generation and audio trimming, because both interfaces declare
 * onProgress(float) and a single method handles them. The mode fixed at construction picks which
 * activity handler receives the value.
 */
package com.brilelio.jjgszh.media;

// GIF 生成与音频裁剪的进度中继；mode 0/1。
public final class SwitchingAudioProgressRelay implements VideoToGif.Progress, AudioTrimmer.Progress {
    public final int mode;

    public final MediaConvertActivity activity;

    public SwitchingAudioProgressRelay(MediaConvertActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public final void onProgress(float p) {
        switch (this.mode) {
            case 0:
                MediaConvertActivity.onVideoToGifProgress(this.activity, p);
                return;
            // Any mode other than 0, not only 1, routes to the audio-trim handler.
            default:
                MediaConvertActivity.onAudioTrimProgress(this.activity, p);
                return;
        }
    }
}
