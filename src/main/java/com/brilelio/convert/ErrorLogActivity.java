/*
 * Shows the stored run log as a list and lets the user share or clear it. onCreate wires the
 * toolbar buttons and an empty ErrorLogAdapter, then refreshLogs reads every entry from
 * ErrorLogManager and either hands them to the adapter or swaps in the empty-state view; onResume
 * repeats this so entries written while the screen was away appear. Sharing all entries, or one
 * row through the adapter's back-reference to the activity, goes through buildLogText and an
 * ACTION_SEND chooser. The adapter keeps at most one row expanded, tracked by a single position
 * index.
 */
package com.brilelio.convert;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class ErrorLogActivity extends AppCompatActivity {
    private ErrorLogManager logManager;
    private RecyclerView recyclerView;
    private ErrorLogAdapter adapter;
    private LinearLayout emptyState;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error_log);

        logManager = new ErrorLogManager(this);

        recyclerView = findViewById(R.id.rv_error_logs);
        emptyState = findViewById(R.id.empty_state);

        ImageView btnBack = findViewById(R.id.btn_back);
        btnBack.setOnClickListener(v -> finish());

        TextView btnShare = findViewById(R.id.btn_share_logs);
        btnShare.setOnClickListener(v -> shareAllLogs());

        TextView btnClear = findViewById(R.id.btn_clear_logs);
        btnClear.setOnClickListener(v -> {
            // The clear runs only from the positive button; after clearAll removes the stored
            // list, refreshLogs finds it empty and shows the empty state.
            new AlertDialog.Builder(this).setTitle("清空日志").setMessage("确定要清空所有运行记录吗？").setPositiveButton("清空", (dialog, which) -> {
                logManager.clearAll();
                refreshLogs();
            }).setNegativeButton("取消", null).show();
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Starts with an empty list so the RecyclerView has an adapter before the first refresh;
        // updateData later swaps the list in.
        adapter = new ErrorLogAdapter(new ArrayList<>(), this);
        recyclerView.setAdapter(adapter);

        refreshLogs();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Also runs right after onCreate, so the first launch reads storage twice; on later
        // returns it picks up entries logged in the meantime.
        refreshLogs();
    }

    /**
     * Static forwarders for the listener classes outside this class; each does what the matching
     * button lambda in onCreate does.
     */
    public static void closeScreen(ErrorLogActivity activity, View view) {
        activity.finish();
    }

    public static void shareAll(ErrorLogActivity activity, View view) {
        activity.shareAllLogs();
    }

    public static void openClearDialog(ErrorLogActivity activity, View view) {
        // Goes through the clear button's own listener so the same confirm dialog appears; this
        // relies on onCreate having set that listener.
        activity.findViewById(R.id.btn_clear_logs).performClick();
    }

    private void refreshLogs() {
        List<ErrorLogManager.ErrorLog> logs = logManager.getAllLogs();
        // When empty the adapter is not updated and keeps its old rows, but the list is hidden so
        // they are not seen.
        if (logs.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            emptyState.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyState.setVisibility(View.GONE);
            adapter.updateData(logs);
        }
    }

    private void shareAllLogs() {
        List<ErrorLogManager.ErrorLog> logs = logManager.getAllLogs();
        if (logs.isEmpty()) {
            Toast.makeText(this, "暂无日志可分享", Toast.LENGTH_SHORT).show();
            return;
        }

        String textContent = buildLogText(logs, null);

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, "极简格式转换运行记录");
        intent.putExtra(Intent.EXTRA_TEXT, textContent);
        startActivity(Intent.createChooser(intent, "分享运行记录"));
    }

    /**
     * Wraps the one entry in a list so it gets the same text layout and subject as the full share.
     */
    private void shareSingleLog(ErrorLogManager.ErrorLog log) {
        List<ErrorLogManager.ErrorLog> singleLog = new ArrayList<>();
        singleLog.add(log);
        String textContent = buildLogText(singleLog, null);

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, "极简格式转换运行记录");
        intent.putExtra(Intent.EXTRA_TEXT, textContent);
        startActivity(Intent.createChooser(intent, "分享运行记录"));
    }

    /**
     * Each entry becomes a "[tag] time" line, the message, the detail when non-empty, then a blank
     * line, all under a fixed heading. maxLogs caps how many entries are written: with 3 the loop
     * breaks after the third, and null writes every entry.
     */
    private String buildLogText(List<ErrorLogManager.ErrorLog> logs, Integer maxLogs) {
        StringBuilder sb = new StringBuilder();
        sb.append("极简格式转换运行记录\n");
        sb.append("==========\n\n");
        int count = 0;
        for (ErrorLogManager.ErrorLog log : logs) {
            sb.append("[").append(log.tag).append("] ").append(log.formatTime()).append("\n");
            sb.append(log.message).append("\n");
            if (log.detail != null && !log.detail.isEmpty()) {
                sb.append(log.detail).append("\n");
            }
            sb.append("\n");
            count++;
            if (maxLogs != null && count >= maxLogs) break;
        }
        return sb.toString();
    }

    /**
     * Binds log entries to rows; expandedPosition holds the one row whose detail is open, or -1
     * for none, and activity is used only to start single-entry shares.
     */
    public static class ErrorLogAdapter extends RecyclerView.Adapter<ErrorLogAdapter.ViewHolder> {
        private List<ErrorLogManager.ErrorLog> logs;
        private int expandedPosition = -1;
        private final ErrorLogActivity activity;

        public ErrorLogAdapter(List<ErrorLogManager.ErrorLog> logs, ErrorLogActivity activity) {
            this.logs = logs;
            this.activity = activity;
        }

        /**
         * Resets the expanded row because the old index would point at a different entry in the
         * new list, then redraws every row.
         */
        public void updateData(List<ErrorLogManager.ErrorLog> newLogs) {
            this.logs = newLogs;
            this.expandedPosition = -1;
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_error_log, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            ErrorLogManager.ErrorLog log = logs.get(position);
            holder.tvTag.setText(log.tag);
            holder.tvTime.setText(log.formatTime());
            holder.tvMessage.setText(log.message);

            // Counts the characters of message plus detail: a 10-character message and a
            // 40-character detail show 50, and a null detail adds nothing.
            int len = log.message.length() + (log.detail != null ? log.detail.length() : 0);
            holder.tvLength.setText(len + "字");

            int tagColor;
            // Fully opaque ARGB background for each known tag; any other tag, such as the FAIL tag
            // FailureLog writes, gets the default.
            switch (log.tag) {
                case "FATAL": tagColor = 0xFFD32F2F; break;
                case "PERMISSION": tagColor = 0xFF1976D2; break;
                case "FLOATING": tagColor = 0xFF00897B; break;
                case "SERVICE": tagColor = 0xFFFF9800; break;
                case "FGS": tagColor = 0xFF5E35B1; break;
                default: tagColor = 0xFF757575; break;
            }
            holder.tvTag.setBackgroundColor(tagColor);

            boolean isExpanded = position == expandedPosition;
            // Rows without detail hide both the detail area and the toggle label, so only rows
            // with detail can be expanded.
            if (log.detail != null && !log.detail.isEmpty()) {
                holder.layoutDetail.setVisibility(isExpanded ? View.VISIBLE : View.GONE);
                holder.tvExpand.setText(isExpanded ? "收起" : "详情");
                holder.tvExpand.setVisibility(View.VISIBLE);
            } else {
                holder.layoutDetail.setVisibility(View.GONE);
                holder.tvExpand.setVisibility(View.GONE);
            }
            // Detail text is set only when expanded; a collapsed row may keep older text in its
            // hidden view.
            if (isExpanded && log.detail != null) {
                holder.tvDetail.setText(log.detail);
            }

            // Reads the holder's position at click time, because the bound position can be stale
            // after changes. Example: row 2 open, tap row 5: old is 2, expanded becomes 5, and
            // both rows are redrawn so 2 collapses; tapping 5 again sets -1 and redraws only 5.
            View.OnClickListener expandListener = v -> {
                int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) return;
                if (expandedPosition == pos) expandedPosition = -1;
                else {
                    int old = expandedPosition;
                    expandedPosition = pos;
                    if (old != -1) notifyItemChanged(old);
                }
                notifyItemChanged(pos);
            };
            holder.tvExpand.setOnClickListener(expandListener);
            holder.itemView.setOnClickListener(v -> {
                int pos = holder.getAdapterPosition();
                // Same toggle as the expand label, but a tap on a row without detail does nothing,
                // since that row has no label to tap.
                if (pos == RecyclerView.NO_POSITION || log.detail == null || log.detail.isEmpty()) return;
                if (expandedPosition == pos) expandedPosition = -1;
                else {
                    int old = expandedPosition;
                    expandedPosition = pos;
                    if (old != -1) notifyItemChanged(old);
                }
                notifyItemChanged(pos);
            });

            holder.btnShareItem.setOnClickListener(v -> {
                int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) return;
                activity.shareSingleLog(logs.get(pos));
            });
        }

        @Override
        public int getItemCount() { return logs.size(); }

        public static class ViewHolder extends RecyclerView.ViewHolder {
            TextView tvTag, tvTime, tvMessage, tvDetail, tvLength, tvExpand, btnShareItem;
            LinearLayout layoutDetail;
            public ViewHolder(@NonNull View itemView) {
                super(itemView);
                tvTag = itemView.findViewById(R.id.tv_log_tag);
                tvTime = itemView.findViewById(R.id.tv_log_time);
                tvMessage = itemView.findViewById(R.id.tv_log_message);
                tvDetail = itemView.findViewById(R.id.tv_log_detail);
                tvLength = itemView.findViewById(R.id.tv_log_length);
                tvExpand = itemView.findViewById(R.id.tv_log_expand);
                layoutDetail = itemView.findViewById(R.id.layout_detail);
                btnShareItem = itemView.findViewById(R.id.btn_share_item);
            }
        }
    }
}
