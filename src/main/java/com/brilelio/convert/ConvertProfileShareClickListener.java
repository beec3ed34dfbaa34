/*
 * One click listener routes to four different targets by an integer kind fixed at construction.
 * target is cast to the class that the kind expects, so a mismatched kind and target throw
 * ClassCastException on click.
 */
package com.brilelio.convert;

import android.view.View;

import com.brilelio.pdf.convert.ConvertActivity;
import com.brilelio.pdf.convert.ShareImportActivity;

/**
 * Kinds 0 to 3 dispatch to ConvertFragment, ProfileFragment, ConvertActivity and
 * ShareImportActivity. Any other kind does nothing.
 */
public final class ConvertProfileShareClickListener implements View.OnClickListener {
    public final Object target;
    public final int kind;

    public ConvertProfileShareClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        // Kind 0 clears the converter search, 1 is the profile terms link, 2 a result card tap, 3
        // declining consent on share import.
        switch (this.kind) {
            case 0:
                ConvertFragment.clearSearch((ConvertFragment) this.target, view);
                return;
            case 1:
                ProfileFragment.onTermsClicked((ProfileFragment) this.target, view);
                return;
            case 2:
                ConvertActivity.onResultCardClicked((ConvertActivity) this.target, view);
                return;
            case 3:
                ShareImportActivity.onConsentDeclined((ShareImportActivity) this.target, view);
                return;
        }
    }
}
