package com.brilelio.jjgszh.media;

import com.brilelio.pdf.convert.PdfToolkit;

import d1.i0_2;

import g1.q_2;

import l1.d1_2;

/** PdfToolkit 进度回调与监听事件的中继。 */
public final class PdfProgressBridge implements PdfToolkit.Progress, q_2.a_2 {
    /**
     * controller must be a d1_2 when used as a listener relay and a MediaConvertActivity when used
     * for progress; the wrong type throws ClassCastException.
     */
    public final Object controller;

    public PdfProgressBridge(Object controller) {
        this.controller = controller;
    }

    @Override
    public void invoke(Object listener) {
        // Passes field i.d of the controller to the listener's h.
        d1_2 state = (d1_2) controller;
        ((i0_2.b_2) listener).h(state.i.d);
    }

    @Override
    public void onProgress(int current, int total) {
        MediaConvertActivity.onPdfProgress((MediaConvertActivity) controller, current, total);
    }
}
