/*
 * Gates startup on analytics consent, then shows a splash ad and opens MainActivity. If consent is
 * missing, the dialog's accept button records it and joins the same ad path that onCreate uses
 * when consent already exists. The ad callback calls goMain, which posts markReady on the shared
 * main-thread handler after a short hold. navigateWhenResumed only navigates while the activity is
 * resumed and leaves the ready flag set otherwise, so onPostResume can retry. onDestroy clears the
 * handler and dismisses the dialog.
 */
package com.brilelio.convert;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;

import com.brilelio.jjgszh.ads.Ads;

public class SplashActivity extends AppCompatActivity {
    /**
     * Hold between the ad callback and marking ready; goMain clamps any negative delay to zero.
     */
    private static final long SPLASH_HOLD_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set on the first goMain call, so a repeated ad callback schedules navigation only once.
     */
    private boolean jumped;
    private AlertDialog privacyConsentDialog;
    /**
     * Set by markReady and cleared just before navigating, so one ready signal starts MainActivity
     * at most once.
     */
    private boolean readyForMain;

    /** Full-screen splash. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        // Only continue when this activity is the task root; otherwise close this instance.
        if (!isTaskRoot()) {
            finish();
            return;
        }
        setContentView(R.layout.activity_splash);
        // Without consent, no ad is requested until the user accepts in the dialog.
        if (!AnalyticsConsentManager.hasConsent(this)) {
            showPrivacyConsentDialog();
            return;
        }
        showAdOrContinue();
    }

    @Override
    public void onDestroy() {
        // Drops a pending markReady or retry post so neither runs against a destroyed activity.
        handler.removeCallbacksAndMessages(null);
        if (privacyConsentDialog != null) {
            privacyConsentDialog.dismiss();
            privacyConsentDialog = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        // Retry a navigation that was requested while the activity was not resumed.
        handler.post(() -> {
            navigateWhenResumed();
        });
    }

    private void markReady() {
        readyForMain = true;
        navigateWhenResumed();
    }

    private void navigateWhenResumed() {
        // When not resumed, the flag stays true. For example, if the ad finishes while the app is
        // backgrounded (STARTED), this returns; on return, onPostResume posts a retry that then
        // navigates.
        if (!readyForMain || isFinishing() || isDestroyed()
                || !getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            return;
        }
        // Cleared before startActivity so an overlapping retry sees false and cannot start a
        // second MainActivity.
        readyForMain = false;
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    private void showAdOrContinue() {
        FrameLayout container = findViewById(R.id.splash_ad_container);
        View fallback = findViewById(R.id.splash_fallback);
        // Show the splash ad (or the fallback view), then move on to the main screen.
        Ads.splash(this, container, fallback, () -> goMain(SPLASH_HOLD_MS));
    }

    /** Show the privacy + agreement consent dialog. */
    private void showPrivacyConsentDialog() {
        if (isFinishing()) return;
        // Avoids stacking a second dialog if this is reached again while one is visible.
        if (privacyConsentDialog != null && privacyConsentDialog.isShowing()) return;

        View view = getLayoutInflater().inflate(R.layout.dialog_privacy_consent, null, false);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppLightMaterialDialog);
        builder.setView(view);
        // Back and outside taps cannot dismiss it, so only decline or accept leaves the dialog;
        // the link buttons open pages on top of it.
        builder.setCancelable(false);
        privacyConsentDialog = builder.create();
        privacyConsentDialog.setCanceledOnTouchOutside(false);

        // Tapping the named links opens the full document.
        view.findViewById(R.id.btn_consent_privacy).setOnClickListener(this::openPrivacyPolicy);
        view.findViewById(R.id.btn_consent_agreement).setOnClickListener(this::openUserAgreement);

        // Declining closes this activity and those below it in the task with the same affinity.
        view.findViewById(R.id.btn_consent_decline).setOnClickListener(v -> finishAffinity());
        view.findViewById(R.id.btn_consent_accept).setOnClickListener(this::acceptConsent);

        privacyConsentDialog.show();
        Window window = privacyConsentDialog.getWindow();
        if (window != null) {
            // The window exists only after show(); a transparent background stops the default
            // frame from drawing behind the inflated layout.
            window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }
    }

    private void openPrivacyPolicy(View v) {
        startActivity(AppPageActivity.createLegalIntent(this, "privacy"));
    }

    private void openUserAgreement(View v) {
        startActivity(AppPageActivity.createLegalIntent(this, "agreement"));
    }

    private void acceptConsent(View v) {
        // Record consent and start third-party SDK initialization.
        AnalyticsConsentManager.grantConsentAndInitialize(this);
        if (privacyConsentDialog != null) {
            privacyConsentDialog.dismiss();
            privacyConsentDialog = null;
        }
        showAdOrContinue();
    }

    /**
     * Static forwarders for the listener and runnable classes outside this class.
     */
    public static void bridgeMarkReady(SplashActivity activity) {
        activity.markReady();
    }

    public static void bridgeOpenAgreement(SplashActivity activity, View view) {
        activity.openUserAgreement(view);
    }

    public static void bridgeOpenPrivacy(SplashActivity activity, View view) {
        activity.openPrivacyPolicy(view);
    }

    public static void bridgeAcceptConsent(SplashActivity activity, View view) {
        activity.acceptConsent(view);
    }

    private void goMain(long delayMs) {
        if (jumped) return;
        jumped = true;
        // Clearing also drops any pending onPostResume retry, which is harmless because
        // readyForMain is still false at this point. For example, goMain(500) runs markReady 500
        // ms later.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(this::markReady, Math.max(0L, delayMs));
    }
}
