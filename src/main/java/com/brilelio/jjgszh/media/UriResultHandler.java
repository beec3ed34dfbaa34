package com.brilelio.jjgszh.media;

import android.net.Uri;

// 选取结果回调（URI）与函数转换。
public final class UriResultHandler implements androidx.activity.result.ActivityResultCallback {
    public final Object target_;

    public UriResultHandler(Object target) {
        this.target_ = target;
    }

    @Override
    public void onActivityResult(Object input) {
        // target_ must be a SubtitleReadActivity here, and input must be a Uri.
        SubtitleReadActivity.onSourcePicked((SubtitleReadActivity) target_, (Uri) input);
    }
}
