/*
 * Defines the seam between the ad code and an ad network: initialize once per config, load an ad
 * for a placement at the container's size, then show it while it reports back through Events.
 */
package com.brilelio.jjgszh.ads;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;

import java.util.function.Consumer;

/**
 * Provider-neutral ad event contract; {@link Ads} uses {@link CsjAdProvider}
 * by default.
 */
public interface AdProvider {

    enum Placement { SPLASH, BANNER }

    interface Ad {
        void show(Activity activity, FrameLayout container, Events events);
        void destroy();
    }

    interface Events {
        default void rendered() {}
        void shown();
        void clicked();
        void closed();
    }

    void initialize(Context context, AdConfig config, Consumer<Boolean> callback);
    void load(Activity activity, AdConfig config, Placement placement,
              int width, int height, Consumer<Ad> callback);
}
