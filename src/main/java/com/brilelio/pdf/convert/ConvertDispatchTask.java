package com.brilelio.pdf.convert;

import player.PlayerWakeLock;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/** 按 kind 分派到不同目标的 Runnable。 */
public final class ConvertDispatchTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object payload;

    public ConvertDispatchTask(int kind, Object target, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        // Kind 0 expects a ConvertActivity target and a List payload. Any other kind expects a
        // PlayerWakeLock target and an AtomicBoolean payload.
        switch (kind) {
            case 0:
                ConvertActivity.notifyImagesToPdfDone((ConvertActivity) target, (List) payload);
                break;
            default:
                PlayerWakeLock wakeLock = (PlayerWakeLock) target;
                AtomicBoolean pending = (AtomicBoolean) payload;
                PlayerWakeLock.Holder holder = wakeLock.holder;
                // The thread starts only if the flag is still set when this task runs.
                if (pending.get()) {
                    new Thread(new BackgroundTask(1, holder, pending), "ExoPlayer:WakeLockManager").start();
                }
                break;
        }
    }
}
