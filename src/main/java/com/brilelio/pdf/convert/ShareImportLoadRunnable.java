/*
 * Wraps a call to ShareImportActivity.onLoadWork in a Runnable; for kind 0, a target of another
 * type throws ClassCastException when run.
 */
package com.brilelio.pdf.convert;

/**
 * Kind 0 starts share-import loading; other kinds do nothing.
 */
public final class ShareImportLoadRunnable implements Runnable {
    public final int kind; public final Object target;
    public ShareImportLoadRunnable(int kind, Object target) { this.kind = kind; this.target = target; }
    @Override public final void run() {
        switch (kind) {
            case 0: ShareImportActivity.onLoadWork((ShareImportActivity) target); return;
        }
    }
}
