/*
 * Connects the CSJ ad SDK to AdProvider. initialize starts TTAdSdk once per provider:appId key,
 * queues callers while a start is in flight and reports the one result to all of them on the main
 * thread. load turns the placement into an AdSlot and requests a splash or banner express ad,
 * wrapping it in an Ad whose show attaches it to a container and reports events, and whose destroy
 * releases it. Both return false or null when ads are disabled, consent is missing or the SDK is
 * not ready.
 */
package com.brilelio.jjgszh.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.CSJAdError;
import com.bytedance.sdk.openadsdk.CSJSplashAd;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTCustomController;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.bytedance.sdk.openadsdk.mediation.init.IMediationPrivacyConfig;
import com.brilelio.convert.AnalyticsConsentManager;
import com.brilelio.jjgszh.common.AndroidIdCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

final class CsjAdProvider implements AdProvider {
    /**
     * SDK results are re-posted through this handler, so caller callbacks and the state fields
     * below are touched on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Callers waiting on an in-flight start; drained and cleared when the start succeeds, fails or
     * throws.
     */
    private final ArrayList<Consumer<Boolean>> initializationCallbacks = new ArrayList<>();
    /**
     * True from the moment init begins until the SDK reports a result, so a second caller only
     * queues its callback.
     */
    private boolean starting;
    private boolean ready;
    /**
     * provider:appId of the first start attempt. It is kept even if that start fails, so retries
     * work only with the same key.
     */
    private String initializedKey;

    @Override
    public void initialize(Context context, AdConfig config, Consumer<Boolean> callback) {
        // Consent is checked before anything is queued, so the SDK is never started without it.
        if (!config.enabled || !AnalyticsConsentManager.hasConsent(context)) {
            callback.accept(false);
            return;
        }
        // For example, provider "gromore" with appId "5001" gives the key "gromore:5001".
        String key = config.provider + ":" + config.appId;
        // The SDK is not re-initialized for another provider or app id; such calls get false at
        // once.
        if (initializedKey != null && !initializedKey.equals(key)) {
            callback.accept(false);
            return;
        }
        if (ready) {
            callback.accept(true);
            return;
        }
        // Queued before the starting check, so callers arriving during a start all receive that
        // start's single outcome.
        initializationCallbacks.add(callback);
        if (starting) return;
        // The key is recorded before init so that concurrent callers with a different key are
        // rejected.
        initializedKey = key;
        starting = true;
        // The application context is used, so neither the SDK nor the privacy controller holds an
        // Activity.
        Context app = context.getApplicationContext();
        try {
            // Mediation is enabled only when the provider is "gromore", and the privacy controller
            // answers the SDK's data-access queries.
            TTAdSdk.init(app, new TTAdConfig.Builder()
                .appId(config.appId)
                .appName("极简格式转换")
                .useMediation("gromore".equals(config.provider))
                .debug(false)
                .supportMultiProcess(false)
                .data("[{\"name\":\"personal_ads_type\",\"value\":\"0\"}]")
                .customController(privacy(app))
                .build());
            TTAdSdk.start(new TTAdSdk.Callback() {
                // The pending list is copied before clearing, so a callback that calls initialize
                // again adds to a fresh list instead of the one being iterated.
                private void complete(boolean result) {
                    main.post(() -> {
                        ready = result;
                        starting = false;
                        ArrayList<Consumer<Boolean>> pending = new ArrayList<>(initializationCallbacks);
                        initializationCallbacks.clear();
                        for (Consumer<Boolean> pendingCallback : pending) {
                            pendingCallback.accept(result);
                        }
                    });
                }

                @Override
                public void success() {
                    complete(true);
                }

                @Override
                public void fail(int code, String message) {
                    complete(false);
                }
            });
        } catch (Throwable ignored) {
            // If init or start throws, the failure is reported on the calling thread without
            // posting, and the state is reset so a later call can try again.
            ready = false;
            starting = false;
            ArrayList<Consumer<Boolean>> pending = new ArrayList<>(initializationCallbacks);
            initializationCallbacks.clear();
            for (Consumer<Boolean> pendingCallback : pending) {
                pendingCallback.accept(false);
            }
        }
    }

