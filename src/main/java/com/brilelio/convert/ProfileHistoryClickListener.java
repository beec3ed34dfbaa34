/*
 * Sends a click, selected by kind, to the profile feedback entry, the history screen's back
 * action, or the share-import privacy link.
 */
package com.brilelio.convert;

import android.view.View;

import com.brilelio.pdf.convert.HistoryActivity;
import com.brilelio.pdf.convert.ShareImportActivity;

public final class ProfileHistoryClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public ProfileHistoryClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        // Kind 0 requires a ProfileFragment and 1 a HistoryActivity; all other kinds cast the
        // target to ShareImportActivity.
        switch (this.kind) {
            case 0:
                ProfileFragment.onFeedbackClicked((ProfileFragment) this.target, view);
                return;
            case 1:
                HistoryActivity.onBackClicked((HistoryActivity) this.target, view);
                return;
            default:
                ShareImportActivity.onPrivacyClicked((ShareImportActivity) this.target, view);
                return;
        }
    }
}
