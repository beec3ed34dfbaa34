/*
 * Forwards a view click to one of three handlers, picked by a kind number fixed at construction,
 * and passes along the stored target and the clicked view.
 */
package com.brilelio.convert;

import android.view.View;

import com.brilelio.jjgszh.media.MediaConvertActivity;

public final class AboutProfileClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public AboutProfileClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        // Kind 0 needs an AboutFragment target and 1 a ProfileFragment; any other kind casts to
        // MediaConvertActivity, so a mismatched pair throws ClassCastException on click.
        switch (this.kind) {
            case 0:
                AboutFragment.openPrivacyPage((AboutFragment) this.target, view);
                return;
            case 1:
                ProfileFragment.onErrorLogClicked((ProfileFragment) this.target, view);
                return;
            default:
                MediaConvertActivity.onConvertClicked((MediaConvertActivity) this.target, view);
                return;
        }
    }
}
