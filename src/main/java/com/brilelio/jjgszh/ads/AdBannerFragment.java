/*
 * Shows one banner ad in a padded FrameLayout while the fragment is resumed, its activity alive
 * and analytics consent given. loadIfNeeded creates a Session that walks a callback chain: config
 * fetch, provider initialize, load and show, then the rendered, shown, clicked and closed events.
 * Each callback first asks current(), so a session that was replaced or destroyed, or whose
 * fragment left the foreground, ignores late results. Timeouts and the refresh all run on one
 * main-thread Handler, which cancel() clears together with the session. A user close sets a
 * dismissed flag that is saved across recreation and stops further loads.
 */
package com.brilelio.jjgszh.ads;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

import com.brilelio.convert.AnalyticsConsentManager;
import com.brilelio.jjgszh.analytics.AnalyticsClient;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public final class AdBannerFragment extends Fragment {
    /**
     * Shared by the fragment and its sessions, so removeCallbacksAndMessages(null) in cancel()
     * drops timeouts and the refresh at once.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Posted when a config arrives, or when a session stops without one, so the banner is torn
     * down and rebuilt after the config lifetime.
     */
    private final Runnable refresh = () -> {
        cancel();
        loadIfNeeded();
    };
    /**
     * Retries a load whenever the parent lays out, because loadIfNeeded returns early while the
     * content view still has zero width.
     */
    private final View.OnLayoutChangeListener layoutListener = (v, l, t, r, b, ol, ot, or, ob) -> loadIfNeeded();
    private FrameLayout container;
    private ViewGroup layoutHost;
    /**
     * Set by loadIfNeeded and cleared only by cancel(); while it is set no new session starts,
     * even after this one stopped itself.
     */
    private Session session;
    /**
     * Set by a user close or revoke(); loadIfNeeded refuses while it is true.
     */
    private boolean dismissed;
    private boolean resumed;

    /**
     * One load attempt. It holds the fragment through a WeakReference so a pending provider
     * callback does not keep it reachable, and it becomes terminal after destroy().
     */
    public static final class Session implements AdProvider.Events {
        /**
         * Posted for 5000 ms in begin() and again for config.loadTimeoutMs after initialization;
         * rendered() removes both posts.
         */
        final Runnable timeout = () -> stop(false);
        final WeakReference<AdBannerFragment> owner;
        final int width;
        final int height;
        AdConfig config;
        AdProvider.Ad ad;
        /**
         * Set on the first shown(), so ad_show is tracked once and stop() reports ad_close instead
         * of ad_skipped.
         */
        boolean counted;
        boolean terminal;

        public Session(AdBannerFragment owner, int width, int height) {
            this.owner = new WeakReference<>(owner);
            this.width = width;
            this.height = height;
        }

        /**
         * Null unless this session is live, is still the fragment's session and the fragment
         * passes foreground(); a null result turns every callback into a no-op.
         */
        @Nullable
        private AdBannerFragment current() {
            AdBannerFragment fragment = owner.get();
            return terminal || fragment == null || fragment.session != this || !fragment.foreground()
                ? null : fragment;
        }

        private static void dispose(AdProvider.Ad candidate) {
            if (candidate != null) {
                try {
                    candidate.destroy();
                } catch (Throwable ignored) {
                    // Releasing a provider view is best effort.
                }
            }
        }

        /**
         * Skipped until a config has arrived and when that config is disabled.
         */
        private void track(String name) {
            AdBannerFragment fragment = current();
            if (fragment == null || config == null || !config.enabled) {
                return;
            }
            HashMap properties = new HashMap<>();
            properties.put("placement", "banner");
            properties.put("provider", config.provider);
            properties.put("configRevision", config.revision);
            AnalyticsClient.track(name, "ads", properties);
        }

        public void begin() {
            AdBannerFragment fragment = current();
            if (fragment == null) {
                return;
            }
            // This first guard covers the config fetch and provider initialization, before
            // config.loadTimeoutMs is known.
            fragment.main.postDelayed(timeout, 5000);
            Ads.configs.get(fragment.requireContext(), this::configured);
        }

        public void configured(AdConfig value) {
            AdBannerFragment fragment = current();
            if (fragment == null) {
                return;
            }
            // Reload the banner once this configuration expires.
            config = value;
            fragment.main.postDelayed(fragment.refresh, Ads.configs.validForMillis());
            // A config that turns banners off or is no longer current ends this session, but the
            // refresh already posted lets a later config bring the banner back.
            if (!value.bannerEnabled || !Ads.configs.isCurrent(value)) {
                stop(false);
                return;
            }
            // Provider exceptions are handled like a failed load.
            try {
                Ads.provider().initialize(fragment.requireContext().getApplicationContext(), value,
                        this::initialized);
            } catch (Throwable ignored) {
                stop(false);
            }
        }

        public void initialized(boolean ready) {
            AdBannerFragment fragment = current();
            if (fragment == null) {
                return;
            }
            // The config is checked again after each asynchronous step because it may have been
            // replaced meanwhile.
            if (!ready || !Ads.configs.isCurrent(config)) {
                stop(false);
                return;
            }
            fragment.main.postDelayed(timeout, config.loadTimeoutMs);
            track("ad_request");
            try {
                Ads.provider().load(fragment.requireActivity(), config, AdProvider.Placement.BANNER,
                        width, height, this::loaded);
            } catch (Throwable ignored) {
                stop(false);
            }
        }

        public void loaded(AdProvider.Ad candidate) {
            AdBannerFragment fragment = current();
            // A late result for a dead session, or a second result after one was accepted, is
            // destroyed at once instead of shown.
            if (fragment == null || ad != null) {
                dispose(candidate);
                return;
            }
            // Stored before the null and currency checks so that stop(), through destroy(), also
            // releases it.
            ad = candidate;
            if (candidate == null || !Ads.configs.isCurrent(config)) {
                stop(false);
                return;
            }
            try {
                // This session is passed as the event listener for the rendered, shown, clicked
                // and closed callbacks.
                candidate.show(fragment.requireActivity(), fragment.container, this);
            } catch (Throwable ignored) {
                stop(false);
            }
        }

        @Override
        public void rendered() {
            AdBannerFragment fragment = current();
            if (fragment == null) {
                return;
            }
            if (!Ads.configs.isCurrent(config)) {
                stop(false);
                return;
            }
            // Only a rendered ad clears the timeout and shows the container; until then it stays
            // GONE.
            fragment.main.removeCallbacks(timeout);
            fragment.container.setVisibility(View.VISIBLE);
        }

        @Override
        public void shown() {
            if (current() != null && !counted) {
                counted = true;
                track("ad_show");
            }
        }

        @Override
        public void clicked() {
            if (current() != null) {
                track("ad_click");
            }
        }

        @Override
        public void closed() {
            // A user close dismisses the banner, which removes the refresh and sets dismissed,
            // instead of only ending this attempt.
            stop(true);
        }

        /**
         * Repeat calls do nothing; after it, current() returns null for this session.
         */
        public void destroy() {
            if (terminal) {
                return;
            }
            terminal = true;
            dispose(ad);
            ad = null;
        }

        /**
         * Returns early once current() is null, so a timeout firing after a failure stop does
         * nothing.
         */
        private void stop(boolean dismiss) {
            AdBannerFragment fragment = current();
            if (fragment == null) {
                return;
            }
            if (dismiss) {
                fragment.dismissed = true;
                fragment.main.removeCallbacks(fragment.refresh);
            } else if (config == null) {
                // No config arrived, so configured() posted no refresh: post it here, or this
                // terminal session would block every later load.
                fragment.main.postDelayed(fragment.refresh, Ads.configs.validForMillis());
            }
            // Tracked before destroy() because track() needs current(), which is null once the
            // session is terminal.
            track(counted ? "ad_close" : "ad_skipped");
            fragment.main.removeCallbacks(timeout);
            destroy();
            fragment.container.removeAllViews();
            fragment.container.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle saved) {
        // A first creation starts undismissed; a recreation restores the saved flag.
        dismissed = saved != null && saved.getBoolean("banner_dismissed");
        container = new FrameLayout(requireContext());
        container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // 8 dp of vertical padding, for example 24 px at density 3.0 (8 × 3 = 24).
        int padding = Math.round(8 * getResources().getDisplayMetrics().density);
        container.setPadding(0, padding, 0, padding);
        container.setVisibility(View.GONE);
        // Kept so onDestroyView removes the listener from the same parent.
        layoutHost = parent;
        if (parent != null) {
            parent.addOnLayoutChangeListener(layoutListener);
        }
        Ads.register(this);
        return container;
    }

    @Override
    public void onDestroyView() {
        cancel();
        if (layoutHost != null) {
            layoutHost.removeOnLayoutChangeListener(layoutListener);
        }
        layoutHost = null;
        Ads.unregister(this);
        container = null;
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        // Posted instead of called directly, so loadIfNeeded runs in a later main-thread turn
        // after onResume returns.
        main.post(this::loadIfNeeded);
    }

    @Override
    public void onPause() {
        resumed = false;
        // Leaving the foreground abandons the current session; onResume starts a new one.
        cancel();
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("banner_dismissed", dismissed);
    }

    public void revoke() {
        dismissed = true;
        cancel();
    }

    private boolean foreground() {
        // Gated on analytics consent as well as on lifecycle state.
        return resumed && container != null && isAdded() && !requireActivity().isFinishing()
            && !requireActivity().isDestroyed()
            && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)
            && AnalyticsConsentManager.hasConsent(requireContext());
    }

    /**
     * Discards any current session and tries a new one, still subject to every check in
     * loadIfNeeded.
     */
    public static void reloadAd(AdBannerFragment fragment) {
        fragment.cancel();
        fragment.loadIfNeeded();
    }

    public void loadIfNeeded() {
        if (AdChannelPolicy.aggregationBlocked() || session != null || dismissed || !foreground()) {
            return;
        }
        // Width of the activity content view; it is zero before the first layout, and then the
        // layout listener retries.
        int actualWidth = requireActivity().findViewById(android.R.id.content).getWidth();
        if (actualWidth <= 0) {
            return;
        }
        // Width is capped at 300 dp and height keeps a 300:130 ratio, for example density 2.0 on a
        // 1080 px screen gives min(1080, 600) = 600 by 260.
        int width = Math.min(actualWidth, Math.round(300 * getResources().getDisplayMetrics().density));
        int height = Math.round(width * 130f / 300f);
        Session next = new Session(this, width, height);
        // Assigned before begin() so current() recognizes this session in its first callbacks.
        session = next;
        next.begin();
    }

    private void cancel() {
        // Removes every pending post on the handler, including the refresh, not only this
        // session's timeouts.
        main.removeCallbacksAndMessages(null);
        if (session != null) {
            session.destroy();
            session = null;
        }
        if (container != null) {
            container.removeAllViews();
            container.setVisibility(View.GONE);
        }
    }
}
