package com.brilelio.jjgszh.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;

public final class MarketUtils {

    /**
     * Values returned by launchReview so the caller can tell which kind of page was opened, or
     * that none was.
     */
    public static final String ROUTE_DETAIL = "detail";
    public static final String ROUTE_JUMP = "comment_jump";
    public static final String ROUTE_OVERLAY = "comment_overlay";
    public static final String ROUTE_FAILED = "failed";

    /**
     * Passed to startActivityForResult for overlay review links, so the calling activity can match
     * the result in onActivityResult.
     */
    private static final int REVIEW_REQUEST_CODE = 9701;

    /** 商店协议：可选的应用详情页 + 评论直跳。 */
    private static final Store HUAWEI = new Store("appmarket://details?id=%s","com.huawei.appmarket");
    private static final Store HONOR = new Store(null, new ReviewLink("market://comment?id=%s",160036301L,false),"com.hihonor.appmarket");
    private static final Store XIAOMI = new Store("mimarket://details?id=%s&back=true","com.xiaomi.market");
    private static final Store OPPO = new Store(null, new ReviewLink("oaps://mk/developer/comment?pkg=%s",84000L,true),"com.heytap.market","com.oppo.market");
    private static final Store VIVO = new Store("vivomarket://details?id=%s", new ReviewLink("market://details?id=%s&th_name=need_comment",5020L,false),"com.bbk.appstore");
    private static final Store SAMSUNG = new Store("samsungapps://ProductDetail/%s","com.sec.android.app.samsungapps");
    private static final Store MEIZU = new Store(null,"com.meizu.mstore");
    private static final Store LENOVO = new Store(null,"com.lenovo.leos.appstore");
    private static final Store ZTE = new Store(null,"com.zte.market");
    private static final Store NUBIA = new Store(null,"com.nubia.neostore");
    private static final Store GOOGLE = new Store(null,"com.android.vending");
 
    private MarketUtils() {
    }

