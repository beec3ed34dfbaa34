/*
 * Passes PdfToolkit progress callbacks on to MediaConvertActivity with done and total unchanged; a
 * target of another type makes the cast throw.
 */
package com.brilelio.jjgszh.media;

import com.brilelio.pdf.convert.PdfToolkit;

// PDF 合并的进度中继。
public final class PdfMergeProgressRelay implements PdfToolkit.Progress {
    public final Object target;

    public PdfMergeProgressRelay(Object target) {
        this.target = target;
    }

    @Override
    public void onProgress(int done, int total) {
        MediaConvertActivity.onPdfMergeProgress((MediaConvertActivity) this.target, done, total);
    }
}
