/*
 * Activity-bound click listener whose kind chooses between consent acceptance on the main screen
 * and the open action in the result viewer.
 */
package com.brilelio.convert;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.brilelio.pdf.convert.ResultViewerActivity;

public final class ActivityClickListener implements View.OnClickListener {
    public final int kind;
    /**
     * Typed only as AppCompatActivity; the concrete subclass is checked only by the cast in
     * onClick.
     */
    public final AppCompatActivity target;

    public ActivityClickListener(AppCompatActivity activity, int kind) {
        this.kind = kind;
        this.target = activity;
    }

    @Override
    public final void onClick(View view) {
        // Kind 0 requires a MainActivity; any other value is treated as ResultViewerActivity.
        switch (this.kind) {
            case 0:
                MainActivity.onConsentAccepted((MainActivity) this.target, view);
                return;
            default:
                ResultViewerActivity.onOpenClick((ResultViewerActivity) this.target, view);
                return;
        }
    }
}
