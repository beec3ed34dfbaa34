package com.brilelio.pdf.convert;

/**
 * Kind 0 takes a HistoryActivity target and a Runnable payload; other kinds do nothing.
 */
public final class MultiRunnable implements Runnable {
    public final int kind; public final Object target; public final Object payload;
    public MultiRunnable(int kind, Object target, Object payload) { this.kind = kind; this.target = target; this.payload = payload; }
    @Override public final void run() {
        switch (kind) {
            case 0: HistoryActivity.runAndReload((HistoryActivity) target, (Runnable) payload); return;
        }
    }
}
