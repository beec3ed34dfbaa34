package com.brilelio.jjgszh.ads;

import com.byazt.owd.hp;
import com.google.android.material.sidesheet.SideSheetBehavior;
import com.brilelio.pdf.convert.HistoryActivity;

/**
 * Runnable whose kind selects both the action and the cast of target. A target of the wrong type
 * throws ClassCastException.
 */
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
            case 1 -> HistoryActivity.retryReload((HistoryActivity) target);
            case 2 -> {
                SideSheetBehavior.c_2 tracker = (SideSheetBehavior.c_2) target;
                tracker.b = false;
                SideSheetBehavior behavior = tracker.this$0;
                u0.c_2 helper = behavior.i;
                if (helper != null && helper.f()) {
                    tracker.a(tracker.a);
                } else if (behavior.h == 2) {
                    behavior.s(tracker.a);
                }
            }
            // Every kind other than 0, 1 and 2 lands here.
            default -> hp.b((hp) target);
        }
    }
}
