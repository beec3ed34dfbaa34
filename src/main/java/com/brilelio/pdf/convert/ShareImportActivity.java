/*
 * Imports files shared from another app and offers the conversion features that fit them. On
 * creation it restores a batch saved before recreation, if there is one, and loads nothing until
 * analytics consent exists. Once consent exists, load either shows choices for the restored batch
 * or copies the shared streams through SharedFiles on a single worker thread. The worker reports
 * back on the UI thread to onBatchLoaded or onLoadFailed. Picking a feature attaches the batch to
 * the target intent and closes this page.
 */
package com.brilelio.pdf.convert;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brilelio.convert.AnalyticsConsentManager;
import com.brilelio.convert.AppPageActivity;
import com.brilelio.convert.ConvertCatalog;
import com.brilelio.convert.R;
import com.brilelio.jjgszh.media.MediaConvertActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class ShareImportActivity extends AppCompatActivity {

    /**
     * One thread, so only one copy runs at a time; shutdownNow in onDestroy interrupts it, which
     * SharedFiles.check also treats as a cancel.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    // 页面销毁时通知复制线程停止。
    private final AtomicBoolean cancelled = new AtomicBoolean();
    /**
     * Null until a copy finishes or a saved batch is restored; showChoices and the choice click
     * handler read it, so they run only after it is set.
     */
    private SharedFiles.Batch batch;
    private AlertDialog consentDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_list);
        ((TextView) findViewById(R.id.tv_files_title)).setText("导入分享文件");
        ((TextView) findViewById(R.id.tv_files_hint)).setText("文件只在本机处理，选择功能后再开始转换。");
        findViewById(R.id.btn_files_back).setOnClickListener(this::onBackClicked);
        // A saved batch is reused only when all three lists exist, are non-empty and have equal
        // lengths, since showChoices and attach read them in parallel; otherwise batch stays null
        // and load copies again.
        if (savedInstanceState != null) {
            ArrayList<Uri> uris = savedInstanceState.getParcelableArrayList("imported_uris");
            ArrayList<String> names = savedInstanceState.getStringArrayList("imported_names");
            ArrayList<String> types = savedInstanceState.getStringArrayList("imported_types");
            if (uris != null && names != null && types != null && !uris.isEmpty()
                    && uris.size() == names.size() && names.size() == types.size()) {
                batch = new SharedFiles.Batch();
                batch.uris.addAll(uris);
                batch.names.addAll(names);
                batch.types.addAll(types);
            }
        }
        if (AnalyticsConsentManager.hasConsent(this)) {
            load();
        } else {
            requestConsent();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outBundle) {
        super.onSaveInstanceState(outBundle);
        // Saving the staged uris, names and types lets a recreated page skip the copy; with no
        // batch nothing is saved and the copy runs again.
        if (batch != null) {
            outBundle.putParcelableArrayList("imported_uris", batch.uris);
            outBundle.putStringArrayList("imported_names", batch.names);
            outBundle.putStringArrayList("imported_types", batch.types);
        }
    }

    @Override
    public void onDestroy() {
        // The flag and the interrupt both make SharedFiles.copy abort at its next check and delete
        // the partial batch directory.
        cancelled.set(true);
        worker.shutdownNow();
        // Dismissing here keeps the consent dialog from outliving the activity.
        if (consentDialog != null) {
            consentDialog.dismiss();
            consentDialog = null;
        }
        super.onDestroy();
    }

    private void requestConsent() {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_privacy_consent, null, false);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppLightMaterialDialog);
        builder.setView(dialogView);
        // Not cancelable, so the dialog closes only through decline, which finishes the page, or
        // through accept.
        builder.setCancelable(false);
        consentDialog = builder.create();
        dialogView.findViewById(R.id.btn_consent_privacy).setOnClickListener(v -> startActivity(
                AppPageActivity.createLegalIntent(this, "privacy")));
        dialogView.findViewById(R.id.btn_consent_agreement).setOnClickListener(v -> startActivity(
                AppPageActivity.createLegalIntent(this, "agreement")));
        dialogView.findViewById(R.id.btn_consent_decline).setOnClickListener(v -> finish());
        dialogView.findViewById(R.id.btn_consent_accept).setOnClickListener(this::acceptConsent);
        consentDialog.show();
        if (consentDialog.getWindow() != null) {
            consentDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    private void acceptConsent(View view) {
        // Consent is recorded before load, so reading the shared files starts only after it is
        // granted.
        AnalyticsConsentManager.grantConsentAndInitialize(this);
        consentDialog.dismiss();
        consentDialog = null;
        load();
    }

    private void load() {
        // A restored batch goes straight to the choices without reading the intent again.
        if (batch != null) {
            showChoices();
            return;
        }
        findViewById(R.id.pb_files).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.tv_files_hint))
                .setText("正在导入文件…\n每批最多 50 个文件、总计不超过 1 GB，返回可取消。");
        worker.execute(this::copySharedFiles);
    }

    private void copySharedFiles() {
        try {
            // The intent's MIME type is passed as the fallback for any file whose own type is
            // unknown or generic.
            SharedFiles.Batch result = SharedFiles.copy(this, SharedFiles.incoming(this,
                    getIntent()), getIntent().getType(), cancelled);
            runOnUiThread(() -> onBatchLoaded(result));
        } catch (Exception | OutOfMemoryError e) {
            runOnUiThread(() -> onLoadFailed(e));
        }
    }

    private void onBatchLoaded(SharedFiles.Batch result) {
        // The copy can finish after the user has left; a finishing or destroyed page ignores the
        // result.
        if (isFinishing() || isDestroyed()) return;
        batch = result;
        showChoices();
    }

    private void onLoadFailed(Throwable t) {
        if (isFinishing() || isDestroyed()) return;
        findViewById(R.id.pb_files).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.tv_files_hint)).setText("导入未完成");
        TextView empty = findViewById(R.id.tv_files_empty);
        empty.setVisibility(View.VISIBLE);
        // IOException messages from SharedFiles are already written for the user and are shown as
        // they are; any other failure gets a generic prompt to share again.
        empty.setText(t instanceof IOException ? t.getMessage() : "文件暂时无法读取，请回到来源应用重新分享");
    }

    private void showChoices() {
        findViewById(R.id.pb_files).setVisibility(View.GONE);
        // Up to three names form the sample; with five files named a to e the hint reads "a、b、c
        // 等".
        List<String> firstNames = batch.names.subList(0, Math.min(3, batch.names.size()));
        String sample = TextUtils.join("、", firstNames);
        ((TextView) findViewById(R.id.tv_files_hint)).setText("已导入 " + batch.uris.size() + " 个文件\n"
                + sample + (batch.uris.size() > 3 ? " 等" : "") + "\n选择接下来要做的操作");
        // Features are picked from the names and types of the whole batch; an empty list shows the
        // empty-state text and no rows.
        List<ConvertCatalog.Entry> choices = ImportOptions.forFiles(batch.names, batch.types);
        TextView empty = findViewById(R.id.tv_files_empty);
        empty.setVisibility(choices.isEmpty() ? View.VISIBLE : View.GONE);
        empty.setText("暂时没有适合这批文件的功能\n请按相同类型分批分享；文档和字幕请一次分享一个文件");
        RecyclerView list = findViewById(R.id.rv_files);
        list.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        list.setAdapter(new RecyclerView.Adapter<ChoiceHolder>() {
            @Override
            public ChoiceHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new ChoiceHolder(LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.item_convert_entry, parent, false));
            }

            @Override
            public void onBindViewHolder(ChoiceHolder holder, int position) {
                ConvertCatalog.Entry entry = choices.get(position);
                ((TextView) holder.itemView.findViewById(R.id.tv_entry_badge)).setText(entry.badge);
                ((TextView) holder.itemView.findViewById(R.id.tv_entry_title)).setText(entry.title);
                ((TextView) holder.itemView.findViewById(R.id.tv_entry_desc)).setText(entry.description);
                holder.itemView.setOnClickListener(v -> {
                    // Media entries open MediaConvertActivity and all others open ConvertActivity,
                    // each with the entry's mode.
                    Intent intent = entry.media ? MediaConvertActivity.createIntent(
                            ShareImportActivity.this, entry.mode) : ConvertActivity.createIntent(
                            ShareImportActivity.this, entry.mode);
                    // Attaching puts the staged uris into the intent with a read grant; finish
                    // then closes this page once the target is started.
                    SharedFiles.attach(intent, batch);
                    startActivity(intent);
                    finish();
                });
            }

            @Override
            public int getItemCount() {
                return choices.size();
            }
        });
    }

    private void onBackClicked(View v) {
        finish();
    }

    /**
     * Static forwarders for the listener and runnable classes outside this class.
     */
    public static void onBackClicked(ShareImportActivity activity, View view) {
        activity.onBackClicked(view);
    }

    public static void onPrivacyClicked(ShareImportActivity activity, View view) {
        activity.startActivity(AppPageActivity.createLegalIntent(activity, "privacy"));
    }

    public static void onAgreementClicked(ShareImportActivity activity, View view) {
        activity.startActivity(AppPageActivity.createLegalIntent(activity, "agreement"));
    }

    public static void onConsentDeclined(ShareImportActivity activity, View view) {
        activity.finish();
    }

    /** The accept button's block in requestConsent. */
    public static void onConsentAccepted(ShareImportActivity activity, View view) {
        activity.acceptConsent(view);
    }

    /** The worker block that load queues. */
    public static void onLoadWork(ShareImportActivity activity) {
        // Runs the copy on the calling thread; load submits the same work to the worker instead.
        activity.copySharedFiles();
    }

    public static void onBatchLoaded(ShareImportActivity activity, SharedFiles.Batch result) {
        activity.onBatchLoaded(result);
    }

    public static void onLoadFailed(ShareImportActivity activity, Throwable t) {
        activity.onLoadFailed(t);
    }

    /**
     * Holds no view references, so onBindViewHolder looks up the badge, title and description
     * views on every bind.
     */
    public static final class ChoiceHolder extends RecyclerView.ViewHolder {
        public ChoiceHolder(View itemView) {
            super(itemView);
        }
    }
}
