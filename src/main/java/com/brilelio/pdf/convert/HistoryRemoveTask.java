/*
 * Runnable that holds a history adapter and one conversion entry, and when run passes both to
 * HistoryAdapter.onRemoveConfirmed.
 */
package com.brilelio.pdf.convert;

public final class HistoryRemoveTask implements Runnable {
    public final HistoryActivity.HistoryAdapter adapter;
    public final ConversionHistory.Entry entry;

    public HistoryRemoveTask(HistoryActivity.HistoryAdapter adapter, ConversionHistory.Entry entry) {
        this.adapter = adapter;
        this.entry = entry;
    }

    @Override
    public final void run() { HistoryActivity.HistoryAdapter.onRemoveConfirmed(adapter, entry); }
}
