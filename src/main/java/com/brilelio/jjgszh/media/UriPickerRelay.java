package com.brilelio.jjgszh.media;

import android.net.Uri;

import d1.r0_2;
import d1.s0_2;

import k1.l1_2;

// 选取结果（URI）与事件的转发。
public final class UriPickerRelay implements androidx.activity.result.ActivityResultCallback, l1_2.a_2 {
    public final Object target_;

    public UriPickerRelay(Object target) {
        this.target_ = target;
    }

    /**
     * target_ must be an s0_2.b_2 for events but a MediaConvertActivity for picker results.
     */
    @Override
    public void a(r0_2 event) {
        ((s0_2.b_2) target_).a(event);
    }

    @Override
    public void onActivityResult(Object result) {
        MediaConvertActivity.onSourcePicked((MediaConvertActivity) target_, (Uri) result);
    }
}
