/*
 * run calls one of two static callbacks, chosen by kind. With kind 0 it passes the payload as a
 * List to ConvertActivity.notifyImageConvertDone; any other kind passes it as a SharedFiles.Batch
 * to ShareImportActivity.onBatchLoaded. target and payload must fit those casts.
 */
package com.brilelio.pdf.convert;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

public final class ConvertDispatchRunnable implements Runnable {
    public final int kind; public final AppCompatActivity target; public final Object payload;
    public ConvertDispatchRunnable(AppCompatActivity target, Object payload, int kind) { this.kind = kind; this.target = target; this.payload = payload; }
    @Override public final void run() {
        switch (kind) {
            case 0: ConvertActivity.notifyImageConvertDone((ConvertActivity) target, (List) payload); return;
            default: ShareImportActivity.onBatchLoaded((ShareImportActivity) target, (SharedFiles.Batch) payload); return;
        }
    }
}
