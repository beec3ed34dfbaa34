/*
 * Routes a view click by kind: nonzero goes to MediaConvertActivity.onActionClick, zero to
 * LegalDocumentFragment.closeOnBackClick, and the target must match that type or the cast throws.
 */
package com.brilelio.convert;

import android.view.View;

import com.brilelio.jjgszh.media.MediaConvertActivity;

public final class ViewClickRouter implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public ViewClickRouter(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        if (kind != 0) {
            MediaConvertActivity.onActionClick((MediaConvertActivity) target, view);
            return;
        }
        LegalDocumentFragment.closeOnBackClick((LegalDocumentFragment) target, view);
    }
}
