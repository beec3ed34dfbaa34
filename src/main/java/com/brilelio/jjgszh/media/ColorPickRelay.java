package com.brilelio.jjgszh.media;

import com.brilelio.pdf.convert.PdfToolkit;

import l1.c0_2;
import l1.y_2;

// PdfToolkit 进度与双参回调的中继。
public final class ColorPickRelay implements PdfToolkit.Progress, g1.c_2.a_2 {
    public final Object target_;

    public ColorPickRelay(Object target) {
        this.target_ = target;
    }

    /**
     * second must be a non-null Integer, because unboxing a null throws NullPointerException.
     */
    @Override
    public void a(Object first, Object second) {
        c0_2 self = (c0_2) target_;
        Integer value = (Integer) second;
        int intValue = value;
        // B runs first, then v for 1 and 2, then the y_2 post under 21. This order is kept.
        self.B();
        self.v(1, 10, value);
        self.v(2, 10, value);

        self.l.e(21, new y_2(intValue));

    }

    @Override
    public void onProgress(int done, int total) {
        MediaConvertActivity.onPdfToolkitProgress((MediaConvertActivity) this.target_, done, total);
    }
}
