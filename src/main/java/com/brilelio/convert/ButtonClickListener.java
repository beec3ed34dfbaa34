/*
 * Click listener carrying a second argument, extra, which the chosen handler receives along with
 * the target and the view.
 */
package com.brilelio.convert;

import android.view.View;

import com.google.android.material.button.MaterialButton;
import com.brilelio.pdf.convert.ResultViewerActivity;

public final class ButtonClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;
    /**
     * Its type depends on kind: a String for the data-deletion request, a MaterialButton for the
     * play handler.
     */
    public final Object extra;

    public ButtonClickListener(int kind, Object target, Object extra) {
        this.kind = kind;
        this.target = target;
        this.extra = extra;
    }

    @Override
    public final void onClick(View view) {
        // Kind 0 needs an AboutFragment target; every other value is routed to
        // ResultViewerActivity, with both casts checked only when the click happens.
        switch (this.kind) {
            case 0:
                AboutFragment.requestDataDeletion((AboutFragment) this.target, (String) this.extra, view);
                return;
            default:
                ResultViewerActivity.handlePlayClick((ResultViewerActivity) this.target, (MaterialButton) this.extra, view);
                return;
        }
    }
}
