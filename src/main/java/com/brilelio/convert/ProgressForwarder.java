package com.brilelio.convert;

import com.brilelio.jjgszh.media.MediaConvertActivity;
import com.brilelio.jjgszh.media.VideoTranscoder;

import d1.r0_2;
import d1.s0_2;

import g3.a3_2;
import g3.p1_2;

import h6.g_2;

import k1.i2_2;

/**
 * Each callback casts the shared target to the type it expects. Only the interface matching the
 * target's real type may be invoked; any other throws ClassCastException.
 */
public final class ProgressForwarder implements g_2.b_2, VideoTranscoder.Progress, g1.k_2, i2_2.a_2 {
    public final Object target;

    public ProgressForwarder(Object target) {
        this.target = target;
    }

    @Override
    public void a(r0_2 event) {
        ((s0_2.b_2) target).a(event);
    }

    @Override
    public void accept(Object value) {
        ((a3_2.c_2) target).g((p1_2) value);
    }

    @Override
    public void onProgress(float progress) {
        MediaConvertActivity.onTranscodeProgress((MediaConvertActivity) target, progress);
    }
}
