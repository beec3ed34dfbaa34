/*
 * Shows the profile tab: total conversions, days since first use and the app version. Its rows
 * open history, the error log, about, feedback, the legal pages, consent revocation and exit.
 * onViewCreated binds prefs and the two stat views, and updateStats reuses them; onResume runs
 * updateStats again, so counts from conversions made elsewhere appear on return. The first-use
 * time is the earlier of a stored value and the package install time, and the result is written
 * back to prefs.
 */
package com.brilelio.convert;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.brilelio.pdf.convert.ConvertPrefs;
import com.brilelio.pdf.convert.HistoryActivity;

public class ProfileFragment extends Fragment {

    /**
     * Null until onViewCreated; onResume checks it before refreshing.
     */
    private SharedPreferences prefs;
    private TextView totalConversions;
    private TextView useDays;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The conversion count and first_use_time are read from these prefs, and first_use_time is
        // written back to them.
        prefs = ConvertPrefs.get(requireContext());
        totalConversions = view.findViewById(R.id.tv_total_conversions);
        useDays = view.findViewById(R.id.tv_use_days);

        bindVersion(view);
        updateStats();

        // 转换记录 → HistoryActivity
        view.findViewById(R.id.item_conversion_history).setOnClickListener(this::openHistory);

        // 错误日志
        view.findViewById(R.id.item_error_log).setOnClickListener(this::openErrorLog);

        // 关于我们
        view.findViewById(R.id.item_about).setOnClickListener(this::openAbout);

        // 反馈建议 → FeedbackHelper
        view.findViewById(R.id.item_feedback).setOnClickListener(this::showFeedback);

        // 隐私政策
        view.findViewById(R.id.item_privacy).setOnClickListener(this::openPrivacy);

        // 用户协议
        view.findViewById(R.id.item_terms).setOnClickListener(this::openTerms);

        // 撤回隐私授权 → 二次确认后撤回并退出
        view.findViewById(R.id.item_revoke_consent).setOnClickListener(this::onRevokeConsent);

        // 退出应用 → finishAffinity
        view.findViewById(R.id.btn_exit_app).setOnClickListener(this::exitApp);
    }

    @Override
    public void onResume() {
        super.onResume();
        // 返回时总次数可能已变，刷新
        if (prefs != null) {
            updateStats();
        }
    }

    /**
     * Static forwarders for the listener classes outside this class.
     */
    public static void onHistoryClicked(ProfileFragment fragment, View view) {
        fragment.openHistory(view);
    }

    public static void onErrorLogClicked(ProfileFragment fragment, View view) {
        fragment.openErrorLog(view);
    }

    public static void onAboutClicked(ProfileFragment fragment, View view) {
        fragment.openAbout(view);
    }

    public static void onFeedbackClicked(ProfileFragment fragment, View view) {
        fragment.showFeedback(view);
    }

    public static void onPrivacyClicked(ProfileFragment fragment, View view) {
        fragment.openPrivacy(view);
    }

    public static void onTermsClicked(ProfileFragment fragment, View view) {
        fragment.openTerms(view);
    }

    public static void onRevokeConsentClicked(ProfileFragment fragment, View view) {
        fragment.onRevokeConsent(view);
    }

    public static void onExitClicked(ProfileFragment fragment, View view) {
        fragment.exitApp(view);
    }

    private void openHistory(View v) {
        startActivity(new Intent(requireContext(), HistoryActivity.class));
    }

    private void openErrorLog(View v) {
        startActivity(new Intent(requireContext(), ErrorLogActivity.class));
    }

    private void openAbout(View v) {
        startActivity(AppPageActivity.createIntent(requireContext(), "about"));
    }

    private void showFeedback(View v) {
        FeedbackHelper.show(requireContext());
    }

    private void openPrivacy(View v) {
        startActivity(AppPageActivity.createLegalIntent(requireContext(), "privacy"));
    }

    private void openTerms(View v) {
        startActivity(AppPageActivity.createLegalIntent(requireContext(), "agreement"));
    }

    private void onRevokeConsent(View v) {
        confirmRevokeConsent();
    }

    /**
     * Confirming revokes consent, finishes every activity in the task and then kills the process,
     * so no in-memory state from this run carries over. The negative button only dismisses the
     * dialog.
     */
    private void confirmRevokeConsent() {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), R.style.AppLightMaterialDialog);
        builder.setTitle("撤回隐私授权");
        builder.setMessage("撤回后应用将退出，再次启动时需要重新阅读并同意隐私政策和用户协议。已转换保存的文件不受影响。");
        builder.setPositiveButton("确认撤回", (dialog, which) -> {
            AnalyticsConsentManager.revokeConsent(requireContext());
            requireActivity().finishAffinity();
            android.os.Process.killProcess(android.os.Process.myPid());
        });
        builder.setNegativeButton("取消", null);
        builder.show();
    }

    private void exitApp(View v) {
        requireActivity().finishAffinity();
    }

    private void bindVersion(View view) {
        // Fallback shown when the package lookup throws.
        String version = "1.0.0";
        try {
            version = requireContext().getPackageManager()
                    .getPackageInfo(requireContext().getPackageName(), 0).versionName;
        } catch (Exception ignored) {
        }
        ((TextView) view.findViewById(R.id.tv_version)).setText("v" + version);
        ((TextView) view.findViewById(R.id.tv_version_info)).setText("极简格式转换 v" + version);
    }

    /**
     * 首次使用时间取两个来源中更早者：
     *   1. SP first_use_time
     *   2. PackageInfo.firstInstallTime
     * 结果与 SP 中的值不同时回写 SP。
     */
    private long resolveFirstUseTime() {
        // Zero means no stored value. Traces: stored 0 and installed 1000 give 1000; stored 500
        // and installed 1000 give 500; a failed install lookup with stored 0 gives now.
        long stored = prefs.getLong("first_use_time", 0L);
        long installed = 0L;
        try {
            installed = requireContext().getPackageManager()
                    .getPackageInfo(requireContext().getPackageName(), 0).firstInstallTime;
        } catch (Exception ignored) {}
        long now = System.currentTimeMillis();
        long first = stored > 0 ? stored : now;
        if (installed > 0) {
            first = stored > 0 ? Math.min(stored, installed) : installed;
        }
        // 时钟异常保护：记录时间若晚于当前时间，回退到当前时间，避免显示负天数
        if (first <= 0 || first > now) {
            first = now;
        }
        // The write-back happens only when the value changed, so the first run stores the install
        // time and later runs don't write to prefs.
        if (stored != first) {
            prefs.edit().putLong("first_use_time", first).apply();
        }
        return first;
    }

    private void updateStats() {
        long count = prefs.getLong("total_conversions", 0L);
        totalConversions.setText(String.valueOf(count));

        // 从首次使用到当前的总天数，至少显示 1 天
        long firstUseTime = resolveFirstUseTime();
        long now = System.currentTimeMillis();
        // Whole elapsed days plus one, with a floor of 1. Example: 30 hours since first use gives
        // 30h/24h = 1, then +1 = 2. A first use at this moment gives 0 + 1 = 1.
        long days = Math.max(1, (now - firstUseTime) / (24 * 60 * 60 * 1000) + 1);
        useDays.setText(String.valueOf(days));
    }
}
