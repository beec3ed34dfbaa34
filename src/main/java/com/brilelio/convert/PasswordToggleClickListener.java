package com.brilelio.convert;

import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.TextView;

import com.brilelio.pdf.convert.ConvertActivity;
import com.brilelio.pdf.convert.ShareImportActivity;

/**
 * Kinds 0 to 3 dispatch to ConvertFragment, ProfileFragment, ConvertActivity and
 * ShareImportActivity. Any other kind toggles masking on a textfield.PasswordToggleDelegate
 * target.
 */
public final class PasswordToggleClickListener implements View.OnClickListener {
    public final Object target;
    public final int kind;

    public PasswordToggleClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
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
            default:
                textfield.PasswordToggleDelegate delegate = (textfield.PasswordToggleDelegate) this.target;
                TextView textView = delegate.editText;
                if (textView != null) {
                    // The cursor is read before the masking changes and put back afterwards, so
                    // toggling keeps it in place. A value of -1 (no selection) is not restored.
                    int selectionEnd = textView.getSelectionEnd();
                    TextView textView2 = delegate.editText;
                    // Masked text is shown plain. Any other transformation is replaced by password
                    // masking.
                    if (textView2 == null || !(textView2.getTransformationMethod() instanceof PasswordTransformationMethod)) {
                        delegate.editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    } else {
                        delegate.editText.setTransformationMethod(null);
                    }
                    if (selectionEnd >= 0) {
                        delegate.editText.setSelection(selectionEnd);
                    }
                    delegate.refreshIconState();
                    return;
                }
                // With no edit text the click does nothing.
                return;
        }
    }
}