    /**
     * Plain substring match, so a keyword also matches inside a longer word; an empty value never
     * matches.
     */
    private static boolean containsAny(@NonNull String value, @NonNull String... keywords) {
        if (TextUtils.isEmpty(value)) {
            return false;
        }
        for (String keyword : keywords) {
            if (value.contains(keyword)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Any lookup failure, including the package not being found, counts as not installed.
     */
    public static boolean isInstalled(@Nullable Context context, @Nullable String packageName) {
        if (context == null || TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    /**
     * Binding to packageName makes the launch fail, returning false, when that store is missing or
     * cannot handle the URI; FLAG_ACTIVITY_NEW_TASK is needed because context may not be an
     * Activity.
     */
    private static boolean launch(@NonNull Context context, @NonNull String uriText, @Nullable String packageName) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriText));
            if (!TextUtils.isEmpty(packageName)) {
                intent.setPackage(packageName);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean launchApp(@Nullable Context context, @Nullable String packageName) {
        if (context == null || TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            // Returns null when the package has no launcher activity, which is reported as false
            // rather than thrown.
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            if (intent == null) {
                return false;
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean launchDetail(@Nullable Context context, @Nullable String packageName) {
        if (context == null || TextUtils.isEmpty(packageName)) {
            return false;
        }
        Store store = resolveStore();
        if (store != null) {
            if (store.detailUri != null) {
                String uriText = String.format(Locale.US, store.detailUri, packageName);
                for (String marketPkg : store.packageNames) {
                    if (launch(context, uriText, marketPkg)) {
                        return true;
                    }
                }
            }
            for (String marketPkg : store.packageNames) {
                if (launch(context, "market://details?id=" + packageName, marketPkg)) {
                    return true;
                }
            }
        }
        // With no package set, any installed handler of the market scheme may open the page, or
        // the system may ask the user to choose.
        return launch(context, "market://details?id=" + packageName, null);
    }

    @NonNull
    public static String launchReview(@Nullable Activity activity, @Nullable String packageName) {
        if (activity == null || TextUtils.isEmpty(packageName)) {
            return ROUTE_FAILED;
        }
        Store store = resolveStore();
        String target = null;
        // Review links are only used for the calling app's own package; for other packages this
        // goes straight to the detail page.
        if (store != null && store.review != null && packageName.equals(activity.getPackageName())) {
            target = launchReviewLink(activity, store, packageName);
        }
        if (target != null) {
            return target;
        }
        if (launchDetail(activity, packageName)) {
            return ROUTE_DETAIL;
        }
        return ROUTE_FAILED;
    }
    /**
     * Returns ROUTE_OVERLAY or ROUTE_JUMP for the first store package that passes the checks and
     * starts, or null so launchReview falls back.
     */
    @Nullable
    private static String launchReviewLink(@NonNull Activity activity, @NonNull Store store, @NonNull String packageName) {
        String uri = String.format(Locale.US, store.review.uriTemplate, packageName);
        for (String marketPkg : store.packageNames) {
            // A missing store package yields -1, which is below every minimum in the entries, so
            // it is skipped.
            if (storeVersionCode(activity, marketPkg) < store.review.minVersionCode) {
                continue;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setPackage(marketPkg);
            intent.setData(Uri.parse(uri));
            // Checking resolution first skips a store version that lacks the review screen,
            // instead of relying on the exception.
            if (!resolves(activity, intent)) {
                continue;
            }
            try {
                // Overlay links start for a result without FLAG_ACTIVITY_NEW_TASK, because that
                // flag makes the platform cancel the result at once.
                if (store.review.overlay) {
                    activity.startActivityForResult(intent, REVIEW_REQUEST_CODE);
                    return ROUTE_OVERLAY;
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
                return ROUTE_JUMP;
            } catch (Exception e) {
            }
        }
        return null;
    }

    /**
     * The first matching group in this order wins, so a device whose brand and manufacturer match
     * two groups gets the earlier entry; no match returns null and callers use only the generic
     * market URI.
     */
    @Nullable
    private static Store resolveStore() {
        String brand = safeLower(Build.BRAND);
        String manufacturer = safeLower(Build.MANUFACTURER);
        // Joining both fields lets a keyword match either one.
        String merged = brand + " " + manufacturer;
        if (containsAny(merged, "honor")) {
            return HONOR;
        }
        if (containsAny(merged, "huawei")) {
            return HUAWEI;
        }
        if (containsAny(merged, "xiaomi", "redmi", "poco", "blackshark")) {
            return XIAOMI;
        }
        if (containsAny(merged, "oppo", "oneplus", "realme")) {
            return OPPO;
        }
        if (containsAny(merged, "vivo", "iqoo")) {
            return VIVO;
        }
        if (containsAny(merged, "samsung")) {
            return SAMSUNG;
        }
        if (containsAny(merged, "meizu")) {
            return MEIZU;
        }
        if (containsAny(merged, "lenovo", "moto")) {
            return LENOVO;
        }
        if (containsAny(merged, "nubia")) {
            return NUBIA;
        }
        if (containsAny(merged, "zte")) {
            return ZTE;
        }
        if (containsAny(merged, "google", "pixel")) {
            return GOOGLE;
        }
        return null;
    }

    private static boolean resolves(@NonNull Context context, @NonNull Intent intent) {
        try {
            return context.getPackageManager().resolveActivity(intent, 0) != null;
        } catch (Exception e) {
            return false;
        }
    }

    @NonNull
    private static String safeLower(@Nullable String value) {
        // Locale.US keeps lowercasing independent of the device language, so keywords match the
        // same way on every device.
        return value == null ? "" : value.toLowerCase(Locale.US);
    }

    private static long storeVersionCode(@NonNull Context context, @NonNull String packageName) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            // getLongVersionCode exists from API 28 (P); older releases only offer the int
            // versionCode.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
        } catch (Exception e) {
            return -1L;
        }
    }

    public static final class ReviewLink {
        final String uriTemplate;
        final long minVersionCode;
        final boolean overlay;

        public ReviewLink(String uriTemplate,long minVersionCode,boolean overlay) {
            this.uriTemplate = uriTemplate;
            this.minVersionCode = minVersionCode;
            this.overlay = overlay;
        }
    }

    public static final class Store {
        /**
         * Format string for a store's own detail page, or null when the store has none.
         */
        final String detailUri;
        /**
         * Store app package names, tried in array order by every launch path.
         */
        final String[] packageNames;
        /**
         * Optional review deep link, used only by launchReview.
         */
        final ReviewLink review;

        public Store(String detailUri,String... packageNames) {
            this(detailUri, null, packageNames);
        }
        public Store(String detailUri, ReviewLink review,String... packageNames) {
            this.detailUri = detailUri;
            this.review = review;
            this.packageNames = packageNames;
        }
    }
}
