package com.brilelio.pdf.convert;

public final class ValueRunnable implements Runnable {
    public final int kind; public final Object target; public final Object payload;
    public ValueRunnable(int k, Object t, Object p) { kind = k; target = t; payload = p; }
    @SuppressWarnings("unchecked")
    @Override public final void run() {
        switch (kind) {
            case 0: HistoryActivity.showErrorToast((HistoryActivity) target, (String) payload); return;
        }
    }
}
