package com.brilelio.jjgszh.media;

import android.net.Uri;

// 选取结果回调（URI）与函数转换。
public final class UriResultHandler implements androidx.activity.result.ActivityResultCallback, u6.e_2 {
    public final Object target_;

    public UriResultHandler(Object target) {
        this.target_ = target;
    }

    /**
     * Returns the input unchanged. The cast of target_ still runs, so target_ must be a q2.d_2.
     */
    @Override
    public Object apply(Object input) {
        q2.d_2 self = (q2.d_2) target_;
        q2.l_2 item = (q2.l_2) input;
        return item;
    }

    @Override
    public void onActivityResult(Object input) {
        // target_ must be a SubtitleReadActivity here, and input must be a Uri.
        SubtitleReadActivity.onSourcePicked((SubtitleReadActivity) target_, (Uri) input);
    }
}
