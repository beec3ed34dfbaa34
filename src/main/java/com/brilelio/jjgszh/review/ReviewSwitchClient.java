/*
 * Supplies the remote review level that ReviewPromptGate uses, caching the server's answer in
 * SharedPreferences for a limited time. When the cache is stale, currentLevel calls
 * refreshIfStale, which queues one background GET. doFetchAndStore then writes the enabled flag,
 * intensity and fetch time that later calls read. A call that triggers a refresh still answers
 * from the cached values, returning 0 once the cache has expired. Nothing runs without analytics
 * consent. The IN_FLIGHT flag plus a stored attempt time keep at most one fetch queued and space
 * out retries.
 */
package com.brilelio.jjgszh.review;

import android.content.Context;
import android.content.SharedPreferences;

import com.brilelio.convert.AnalyticsConsentManager;
import com.brilelio.jjgszh.analytics.AnalyticsClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class ReviewSwitchClient {

    private static final String KEY_ENABLED = "review_switch_enabled";
    private static final String KEY_INTENSITY = "review_switch_intensity";
    private static final String KEY_FETCHED_AT = "review_switch_fetched_at";
    private static final String KEY_TRIED_AT = "review_switch_tried_at";
    /**
     * The TTL is 21,600,000 ms (six hours); the retry interval is 600,000 ms (ten minutes).
     */
    private static final long TTL_MS = 6L * 3600L * 1000L;
    private static final long RETRY_INTERVAL_MS = 10L * 60L * 1000L;

    /**
     * Can be overridden by a system property; the install id and "/control" are appended to it.
     */
    private static final String CONTROL_BASE =
            System.getProperty("jjgszh.control.url", "https://control.example:18443/api/public/apps/jjgszh/installations/");
    private static final int TIMEOUT_MS = 8000;

    /**
     * A single worker thread means fetches run one at a time.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor(ReviewSwitchClient::newThread);
    private static final AtomicBoolean IN_FLIGHT = new AtomicBoolean(false);

    private ReviewSwitchClient() {
    }

    // Starts a background fetch when the cached switch is stale and no retry is pending.
    private static void refreshIfStale(Context context, SharedPreferences prefs) {
        if (!AnalyticsConsentManager.hasConsent(context)) {
            return;
        }
        long now = System.currentTimeMillis();
        if (isFresh(prefs.getLong(KEY_FETCHED_AT, 0L), now)) {
            return;
        }
        long triedAt = prefs.getLong(KEY_TRIED_AT, 0L);
        // A stamp in the future is ignored rather than blocking retries. For example, an attempt
        // at time T blocks a call at T+5 min but not one at T+11 min.
        if (triedAt > 0 && now >= triedAt && now - triedAt < RETRY_INTERVAL_MS) {
            return;
        }
        // Only the caller that flips the flag from false to true schedules work. The flag is
        // cleared in doFetchAndStore, or below if execute throws.
        if (!IN_FLIGHT.compareAndSet(false, true)) {
            return;
        }
        Context app = context.getApplicationContext();
        // The attempt time is stored before fetching so that failed fetches also wait out the
        // retry interval.
        prefs.edit().putLong(KEY_TRIED_AT, now).apply();
        try {
            IO.execute(() -> doFetchAndStore(app));
        } catch (Throwable ignored) {
            IN_FLIGHT.set(false);
        }
    }

    public static int currentLevel(Context context, SharedPreferences prefs) {
        if (context == null || prefs == null) {
            return 0;
        }
        try {
            if (!AnalyticsConsentManager.hasConsent(context)) {
                return 0;
            }
            // The refresh is asynchronous, so this call still decides from the cached values.
            refreshIfStale(context, prefs);
            // doFetchAndStore writes to ReviewPromptGate.PREFS, so these reads see fresh data only
            // when prefs comes from that file.
            if (!prefs.getBoolean(KEY_ENABLED, false)) {
                return 0;
            }
            long now = System.currentTimeMillis();
            if (!isFresh(prefs.getLong(KEY_FETCHED_AT, 0L), now)) {
                return 0;
            }
            // Clamps to the range 0 to MAX_LEVEL, so a stored 15 gives 10 and -3 gives 0.
            return Math.max(0, Math.min(ReviewPromptGate.MAX_LEVEL, prefs.getInt(KEY_INTENSITY, 0)));
        } catch (Throwable ignored) {
            return 0;
        }
    }

    private static boolean isFresh(long fetchedAt, long now) {
        // A fetch time in the future counts as stale.
        return fetchedAt > 0 && now >= fetchedAt && now - fetchedAt < TTL_MS;
    }

    private static int[] fetch(Context context) {
        HttpURLConnection connection = null;
        try {
            String iid = AnalyticsClient.installId();
            URL url = new URL(CONTROL_BASE + iid + "/control");
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setUseCaches(false);
            connection.setRequestMethod("GET");
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                return null;
            }
            JSONObject root;
            try (InputStream in = connection.getInputStream()) {
                root = new JSONObject(readAll(in));
            }
            JSONObject review = root.optJSONObject("review");
            // Without an "enabled" key the reply is treated as a failure. A missing intensity
            // defaults to 0.
            if (review == null || !review.has("enabled")) {
                return null;
            }
            int enabled = review.optBoolean("enabled", false) ? 1 : 0;
            int intensity = review.optInt("intensity", 0);
            // Result layout: index 0 is 1 or 0 for enabled, and index 1 is the raw intensity.
            return new int[] {enabled, intensity};
        } catch (Exception ignored) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static void track(String event, int intensity) {
        try {
            HashMap<String, Object> params = new HashMap<>();
            params.put("intensity", intensity);
            AnalyticsClient.track(event, "review", params);
        } catch (Throwable ignored) {
        }
    }

    private static void doFetchAndStore(Context context) {
        try {
            int[] result = fetch(context);
            // Reports the outcome, using -1 as the intensity on failure.
            track(result == null ? "review_switch_fetch_failed" : "review_switch_fetch_ok",
                    result == null ? -1 : result[1]);
            // Consent is checked again after the network call. A failed fetch leaves the cache
            // untouched, so an expired cache keeps currentLevel at 0.
            if (result != null && AnalyticsConsentManager.hasConsent(context)) {
                context.getSharedPreferences(ReviewPromptGate.PREFS, Context.MODE_PRIVATE).edit()
                        .putBoolean(KEY_ENABLED, result[0] != 0)
                        .putInt(KEY_INTENSITY, result[1])
                        .putLong(KEY_FETCHED_AT, System.currentTimeMillis())
                        .apply();
            }
        } catch (Throwable ignored) {
        }
        // Sits outside the try so the flag is always cleared and later refreshes can run.
        IN_FLIGHT.set(false);
    }

    private static Thread newThread(Runnable r) {
        Thread t = new Thread(r, "review-switch");
        t.setPriority(Thread.MIN_PRIORITY);
        // A daemon thread does not keep the JVM from exiting.
        t.setDaemon(true);
        return t;
    }

    private static String readAll(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            char[] buf = new char[4096];
            int n;
            while ((n = reader.read(buf)) != -1) {
                sb.append(buf, 0, n);
            }
        }
        return sb.toString();
    }
}
