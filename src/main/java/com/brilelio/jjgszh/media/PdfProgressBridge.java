package com.brilelio.jjgszh.media;

import com.brilelio.pdf.convert.PdfToolkit;

/** PDF 压缩的进度中继。 */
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
        MediaConvertActivity.onPdfCompressProgress((MediaConvertActivity) controller, current, total);
    }
}
