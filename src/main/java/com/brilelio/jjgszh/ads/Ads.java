/*
 * Runs at most one splash session at a time and tracks live banners so consent revocation can tear
 * them down. A Session follows an asynchronous chain: begin fetches the config, configured
 * initializes the provider, initialized loads an ad, loaded shows it, and Events report show,
 * click and close. Each step rechecks the terminal flag and the foreground, consent and config
 * gates, and every exit goes through finish.
 */
package com.brilelio.jjgszh.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.brilelio.convert.AnalyticsConsentManager;
import com.brilelio.jjgszh.analytics.AnalyticsClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;

/**
 * Entry point for splash ads, banner registration and consent revocation.
 */
public final class Ads {

    /**
     * Created lazily by provider(); code that reads the field directly calls provider() first.
     */
    static AdProvider provider;
    static AdConfigClient configs = new AdConfigClient();
    private static Session active;
    /**
     * Backed by a WeakHashMap, so a banner that never unregisters is not kept reachable by this
     * set.
     */
    private static final Set<AdBannerFragment> banners =
            Collections.newSetFromMap(new java.util.WeakHashMap<>());

    private Ads() {}

    public static AdProvider provider() {
        if (provider == null) provider = new CsjAdProvider();
        return provider;
    }

    public static Session getActive() { return active; }
    public static void clearActive() { active = null; }

    /** True while a splash session runs or an ad was shown recently; holds back
     *  the review prompt. */
    public static boolean suppressReview(Context context) {
        // Uses wall-clock milliseconds, the same clock that shown() passes to AdFrequency.record,
        // so the three-minute window compares like with like.
        return active != null || new AdFrequency(context).recentlyShown(System.currentTimeMillis());
    }

    public static void register(AdBannerFragment banner) { banners.add(banner); }
    public static void unregister(AdBannerFragment banner) { banners.remove(banner); }

    /** Consent revocation: tear down every live ad mechanism. */
    public static void revoke(Context context) {
        if (active != null) active.finish("consent_revoked");
        // Iterates a copy so a banner may unregister itself during revoke without disturbing the
        // loop.
        for (var banner : new ArrayList<>(banners)) banner.revoke();
        // Clearing bumps the config generation, so a fetch still in flight cannot repopulate the
        // cache.
        configs.clear();
    }

    /**
     * Starts a splash session; completion runs when it ends unless the activity
     * is gone, or at once when another session is already active.
     */
    public static void splash(AppCompatActivity activity, FrameLayout container,
                              View fallback, Runnable completion) {
        start(new Session(activity, container, fallback, completion));
    }

    private static void start(Session session) {
        // A second splash is not queued: its completion runs synchronously and no observer is
        // added.
        if (active != null) { session.completion.run(); return; }
        active = session;
        // If the host is already resumed, adding the observer delivers onResume, which posts begin
        // a second time; the started flag absorbs the duplicate.
        session.activity.getLifecycle().addObserver(session);
        // The session begins on a later main-looper turn.
        session.main.post(session::begin);
    }

    /**
     * Owns one splash attempt from config fetch to teardown, acting as both the host's lifecycle
     * observer and the shown ad's Events sink.
     */
    public static final class Session implements DefaultLifecycleObserver, AdProvider.Events {
        /** Ends the session once: releases the ad, restores the fallback, clears
         *  the active slot, reports, and runs the completion while the activity lives. */
        public void finish(String reason) {
            // The terminal flag makes finish idempotent, so timeouts, provider callbacks and
            // lifecycle events may all call it.
            if (terminal) return;
            terminal = true;
            // Dropping every message cancels pending timeouts and any begin posted by start or
            // onResume.
            main.removeCallbacksAndMessages(null);
            activity.getLifecycle().removeObserver(this);
            Session.destroy(ad);
            ad = null;
            if (container != null) container.removeAllViews();
            if (fallback != null) fallback.setVisibility(View.VISIBLE);
            if (Ads.getActive() == this) Ads.clearActive();
            // An ad that reported shown is logged as closed; any other enabled session ending is
            // logged as skipped.
            if (config != null && config.enabled)
                track(counted ? "ad_close" : "ad_skipped", reason);
            // A destroyed or finishing host does not receive the completion.
            if (!destroyed && !activity.isFinishing() && !activity.isDestroyed()) completion.run();
        }

        /**
         * Caps the time from begin to a loaded ad, counting the config fetch and provider
         * initialization.
         */
        private static final long LOAD_CEILING_MS = 5000;
        /**
         * Display window: an ad shown 2 s into the session is ended by timeout at 10 s at the
         * latest.
         */
        private static final long DISPLAY_MS = 8000;

        final AppCompatActivity activity;
        final FrameLayout container;
        final View fallback;
        final Runnable completion;
        final AdFrequency frequency;
        final Handler main = new Handler(Looper.getMainLooper());
        /**
         * One shared runnable, so removeCallbacks(timeout) cancels every pending deadline at once.
         */
        final Runnable timeout = () -> finish("timeout");
        AdConfig config;
        AdProvider.Ad ad;
        boolean started, terminal, counted, presenting, destroyed;

