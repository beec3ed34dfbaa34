package com.brilelio.pdf.convert;

public final class ErrorRunnable implements Runnable {
    public final int kind; public final Object target; public final Throwable error;
    public ErrorRunnable(Object t, Throwable e, int k) { kind = k; target = t; error = e; }
    @Override public final void run() {
        switch (kind) {
            case 0: ShareImportActivity.onLoadFailed((ShareImportActivity) target, error); return;
        }
    }
}
