package com.brilelio.jjgszh.media;

import com.brilelio.pdf.convert.PdfToolkit;

// PdfToolkit 进度回调与监听事件中继。
public final class PdfCallbackRelay implements PdfToolkit.Progress {
    public final Object target_;

    public PdfCallbackRelay(Object target) {
        this.target_ = target;
    }

    @Override
    public void onProgress(int done, int total) {
        MediaConvertActivity.onPdfCallbackProgress((MediaConvertActivity) target_, done, total);
    }
}