    @Override
    public void load(Activity activity, AdConfig config, Placement placement, int width,
                     int height, Consumer<Ad> callback) {
        // No ad is requested until initialize has succeeded, and consent is checked again in case
        // it was withdrawn.
        if (!ready || !AnalyticsConsentManager.hasConsent(activity)) {
            callback.accept(null);
            return;
        }
        TTAdNative adNative = TTAdSdk.getAdManager().createAdNative(activity);
        // Express sizes are in dp, so the pixel sizes are divided by density; for example, 1080 px
        // at density 2.75 is about 392.7 dp.
        float density = activity.getResources().getDisplayMetrics().density;
        // The splash or banner code id is chosen by placement.
        AdSlot slot = new AdSlot.Builder()
            .setCodeId(placement == Placement.SPLASH ? config.splashId : config.bannerId)
            .setImageAcceptedSize(width, height)
            .setExpressViewAcceptedSize(width / density, height / density)
            .setOrientation(TTAdConstant.VERTICAL)
            .build();
        if (placement == Placement.SPLASH) {
            // The splash request uses config.loadTimeoutMs as its timeout. Only a successful
            // render yields an ad; load success alone delivers nothing.
            adNative.loadSplashAd(slot, new TTAdNative.CSJSplashAdListener() {
                // Guards against a second delivery when both a render result and a failure arrive;
                // deliver and the render-fail path test and set it under the listener's lock.
                private boolean delivered;

                private synchronized void deliver(Ad ad) {
                    if (delivered) return;
                    delivered = true;
                    main.post(() -> callback.accept(ad));
                }

                @Override
                public void onSplashRenderSuccess(CSJSplashAd ad) {
                    deliver(wrap(ad));
                }

                @Override
                public void onSplashLoadSuccess(CSJSplashAd ad) {
                }

                @Override
                public void onSplashLoadFail(CSJAdError error) {
                    deliver(null);
                }

                @Override
                public void onSplashRenderFail(CSJSplashAd ad, CSJAdError error) {
                    // Claims delivery under the same lock as deliver, so a late render success
                    // cannot hand out this failed ad.
                    synchronized (this) {
                        if (delivered) {
                            return;
                        }
                        delivered = true;
                    }
                    // Release the failed ad before reporting that nothing was loaded.
                    main.post(() -> {
                        try {
                            wrap(ad).destroy();
                        } catch (Throwable ignored) {
                        }
                        callback.accept(null);
                    });
                }
            }, config.loadTimeoutMs);
            // Splash requests end here, and the banner path below is not taken.
            return;
        }
        adNative.loadBannerExpressAd(slot, new TTAdNative.NativeExpressAdListener() {
            // Only read and written inside main-thread posts, so no lock is needed here.
            private boolean delivered;

            @Override
            public void onError(int code, String message) {
                // An error after an ad was already handed out is ignored.
                main.post(() -> {
                    if (!delivered) {
                        delivered = true;
                        callback.accept(null);
                    }
                });
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                main.post(() -> {
                    // A null or empty list counts as no fill and reports null once.
                    if (ads == null || ads.isEmpty()) {
                        if (!delivered) {
                            delivered = true;
                            callback.accept(null);
                        }
                        return;
                    }
                    // Only the first ad is handed out; every other one is destroyed.
                    for (int i = delivered ? 0 : 1; i < ads.size(); i++) {
                        ads.get(i).destroy();
                    }
                    if (delivered) return;
                    delivered = true;
                    callback.accept(wrap(ads.get(0), "gromore".equals(config.provider), width, height));
                });
            }
        });
    }

    /**
     * Denies the SDK location, phone state, storage, Wi-Fi, audio, messages and the app list. The
     * Android ID is returned only while consent holds; otherwise it is an empty string.
     */
    private static TTCustomController privacy(Context app) {
        return new TTCustomController() {
            @Override
            public boolean isCanUseLocation() {
                return false;
            }

            @Override
            public boolean isCanUsePhoneState() {
                return false;
            }

            @Override
            public String getAndroidId() {
                return AnalyticsConsentManager.hasConsent(app) ? AndroidIdCache.get(app) : "";
            }

            @Override
            public boolean isCanUseWriteExternal() {
                return false;
            }

            @Override
            public boolean isCanUseWifiState() {
                return false;
            }

            @Override
            public boolean isCanUsePermissionRecordAudio() {
                return false;
            }

            @Override
            public boolean alist() {
                return false;
            }

            @Override
            public boolean isCanUseAndroidId() {
                return false;
            }

            @Override
            public Map<String, Object> userPrivacyConfig() {
                // Reported to the SDK as the user privacy setting motion_info = "0".
                return Collections.singletonMap("motion_info", "0");
            }

            @Override
            public boolean isCanUseMessage() {
                return false;
            }

            @Override
            public IMediationPrivacyConfig getMediationPrivacyConfig() {
                // Mediated networks are told to limit personal ads with no programmatic
                // recommendation; OAID use is allowed, and the custom app and IMEI lists are
                // empty.
                return new IMediationPrivacyConfig() {
                    @Override
                    public boolean isLimitPersonalAds() {
                        return true;
                    }

                    @Override
                    public boolean isProgrammaticRecommend() {
                        return false;
                    }

                    @Override
                    public boolean isCanUseOaid() {
                        return true;
                    }

                    @Override
                    public List<String> getCustomAppList() {
                        return Collections.emptyList();
                    }

                    @Override
                    public List<String> getCustomDevImeis() {
                        return Collections.emptyList();
                    }
                };
            }
        };
    }

