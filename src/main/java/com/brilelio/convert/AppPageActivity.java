/*
 * Chooses the one fragment that fills app_page_container from the intent extras. The page extra
 * selects the about fragment; any other value reads the document extra and shows a legal page.
 * createLegalIntent adds the document extra on top of createIntent with the legal page key.
 */
package com.brilelio.convert;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Hosts one app page in app_page_container: the about page, or a legal document.
 */
public class AppPageActivity extends AppCompatActivity {
    private static final String EXTRA_PAGE = "app_page";
    private static final String EXTRA_DOCUMENT = "legal_document";
    private static final String PAGE_LEGAL = "legal";

    public static Intent createIntent(Context context, String page) {
        return new Intent(context, AppPageActivity.class).putExtra(EXTRA_PAGE, page);
    }

    /** document is LegalDocumentActivity.DOCUMENT_PRIVACY or DOCUMENT_AGREEMENT. */
    public static Intent createLegalIntent(Context context, String document) {
        return createIntent(context, PAGE_LEGAL).putExtra(EXTRA_DOCUMENT, document);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_page);
        // After recreation, the fragment manager restores the existing fragment.
        if (savedInstanceState == null) {
            String page = getIntent().getStringExtra(EXTRA_PAGE);
            // Only the exact string "about" selects AboutFragment; "legal", null or any other page
            // falls through to LegalDocumentFragment, which gets a null document if none was put.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.app_page_container, "about".equals(page) ? new AboutFragment()
                            : LegalDocumentFragment.newInstance(getIntent().getStringExtra(EXTRA_DOCUMENT)))
                    .commit();
        }
    }
}
