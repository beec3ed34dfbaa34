/*
 * Activity click listener whose kind picks one of four handlers across the error log, splash,
 * convert and subtitle screens, each given the activity and the clicked view.
 */
package com.brilelio.convert;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.brilelio.pdf.convert.ConvertActivity;
import com.brilelio.jjgszh.media.SubtitleReadActivity;

public final class ErrorSplashConvertClickListener implements View.OnClickListener {
    public final int kind;
    /**
     * Stored as AppCompatActivity; the narrower type each case needs is checked only by the cast
     * at click time.
     */
    public final AppCompatActivity target;

    public ErrorSplashConvertClickListener(AppCompatActivity activity, int kind) {
        this.kind = kind;
        this.target = activity;
    }

    @Override
    public final void onClick(View view) {
        // 0 expects ErrorLogActivity, 1 SplashActivity and 2 ConvertActivity; other values,
        // including negatives, go to SubtitleReadActivity.
        switch (this.kind) {
            case 0:
                ErrorLogActivity.openClearDialog((ErrorLogActivity) this.target, view);
                return;
            case 1:
                SplashActivity.bridgeOpenAgreement((SplashActivity) this.target, view);
                return;
            case 2:
                ConvertActivity.onPickClicked((ConvertActivity) this.target, view);
                return;
            default:
                SubtitleReadActivity.onPickClicked((SubtitleReadActivity) this.target, view);
                return;
        }
    }
}
