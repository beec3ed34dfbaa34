package com.brilelio.pdf.convert;

import base.ActivityHost;

import com.brilelio.jjgszh.media.ImagesToGif;
import com.brilelio.jjgszh.media.MediaConvertActivity;

/**
 * host must be a ConvertActivity when onPage is called and a MediaConvertActivity when onProgress
 * is called, or the cast throws.
 */
public final class ConvertProgressRelay implements ConvertEngine.PageProgress, ImagesToGif.Progress {
    public final ActivityHost host;

    public ConvertProgressRelay(ActivityHost host) {
        this.host = host;
    }

    @Override public void onPage(int cur, int total) {
        ConvertActivity.postPdfProgress((ConvertActivity) host, cur, total);
    }

    @Override public void onProgress(float fraction) {
        MediaConvertActivity.postGifProgress((MediaConvertActivity) host, fraction);
    }
}
