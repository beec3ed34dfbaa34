package com.brilelio.jjgszh.media;

import com.brilelio.pdf.convert.PdfToolkit;

/** PdfToolkit 进度回调与监听事件的中继。 */
public final class PdfProgressBridge implements PdfToolkit.Progress {
    /**
     * controller must be a MediaConvertActivity; the wrong type throws ClassCastException.
     */
    public final Object controller;

    public PdfProgressBridge(Object controller) {
        this.controller = controller;
    }

    @Override
    public void onProgress(int current, int total) {
        MediaConvertActivity.onPdfProgress((MediaConvertActivity) controller, current, total);
    }
}
