/*
 * Relays an untyped activity result to the static ConvertActivity.onSinglePicked, casting both the
 * held activity and the result at call time.
 */
package app.convert;

import android.net.Uri;

import androidx.activity.result.ActivityResultCallback;

import com.brilelio.pdf.convert.ConvertActivity;

// Passes the picked Uri on to the convert activity.
public final class ConvertResultHandler implements ActivityResultCallback {
    /**
     * Typed as Object, but it must be a ConvertActivity, or every callback throws
     * ClassCastException.
     */
    public final Object activity;
    public ConvertResultHandler(Object activity) { this.activity = activity; }
    /**
     * A null result casts to Uri without error and is passed on as null.
     */
    @Override
    public void onActivityResult(Object result) { ConvertActivity.onSinglePicked((ConvertActivity) activity, (Uri) result); }
}
