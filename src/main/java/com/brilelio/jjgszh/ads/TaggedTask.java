/*
 * Runnable that branches on kind: 0 reloads its AdBannerFragment target's ad, 1 runs
 * HistoryActivity.loadOrShowError on its target, and any other kind does nothing.
 */
package com.brilelio.jjgszh.ads;

import com.brilelio.pdf.convert.HistoryActivity;

public final class TaggedTask implements Runnable {
    public final int kind;
    public final Object target;

    public TaggedTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0 -> AdBannerFragment.reloadAd((AdBannerFragment) target);
            case 1 -> HistoryActivity.loadOrShowError((HistoryActivity) target);
        }
    }
}
