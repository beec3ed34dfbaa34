package com.brilelio.pdf.convert;

import com.brilelio.jjgszh.media.AudioConverter;
import com.brilelio.jjgszh.media.AudioRemuxer;

/**
 * target's type depends on the role: ConvertActivity for page progress, AudioConverter.Progress
 * for audio progress.
 */
public final class ProgressCallback implements ConvertEngine.PageProgress, AudioRemuxer.Progress {
    public final Object target;
    public ProgressCallback(Object target) { this.target = target; }

    @Override public void onPage(int cur, int total) { ConvertActivity.postImagesPdfProgress((ConvertActivity) target, cur, total); }

    @Override public void onProgress(float fraction) { ((AudioConverter.Progress) target).onProgress(fraction); }
}
