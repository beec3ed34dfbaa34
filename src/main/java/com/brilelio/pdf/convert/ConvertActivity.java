/*
 * Converts files the user picks, in one of three modes set by the intent's mode extra: re-encoding
 * images, merging images into one PDF, or exporting each PDF page as an image. The selected
 * content URIs and their display names are kept in two parallel lists. These lists are filled from
 * the system pickers, from share extras or from saved state, and refreshFileList draws them.
 * Pressing convert snapshots the selection and options, and on pre-Android 10 devices may first
 * ask for write permission. The mode's work then runs on a single background thread, which saves
 * each output through OutputSaver and records it. Progress and the final summary are posted back
 * to the UI thread, where onConvertFinished re-enables the controls and lists the outputs for the
 * result viewer.
 */
package com.brilelio.pdf.convert;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;
import com.brilelio.convert.FailureLog;
import com.brilelio.convert.R;
import com.brilelio.jjgszh.analytics.AnalyticsClient;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 *   极简格式转换
 *
 * 三种模式共用一个页面（intent extra "mode" 决定模式）：
 * - MODE_IMAGE：图片格式转换（JPG/PNG/WEBP 互转），结果落到 Pictures/极简格式转换；
 * - MODE_IMG2PDF：多图合成 PDF，结果落到 Download/极简格式转换；
 * - MODE_PDF2IMG：PDF 每页导出图片，结果落到 Pictures/极简格式转换。
 *
 * 转换在单线程后台执行，结果用 Toast + 计数展示，不弹确认框。
 */
public class ConvertActivity extends AppCompatActivity {

    /**
     * Public mode values for createIntent; onCreate treats any other or missing value as
     * MODE_IMAGE.
     */
    public static final String MODE_IMAGE = "image";
    public static final String MODE_IMG2PDF = "img2pdf";
    public static final String MODE_PDF2IMG = "pdf2img";

    private static final String EXTRA_MODE = "mode";

    private String mode = MODE_IMAGE;

    // ---------------- 状态（输入）----------------
    private final List<Uri> selectedUris = new ArrayList<>();
    /**
     * Parallel to selectedUris: index i of both lists describes the same file, so every add, clear
     * and restore touches both, and share or restore input with unequal sizes is rejected.
     */
    private final List<String> selectedNames = new ArrayList<>();
    /**
     * One worker thread means conversions run one at a time. The output lists are written on that
     * thread and read on the UI thread, which is why they are locked.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Read by the worker between items and passed to the engine calls; reset at each start and set
     * in onDestroy.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean(false);
    /**
     * Touched only on the UI thread. It is true from startConvert until onConvertFinished, which
     * blocks a second start and keeps refreshFileList from enabling the convert button.
     */
    private boolean converting = false;

    // ---------------- 控件 ----------------
    private TextView tvSelectedSummary;
    private LinearLayout llFileList;
    private MaterialButton btnPick;
    private MaterialButton btnClear;
    private MaterialButton btnConvert;
    private View cardOptions;
    private RadioGroup rgFormat;
    private View rbWebp;
    private View llQuality;
    private SeekBar sbQuality;
    private TextView tvQualityValue;
    private View llProgress;
    private ProgressBar pbConvert;
    private TextView tvProgress;
    private View cardResult;
    private TextView tvResult;
    // 输出文件（结果逐个可打开）
    private LinearLayout llResultFiles;
    private TextView tvResultHint;
    /**
     * Three parallel lists of saved outputs, all guarded by locking outputUris. recordOutput fills
     * them on the worker, clearOutputs empties them at each start, and the UI reads snapshots of
     * them.
     */
    private final ArrayList<Uri> outputUris = new ArrayList<>();
    private final ArrayList<String> outputNames = new ArrayList<>();
    private final ArrayList<String> outputMimes = new ArrayList<>();

