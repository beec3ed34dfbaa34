package com.brilelio.convert;

import android.content.Context;
import android.content.SharedPreferences;

import com.brilelio.jjgszh.ads.Ads;
import com.brilelio.jjgszh.analytics.AnalyticsClient;
import com.brilelio.jjgszh.common.AndroidIdCache;

/**
 * The user's privacy consent, kept in its own preferences file. The flag is cached for the
 * application it was read for, so hasConsent is a cheap read on any thread; grant and revoke
 * update it at once.
 */
public final class AnalyticsConsentManager {
    private static final String PREFS = "analytics_consent";
    private static final String KEY_GRANTED = "granted";

    private static volatile State state;

    private AnalyticsConsentManager() {
    }

    private static final class State {
        final Context app;
        final boolean granted;

        State(Context app, boolean granted) {
            this.app = app;
            this.granted = granted;
        }
    }

    private static SharedPreferences prefs(Context app) {
        return app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean hasConsent(Context context) {
        Context app = context.getApplicationContext();
        State s = state;
        if (s != null && s.app == app) return s.granted;
        synchronized (AnalyticsConsentManager.class) {
            s = new State(app, prefs(app).getBoolean(KEY_GRANTED, false));
            state = s;
            return s.granted;
        }
    }

    /** Called at every start, after AnalyticsClient.install. */
    public static void initialize(Context context) {
        boolean granted = hasConsent(context);
        AnalyticsClient.setEnabled(context, granted);
        if (granted) AndroidIdCache.prewarmOnInit(context);
    }

    public static void grantConsentAndInitialize(Context context) {
        Context app = context.getApplicationContext();
        synchronized (AnalyticsConsentManager.class) {
            prefs(app).edit().putBoolean(KEY_GRANTED, true).apply();
            state = new State(app, true);
        }
        AnalyticsClient.setEnabled(context, true);
        AndroidIdCache.prewarmOnInit(context);
    }

    /** The process is killed right after this, so the flag is written with commit(). */
    public static void revokeConsent(Context context) {
        Context app = context.getApplicationContext();
        synchronized (AnalyticsConsentManager.class) {
            prefs(app).edit().putBoolean(KEY_GRANTED, false).commit();
            state = new State(app, false);
        }
        Ads.revoke(context);
        AnalyticsClient.setEnabled(context, false);
        AndroidIdCache.clear(context);
    }
}
