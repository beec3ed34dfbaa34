package com.brilelio.pdf.convert;

import androidx.activity.result.ActivityResultCallback;

import java.util.List;

import mediautil.Loader;

import player.PlayerImpl;

import playercore.PlayerEvents;

/**
 * target is a ConvertActivity when this serves as a result callback, and a PlayerImpl when it
 * serves as a Loader.Listener.
 */
public final class ListResultCallback implements ActivityResultCallback, Loader.Listener {
    public final Object target;
    public ListResultCallback(Object target) { this.target = target; }

    @Override public void onActivityResult(Object obj) { ConvertActivity.onFilesPicked((ConvertActivity) target, (List) obj); }

    @Override public void invoke(Object obj) {
        PlayerImpl player = (PlayerImpl) target;
        ((PlayerEvents.Listener) obj).onMediaMetadataChanged(player.mediaMetadata);
    }
}