    // ---------------- SAF 启动器 ----------------
    private ActivityResultLauncher<String[]> pickImagesLauncher;
    private ActivityResultLauncher<String[]> pickPdfLauncher;
    private ActivityResultLauncher<String> writePermissionLauncher;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_convert);

        // Only the two non-default modes are accepted as given; anything else, including null,
        // selects image conversion.
        String incomingMode = getIntent() != null ? getIntent().getStringExtra(EXTRA_MODE) : null;
        if (MODE_IMG2PDF.equals(incomingMode) || MODE_PDF2IMG.equals(incomingMode)) {
            mode = incomingMode;
        } else {
            mode = MODE_IMAGE;
        }

        bindViews();
        setupForMode();
        setupPickers();
        // Restore runs before the share check below. On recreation savedInstanceState is non-null,
        // so shared files are not added again on top of the restored selection.
        restoreSelection(savedInstanceState);

        if (savedInstanceState == null) {
            // Shared files are taken only on first creation, and only when the URI and name lists
            // are both present and equal in size; otherwise none are added.
            ArrayList<Uri> sharedUris = getIntent().getParcelableArrayListExtra(SharedFiles.EXTRA_URIS);
            ArrayList<String> sharedNames = getIntent().getStringArrayListExtra(SharedFiles.EXTRA_NAMES);
            if (sharedUris != null && sharedNames != null && sharedUris.size() == sharedNames.size()) {
                selectedUris.addAll(sharedUris);
                selectedNames.addAll(sharedNames);
            }
        }

        findViewById(R.id.btn_convert_back).setOnClickListener(v -> finish());
        btnPick.setOnClickListener(v -> pickFiles());
        btnClear.setOnClickListener(v -> clearSelection());
        btnConvert.setOnClickListener(v -> onConvertClicked());

        sbQuality.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The bar can reach 0, but quality is floored at 10, both here and in
                // startConvert; for example, progress 4 shows and uses 10.
                int q = Math.max(10, progress);
                tvQualityValue.setText(String.valueOf(q));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        rgFormat.setOnCheckedChangeListener((group, checkedId) -> {
            // PNG 无损，隐藏品质滑杆；JPG/WEBP 显示
            llQuality.setVisibility(checkedId == R.id.rb_png ? View.GONE : View.VISIBLE);
        });

        // Draws the restored or shared selection and sets the button states; without this they
        // stay unset until the next pick.
        refreshFileList();
    }

    private void bindViews() {
        tvSelectedSummary = (TextView) findViewById(R.id.tv_selected_summary);
        llFileList = (LinearLayout) findViewById(R.id.ll_file_list);
        btnPick = (MaterialButton) findViewById(R.id.btn_pick);
        btnClear = (MaterialButton) findViewById(R.id.btn_clear);
        btnConvert = (MaterialButton) findViewById(R.id.btn_convert);
        cardOptions = findViewById(R.id.card_options);
        rgFormat = (RadioGroup) findViewById(R.id.rg_format);
        rbWebp = findViewById(R.id.rb_webp);
        llQuality = findViewById(R.id.ll_quality);
        sbQuality = (SeekBar) findViewById(R.id.sb_quality);
        tvQualityValue = (TextView) findViewById(R.id.tv_quality_value);
        llProgress = findViewById(R.id.ll_progress);
        pbConvert = (ProgressBar) findViewById(R.id.pb_convert);
        tvProgress = (TextView) findViewById(R.id.tv_progress);
        cardResult = findViewById(R.id.card_result);
        tvResult = (TextView) findViewById(R.id.tv_result);
        llResultFiles = (LinearLayout) findViewById(R.id.ll_result_files);
        tvResultHint = (TextView) findViewById(R.id.tv_result_hint);
    }

    /**
     * Image-to-PDF hides the whole format card, so the chosen format is never used in that mode;
     * PDF-to-image hides only the WEBP choice.
     */
    private void setupForMode() {
        TextView tvTitle = (TextView) findViewById(R.id.tv_convert_title);
        switch (mode) {
            case MODE_IMG2PDF:
                tvTitle.setText("图片转 PDF");
                btnPick.setText("选择图片");
                cardOptions.setVisibility(View.GONE);
                break;

            case MODE_PDF2IMG:
                tvTitle.setText("PDF 转图片");
                btnPick.setText("选择 PDF 文件");
                // 隐藏 WEBP 选项
                rbWebp.setVisibility(View.GONE);
                break;

            case MODE_IMAGE:
            default:
                tvTitle.setText("图片格式转换");
                btnPick.setText("选择图片");
                break;
        }
    }

    private void setupPickers() {
        // Activity result launchers must be registered during creation; registering after the
        // activity has started throws.
        pickImagesLauncher = registerForActivityResult(
                new ActivityResultContracts.OpenMultipleDocuments(),
                uris -> onFilesPicked(uris)
        );

        pickPdfLauncher = registerForActivityResult(
                new ActivityResultContracts.OpenDocument(),
                uri -> onSinglePicked(uri)
        );

        writePermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                granted -> onWritePermissionResult(granted)
        );
    }

    // ---------------- 选择文件 ----------------

    /** 拉起系统文件选择器。图片模式多选，PDF 模式单选。 */
    private void pickFiles() {
        // Launching can throw when no app handles the document request, for example
        // ActivityNotFoundException; this shows a toast instead of crashing.
        try {
            if (MODE_PDF2IMG.equals(mode)) {
                pickPdfLauncher.launch(new String[]{"application/pdf"});
            } else {
                pickImagesLauncher.launch(new String[]{"image/*"});
            }
        } catch (Exception e) {
            Toast.makeText(this, "无法打开系统文件选择器", Toast.LENGTH_LONG).show();
        }
    }

    private void onFilesPicked(List<Uri> uris) {
        if (uris == null || uris.isEmpty()) {
            return;
        }
        // 图片多选：追加到已选列表
        for (Uri u : uris) {
            // Duplicate URIs are skipped, so picking the same image twice keeps one entry and
            // queries its name only once.
            if (!selectedUris.contains(u)) {
                selectedUris.add(u);
                selectedNames.add(queryDisplayName(u));
            }
        }
        refreshFileList();
    }

    private void onSinglePicked(Uri uri) {
        if (uri == null) {
            return;
        }
        // PDF 单选：替换已选
        selectedUris.clear();
        // Unlike the multi-image path, a PDF pick replaces the selection, which keeps PDF mode at
        // one entry.
        selectedNames.clear();
        selectedUris.add(uri);
        selectedNames.add(queryDisplayName(uri));
        refreshFileList();
    }

    private void clearSelection() {
        selectedUris.clear();
        selectedNames.clear();
        refreshFileList();
    }

    private void refreshFileList() {
        // Rebuilds the rows from scratch and also hides the result card, so any change to the
        // selection hides the previous result.
        llFileList.removeAllViews();
        if (selectedUris.isEmpty()) {
            tvSelectedSummary.setText("未选择文件");
        } else if (MODE_PDF2IMG.equals(mode)) {
            tvSelectedSummary.setText("已选择 PDF");
        } else {
            tvSelectedSummary.setText("已选 " + selectedUris.size() + " 个文件");
        }

        for (String name : selectedNames) {
            TextView row = new TextView(this);
            row.setText("· " + name);
            row.setTextSize(13f);
            row.setTextColor(ContextCompat.getColor(this, R.color.text_secondary));
            row.setPadding(0, 4, 0, 4);
            row.setMaxLines(1);
            row.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            llFileList.addView(row);
        }

        // 有文件才显示“清空”；转换中不可再次开始。
        btnClear.setVisibility(selectedUris.isEmpty() ? View.GONE : View.VISIBLE);
        btnConvert.setEnabled(!selectedUris.isEmpty() && !converting);
        cardResult.setVisibility(View.GONE);
    }

    private String queryDisplayName(Uri uri) {
        // Queries only the display-name column. If the cursor is null, has no row, holds an empty
        // name, or the query throws, the URI's last path segment is used, then a fixed
        // placeholder.
        try (Cursor cursor = getContentResolver().query(uri,
                new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                String name = cursor.getString(0);
                if (name != null && !name.isEmpty()) {
                    return name;
                }
            }
        } catch (Exception ignored) {
        }
        String fallback = uri.getLastPathSegment();
        return fallback != null ? fallback : "未命名文件";
    }

    private void restoreSelection(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }

        ArrayList<Uri> savedUris = savedInstanceState.getParcelableArrayList(STATE_URIS);
        ArrayList<String> savedNames = savedInstanceState.getStringArrayList(STATE_NAMES);
        // All-or-nothing: a missing list or a size mismatch restores nothing, so the parallel
        // lists never drift apart.
        if (savedUris == null || savedNames == null || savedUris.size() != savedNames.size()) {
            return;
        }

        selectedUris.addAll(savedUris);
        selectedNames.addAll(savedNames);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Copies into ArrayList because the bundle API takes ArrayList and the fields are declared
        // as List.
        outState.putParcelableArrayList(STATE_URIS, new ArrayList<>(selectedUris));
        outState.putStringArrayList(STATE_NAMES, new ArrayList<>(selectedNames));
    }

    // ---------------- 转换 ----------------

    private void onConvertClicked() {
        if (selectedUris.isEmpty() || converting) {
            return;
        }
        // Below Android 10, saving to shared storage needs WRITE_EXTERNAL_STORAGE. Without it the
        // conversion waits for onWritePermissionResult, which starts it only on grant; from 10 up
        // there is no check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            int perm = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (perm != PackageManager.PERMISSION_GRANTED) {
                writePermissionLauncher.launch(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                return;
            }
        }
        startConvert();
    }

    private void onWritePermissionResult(Boolean granted) {
        if (granted) {
            startConvert();
        } else {
            Toast.makeText(this, "需要存储权限才能保存转换结果", Toast.LENGTH_LONG).show();
        }
    }

    private void startConvert() {
        // Controls are disabled and the old outputs cleared before the worker starts, so nothing
        // from a previous run shows in this result.
        converting = true;
        cancelled.set(false);
        btnConvert.setEnabled(false);
        btnPick.setEnabled(false);
        btnClear.setEnabled(false);
        cardResult.setVisibility(View.GONE);
        clearOutputs();

        llProgress.setVisibility(View.VISIBLE);

        // The worker gets copies of the inputs plus format and quality read here on the UI thread,
        // because it must not read views or the live lists.
        final List<Uri> uris = new ArrayList<>(selectedUris);
        final List<String> names = new ArrayList<>(selectedNames);
        final String targetFormat = currentFormat();
        final int quality = Math.max(10, sbQuality.getProgress());

        updateProgress(0, uris.size());

        final long startTime = System.currentTimeMillis();
        executor.execute(() -> {
            int savedCount = 0;
            String resultText;

            try {
                switch (mode) {
                    case MODE_PDF2IMG: {
                        // Uses only the first selected URI and name; onSinglePicked keeps PDF mode
                        // to one entry.
                        int[] pdfResult = doPdfToImages(
                                uris.get(0),
                                names.get(0),
                                targetFormat,
                                quality
                        );
                        // 一份 PDF 只要导出了页面即计为一次转换
                        savedCount = pdfResult[0] > 0 ? 1 : 0;
                        // For example, 5 pages exported and 2 failed gives the export line with
                        // both counts, then the image save location; the failure part appears only
                        // when failures are above 0.
                        resultText = "成功导出 " + pdfResult[0] + " 页"
                                + (pdfResult[1] > 0 ? "，失败 " + pdfResult[1] + " 页" : "")
                                + "\n已保存到 " + OutputSaver.IMAGE_LOCATION_HINT;
                        break;
                    }

                    case MODE_IMG2PDF: {
                        resultText = doImagesToPdf(uris);
                        // Reached only if doImagesToPdf returned without throwing, so one finished
                        // PDF counts as one conversion.
                        savedCount = 1;
                        break;
                    }

                    case MODE_IMAGE:
                    default: {
                        int[] imgResult = doImageConvert(uris, names, targetFormat, quality);
                        savedCount = imgResult[0];
                        resultText = "成功 " + imgResult[0] + " 张"
                                + (imgResult[1] > 0 ? "，失败 " + imgResult[1] + " 张" : "")
                                + "\n已保存到 " + OutputSaver.IMAGE_LOCATION_HINT;
                        break;
                    }
                }
            } catch (Exception | OutOfMemoryError e) {
                // OutOfMemoryError is caught too, so a huge image yields a readable message
                // instead of ending the worker. savedCount is assigned only after a call returns,
                // so it stays 0 here.
                FailureLog.record(ConvertActivity.this, mode, "convert", names, e);
                resultText = "转换失败：" + FailureLog.humanize(e);
            }

            // Counters and analytics are updated only when at least one output was saved.
            if (savedCount > 0) {
                ConvertPrefs.addConversions(ConvertActivity.this, savedCount);
                trackConvertSucceeded(System.currentTimeMillis() - startTime, savedCount);
            }

            final String finalText = resultText;
            // The summary is applied on the UI thread, because onConvertFinished touches views.
            runOnUiThread(() -> onConvertFinished(finalText));
        });
    }

    private void trackConvertSucceeded(long duration, int count) {
        // Tracking errors are swallowed, so analytics can never change the result. Elapsed time
        // runs from the click to the end of the work.
        try {
            HashMap<String, Object> properties = new HashMap<>();
            properties.put("mode", mode);
            properties.put("elapsedMs", duration);
            properties.put("outputs", count);
            AnalyticsClient.track("convert_succeeded", "conversion", properties);
        } catch (Throwable ignored) {
        }
    }

    /**
     * 图片格式转换（多张）。
     *
     * @return int[]{成功数, 失败数}
     */
    private int[] doImageConvert(List<Uri> uris, List<String> names, String format, int quality)
            throws Exception {
        int success = 0;
        int failed = 0;
        // One timestamp is shared by the whole batch. With several inputs, names differ by a
        // 1-based index; for example, the second of three inputs named photo.heic converted to png
        // becomes photo_<stamp>_2.png.
        String stamp = newTimestamp();

        for (int i = 0; i < uris.size(); i++) {
            if (cancelled.get()) {
                break;
            }
            final int index = i;
            // Copied to a final local for the lambda. Before each item, progress shows that item's
            // position, so item 0 of 3 displays 1/3.
            runOnUiThread(() -> updateProgress(index, uris.size()));

            Bitmap bitmap = null;
            OutputSaver.Target target = null;
            try {
                bitmap = ConvertEngine.decodeImage(this, uris.get(i));
                String base = baseName(names.get(i));
                String fileName = base + "_" + stamp + (uris.size() > 1 ? "_" + (i + 1) : "")
                        + "." + format;
                target = OutputSaver.createImage(this, fileName, ConvertEngine.mimeOf(format));
                ConvertEngine.encode(bitmap, format, quality, target.stream);
                target.finish(true);
                recordOutput(target);
                success++;
            } catch (Exception | OutOfMemoryError e) {
                failed++;
                FailureLog.recordItem(this, mode, names.get(i), e);
                if (target != null) {
                    target.finish(false);
                }
            } finally {
                if (bitmap != null) {
                    // Recycled in finally so each image's pixels are freed before the next one is
                    // decoded, for success and failure alike.
                    bitmap.recycle();
                }
            }
        }
        // Also runs after a cancel break, so the bar ends at full either way.
        runOnUiThread(() -> updateProgress(uris.size(), uris.size()));
        return new int[]{success, failed};
    }

    /** 多图合成 PDF。返回完成提示文本。 */
    private String doImagesToPdf(List<Uri> uris) throws IOException {
        String fileName = "极简格式转换_" + newTimestamp() + ".pdf";
        OutputSaver.Target target = OutputSaver.createDownload(this, fileName, "application/pdf");
        try {
            // The engine gets the shared cancel flag and a progress callback that posts each
            // (done, total) pair to the UI thread.
            ConvertEngine.imagesToPdf(this, uris, target.stream, cancelled,
                    (done, total) -> runOnUiThread(() -> updateProgress(done, total)));
            target.finish(true);
            recordOutput(target);
        } catch (Throwable e) {
            if (target != null) {
                target.finish(false);
            }
            // Rethrown after finish(false), so startConvert's handler logs the failure and builds
            // the error summary.
            throw e;
        }
        runOnUiThread(() -> updateProgress(uris.size(), uris.size()));
        return "已生成 " + fileName + "\n保存位置：" + OutputSaver.DOWNLOAD_LOCATION_HINT;
    }

    /**
     * PDF 每页导出图片。
     *
     * @return int[]{成功页数, 失败页数}
     */
    private int[] doPdfToImages(Uri pdfUri, String pdfName, String format, int quality)
            throws IOException {
        String base = baseName(pdfName);
        String stamp = newTimestamp();
        // Each rendered page goes to savePdfPage, whose boolean reports that page's outcome.
        // startConvert reads the returned array as {exported, failed}.
        return ConvertEngine.pdfToImages(this, pdfUri, cancelled,
                (u, t) -> runOnUiThread(() -> updateProgress(u, t)),
                (page, index, total) -> savePdfPage(base, stamp, format, quality, page, index, total));
    }

    private boolean savePdfPage(String base, String stamp, String format, int quality,
                                Bitmap page, int index, int total) {
        OutputSaver.Target target = null;
        try {
            // Page numbers are 1-based; for example, index 2 as png gives base_stamp_p3.png.
            String fileName = base + "_" + stamp + "_p" + (index + 1) + "." + format;
            target = OutputSaver.createImage(this, fileName, ConvertEngine.mimeOf(format));
            ConvertEngine.encode(page, format, quality, target.stream);
            target.finish(true);
            recordOutput(target);
            return true;
        } catch (Exception | OutOfMemoryError e) {
            // A page failure is logged with its 1-based page label and reported as false instead
            // of being thrown.
            FailureLog.recordItem(this, mode, "第 " + (index + 1) + " 页", e);
            if (target != null) {
                target.finish(false);
            }
            return false;
        }
    }

    // ---------------- UI 辅助 ----------------

    private void updateProgress(int done, int total) {
        // The worker can still post progress after the user leaves, so updates are dropped once
        // the activity is finishing.
        if (isFinishing()) {
            return;
        }
        // Max is at least 1 and progress is clamped to total. The label shows the next item,
        // capped at total: done 0 of 3 shows 1/3, and done 3 of 3 shows 3/3.
        pbConvert.setMax(Math.max(1, total));
        pbConvert.setProgress(Math.min(done, total));
        tvProgress.setText("正在转换 " + Math.min(done + 1, total) + "/" + total);
    }

    private void onConvertFinished(String text) {
        converting = false;
        llProgress.setVisibility(View.GONE);
        btnPick.setEnabled(true);
        btnClear.setEnabled(true);
        // Convert is re-enabled only if a selection remains.
        btnConvert.setEnabled(!selectedUris.isEmpty());

        cardResult.setVisibility(View.VISIBLE);
        tvResult.setText(text);
        renderOutputs();
        Toast.makeText(this, "转换完成", Toast.LENGTH_SHORT).show();
    }

    // ---------------- 输出文件列表（逐个打开 / 点开结果） ----------------

    /** 记录一个刚保存的输出 Uri，便于结果页打开。 */
    private void recordOutput(OutputSaver.Target target) {
        try {
            Uri uri = target.contentUri();
            // Runs on the worker while the UI may be reading, so all three lists change under the
            // one lock. If an accessor throws, that file stays saved but is left out of the result
            // list.
            synchronized (outputUris) {
                outputUris.add(uri);
                outputNames.add(target.displayName());
                outputMimes.add(target.mime());
            }
        } catch (Exception ignored) {
        }
    }

    private void clearOutputs() {
        synchronized (outputUris) {
            outputUris.clear();
            outputNames.clear();
            outputMimes.clear();
        }
    }

    /** 把输出文件列成可点行；点击进入结果页。最多显示前 6 个，其余给个数提示。 */
    private void renderOutputs() {
        List<Uri> uris;
        List<String> names;
        // Snapshots are taken under the lock, and views are built outside it.
        synchronized (outputUris) {
            uris = new ArrayList<>(outputUris);
            names = new ArrayList<>(outputNames);
        }
        llResultFiles.removeAllViews();
        if (uris.isEmpty()) {
            llResultFiles.setVisibility(View.GONE);
            tvResultHint.setVisibility(View.GONE);
            cardResult.setOnClickListener(null);
            cardResult.setClickable(false);
            return;
        }
        // At most six rows are shown. For example, 10 outputs give six file rows plus one summary
        // row that opens the viewer at the first file.
        int max = Math.min(uris.size(), 6);
        for (int i = 0; i < max; i++) {
            final int index = i;
            llResultFiles.addView(outputRow("▸ " + names.get(i), v -> openViewer(index)));
        }
        if (uris.size() > max) {
            llResultFiles.addView(outputRow("…共 " + uris.size() + " 个文件，点击查看全部",
                    v -> openViewer(0)));
        }
        llResultFiles.setVisibility(View.VISIBLE);
        tvResultHint.setVisibility(View.VISIBLE);
        cardResult.setClickable(true);
        cardResult.setOnClickListener(v -> openViewer(0));
    }

    /** 进结果页预览，而不是直接交给系统打开。 */
    private void openViewer(int index) {
        ArrayList<Uri> uris;
        ArrayList<String> names;
        ArrayList<String> mimes;
        synchronized (outputUris) {
            uris = new ArrayList<>(outputUris);
            names = new ArrayList<>(outputNames);
            mimes = new ArrayList<>(outputMimes);
        }
        if (uris.isEmpty()) {
            return;
        }
        // Clamps the start into range, so an out-of-range index opens the nearest valid file.
        int start = Math.max(0, Math.min(index, uris.size() - 1));
        startActivity(ResultViewerActivity.createIntent(this, uris, names, mimes, start));
    }

    private TextView outputRow(String text, View.OnClickListener click) {
        TextView row = new TextView(this);
        row.setText(text);
        row.setTextSize(13f);
        row.setMaxLines(1);
        row.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        row.setTextColor(ContextCompat.getColor(this, R.color.text_primary));
        // Converts 6dp to pixels for the current screen density.
        int padPx = Math.round(6f * getResources().getDisplayMetrics().density);
        row.setPadding(0, padPx, 0, padPx);
        row.setBackgroundResource(android.R.drawable.list_selector_background);
        row.setOnClickListener(click);
        return row;
    }

    // ---------------- 工具 ----------------

    private String currentFormat() {
        // With nothing checked, or any other id, the format falls back to jpg.
        int id = rgFormat.getCheckedRadioButtonId();
        if (id == R.id.rb_png) {
            return "png";
        }
        if (id == R.id.rb_webp) {
            return "webp";
        }
        return "jpg";
    }

    /**
     * Strips only the last extension, and only when the dot is not the first character, so
     * ".hidden" stays whole. Characters not allowed in file names become underscores; an empty
     * result gets a placeholder; length is capped at 40. For example, "a:b.tar.gz" becomes
     * "a_b.tar".
     */
    private static String baseName(String name) {
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        base = base.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
        if (base.isEmpty()) {
            base = "文件";
        }
        return base.length() > 40 ? base.substring(0, 40) : base;
    }

    private static String newTimestamp() {
        // Locale.US keeps the digits ASCII whatever the device locale, so file names stay uniform.
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
    }

    @Override
    public void onDestroy() {
        // The flag is set before shutdownNow, so loops that check it stop, and shutdownNow also
        // interrupts the worker.
        cancelled.set(true);
        executor.shutdownNow();
        super.onDestroy();
    }

    private static final String STATE_URIS = "state_uris";
    private static final String STATE_NAMES = "state_names";

    /**
     * The mode string is passed as given; onCreate maps unknown values to image conversion.
     */
    public static Intent createIntent(Context context, String mode) {
        return new Intent(context, ConvertActivity.class)
                .putExtra(EXTRA_MODE, mode);
    }

    /**
     * Static forwarders for the relay and listener classes outside this class.
     */
    public static void notifyImageConvertDone(ConvertActivity activity, List<Uri> uris) {
        // Runs updateProgress on the caller's thread, unlike the post forwarders below, which
        // switch to the UI thread.
        activity.updateProgress(uris.size(), uris.size());
    }

    public static void notifyImagesToPdfDone(ConvertActivity activity, List<Uri> uris) {
        activity.updateProgress(uris.size(), uris.size());
    }

    /**
     * Switches to the UI thread before updating, so it can be called from a background thread.
     */
    public static void postImagesPdfProgress(ConvertActivity activity, int done, int total) {
        activity.runOnUiThread(() -> activity.updateProgress(done, total));
    }

    public static void postPdfProgress(ConvertActivity activity, int done, int total) {
        activity.runOnUiThread(() -> activity.updateProgress(done, total));
    }

    /**
     * Calls onConvertFinished directly, which touches views, so it runs on whatever thread the
     * caller is on.
     */
    public static void onConvertResult(ConvertActivity activity, String text) {
        activity.onConvertFinished(text);
    }

    public static void onFilesPicked(ConvertActivity activity, List<Uri> uris) {
        activity.onFilesPicked(uris);
    }

    public static void onSinglePicked(ConvertActivity activity, Uri uri) {
        activity.onSinglePicked(uri);
    }

    public static void onWritePermissionResult(ConvertActivity activity, Boolean granted) {
        activity.onWritePermissionResult(granted);
    }

    /**
     * The view argument is ignored; only the activity is used.
     */
    public static void onPickClicked(ConvertActivity activity, View view) {
        activity.pickFiles();
    }

    public static void onClearClicked(ConvertActivity activity, View view) {
        activity.clearSelection();
    }

    /**
     * Opens the viewer at the first output, the same as clicking the result card.
     */
    public static void onFirstOutputClicked(ConvertActivity activity, View view) {
        activity.openViewer(0);
    }

    public static void onResultCardClicked(ConvertActivity activity, View view) {
        activity.openViewer(0);
    }
}
