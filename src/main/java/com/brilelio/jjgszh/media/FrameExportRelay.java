/*
 * Forwards each frame-export progress value to MediaConvertActivity.onFrameExportProgress. The
 * stored target is cast on every call, so it must be that activity.
 */
package com.brilelio.jjgszh.media;

// 视频抽帧的进度中继。
public final class FrameExportRelay implements FrameExporter.Progress {
    public final Object target;

    public FrameExportRelay(Object target) {
        this.target = target;
    }

    @Override
    public void onProgress(float p) {
        MediaConvertActivity.onFrameExportProgress((MediaConvertActivity) target, p);
    }
}
