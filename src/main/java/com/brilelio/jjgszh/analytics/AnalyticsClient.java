/*
 * Records app usage as events and sessions in a local AnalyticsStore and uploads them in batches
 * as JSON over HTTP POST. Once install() is called, activity lifecycle callbacks count started
 * activities: the first start opens a session and logs an app_open event, and the last stop
 * schedules the session's end after a grace delay. Public track calls capture the event on the
 * caller's thread, then write and upload on one background thread. Most mutable state is guarded
 * by the class lock, while uploads take a separate lock so batches go out one at a time.
 * setEnabled must supply a context, or install must run, before anything is stored.
 */
package com.brilelio.jjgszh.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public final class AnalyticsClient {
    private static final String BASE_URL = System.getProperty("jjgszh.analytics.url", "https://analytics.example:18443");
    private static final String BATCH_PATH = "/api/public/apps/jjgszh/analytics/batches";
    private static final String ID_PREFS = "self_analytics";
    private static final String KEY_INSTALL_ID = "install_id";
    private static final int TIMEOUT_MS = 8000;
    private static final long SESSION_GRACE_MS = 30000L;
    private static final int EARLY_BATCHES = 3;
    private static final long FLUSH_THROTTLE_MS = 30000L;
    // The first EARLY_BATCHES batches use this shorter throttle; the longer one applies afterwards.
    private static final long FLUSH_THROTTLE_EARLY_MS = 3000L;
    /**
     * Single worker thread, so queued tasks run in submission order. For example, a session's
     * start record is written before the app_open event queued right after it.
     */
    private static final ExecutorService IO =
            Executors.newSingleThreadExecutor(AnalyticsClient::createThread);
    /**
     * Volatile so the unlocked early-exit checks in track and flush see a disable made on another
     * thread.
     */
    private static volatile boolean enabled;
    /**
     * Elapsed-realtime of the last flush attempt, whether or not it succeeded; 0 means no flush
     * has run yet, which lets the first throttled flush through.
     */
    private static volatile long lastFlushElapsed;
    private static Context appContext;
    private static AnalyticsStore store;
    private static boolean lifecycleInstalled;
    private static volatile String lastResumedScreen;
    /**
     * Number of started but not yet stopped activities. Guarded by the class lock and never left
     * below 0.
     */
    private static int startedActivities;
    private static String activeSessionId;
    /**
     * Taken from elapsedRealtime rather than wall-clock time, so changing the device clock does
     * not change the session duration.
     */
    private static long activeSessionStartedElapsed;
    private static Handler graceHandler;
    private static Runnable pendingEndSession;
    /**
     * Only counts up to EARLY_BATCHES; beyond that its value only serves to select the longer
     * throttle.
     */
    private static volatile int deliveredBatches;
    /** Held by each flush, so a batch is read and marked by one thread before the next reads. */
    private static final Object FLUSH_LOCK = new Object();

    private AnalyticsClient() {
    }

    @Nullable
    public static String existingInstallId(@NonNull Context context) {
        return context.getSharedPreferences(ID_PREFS, Context.MODE_PRIVATE).getString(KEY_INSTALL_ID, "");
    }

    /**
     * The context is needed only on the first call, to create the store. Transitions are computed
     * under the lock, but the follow-up work runs after releasing it. Turning on while an activity
     * is already started opens a session and replays app_open plus the last resumed screen, so the
     * session does not lack a foreground event. Turning off wipes stored data and the cached
     * device identity.
     */
    public static void setEnabled(@Nullable Context context, boolean isEnabled) {
        final boolean transitionedOn;
        final boolean transitionedOff;
        final String resumeScreenAfterEnable;

        synchronized (AnalyticsClient.class) {
            if (appContext == null && context != null) {
                appContext = context.getApplicationContext();
                store = new AnalyticsStore(appContext);
            }
            transitionedOff = enabled && !isEnabled;
            transitionedOn = !enabled && isEnabled;
            enabled = isEnabled;
            resumeScreenAfterEnable = transitionedOn && startedActivities > 0
                    ? lastResumedScreen : null;
            if (transitionedOn && startedActivities > 0) startSession();
        }
        if (transitionedOff) {
            synchronized (AnalyticsClient.class) {
                // The session's row is wiped below, so the next enable starts a new session.
                activeSessionId = null;
                try {
                    if (store != null) store.clearAll();
                } catch (Throwable ignored) {}
            }
            DeviceIdentity.clearCache();
        } else if (resumeScreenAfterEnable != null) {
            trackForeground();
            trackScreen(resumeScreenAfterEnable);
        }
    }

    /**
     * Safe to call more than once: the context and store are created once, and the lifecycle
     * callbacks are registered only on the first call.
     */
    public static synchronized void install(@NonNull Application application) {
        if (appContext == null) {
            appContext = application.getApplicationContext();
            store = new AnalyticsStore(appContext);
        }
        if (lifecycleInstalled) return;
        lifecycleInstalled = true;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(@NonNull Activity activity) {
                // A start arriving within the grace period cancels the pending end. Because
                // startSession skips when a session id is still set, a quick stop/start keeps the
                // same session. Only the 0 → 1 transition opens a session and logs app_open.
                boolean fg = false;
                synchronized (AnalyticsClient.class) {
                    cancelPendingEndSession();
                    int started = getStartedActivities();
                    setStartedActivities(started + 1);
                    fg = (started == 0);
                    if (fg) startSessionNow();
                }
                if (fg) trackForeground();
            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {
                setLastResumedScreen(activity.getClass().getSimpleName());
                trackScreen(getLastResumedScreen());
            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {
            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {
                synchronized (AnalyticsClient.class) {
                    // Reset to 0 if stops outnumber starts, so the next start is still treated as
                    // coming to the foreground.
                    int started = getStartedActivities() - 1;
                    setStartedActivities(started);
                    if (started <= 0) {
                        setStartedActivities(0);
                        scheduleEndSession();
                    }
                }
            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
            }
        });
    }

    public static boolean isEnabled() {
        return enabled;
    }

    @Nullable
    private static String getLastResumedScreen() {
        return lastResumedScreen;
    }

    private static void setLastResumedScreen(@Nullable String screen) {
        lastResumedScreen = screen;
    }

    private static int getStartedActivities() {
        return startedActivities;
    }

    private static void setStartedActivities(int count) {
        startedActivities = count;
    }

    @AnyThread
    public static void trackScreen(@Nullable String screenName) {
        if (!enabled || screenName == null) return;
        Map<String, Object> props = new HashMap<>();
        props.put("screen", screenName);
        track("screen_view", "navigation", props);
    }

    /**
     * Session id, timestamp and filtered JSON are taken on the calling thread, so the event
     * belongs to the session active at call time even if the write runs later. The background task
     * checks enabled again under the class lock. This is the same lock setEnabled holds while
     * clearing the store, so an event queued just before a disable is dropped rather than written
     * after the wipe.
     */
    @AnyThread
    public static void track(@Nullable String eventName, @Nullable String eventCategory,
                             @Nullable Map<String, Object> properties) {
        if (!enabled || store == null || eventName == null) return;
        final String sessionId = activeSessionId;
        final long occurredAt = System.currentTimeMillis();
        final String json = toJson(DiagnosticPrivacy.filter(eventName, properties));
        IO.execute(() -> {
            synchronized (AnalyticsClient.class) {
                if (!enabled) return;
                try {
                    store.addEvent(UUID.randomUUID().toString(), sessionId, eventName,
                            eventCategory == null ? "app" : eventCategory, occurredAt, null, json);
                } catch (Throwable ignored) {}
            }
            flushThrottled();
        });
    }

    /** Stores the event synchronously on the calling thread. */
    @AnyThread
    public static synchronized void trackBlocking(@Nullable String eventName, @Nullable String eventCategory,
                                                   @Nullable Map<String, Object> properties) {
        // Unlike track, this neither queues work nor triggers an upload; the event waits for a
        // later flush.
        if (!enabled || store == null || eventName == null) return;
        try {
            store.addEvent(UUID.randomUUID().toString(), activeSessionId, eventName,
                    eventCategory == null ? "app" : eventCategory, System.currentTimeMillis(), null,
                    toJson(DiagnosticPrivacy.filter(eventName, properties)));
        } catch (Throwable ignored) {}
    }

    /**
     * Ends the session at once, with no grace deduction. Any pending delayed end is left in the
     * handler but finds no session when it runs.
     */
    @AnyThread
    public static void stopSession() {
        endSession(0L);
    }

    @AnyThread
    public static void flush() {
        if (!enabled || store == null) {
            return;
        }
        IO.execute(() -> flushInternal());
    }

    /** Uploads pending batches synchronously on the calling thread. */
    @AnyThread
    public static void flushNow() {
        flushInternal();
    }

    @AnyThread
    private static void flushThrottled() {
        if (!enabled || store == null) return;
        long now = SystemClock.elapsedRealtime();
        // Example: with 1 batch delivered and the last flush 2,000 ms ago, the 3,000 ms window
        // still applies, so this returns. After 3 delivered batches, a 20,000 ms gap is also
        // skipped, because the window is 30,000 ms.
        long window = deliveredBatches < EARLY_BATCHES ? FLUSH_THROTTLE_EARLY_MS : FLUSH_THROTTLE_MS;
        if (lastFlushElapsed > 0 && now - lastFlushElapsed < window) return;
        flushInternal();
    }

    private static void flushInternal() {
        if (!enabled || store == null) return;
        // Set before taking FLUSH_LOCK, so a throttled caller waiting on a running upload still
        // counts as a recent attempt.
        lastFlushElapsed = SystemClock.elapsedRealtime();
        synchronized (FLUSH_LOCK) {
            // At most 5 batches per call. The loop stops on an empty batch, a failed POST or any
            // exception. A batch is marked uploaded only after a 2xx response, so failed batches
            // stay in the store for the next flush.
            for (int i = 0; i < 5; i++) {
                try {
                    AnalyticsStore.PendingBatch batch = store.readBatch(installation(), deviceDefaults());
                    if (batch.isEmpty() || !post(batch.payload.toString())) return;
                    store.markUploaded(batch);
                    if (deliveredBatches < EARLY_BATCHES) deliveredBatches++;
                } catch (Exception ignored) {
                    return;
                }
            }
        }
    }

    /**
     * Daemon, minimum-priority thread, so the queue never keeps the process alive or competes with
     * UI work.
     */
    private static Thread createThread(@Nullable Runnable runnable) {
        Thread thread = new Thread(runnable, "self-analytics");
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.setDaemon(true);
        return thread;
    }

    /**
     * Returns true only for a 2xx status. Timeouts, I/O errors and other statuses return false,
     * and the connection is always disconnected.
     */
    private static boolean post(String body) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(BASE_URL + BATCH_PATH);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // Fixed-length streaming sends a Content-Length header instead of buffering the whole
            // body inside the connection.
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream outputStream = connection.getOutputStream()) {
                outputStream.write(bytes);
            }
            int responseCode = connection.getResponseCode();
            return responseCode >= 200 && responseCode < 300;
        } catch (Exception ignored) {
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static synchronized void startSessionNow() {
        startSession();
    }

    /**
     * No-op while a session id is set, so repeated starts never create overlapping sessions. The
     * id is assigned at once, and the store row is written later on the IO thread.
     */
    private static synchronized void startSession() {
        if (!enabled || store == null || activeSessionId != null) return;
        final String sessionId = UUID.randomUUID().toString();
        final long startedAt = System.currentTimeMillis();
        activeSessionId = sessionId;
        activeSessionStartedElapsed = SystemClock.elapsedRealtime();
        IO.execute(() -> recordSessionStartLocked(sessionId, startedAt));
    }

    /**
     * Clears the reference even when nothing was posted, so endSession and scheduleEndSession can
     * tell whether an end is pending.
     */
    private static synchronized void cancelPendingEndSession() {
        if (graceHandler != null && pendingEndSession != null) {
            graceHandler.removeCallbacks(pendingEndSession);
        }
        pendingEndSession = null;
    }

    private static synchronized void endSession(long graceMs) {
        pendingEndSession = null;
        if (activeSessionId == null) return;
        final String sessionId = activeSessionId;
        final long endedAt = System.currentTimeMillis();
        // The pending end takes its SESSION_GRACE_MS off the raw duration, so 95,400 ms elapsed
        // gives 95 - 30 = 65 s, and anything under 31 s gives 0; a direct stopSession takes nothing
        // off. The session id is cleared before the write is queued, so events tracked after this
        // point carry a null session.
        long rawDuration = SystemClock.elapsedRealtime() - activeSessionStartedElapsed;
        // Duration in seconds, without the background grace period before the end
        final long duration = Math.max(0L, (rawDuration - graceMs) / 1000);
        activeSessionId = null;
        IO.execute(() -> {
            try {
                store.finishSession(sessionId, endedAt, duration);
            } catch (Throwable ignored) {}
            flushInternal();
        });
    }

    /**
     * Needs an active session. The main-looper handler is created lazily, and any earlier pending
     * end is replaced, so only one delayed end exists at a time.
     */
    private static synchronized void scheduleEndSession() {
        if (activeSessionId == null) return;
        if (graceHandler == null) graceHandler = new Handler(Looper.getMainLooper());
        cancelPendingEndSession();
        pendingEndSession = () -> endSession(SESSION_GRACE_MS);
        graceHandler.postDelayed(pendingEndSession, SESSION_GRACE_MS);
    }

    /**
     * Checks enabled again on the IO thread, because a disable between queueing and running would
     * otherwise write a session row after clearAll.
     */
    private static void recordSessionStartLocked(String sessionId, long startedAt) {
        synchronized (AnalyticsClient.class) {
            if (enabled) {
                try {
                    store.startSession(sessionId, startedAt);
                } catch (Throwable ignored) {}
            }
        }
    }

    @Nullable
    private static String toJson(@Nullable Map<String, Object> properties) {
        // A null or empty map, or one JSONObject cannot convert, yields null instead of an empty
        // object.
        if (properties == null || properties.isEmpty()) return null;
        try {
            return new JSONObject(properties).toString();
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Records how many events were still waiting in the store when the app came to the foreground.
     * If that count cannot be read, app_open is still tracked with an empty map.
     */
    private static void trackForeground() {
        if (!enabled || store == null) return;
        Map<String, Object> props = new HashMap<>();
        try {
            props.put("pendingEvents", store.pendingEvents());
        } catch (Throwable ignored) {}
        track("app_open", "lifecycle", props);
    }

    /**
     * Returns "" while disabled or before a context is known. Otherwise it creates a random UUID
     * once, persists it asynchronously with apply(), and returns the same value on later calls.
     */
    @NonNull
    public static synchronized String installId() {
        if (!enabled || appContext == null) return "";
        SharedPreferences prefs = appContext.getSharedPreferences(ID_PREFS, Context.MODE_PRIVATE);
        String value = prefs.getString(KEY_INSTALL_ID, null);
        if (value == null) {
            value = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_INSTALL_ID, value).apply();
        }
        return value;
    }

    @NonNull
    private static JSONObject installation() throws JSONException {
        JSONObject installation = new JSONObject();
        installation.put("id", installId());
        installation.put("appVersion", versionName());
        installation.put("channel", "vivo");
        String matrixUserId = DeviceIdentity.matrixUserId(appContext);
        if (matrixUserId != null) installation.put("matrixUserId", matrixUserId);
        installation.put("appPackage", appContext.getPackageName());
        installation.put("versionCode", versionCode());
        installation.put("deviceBrand", Build.BRAND);
        installation.put("deviceModel", Build.MODEL);
        installation.put("osVersion", "Android " + Build.VERSION.RELEASE);
        installation.put("localeTag", Locale.getDefault().toLanguageTag());
        installation.put("timeZoneId", TimeZone.getDefault().getID());
        return installation;
    }

    @NonNull
    private static JSONObject deviceDefaults() throws JSONException {
        JSONObject device = new JSONObject();
        device.put("appVersion", versionName());
        device.put("channel", "vivo");
        device.put("osVersion", "Android " + Build.VERSION.RELEASE);
        device.put("deviceModel", Build.MANUFACTURER + " " + Build.MODEL);
        return device;
    }

    @NonNull
    private static String versionName() {
        try {
            String value = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;
            return value == null ? "" : value;
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Returns -1 if the package lookup fails. From Android P onward it reads the long version
     * code, and earlier versions use the int field.
     */
    private static long versionCode() {
        try {
            PackageInfo info = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return info.getLongVersionCode();
            return info.versionCode;
        } catch (Exception ignored) {
            return -1;
        }
    }
}
