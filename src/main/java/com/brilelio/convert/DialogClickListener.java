/*
 * Dialog button listener that hands the dialog and the pressed button index either to the main
 * screen's review-later handler or to the history screen's remove-entry handler.
 */
package com.brilelio.convert;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatActivity;

import com.brilelio.pdf.convert.ConversionHistory;
import com.brilelio.pdf.convert.HistoryActivity;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    /**
     * For kind 0 this is the SharedPreferences passed to the review handler; otherwise it is the
     * ConversionHistory.Entry to remove.
     */
    public final Object extra;
    public final AppCompatActivity target;

    public DialogClickListener(AppCompatActivity activity, Object extra, int kind) {
        this.kind = kind;
        this.target = activity;
        this.extra = extra;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // Kind 0 requires a MainActivity target; any other kind expects a HistoryActivity.
        switch (this.kind) {
            case 0:
                MainActivity.onReviewLaterClicked((MainActivity) this.target, (SharedPreferences) this.extra, dialogInterface, which);
                return;
            default:
                HistoryActivity.removeEntryOnConfirm((HistoryActivity) this.target, (ConversionHistory.Entry) this.extra, dialogInterface, which);
                return;
        }
    }
}
