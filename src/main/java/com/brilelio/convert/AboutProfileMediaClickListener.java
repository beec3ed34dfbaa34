/*
 * Forwards clicks by kind, like its sibling listeners, to the about page's agreement link, the
 * profile's about entry or the media picker.
 */
package com.brilelio.convert;

import android.view.View;

import com.brilelio.jjgszh.media.MediaConvertActivity;

public final class AboutProfileMediaClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public AboutProfileMediaClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        // 0 pairs with AboutFragment and 1 with ProfileFragment; every other value assumes a
        // MediaConvertActivity target, so the constructor arguments must agree or the cast fails.
        switch (this.kind) {
            case 0:
                AboutFragment.openAgreementPage((AboutFragment) this.target, view);
                return;
            case 1:
                ProfileFragment.onAboutClicked((ProfileFragment) this.target, view);
                return;
            default:
                MediaConvertActivity.onPickMediaClicked((MediaConvertActivity) this.target, view);
                return;
        }
    }
}
