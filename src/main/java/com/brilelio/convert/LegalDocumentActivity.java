/*
 * Hosts a single LegalDocumentFragment and passes it the intent extra that chooses which legal
 * text to show.
 */
package com.brilelio.convert;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

public class LegalDocumentActivity extends AppCompatActivity {
    public static final String DOCUMENT_PRIVACY = "privacy";
    public static final String DOCUMENT_AGREEMENT = "agreement";

    private static final String EXTRA_DOCUMENT = "legal_document";

    /**
     * Callers pass DOCUMENT_PRIVACY or DOCUMENT_AGREEMENT. The fragment treats any other value,
     * including null, as the privacy policy.
     */
    public static Intent createIntent(Context context, String document) {
        return new Intent(context, LegalDocumentActivity.class).putExtra(EXTRA_DOCUMENT, document);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_page);
        // The fragment is added only on a fresh start, because after recreation the
        // FragmentManager restores the existing one and a second replace would rebuild it.
        if (savedInstanceState == null) {
            String document = getIntent().getStringExtra(EXTRA_DOCUMENT);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.app_page_container, LegalDocumentFragment.newInstance(document))
                    .commit();
        }
    }
}
