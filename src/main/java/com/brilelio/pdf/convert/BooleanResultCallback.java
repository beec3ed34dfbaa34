/*
 * Forwards an activity result to ConvertActivity.onWritePermissionResult, casting the stored
 * target to ConvertActivity and the result to Boolean.
 */
package com.brilelio.pdf.convert;

import androidx.activity.result.ActivityResultCallback;

/**
 * target is a ConvertActivity for permission results.
 */
public final class BooleanResultCallback implements ActivityResultCallback {
    public final Object target;
    public BooleanResultCallback(Object target) { this.target = target; }

    @Override public void onActivityResult(Object obj) { ConvertActivity.onWritePermissionResult((ConvertActivity) target, (Boolean) obj); }
}
