/*
 * Fragment click listener that either opens feedback from the about page or opens history from the
 * profile page.
 */
package com.brilelio.convert;

import android.view.View;

import androidx.fragment.app.Fragment;

public final class FragmentClickListener implements View.OnClickListener {
    public final int kind;
    public final Fragment target;

    public FragmentClickListener(Fragment fragment, int kind) {
        this.kind = kind;
        this.target = fragment;
    }

    @Override
    public final void onClick(View view) {
        // Kind 0 casts the fragment to AboutFragment; any other kind casts it to ProfileFragment.
        switch (this.kind) {
            case 0:
                AboutFragment.openFeedback((AboutFragment) this.target, view);
                return;
            default:
                ProfileFragment.onHistoryClicked((ProfileFragment) this.target, view);
                return;
        }
    }
}
