/*
 * With kind 0, run passes the payload, cast to String, to ConvertActivity.onConvertResult for the
 * target; other kinds do nothing.
 */
package com.brilelio.pdf.convert;

public final class TaskRunnable implements Runnable {
    public final int kind; public final Object target; public final Object payload;
    public TaskRunnable(int kind, Object target, Object payload) { this.kind = kind; this.target = target; this.payload = payload; }
    @Override public final void run() {
        switch (kind) {
            case 0: ConvertActivity.onConvertResult((ConvertActivity) target, (String) payload); return;
        }
    }
}
