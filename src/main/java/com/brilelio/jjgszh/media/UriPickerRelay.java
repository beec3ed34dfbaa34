/*
 * Receives an activity-result value and passes it, cast to Uri, to
 * MediaConvertActivity.onSourcePicked. Either cast fails with ClassCastException on another type.
 */
package com.brilelio.jjgszh.media;

import android.net.Uri;

// 选取结果（URI）的转发。
public final class UriPickerRelay implements androidx.activity.result.ActivityResultCallback {
    public final Object target;

    public UriPickerRelay(Object target) {
        this.target = target;
    }

    @Override
    public void onActivityResult(Object result) {
        MediaConvertActivity.onSourcePicked((MediaConvertActivity) target, (Uri) result);
    }
}
