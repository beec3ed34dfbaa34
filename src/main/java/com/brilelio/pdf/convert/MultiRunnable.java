package com.brilelio.pdf.convert;

import android.os.PowerManager;

import java.util.concurrent.atomic.AtomicBoolean;

import mediautil.Dimensions;
import mediautil.WakeLockController;

import render.EventRelay;

/**
 * The payload type is fixed by kind: Runnable, AtomicBoolean, or Dimensions for the default.
 */
public final class MultiRunnable implements Runnable {
    public final int kind; public final Object target; public final Object payload;
    public MultiRunnable(int k, Object t, Object p) { kind = k; target = t; payload = p; }
    @Override public final void run() {
        switch (kind) {
            case 0: HistoryActivity.runAndReload((HistoryActivity) target, (Runnable) payload); return;
            case 1: { WakeLockController.Holder h = (WakeLockController.Holder) target; AtomicBoolean c = (AtomicBoolean) payload;
                // The flag check and the release happen as one step under the holder's monitor; a
                // false flag or a null wake lock releases nothing.
                synchronized (h) {
                    if (c.get()) {
                        PowerManager.WakeLock wl = h.wakeLock;
                        if (wl != null) wl.release();
                    }
                } return; }
            default: { EventRelay h = (EventRelay) target; Dimensions ev = (Dimensions) payload;
                h.listener.onSizeChanged(ev.width, ev.height); return; }
        }
    }
}
