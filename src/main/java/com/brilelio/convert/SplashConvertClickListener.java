/*
 * Activity click listener that routes kind 0 to consent acceptance on the splash screen and every
 * other kind to clearing on the convert screen.
 */
package com.brilelio.convert;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.brilelio.pdf.convert.ConvertActivity;

public final class SplashConvertClickListener implements View.OnClickListener {
    public final int kind;
    /**
     * Must be a SplashActivity when kind is 0 and a ConvertActivity otherwise; the cast in onClick
     * fails on any other pairing.
     */
    public final AppCompatActivity activity;

    public SplashConvertClickListener(AppCompatActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                SplashActivity.bridgeAcceptConsent((SplashActivity) this.activity, view);
                return;
            default:
                ConvertActivity.onClearClicked((ConvertActivity) this.activity, view);
                return;
        }
    }
}
