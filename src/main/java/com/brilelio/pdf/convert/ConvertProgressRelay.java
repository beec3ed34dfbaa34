/*
 * Relays page counts to ConvertActivity.postPdfProgress and GIF fractions to
 * MediaConvertActivity.postGifProgress. Each method casts host to a different type, so an instance
 * serves only the role that matches its host.
 */
package com.brilelio.pdf.convert;

import androidx.appcompat.app.AppCompatActivity;

import com.brilelio.jjgszh.media.ImagesToGif;
import com.brilelio.jjgszh.media.MediaConvertActivity;

public final class ConvertProgressRelay implements ConvertEngine.PageProgress, ImagesToGif.Progress {
    public final AppCompatActivity host;

    public ConvertProgressRelay(AppCompatActivity host) {
        this.host = host;
    }

    @Override public void onPage(int cur, int total) {
        ConvertActivity.postPdfProgress((ConvertActivity) host, cur, total);
    }

    @Override public void onProgress(float fraction) {
        MediaConvertActivity.postGifProgress((MediaConvertActivity) host, fraction);
    }
}
