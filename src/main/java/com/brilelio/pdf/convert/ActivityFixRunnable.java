package com.brilelio.pdf.convert;

/**
 * Kind 0 starts share-import loading; other kinds do nothing.
 */
public final class ActivityFixRunnable implements Runnable {
    public final int kind; public final Object target;
    public ActivityFixRunnable(int k, Object t) { kind = k; target = t; }
    @Override public final void run() {
        switch (kind) {
            case 0: ShareImportActivity.onLoadWork((ShareImportActivity) target); return;
        }
    }
}
