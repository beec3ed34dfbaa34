package com.brilelio.pdf.convert;

import android.media.metrics.PlaybackStateEvent;

import collect.SealedList;

import metrics.MetricsReporter;

import playercore.ResultEvent;

import render.ErrorForwarder;

import session.ConvertTaskHub;

/**
 * Each kind fixes the types of target and payload; a mismatch throws ClassCastException when run()
 * executes, not at construction.
 */
public final class TaskRunnable implements Runnable {
    public final int kind; public final Object target; public final Object payload;
    public TaskRunnable(int k, Object t, Object p) { kind = k; target = t; payload = p; }
    @Override public final void run() {
        switch (kind) {
            case 0: ConvertActivity.onConvertResult((ConvertActivity) target, (String) payload); return;
            case 1: { ConvertTaskHub h = (ConvertTaskHub) target; SealedList.Builder r = (SealedList.Builder) payload;
                // owner and token are read from h.state when this runs, not when the runnable was
                // created.
                h.listener.onTasksUpdated(h.state.owner, h.state.token, r.build()); return; }
            case 2: { ErrorForwarder h = (ErrorForwarder) target; Exception e = (Exception) payload;
                h.listener.onError(ResultEvent.fromException(e, -9223372036854775807L)); return; }
            default: { MetricsReporter h = (MetricsReporter) target; PlaybackStateEvent ev = (PlaybackStateEvent) payload;
                h.session.reportPlaybackStateEvent(ev); return; }
        }
    }
}
