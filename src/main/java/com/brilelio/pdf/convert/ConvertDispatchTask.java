package com.brilelio.pdf.convert;

import java.util.List;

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
        // Kind 0 expects a ConvertActivity target and a List payload.
        switch (kind) {
            case 0:
                ConvertActivity.notifyImagesToPdfDone((ConvertActivity) target, (List) payload);
                break;
        }
    }
}
