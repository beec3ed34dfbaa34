/*
 * Maps a click, by kind, to sharing the whole error log, opening the privacy page from the splash
 * screen, or the subtitle screen's back action.
 */
package com.brilelio.convert;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.brilelio.jjgszh.media.SubtitleReadActivity;

public final class ErrorSubtitleClickListener implements View.OnClickListener {
    public final int kind;
    public final AppCompatActivity target;

    public ErrorSubtitleClickListener(AppCompatActivity activity, int kind) {
        this.kind = kind;
        this.target = activity;
    }

    @Override
    public final void onClick(View view) {
        // The activity must match its kind: ErrorLogActivity for 0, SplashActivity for 1 and
        // SubtitleReadActivity for every other value.
        switch (this.kind) {
            case 0:
                ErrorLogActivity.shareAll((ErrorLogActivity) this.target, view);
                return;
            case 1:
                SplashActivity.bridgeOpenPrivacy((SplashActivity) this.target, view);
                return;
            default:
                SubtitleReadActivity.onBackClicked((SubtitleReadActivity) this.target, view);
                return;
        }
    }
}
