/*
 * Hosts a two-page ViewPager2, with the conversion page at 0 and the profile page at 1, driven by
 * a bottom navigation bar. Swiping is off, so only the bar changes pages. Without analytics
 * consent, onCreate shows a consent dialog that cannot be cancelled and holds back startup work
 * until the accept button runs startAfterPrivacyConsent, which loads the ad banner and checks for
 * updates. Each onResume may show a review prompt, gated in a fixed order, and each outcome is
 * written to prefs and sent as a "review" analytics event. onDestroy dismisses the dialog and
 * releases the update checker.
 */
package com.brilelio.convert;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.brilelio.jjgszh.ads.AdBannerFragment;
import com.brilelio.jjgszh.ads.Ads;
import com.brilelio.jjgszh.analytics.AnalyticsClient;
import com.brilelio.jjgszh.common.MarketUtils;
import com.brilelio.pdf.convert.ConvertPrefs;
import com.brilelio.jjgszh.review.ReviewPromptGate;

import java.util.HashMap;

public class MainActivity extends AppCompatActivity {

    private ViewPager2 viewPager;
    private BottomNavigationView bottomNav;
    /**
     * Non-null while the consent dialog exists; cleared on accept and in onDestroy.
     */
    private AlertDialog privacyConsentDialog;
    /**
     * Created once in startAfterPrivacyConsent and reused after that; released and nulled in
     * onDestroy.
     */
    private UpdateChecker updateChecker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        viewPager = findViewById(R.id.view_pager);
        bottomNav = findViewById(R.id.bottom_nav);

        // 设置 ViewPager2
        viewPager.setAdapter(new FragmentStateAdapter(this) {
            @Override
            public Fragment createFragment(int position) {
                switch (position) {
                    case 0:
                        return new ConvertFragment();
                    case 1:
                        return new ProfileFragment();
                    // getItemCount is 2, so only positions 0 and 1 reach here; the default branch
                    // is a fallback to the conversion page.
                    default:
                        return new ConvertFragment();
                }
            }

            @Override
            public int getItemCount() {
                // Must stay in step with the two nav items and the position cases in
                // onPageSelected and handleNavItem.
                return 2;
            }
        });

        // 禁用左右滑动
        viewPager.setUserInputEnabled(false);

