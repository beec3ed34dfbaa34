package com.brilelio.jjgszh.media;

import d1.i0_2;
import d1.l0_2;

import g1.q_2;

import l1.d1_2;

import t1.l_2;

import v6.a0_2;
import v6.v0_2;

// 帧导出进度、监听事件与列表构建的中继。
public final class FrameExportRelay implements FrameExporter.Progress, q_2.a_2, l_2.g_2.a_2 {
    public final Object target_;

    public FrameExportRelay(Object target) {
        this.target_ = target;
    }

    /**
     * Adds one entry for each index below group.a. support must hold at least group.a values.
     */
    @Override
    public v0_2 a(int index, l0_2 group, int[] support) {
        l_2.d_2 params = (l_2.d_2) target_;
        a0_2.b_2 sharedInstance = a0_2.b;
        a0_2.a_2 builder = new a0_2.a_2<>();
        // Each entry takes index, group, its position i and support[i].
        for (int i = 0; i < group.a; i++) {
            builder.c(new l_2.b_2(index, group, i, params, support[i]));
        }
        return builder.f();
    }

    @Override
    public void invoke(Object listener) {
        // target_ must be a d1_2 here but a MediaConvertActivity for onProgress.
        i0_2.b_2 self = (i0_2.b_2) listener;
        d1_2 state = (d1_2) target_;
        self.d(state.g);
    }

    @Override
    public void onProgress(float p) {
        MediaConvertActivity.onFrameExportProgress((MediaConvertActivity) target_, p);
    }
}
