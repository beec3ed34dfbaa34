/*
 * Runnable that branches on kind: 0 calls closed() on its AdProvider.Events target, and any other
 * kind passes its AtomicReference target to VideoMerger.cancel.
 */
package com.brilelio.jjgszh.ads;

import com.brilelio.jjgszh.media.VideoMerger;

import java.util.concurrent.atomic.AtomicReference;

public final class ClosingTask implements Runnable {
    public final int kind;
    public final Object target;

    public ClosingTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0 -> ((AdProvider.Events) target).closed();
            default -> VideoMerger.cancel((AtomicReference) target);
        }
    }
}
