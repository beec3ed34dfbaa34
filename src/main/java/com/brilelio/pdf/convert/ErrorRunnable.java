package com.brilelio.pdf.convert;

import playercore.ResultEvent;

import render.EventRelay;

public final class ErrorRunnable implements Runnable {
    public final int kind; public final Object target; public final Throwable error;
    public ErrorRunnable(Object t, Throwable e, int k) { kind = k; target = t; error = e; }
    @Override public final void run() {
        switch (kind) {
            case 0: ShareImportActivity.onLoadFailed((ShareImportActivity) target, error); return;
            // For any kind other than 0, error must be a ResultEvent, or the cast throws.
            default: { EventRelay h = (EventRelay) target;
                h.listener.onError((ResultEvent) error); return; }
        }
    }
}
