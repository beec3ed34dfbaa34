/*
 * Runnable that either tells the splash screen it is ready or reports an ad click to an
 * AdProvider.Events callback, depending on kind.
 */
package com.brilelio.convert;

import com.brilelio.jjgszh.ads.AdProvider;

public final class AdEventRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public AdEventRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        // Kind 0 expects a SplashActivity target; any other value casts the target to
        // AdProvider.Events.
        switch (this.kind) {
            case 0:
                SplashActivity.bridgeMarkReady((SplashActivity) this.target);
                return;
            default:
                ((AdProvider.Events) this.target).clicked();
                return;
        }
    }
}
