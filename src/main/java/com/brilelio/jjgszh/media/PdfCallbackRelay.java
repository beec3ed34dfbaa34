/*
 * Hands PDF page-extraction progress, as done/total counts, to
 * MediaConvertActivity.onPdfExtractProgress. A target of any other type fails with
 * ClassCastException.
 */
package com.brilelio.jjgszh.media;

import com.brilelio.pdf.convert.PdfToolkit;

// PDF 提取页面的进度中继。
public final class PdfCallbackRelay implements PdfToolkit.Progress {
    public final Object target;

    public PdfCallbackRelay(Object target) {
        this.target = target;
    }

    @Override
    public void onProgress(int done, int total) {
        MediaConvertActivity.onPdfExtractProgress((MediaConvertActivity) target, done, total);
    }
}
