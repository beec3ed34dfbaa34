package app.download.dialog;

import android.content.DialogInterface;

import com.bundled.meta.ClassTag;
import com.ss.android.socialbase.appdownloader.view.DownloadTaskDeleteActivity;

// Closes the activity when the dialog is cancelled.
@ClassTag(ids = {0, 1380, 1381, 2072, 2073, 2074, 2430}) public final class ActivityCloseListener implements DialogInterface.OnCancelListener {
    public final DownloadTaskDeleteActivity activity;
    public ActivityCloseListener(DownloadTaskDeleteActivity activity) { this.activity = activity; }
    // Cancelling the dialog also ends the activity, so the activity does not stay open after its
    // dialog is gone.
    @Override public final void onCancel(DialogInterface dialog) { activity.finish(); }
}
