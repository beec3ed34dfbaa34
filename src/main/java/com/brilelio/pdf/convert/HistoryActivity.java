/*
 * Shows this device's saved conversion results as a list and lets the user open, share or remove a
 * record, or clear them all. All ConversionHistory reads and changes, and the file-access check,
 * run on one single-thread worker, so they run in the order they were queued. Each task posts its
 * UI update back with runOnUiThread, and that update is skipped once the activity is finishing or
 * destroyed. onResume queues a reload. mutate queues a change and its reload as one task. The
 * adapter reads the entries list, which only the main thread replaces.
 */
package com.brilelio.pdf.convert;

import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.format.DateFormat;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brilelio.convert.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** 展示当前手机里的转换记录。 */
public class HistoryActivity extends AppCompatActivity {
    /**
     * One thread means a removal and the reload that follows it can never interleave with another
     * load or change.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Backing list for the adapter; it is only modified inside load's posted block, which runs on
     * the main thread.
     */
    private final List<ConversionHistory.Entry> entries = new ArrayList<>();
    private final HistoryAdapter adapter = new HistoryAdapter();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_list);
        ((TextView) findViewById(R.id.tv_files_title)).setText("转换记录");
        ((TextView) findViewById(R.id.tv_files_hint)).setText("最近 500 个成功结果，仅保存在本机。移除记录不会删除文件。");
        ((TextView) findViewById(R.id.tv_files_empty)).setText("暂无转换记录\n完成转换后，可以在这里再次查看和分享结果");
        findViewById(R.id.btn_files_back).setOnClickListener(this::onBackClicked);
        findViewById(R.id.btn_files_clear).setVisibility(View.VISIBLE);
        // The clear button starts out enabled; load later enables it only when the fetched list
        // has entries.
        findViewById(R.id.btn_files_clear).setOnClickListener(this::onClearClicked);
        RecyclerView view = findViewById(R.id.rv_files);
        view.setLayoutManager(new LinearLayoutManager(this));
        view.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume, not just on creation, refreshes the list when the user comes
        // back from the viewer or the share sheet.
        reload();
    }

    @Override
    public void onDestroy() {
        // shutdownNow drops tasks still queued and interrupts the running one; blocks already
        // posted to the main thread stop at their isFinishing/isDestroyed check.
        worker.shutdownNow();
        super.onDestroy();
    }

    private void reload() {
        // The spinner shown here is hidden either by load's UI block or by showErrorToast if the
        // read fails.
        findViewById(R.id.pb_files).setVisibility(View.VISIBLE);
        worker.execute(this::loadOrShowError);
    }

    private void loadOrShowError() {
        try {
            load();
        } catch (Exception error) {
            // Any exception while reading the history ends here, so no failure reaches the worker
            // thread uncaught.
            showError("暂时无法读取转换记录");
        }
    }

    private void load() {
        // Runs on the worker thread; only the fetched list is handed over to the main thread.
        List<ConversionHistory.Entry> latest = ConversionHistory.get(this).recent();
        runOnUiThread(() -> {
            // The worker can finish after the user has left the screen, so view updates are
            // skipped then.
            if (isFinishing() || isDestroyed()) return;
            entries.clear();
            entries.addAll(latest);
            // The whole list is replaced, so a full change notification is used rather than
            // per-item ones.
            adapter.notifyDataSetChanged();
            findViewById(R.id.pb_files).setVisibility(View.GONE);
            // With zero entries the empty message is shown and, on the next line, the clear button
            // is disabled.
            findViewById(R.id.tv_files_empty).setVisibility(entries.isEmpty() ? View.VISIBLE : View.GONE);
            findViewById(R.id.btn_files_clear).setEnabled(!entries.isEmpty());
        });
    }

    /**
     * Checks on the worker that the entry's URI can still be opened, then on the main thread
     * either shares it through the chooser (share true) or opens it in ResultViewerActivity (share
     * false). An unreadable URI instead gets a dialog that offers to remove the record.
     */
    private void use(ConversionHistory.Entry entry, boolean share) {
        worker.execute(() -> {
            boolean readable;
            try {
                ParcelFileDescriptor descriptor = getContentResolver()
                        .openFileDescriptor(entry.uri, "r");
                // A null descriptor counts as unreadable, just like any exception thrown while
                // opening the URI.
                readable = descriptor != null;
                // The descriptor is only a probe, so it is closed right away.
                if (descriptor != null) descriptor.close();
            } catch (Exception ignored) {
                readable = false;
            }
            // readable is assigned in more than one branch, so it is not effectively final; this
            // copy is what lets the lambda below capture it.
            boolean available = readable;
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;
                if (!available) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("文件暂时无法访问");
                    builder.setMessage("文件可能已被移动或删除，也可能暂时没有访问权限。可以移除这条记录后重新转换。");
                    builder.setNegativeButton("保留记录", null);
                    builder.setPositiveButton("移除记录", (dialog, which) ->
                            removeEntryOnConfirm(entry, dialog, which));
                    builder.show();
                    return;
                }
                try {
                    // The viewer takes parallel lists of URIs, names and types plus a start index,
                    // so one-element lists and index 0 open just this entry.
                    ArrayList<String> mimes = new ArrayList<>(Collections.singletonList(entry.mime));
                    if (share) {
                        Intent send = new Intent(Intent.ACTION_SEND)
                                .setType(entry.mime)
                                .putExtra(Intent.EXTRA_STREAM, entry.uri)
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        // Setting ClipData makes the read-grant flag cover this URI for whichever
                        // app is picked in the chooser.
                        send.setClipData(ClipData.newRawUri(entry.name, entry.uri));
                        startActivity(Intent.createChooser(send, "分享转换结果"));
                    } else {
                        startActivity(ResultViewerActivity.createIntent(this,
                                new ArrayList<>(Collections.singletonList(entry.uri)),
                                new ArrayList<>(Collections.singletonList(entry.name)), mimes, 0));
                    }
                } catch (Exception ignored) {
                    // Any exception from startActivity, for example when no app handles the type,
                    // becomes a toast instead of a crash.
                    Toast.makeText(this, "暂时无法打开文件", Toast.LENGTH_LONG).show();
                }
            });
        });
    }

    private void onBackClicked(View view) {
        finish();
    }

    private void onClearClicked(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("清空转换记录？");
        builder.setMessage("只移除本机记录，已经保存的文件仍会保留。");
        builder.setNegativeButton("取消", null);
        builder.setPositiveButton("清空记录", (dialog, which) ->
                mutate(() -> ConversionHistory.get(this).clear()));
        builder.show();
    }

    private void removeEntryOnConfirm(ConversionHistory.Entry entry, DialogInterface dialog, int which) {
        mutate(() -> ConversionHistory.get(this).remove(entry.id));
    }

    private void mutate(Runnable runnable) {
        // The change and its reload are queued as one task, so the reload always sees the result
        // of this change.
        worker.execute(() -> runAndReload(runnable));
    }

    private void runAndReload(Runnable runnable) {
        try {
            runnable.run();
            // If the change throws, load is skipped and the old list stays on screen while the
            // error toast shows.
            load();
        } catch (Exception error) {
            showError("记录未能更新，请重试");
        }
    }

    private void showError(String message) {
        runOnUiThread(() -> showErrorToast(message));
    }

    private void showErrorToast(String message) {
        if (isFinishing() || isDestroyed()) return;
        // The failure path never reaches load's UI block, so the spinner has to be hidden here.
        findViewById(R.id.pb_files).setVisibility(View.GONE);
        Toast.makeText(HistoryActivity.this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Static forwarders for the listener and runnable classes outside this class.
     */
    public static void onBackClicked(HistoryActivity activity, View view) {
        activity.onBackClicked(view);
    }

    public static void onClearClicked(HistoryActivity activity, View view) {
        activity.onClearClicked(view);
    }

    public static void removeEntryOnConfirm(HistoryActivity activity, ConversionHistory.Entry entry, DialogInterface dialog, int which) {
        activity.removeEntryOnConfirm(entry, dialog, which);
    }

    public static void runAndReload(HistoryActivity activity, Runnable runnable) {
        activity.runAndReload(runnable);
    }

    /** The main-thread block that showError posts. */
    public static void showErrorToast(HistoryActivity activity, String message) {
        activity.showErrorToast(message);
    }

    /** The worker block that reload queues. */
    public static void loadOrShowError(HistoryActivity activity) {
        activity.loadOrShowError();
    }

    public final class HistoryAdapter extends RecyclerView.Adapter<Holder> {
        /** Static forwarder for HistoryRemoveTask: the removal that a row's remove button queues. */
        public static void onRemoveConfirmed(HistoryAdapter adapter, ConversionHistory.Entry entry) {
            ConversionHistory.get(adapter.owner()).remove(entry.id);
        }

        private HistoryActivity owner() {
            return HistoryActivity.this;
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_history_result, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            ConversionHistory.Entry entry = entries.get(position);
            ((TextView) holder.itemView.findViewById(R.id.tv_history_name)).setText(entry.name);
            // createdAt is passed to Date, which reads it as epoch milliseconds. With bytes of 0
            // or less the details line shows only this date; otherwise " · " and the formatted
            // size follow it.
            String date = DateFormat.format("MM-dd HH:mm", new Date(entry.createdAt)).toString();
            ((TextView) holder.itemView.findViewById(R.id.tv_history_details))
                    .setText(date + (entry.bytes > 0L ? " · "
                            + Formatter.formatFileSize(HistoryActivity.this, entry.bytes) : ""));
            // Listeners are reset on every bind because holders are reused for other positions;
            // each lambda captures the entry for this position.
            holder.itemView.findViewById(R.id.btn_history_open).setOnClickListener(v -> use(entry, false));
            holder.itemView.findViewById(R.id.btn_history_share).setOnClickListener(v -> use(entry, true));
            // Unlike the unreadable-file dialog, this button removes the record at once, with no
            // confirmation.
            holder.itemView.findViewById(R.id.btn_history_remove).setOnClickListener(
                    v -> mutate(() -> ConversionHistory.get(HistoryActivity.this).remove(entry.id)));
        }

        @Override
        public int getItemCount() {
            return entries.size();
        }
    }

    public static final class Holder extends RecyclerView.ViewHolder {
        /**
         * Holds only the row view; the row's child views are looked up with findViewById on each
         * bind.
         */
        public Holder(View itemView) { super(itemView); }
    }
}
