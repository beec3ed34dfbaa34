package com.brilelio.jjgszh.media;

import android.net.Uri;

// 选取结果回调（URI）的转发。
public final class UriResultHandler implements androidx.activity.result.ActivityResultCallback {
    public final Object target;

    public UriResultHandler(Object target) {
        this.target = target;
    }

    @Override
    public void onActivityResult(Object input) {
        // target must be a SubtitleReadActivity here, and input must be a Uri.
        SubtitleReadActivity.onSourcePicked((SubtitleReadActivity) target, (Uri) input);
    }
}