        public Session(AppCompatActivity activity, FrameLayout container,
                                 View fallback, Runnable completion) {
            this.activity = activity;
            this.container = container;
            this.fallback = fallback;
            this.completion = completion;
            this.frequency = new AdFrequency(activity);
        }

        public void begin() {
            if (terminal || started) return;
            if (!AnalyticsConsentManager.hasConsent(activity)) { finish("no_consent"); return; }
            // Out of the foreground begin returns without finishing; a later onResume posts it
            // again.
            if (!foreground()) return;
            // The ceiling starts before the network request, not at the fill.
            started = true;
            main.postDelayed(timeout, LOAD_CEILING_MS);
            // The callback holds the session weakly; if it has been collected, the config result
            // is dropped.
            var sessionRef = new java.lang.ref.WeakReference<>(this);
            configs.get(activity, result -> {
                var live = sessionRef.get();
                if (live != null) live.configured(result);
            });
        }

        /**
         * Stored before the gates so finish can report the outcome of an enabled config.
         */
        public void configured(AdConfig result) {
            if (terminal) return;
            config = result;
            // Re-check the gates after the asynchronous config fetch.
            if (!foreground() || !configs.isCurrent(config)
                    || !frequency.eligible(config, System.currentTimeMillis()) || !config.splashEnabled) {
                finish("disabled");
                return;
            }
            Ads.provider();
            var sessionRef = new java.lang.ref.WeakReference<>(this);
            // Synchronous provider exceptions end the session instead of reaching the main looper.
            try {
                provider.initialize(activity.getApplicationContext(), config,
                        ok -> { var live = sessionRef.get(); if (live != null) live.initialized(ok); });
            } catch (Throwable t) {
                finish("init_failed");
            }
        }

        public void initialized(boolean ok) {
            if (terminal) return;
            if (!ok || !foreground() || !configs.isCurrent(config)) { finish("init_failed"); return; }
            // Load deadline from the config.
            main.postDelayed(timeout, config.loadTimeoutMs);
            // Both the ceiling and the config deadline now stay pending, and the first to fire
            // ends the session; before layout the container measures zero.
            int width = container.getWidth(), height = container.getHeight();
            if (width <= 0 || height <= 0) { finish("no_layout"); return; }
            track("ad_request", null);
            var sessionRef = new java.lang.ref.WeakReference<>(this);
            try {
                // If the session has been collected, the created ad is destroyed rather than left
                // unreleased.
                provider.load(activity, config, AdProvider.Placement.SPLASH, width, height,
                        created -> { var live = sessionRef.get(); if (live == null) destroy(created); else live.loaded(created); });
            } catch (Throwable t) {
                finish("load_failed");
            }
        }

        public void loaded(AdProvider.Ad created) {
            // A load arriving after the session ended or while another ad is presenting is
            // released at once.
            if (terminal || presenting) { destroy(created); return; }
            if (created == null) { finish("no_fill"); return; }
            // Stored before the checks so finish releases it if the host is no longer ready.
            ad = created;
            // Only a resumed, focused host with a current, eligible config presents.
            if (!foreground() || !activity.hasWindowFocus() || !configs.isCurrent(config)
                    || !frequency.eligible(config, System.currentTimeMillis())) { finish("stale"); return; }
            presenting = true;
            // Swaps both pending load deadlines for the display window.
            main.removeCallbacks(timeout);
            main.postDelayed(timeout, DISPLAY_MS);
            try {
                // Hide the fallback right before showing the ad.
                if (fallback != null) fallback.setVisibility(View.GONE);
                ad.show(activity, container, this);
            } catch (Throwable t) {
                finish("show_failed");
            }
        }

        private boolean foreground() {
            // Requires RESUMED and live consent, so a paused host or withdrawn consent fails every
            // later gate.
            return !terminal && !activity.isFinishing() && !activity.isDestroyed()
                    && activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)
                    && AnalyticsConsentManager.hasConsent(activity);
        }

        private void track(String event, String reason) {
            if (config == null || !AnalyticsConsentManager.hasConsent(activity)) return;
            HashMap fields = new HashMap<>();
            fields.put("placement", "splash");
            fields.put("provider", config.provider);
            fields.put("configRevision", config.revision);
            if (reason != null) fields.put("reason", reason);
            AnalyticsClient.track(event, "ads", fields);
        }

        @Override public void shown() {
            // Limits frequency recording and the ad_show event to one per session even if shown
            // repeats.
            if (terminal || counted) return;
            counted = true;
            frequency.record(System.currentTimeMillis());
            track("ad_show", null);
        }
        @Override public void clicked() {
            if (!terminal) track("ad_click", null);
        }
        @Override public void closed() { finish("closed"); }

        private static void destroy(AdProvider.Ad value) {
            if (value != null) try { value.destroy(); } catch (Throwable ignored) { }
        }

        @Override public void onResume(LifecycleOwner owner) {
            // Posting defers begin to a later looper turn; begin ignores it once started or
            // terminal.
            main.post(this::begin);
        }

        @Override
        public void onPause(LifecycleOwner owner) { finish("background"); }

        @Override
        public void onDestroy(LifecycleOwner owner) {
            // Set before finish so the completion is not run on a destroyed host.
            destroyed = true;
            finish("destroyed");
        }
    }
}
