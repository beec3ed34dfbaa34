/*
 * Serves two progress interfaces with one object. The float overload reports video merging and the
 * int overload reports PDF long-image rendering, both to the same activity.
 */
package com.brilelio.jjgszh.media;

import com.brilelio.pdf.convert.PdfToLongImage;

// 视频合并与 PDF 长图的进度中继。
public final class VideoProgressRelay implements VideoMerger.Progress, PdfToLongImage.Progress {
    public final MediaConvertActivity activity;

    public VideoProgressRelay(MediaConvertActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgress(float p) {
        MediaConvertActivity.onVideoMergeProgress(this.activity, p);
    }

    @Override
    public void onProgress(int done, int total) {
        MediaConvertActivity.onLongImageProgress(this.activity, done, total);
    }
}
