package com.brilelio.convert;

import com.brilelio.jjgszh.media.MediaConvertActivity;
import com.brilelio.jjgszh.media.VideoTranscoder;

/**
 * Forwards transcode progress to a MediaConvertActivity target; any other target throws
 * ClassCastException.
 */
public final class ProgressForwarder implements VideoTranscoder.Progress {
    public final Object target;

    public ProgressForwarder(Object target) {
        this.target = target;
    }

    @Override
    public void onProgress(float progress) {
        MediaConvertActivity.onTranscodeProgress((MediaConvertActivity) target, progress);
    }
}
