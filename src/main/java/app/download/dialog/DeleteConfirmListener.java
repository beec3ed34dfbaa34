package app.download.dialog;

import android.content.DialogInterface;

import com.bundled.meta.ClassTag;
import com.bundled.model.DownloadInfo;
import com.ss.android.socialbase.appdownloader.view.DownloadTaskDeleteActivity;

@ClassTag(ids = {0, 1380, 1381, 2072, 2073, 2074, 2432}) public final class DeleteConfirmListener implements DialogInterface.OnClickListener {
    public final DownloadTaskDeleteActivity activity;
    public final boolean wifiOnly;
    public final DownloadInfo info;
    public final int index;
    public DeleteConfirmListener(DownloadTaskDeleteActivity activity, boolean wifiOnly, DownloadInfo info, int index) {
        this.activity = activity; this.wifiOnly = wifiOnly; this.info = info; this.index = index;
    }
    // The button index is ignored. The static call runs only when wifiOnly is true, and every
    // click finishes the activity.
    @Override public final void onClick(DialogInterface dialog, int which) {
        if (wifiOnly) DownloadTaskDeleteActivity.a(activity, info, index);
        activity.finish();
    }
}