    private Ad wrap(CSJSplashAd ad) {
        return new Ad() {
            @Override
            public void show(Activity activity, FrameLayout container, Events events) {
                // The listener is set before showSplashView, so show, click and close reach events
                // on the main thread.
                ad.setSplashAdListener(new CSJSplashAd.SplashAdListener() {
                    @Override
                    public void onSplashAdShow(CSJSplashAd ad) {
                        main.post(events::shown);
                    }

                    @Override
                    public void onSplashAdClick(CSJSplashAd ad) {
                        main.post(events::clicked);
                    }

                    @Override
                    public void onSplashAdClose(CSJSplashAd ad, int closeType) {
                        main.post(events::closed);
                    }
                });
                ad.showSplashView(container);
            }

            @Override
            public void destroy() {
                // The ad is released only through its mediation manager; when there is none,
                // destroy does nothing.
                if (ad != null && ad.getMediationManager() != null) {
                    ad.getMediationManager().destroy();
                }
            }
        };
    }

    /**
     * width and height are pixel sizes, used as layout params for the attached view.
     */
    private Ad wrap(TTNativeExpressAd ad, boolean mediation, int width, int height) {
        return new Ad() {
            // Set once by destroy; event posts queued before destruction check it and are dropped.
            private boolean destroyed;

            @Override
            public void show(Activity activity, FrameLayout container, Events events) {
                ad.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
                    @Override
                    public void onAdClicked(View view, int type) {
                        main.post(() -> {
                            if (!destroyed) events.clicked();
                        });
                    }

                    @Override
                    public void onAdShow(View view, int type) {
                        main.post(() -> {
                            if (!destroyed) events.shown();
                        });
                    }

                    // A render failure is reported as closed, so callers treat it the same as a
                    // dismissal.
                    @Override
                    public void onRenderFail(View view, String message, int code) {
                        main.post(() -> {
                            if (!destroyed) events.closed();
                        });
                    }

                    @Override
                    public void onRenderSuccess(View view, float width, float height) {
                        main.post(() -> {
                            if (!destroyed) attach(container, events);
                        });
                    }
                });
                // Choosing a dislike reason closes the banner; cancelling or showing the dialog
                // has no effect.
                ad.setDislikeCallback(activity, new TTAdDislike.DislikeInteractionCallback() {
                    @Override
                    public void onSelected(int position, String value, boolean enforce) {
                        main.post(() -> {
                            if (!destroyed) events.closed();
                        });
                    }

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onShow() {
                    }
                });
                // Mediated ads arrive already rendered; others must be rendered first.
                if (mediation) {
                    if (ad.getMediationManager() != null && ad.getMediationManager().isReady()) {
                        attach(container, events);
                    } else {
                        events.closed();
                    }
                } else {
                    // Non-mediated ads render asynchronously, and onRenderSuccess attaches them.
                    ad.render();
                }
            }

            private void attach(FrameLayout container, Events events) {
                View view = ad.getExpressAdView();
                if (view == null) {
                    events.closed();
                    return;
                }
                // A View can have only one parent, so it is detached first; otherwise addView
                // would throw IllegalStateException when the ad is shown again.
                if (view.getParent() instanceof ViewGroup) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
                // The container is cleared so it holds only this ad's view.
                container.removeAllViews();
                container.addView(view, new FrameLayout.LayoutParams(width, height, Gravity.CENTER_HORIZONTAL));
                events.rendered();
            }

            @Override
            public void destroy() {
                // Destroy can be called more than once; only the first call releases the SDK ad.
                if (!destroyed) {
                    destroyed = true;
                    ad.destroy();
                }
            }
        };
    }
}
