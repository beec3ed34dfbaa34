package com.brilelio.jjgszh.media;

import com.brilelio.pdf.convert.PdfToolkit;

// PdfToolkit 进度与双参回调的中继。
public final class ColorPickRelay implements PdfToolkit.Progress {
    public final Object target_;

    public ColorPickRelay(Object target) {
        this.target_ = target;
    }

    @Override
    public void onProgress(int done, int total) {
        MediaConvertActivity.onPdfToolkitProgress((MediaConvertActivity) this.target_, done, total);
    }
}
