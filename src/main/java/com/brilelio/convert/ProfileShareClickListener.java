/*
 * Two-way click listener: kind 0 sends the click to the profile's consent-revoke handler with a
 * ProfileFragment target, and any other kind to the share-import screen's consent-accept handler
 * with a ShareImportActivity target.
 */
package com.brilelio.convert;

import android.view.View;

import com.brilelio.pdf.convert.ShareImportActivity;

public final class ProfileShareClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public ProfileShareClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                ProfileFragment.onRevokeConsentClicked((ProfileFragment) this.target, view);
                return;
            default:
                ShareImportActivity.onConsentAccepted((ShareImportActivity) this.target, view);
                return;
        }
    }
}