        // 同步 ViewPager2 和底部导航
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // Keeps the bar's highlight matching the page when the page changes by code rather
                // than by a tap.
                switch (position) {
                    case 0:
                        bottomNav.setSelectedItemId(R.id.nav_convert);
                        break;
                    case 1:
                        bottomNav.setSelectedItemId(R.id.nav_profile);
                        break;
                }
            }
        });

        // 设置底部导航点击
        bottomNav.setOnItemSelectedListener(this::handleNavItem);

        // Returning early skips startAfterPrivacyConsent; acceptConsent calls it later, once the
        // user agrees.
        if (!AnalyticsConsentManager.hasConsent(this)) {
            showPrivacyConsentDialog();
            return;
        }

        startAfterPrivacyConsent();
    }

    @Override
    public void onDestroy() {
        // Dismissed here so the dialog window does not outlive the destroyed activity.
        if (privacyConsentDialog != null) {
            privacyConsentDialog.dismiss();
            privacyConsentDialog = null;
        }
        if (updateChecker != null) {
            updateChecker.release();
            updateChecker = null;
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        maybePromptReview();
    }

    private boolean handleNavItem(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.nav_convert) {
            // false switches pages at once, with no scroll animation.
            viewPager.setCurrentItem(0, false);
            return true;
        } else if (id == R.id.nav_profile) {
            viewPager.setCurrentItem(1, false);
            return true;
        }
        // Unknown ids also return true, so the tapped item shows as selected while the page stays
        // as it was.
        return true;
    }

    private void showPrivacyConsentDialog() {
        // Re-checks state so the dialog never opens on a finishing activity or once consent
        // exists. The next check stops a second dialog from stacking on a visible one.
        if (isFinishing() || AnalyticsConsentManager.hasConsent(this)) {
            return;
        }
        if (privacyConsentDialog != null && privacyConsentDialog.isShowing()) {
            return;
        }

        View dialogView = getLayoutInflater().inflate(R.layout.dialog_privacy_consent, null, false);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppLightMaterialDialog);
        builder.setView(dialogView);
        // Back and taps outside cannot close the dialog, so only decline or accept leave it. The
        // legal-page buttons keep it open underneath.
        builder.setCancelable(false);
        privacyConsentDialog = builder.create();
        privacyConsentDialog.setCanceledOnTouchOutside(false);

        dialogView.findViewById(R.id.btn_consent_privacy).setOnClickListener(v ->
                startActivity(AppPageActivity.createLegalIntent(MainActivity.this, "privacy")));
        dialogView.findViewById(R.id.btn_consent_agreement).setOnClickListener(this::openAgreement);
        dialogView.findViewById(R.id.btn_consent_decline).setOnClickListener(this::exitApp);
        dialogView.findViewById(R.id.btn_consent_accept).setOnClickListener(this::acceptConsent);

        privacyConsentDialog.show();
        // The window is fetched after show() and can be null. Its transparent background lets the
        // inflated layout set the visible shape.
        Window window = privacyConsentDialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    private void openAgreement(View view) {
        startActivity(AppPageActivity.createLegalIntent(MainActivity.this, "agreement"));
    }

    private void exitApp(View view) {
        // Closes every activity in this task without storing consent, so the dialog appears again
        // on the next launch.
        finishAffinity();
    }

    private void acceptConsent(View view) {
        // Consent is granted before startAfterPrivacyConsent runs, so the banner load and the
        // update check see it in place. The dialog is dismissed afterwards.
        AnalyticsConsentManager.grantConsentAndInitialize(MainActivity.this);
        startAfterPrivacyConsent();
        privacyConsentDialog.dismiss();
        privacyConsentDialog = null;
    }

    /**
     * Runs from onCreate when consent already exists, or from acceptConsent.
     */
    private void startAfterPrivacyConsent() {
        // Consent is granted at this point, so the banner may load.
        Fragment banner = getSupportFragmentManager().findFragmentById(R.id.ad_banner_fragment);
        if (banner instanceof AdBannerFragment) {
            ((AdBannerFragment) banner).loadIfNeeded();
        }
        if (updateChecker == null) {
            updateChecker = new UpdateChecker(this);
        }
        updateChecker.check();
    }

    /**
     * Asks for a review right after a conversion, when consent is given,
     * ads do not suppress it and the review gate allows it.
     */
    private void maybePromptReview() {
        // Any Throwable is swallowed, so a failing prompt never breaks onResume.
        try {
            if (!AnalyticsConsentManager.hasConsent(this)) {
                return;
            }
            // Reached only with consent, so the just-converted flag call is skipped for users
            // without consent. The ad and gate checks run only when it returns true.
            if (!ConvertPrefs.consumeJustConverted()) {
                return;
            }
            if (Ads.suppressReview(this)) {
                return;
            }
            // The same prefs object goes to the gate, to every trackReview call and to both
            // dismissal handlers.
            SharedPreferences prefs = getSharedPreferences("convert_prefs", MODE_PRIVATE);
            if (!ReviewPromptGate.shouldPrompt(this, prefs)) {
                return;
            }

            // Marked as prompted before the dialog is built, so the prompt counts as shown even if
            // showing it fails.
            ReviewPromptGate.markPrompted(prefs);
            trackReview("review_prompt", prefs, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("觉得好用？");
            builder.setMessage("给个好评，对我们帮助很大。");
            builder.setPositiveButton("去评价", (dialog, which) -> {
                ReviewPromptGate.markAccepted(prefs);
                // The route returned by MarketUtils is added to the accept event.
                String route = MarketUtils.launchReview(this, getPackageName());
                trackReview("review_accept", prefs, route);
            });
            builder.setNegativeButton("下次再说", (dialog, which) -> onReviewLater(prefs, dialog, which));
            // Back or an outside tap is recorded the same way as "下次再说": markLater plus a
            // "review_later" event.
            builder.setOnCancelListener(dialog -> onReviewCancelled(prefs, dialog));
            builder.show();
        } catch (Throwable ignored) {
        }
    }

    private void onReviewLater(SharedPreferences prefs, DialogInterface dialog, int which) {
        ReviewPromptGate.markLater(prefs);
        trackReview("review_later", prefs, null);
    }

    private void onReviewCancelled(SharedPreferences prefs, DialogInterface dialog) {
        ReviewPromptGate.markLater(prefs);
        trackReview("review_later", prefs, null);
    }

    /**
     * Static forwarders for the listener classes outside this class.
     */
    public static void onConsentAccepted(MainActivity activity, View view) {
        activity.acceptConsent(view);
    }

    public static void onAgreementClicked(MainActivity activity, View view) {
        activity.openAgreement(view);
    }

    public static void onReviewLaterClicked(MainActivity activity, SharedPreferences prefs, DialogInterface dialog, int which) {
        activity.onReviewLater(prefs, dialog, which);
    }

    public static void onReviewDismissed(MainActivity activity, SharedPreferences prefs, DialogInterface dialog) {
        activity.onReviewCancelled(prefs, dialog);
    }

    /**
     * Builds the event properties from prefs: totalConversions (long "total_conversions", default
     * 0) and usageDays (int "usage_total_days", default 0). "route" is added only when it is
     * non-null. Any failure, including a stored value of the wrong type, is swallowed, so tracking
     * never interrupts the review flow.
     */
    private void trackReview(String type, SharedPreferences prefs, String route) {
        try {
            HashMap<String, Object> props = new HashMap<>();
            props.put("totalConversions", prefs.getLong("total_conversions", 0));
            props.put("usageDays", prefs.getInt("usage_total_days", 0));
            if (route != null) {
                props.put("route", route);
            }
            AnalyticsClient.track(type, "review", props);
        } catch (Throwable ignored) {
        }
    }
}
