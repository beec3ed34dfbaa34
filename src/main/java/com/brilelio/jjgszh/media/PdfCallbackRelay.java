package com.brilelio.jjgszh.media;

import com.brilelio.pdf.convert.PdfToolkit;

import g1.q_2;

import java.io.IOException;

import r1.t_2;

// PdfToolkit 进度回调与监听事件中继。
public final class PdfCallbackRelay implements PdfToolkit.Progress, q_2.a_2 {
    @Override
    public void invoke(Object listener) {
        // target_ must be a t_2 for this call and a MediaConvertActivity for onProgress.
        m1.b_2 self = (m1.b_2) listener;
        self.f((t_2) this.target_);
    }

    public final Object target_;

    public PdfCallbackRelay(Object target) {
        this.target_ = target;
    }

    /**
     * Only target is stored, so invoke later hands it to the listener's f.
     */
    public PdfCallbackRelay(m1.b_2.a_2 dispatcher, r1.q_2 info, t_2 target, IOException error, boolean flag) {
        this.target_ = target;
    }

    @Override
    public void onProgress(int done, int total) {
        MediaConvertActivity.onPdfCallbackProgress((MediaConvertActivity) target_, done, total);
    }
}
