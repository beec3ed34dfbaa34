package com.brilelio.pdf.convert;

import androidx.activity.result.ActivityResultCallback;

import mediautil.Loader;

import player.PlaybackSnapshot;

import playercore.PlayerEvents;

/**
 * target is a ConvertActivity for permission results and a PlaybackSnapshot for Loader.Listener
 * calls; obj must be a PlayerEvents.Listener.
 */
public final class BooleanResultCallback implements ActivityResultCallback, Loader.Listener {
    public final Object target;
    public BooleanResultCallback(Object target) { this.target = target; }

    @Override public void onActivityResult(Object obj) { ConvertActivity.onWritePermissionResult((ConvertActivity) target, (Boolean) obj); }

    @Override public void invoke(Object obj) {
        PlaybackSnapshot snapshot = (PlaybackSnapshot) target;
        ((PlayerEvents.Listener) obj).onSuppressionReasonChanged(snapshot.suppressionReason);
    }
}
