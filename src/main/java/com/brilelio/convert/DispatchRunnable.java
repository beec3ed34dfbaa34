package com.brilelio.convert;

/**
 * Runs the legal document timeout fallback (kind 0) on a LegalDocumentFragment target, or the cast
 * throws.
 */
public final class DispatchRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public DispatchRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        LegalDocumentFragment.runTimeoutFallback((LegalDocumentFragment) target);
    }
}
