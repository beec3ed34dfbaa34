package com.brilelio.jjgszh.media;

// 帧导出进度、监听事件与列表构建的中继。
public final class FrameExportRelay implements FrameExporter.Progress {
    public final Object target_;

    public FrameExportRelay(Object target) {
        this.target_ = target;
    }

    @Override
    public void onProgress(float p) {
        MediaConvertActivity.onFrameExportProgress((MediaConvertActivity) target_, p);
    }
}
