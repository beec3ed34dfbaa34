/*
 * Builds the about screen from activity_about and wires its controls. It fills in the app version
 * and the install id. It binds back, copy, data-deletion, feedback, privacy and terms to handlers
 * that hand off to FeedbackHelper or start AppPageActivity on a legal document. The install id is
 * read once in onViewCreated and shared by the copy and deletion handlers. The public static
 * methods only forward to the private handlers, so code outside the class can call them with a
 * fragment instance.
 */
package com.brilelio.convert;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brilelio.jjgszh.analytics.AnalyticsClient;

/**
 * About page: version, install id with copy and data-deletion request, feedback and legal links.
 */
public class AboutFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_about, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Fallback for when the package lookup throws; the empty catch leaves this default in
        // place, so the label still gets a version.
        String version = "1.0.0";
        try {
            version = requireContext().getPackageManager()
                    .getPackageInfo(requireContext().getPackageName(), 0).versionName;
        } catch (Exception ignored) {
        }
        ((TextView) view.findViewById(R.id.tv_about_version)).setText("v" + version);
        // Read once here; the copy and the deletion-request listeners both capture this same
        // value, so they act on the id that is displayed.
        String installId = AnalyticsClient.existingInstallId(requireContext());
        ((TextView) view.findViewById(R.id.tv_about_install_id)).setText(installId);

        // Back finishes the host activity rather than popping a fragment back stack.
        view.findViewById(R.id.btn_about_back).setOnClickListener(v -> requireActivity().finish());
        view.findViewById(R.id.btn_copy_install_id).setOnClickListener(
                v -> FeedbackHelper.copyInstallId(requireContext(), installId));
        view.findViewById(R.id.btn_request_data_deletion).setOnClickListener(v -> requestDataDeletion(installId, v));
        view.findViewById(R.id.item_about_feedback).setOnClickListener(this::openFeedback);
        view.findViewById(R.id.item_about_privacy).setOnClickListener(this::openPrivacyPage);
        view.findViewById(R.id.item_about_terms).setOnClickListener(this::openAgreementPage);
    }

    private void requestDataDeletion(String installId, View v) {
        FeedbackHelper.showDataRequest(requireContext(), installId);
    }

    private void openFeedback(View v) {
        FeedbackHelper.show(requireContext());
    }

    private void openPrivacyPage(View v) {
        // Both legal links start AppPageActivity in its legal mode; only the document key differs
        // between them.
        startActivity(AppPageActivity.createLegalIntent(requireContext(), "privacy"));
    }

    private void openAgreementPage(View v) {
        startActivity(AppPageActivity.createLegalIntent(requireContext(), "agreement"));
    }

    /**
     * Static forwarders for the listener classes outside this class.
     */
    public static void requestDataDeletion(AboutFragment fragment, String installId, View view) {
        fragment.requestDataDeletion(installId, view);
    }

    public static void openFeedback(AboutFragment fragment, View view) {
        fragment.openFeedback(view);
    }

    public static void openPrivacyPage(AboutFragment fragment, View view) {
        fragment.openPrivacyPage(view);
    }

    public static void openAgreementPage(AboutFragment fragment, View view) {
        fragment.openAgreementPage(view);
    }
}
