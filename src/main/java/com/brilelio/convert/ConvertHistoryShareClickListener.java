/*
 * Dispatches clicks for five screens through one listener type, with an integer kind saying which
 * static handler receives the target and the view.
 */
package com.brilelio.convert;

import android.view.View;

import com.brilelio.pdf.convert.ConvertActivity;
import com.brilelio.pdf.convert.HistoryActivity;
import com.brilelio.pdf.convert.ShareImportActivity;

public final class ConvertHistoryShareClickListener implements View.OnClickListener {
    public final int kind;
    /**
     * Held as Object because its type changes with kind: ConvertFragment, ProfileFragment,
     * ConvertActivity, HistoryActivity, then ShareImportActivity for 0 to 4.
     */
    public final Object target;

    public ConvertHistoryShareClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        // Kinds above 3, and negative ones, all reach the ShareImportActivity case.
        switch (this.kind) {
            case 0:
                ConvertFragment.openHistory((ConvertFragment) this.target, view);
                return;
            case 1:
                ProfileFragment.onPrivacyClicked((ProfileFragment) this.target, view);
                return;
            case 2:
                ConvertActivity.onFirstOutputClicked((ConvertActivity) this.target, view);
                return;
            case 3:
                HistoryActivity.onClearClicked((HistoryActivity) this.target, view);
                return;
            default:
                ShareImportActivity.onAgreementClicked((ShareImportActivity) this.target, view);
                return;
        }
    }
}
