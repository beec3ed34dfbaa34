/*
 * Keeps the device's Settings.Secure ANDROID_ID in memory and in a private SharedPreferences file,
 * and only reads or returns it while AnalyticsConsentManager reports consent. prewarmOnInit loads
 * a stored value, or starts one daemon worker that runs doReadAndPersist to read the system
 * setting and save it. get never queries the system itself, so it returns "" until a prewarm or
 * the worker has filled the cache or the file. clear wipes both stores and allows a new prewarm.
 */
package com.brilelio.jjgszh.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brilelio.convert.AnalyticsConsentManager;

public final class AndroidIdCache {

    private static final String FILE = "android_id_cache";
    private static final String KEY = "android_id";

    /**
     * Volatile so get can read it without the lock; null means not loaded yet, while "" means a
     * read ran and the system returned null.
     */
    private static volatile String cached;
    /**
     * Set under the class lock when a worker is started, so repeated prewarm calls start at most
     * one worker until clear resets it.
     */
    private static volatile boolean readScheduled;

    private AndroidIdCache() {
    }

    /**
     * Holding the class lock keeps the reset from interleaving with a running doReadAndPersist;
     * commit writes the empty file synchronously, and a null context resets only memory.
     */
    public static void clear(@Nullable Context context) {
        synchronized (AndroidIdCache.class) {
            cached = null;
            readScheduled = false;
            if (context != null) {
                context.getApplicationContext()
                        .getSharedPreferences(FILE, Context.MODE_PRIVATE)
                        .edit()
                        .clear()
                        .commit();
            }
        }
    }

    /**
     * Consent and cache are rechecked here because either may change between scheduling and this
     * run on the worker thread; a null ID is saved as "" so later file lookups find a value and do
     * not query again.
     */
    private static void doReadAndPersist(@NonNull Context app) {
        synchronized (AndroidIdCache.class) {
            if (!AnalyticsConsentManager.hasConsent(app)) {
                return;
            }
            if (cached != null) {
                return;
            }
            SharedPreferences prefs = app.getSharedPreferences(FILE, Context.MODE_PRIVATE);
            String stored = prefs.getString(KEY, null);
            if (stored != null) {
                cached = stored;
                return;
            }
            String aid = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (aid == null) {
                aid = "";
            }
            prefs.edit().putString(KEY, aid).apply();
            cached = aid;
        }
    }

    public static @NonNull String get(@Nullable Context context) {
        if (context == null) {
            return "";
        }
        // Consent is checked before the cache, so withdrawing consent hides a value that is
        // already cached.
        if (!AnalyticsConsentManager.hasConsent(context)) {
            return "";
        }
        String c = cached;
        if (c != null) {
            return c;
        }
        Context app = context.getApplicationContext();
        String stored = app.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString(KEY, null);
        if (stored != null) {
            cached = stored;
            return stored;
        }
        return "";
    }

    /**
     * Double-checked: the unlocked test skips the lock in the common case, and the locked recheck
     * stops two callers from both scheduling a worker; taking a stored value from the file needs
     * no consent here, since get applies that check.
     */
    public static void prewarmOnInit(@Nullable Context context) {
        if (context == null) {
            return;
        }
        if (cached != null) {
            return;
        }
        Context app = context.getApplicationContext();
        synchronized (AndroidIdCache.class) {
            if (cached != null) {
                return;
            }
            if (readScheduled) {
                return;
            }
            String stored = app.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString(KEY, null);
            if (stored != null) {
                cached = stored;
                return;
            }
            if (!AnalyticsConsentManager.hasConsent(app)) {
                return;
            }
            readScheduled = true;
        }
        // Started outside the lock so the slow system read never holds it; daemon so the thread
        // does not keep the process alive.
        Thread worker = new Thread(() -> doReadAndPersist(app), "android-id-prewarm");
        worker.setDaemon(true);
        worker.start();
    }
}
