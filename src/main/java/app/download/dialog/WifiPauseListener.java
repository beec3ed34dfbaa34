package app.download.dialog;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.bundled.download.Downloader;
import com.bundled.meta.ClassTag;
import com.bundled.model.DownloadInfo;
import com.ss.android.socialbase.appdownloader.view.DownloadTaskDeleteActivity;

@ClassTag(ids = {0, 1380, 1381, 2072, 2073, 2074, 2433}) public final class WifiPauseListener implements DialogInterface.OnClickListener {
    public final DownloadTaskDeleteActivity activity;
    public final boolean wifiOnly;
    public final DownloadInfo info;
    public final int index;
    public WifiPauseListener(DownloadTaskDeleteActivity activity, boolean wifiOnly, DownloadInfo info, int index) {
        this.activity = activity; this.wifiOnly = wifiOnly; this.info = info; this.index = index;
    }
    // The button index is ignored. wifiOnly chooses between switching the download to Wi-Fi only
    // and the static call with the index. The activity finishes in both cases.
    @Override public final void onClick(DialogInterface dialog, int which) {
        if (wifiOnly) {
            // Set Wi-Fi only, pause, then resume the download after 100 ms.
            info.setOnlyWifi(true);
            Downloader.getInstance(activity).pause(info.getId());
            // The Runnable keeps the activity and info for 100 ms, so the resume runs after
            // finish() below has been called.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override public final void run() {
                    Downloader.getInstance(activity).resume(info.getId());
                }
            }, 100L);
        } else {
            DownloadTaskDeleteActivity.a(activity, info, index);
        }
        activity.finish();
    }
}
