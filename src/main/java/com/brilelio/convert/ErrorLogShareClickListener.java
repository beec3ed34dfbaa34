/*
 * Routes a click by kind to one of three handlers: closing the error log screen, the profile exit
 * entry, or the share-import screen's back action.
 */
package com.brilelio.convert;

import android.view.View;

import com.brilelio.pdf.convert.ShareImportActivity;

public final class ErrorLogShareClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public ErrorLogShareClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        // The target must be an ErrorLogActivity for 0 and a ProfileFragment for 1; anything else
        // is cast to ShareImportActivity.
        switch (this.kind) {
            case 0:
                ErrorLogActivity.closeScreen((ErrorLogActivity) this.target, view);
                return;
            case 1:
                ProfileFragment.onExitClicked((ProfileFragment) this.target, view);
                return;
            default:
                ShareImportActivity.onBackClicked((ShareImportActivity) this.target, view);
                return;
        }
    }
}
