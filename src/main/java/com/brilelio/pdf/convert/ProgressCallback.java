package com.brilelio.pdf.convert;

import com.brilelio.jjgszh.media.AudioConverter;
import com.brilelio.jjgszh.media.AudioRemuxer;

import mediautil.Loader;

import player.PlaybackSnapshot;

import playercore.PlayerEvents;

/**
 * target's type depends on the role: ConvertActivity for page progress, AudioConverter.Progress
 * for audio progress, PlaybackSnapshot for Loader.Listener.
 */
public final class ProgressCallback implements ConvertEngine.PageProgress, AudioRemuxer.Progress, Loader.Listener {
    public final Object target;
    public ProgressCallback(Object target) { this.target = target; }

    @Override public void invoke(Object obj) {
        PlaybackSnapshot snapshot = (PlaybackSnapshot) target;
        ((PlayerEvents.Listener) obj).onPlaybackParametersChanged(snapshot.playbackParameters);
    }

    @Override public void onPage(int cur, int total) { ConvertActivity.postImagesPdfProgress((ConvertActivity) target, cur, total); }

    @Override public void onProgress(float fraction) { ((AudioConverter.Progress) target).onProgress(fraction); }
}
