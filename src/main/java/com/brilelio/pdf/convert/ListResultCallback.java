package com.brilelio.pdf.convert;

import androidx.activity.result.ActivityResultCallback;

import java.util.List;

/**
 * target is a ConvertActivity when this serves as a result callback.
 */
public final class ListResultCallback implements ActivityResultCallback {
    public final Object target;
    public ListResultCallback(Object target) { this.target = target; }

    @Override public void onActivityResult(Object obj) { ConvertActivity.onFilesPicked((ConvertActivity) target, (List) obj); }
}
