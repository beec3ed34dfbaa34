package com.brilelio.jjgszh.media;

import d1.i0_2;

import g1.q_2;
import g1.r0_2;

import l1.d1_2;

import y1.t_2;

// GIF 抽帧进度、时间换算与监听事件的中继。
public final class GifExtractRelay implements GifExtractor.Progress, y1.e_2.d_2, q_2.a_2 {
    public final Object target_;

    public GifExtractRelay(Object target) {
        this.target_ = target;
    }

    /**
     * Multiplies before dividing to keep precision. Example: time 2,000,000 with e 25 gives 50,
     * which r0_2.h then takes with bounds 0 and j-1.
     */
    @Override
    public long a(long time) {
        t_2 state = (t_2) target_;
        long out = r0_2.h(time * state.e / 1000000L, 0L, state.j - 1L);
        return out;
    }

    @Override
    public void invoke(Object listener) {
        // target_ must be a d1_2 for this call and a MediaConvertActivity for progress.
        i0_2.b_2 self = (i0_2.b_2) listener;
        d1_2 state = (d1_2) target_;
        self.i(state.e);
    }

    @Override
    public void onProgress(int done, int total) {
        MediaConvertActivity.onGifExtractProgress((MediaConvertActivity) target_, done, total);
    }
}
