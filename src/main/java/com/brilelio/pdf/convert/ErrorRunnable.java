/*
 * With kind 0, run delivers the error to ShareImportActivity.onLoadFailed for the target; any
 * other kind makes run do nothing.
 */
package com.brilelio.pdf.convert;

public final class ErrorRunnable implements Runnable {
    public final int kind; public final Object target; public final Throwable error;
    public ErrorRunnable(Object target, Throwable error, int kind) { this.kind = kind; this.target = target; this.error = error; }
    @Override public final void run() {
        switch (kind) {
            case 0: ShareImportActivity.onLoadFailed((ShareImportActivity) target, error); return;
        }
    }
}
