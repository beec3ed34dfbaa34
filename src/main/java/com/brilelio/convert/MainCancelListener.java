/*
 * Forwards a dialog cancel, such as a back press, to MainActivity's review-dismiss handler
 * together with the captured activity and preferences.
 */
package com.brilelio.convert;

import android.content.DialogInterface;
import android.content.SharedPreferences;

public final class MainCancelListener implements DialogInterface.OnCancelListener {
    public final MainActivity activity;
    public final SharedPreferences preferences;

    public MainCancelListener(MainActivity mainActivity, SharedPreferences sharedPreferences) {
        this.activity = mainActivity;
        this.preferences = sharedPreferences;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        MainActivity.onReviewDismissed(this.activity, this.preferences, dialogInterface);
    }
}
