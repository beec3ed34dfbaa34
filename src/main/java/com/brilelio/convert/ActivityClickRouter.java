/*
 * Routes a view click by kind: a nonzero kind casts the target to ResultViewerActivity and calls
 * its back-click handler, zero casts it to MainActivity for the agreement click, and a mismatched
 * target throws ClassCastException.
 */
package com.brilelio.convert;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.brilelio.pdf.convert.ResultViewerActivity;

public final class ActivityClickRouter implements View.OnClickListener {
    public final int kind;
    public final AppCompatActivity target;

    public ActivityClickRouter(AppCompatActivity target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View v) {
        if (kind != 0) {
            ResultViewerActivity.onBackClick((ResultViewerActivity) target, v);
            return;
        }
        MainActivity.onAgreementClicked((MainActivity) target, v);
    }
}
