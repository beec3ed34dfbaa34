/*
 * Turns the content uris of a share intent into private copies that other screens can open.
 * incoming validates and de-duplicates the uris. copy streams each one into a fresh cache
 * subdirectory and returns a Batch of FileProvider uris with names and types. attach puts a Batch
 * into an intent with a read grant. The 50-file and 1 GB limits and a shared cancel flag are
 * enforced during the copy, and a failed or cancelled copy removes its directory.
 */
package com.brilelio.pdf.convert;

import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public final class SharedFiles {

    public static final String EXTRA_URIS = "shared_input_uris";
    public static final String EXTRA_NAMES = "shared_input_names";
    public static final int MAX_FILES = 50;
    private static final long MAX_BYTES = 1024L * 1024 * 1024;

    private SharedFiles() {
    }

    /**
     * The three lists are parallel: index i of each describes the same file.
     */
    public static final class Batch {
        public final ArrayList<Uri> uris = new ArrayList<>();
        public final ArrayList<String> names = new ArrayList<>();
        public final ArrayList<String> types = new ArrayList<>();
    }

    /** 每个文件流式复制到私有缓存目录；整批累计超过 1 GB 时中止，失败时删除本批目录。 */
    public static Batch copy(Context appContext, List<Uri> incoming, String mimeType, AtomicBoolean cancelled)
            throws IOException {
        // An empty or oversized list is rejected before any directory is created.
        if (incoming.isEmpty() || incoming.size() > MAX_FILES) {
            throw new IOException("分享的文件数量无效");
        }
        File root = new File(appContext.getCacheDir(), "shared_imports");
        if (!root.isDirectory() && !root.mkdirs()) throw new IOException("无法创建导入目录");
        File[] old = root.listFiles();
        // Entries older than seven days (604,800,000 ms) are removed on every copy, so earlier
        // batches do not pile up in the cache.
        if (old != null) {
            for (File entry : old) {
                if (System.currentTimeMillis() - entry.lastModified() > 7L * 86400000L) deleteBatch(entry);
            }
        }
        File batchDir = new File(root, java.util.UUID.randomUUID().toString());
        if (!batchDir.mkdir()) throw new IOException("无法创建导入目录");
        boolean success = false;
        try {
            Batch batch = new Batch();
            long total = 0;
            for (Uri uri : incoming) {
                check(cancelled);
                // Default used when the provider gives no display name, for example 文件_3 for the
                // third file.
                String name = "文件_" + (batch.uris.size() + 1);
                try (android.database.Cursor cursor = appContext.getContentResolver()
                        .query(uri, new String[]{android.provider.OpenableColumns.DISPLAY_NAME},
                                null, null, null)) {
                    if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                        name = cursor.getString(0);
                    }
                }
                // Path separators, characters that are invalid in file names, and control
                // characters all become underscores.
                name = name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
                if (name.isEmpty()) name = "文件";
                // Long names keep a short extension: a 130-character name ending in .pdf has its
                // dot at 126, so it becomes the first 108 characters plus .pdf, 112 in all; an
                // extension of 12 or more characters is dropped.
                if (name.length() > 120) {
                    int dot = name.lastIndexOf('.');
                    String ext = dot >= 0 && name.length() - dot < 12 ? name.substring(dot) : "";
                    name = name.substring(0, 108) + ext;
                }
                // The index prefix keeps two shared files with the same name from overwriting each
                // other, as in 0_a.pdf and 1_a.pdf.
                File stagedFile = new File(batchDir, batch.uris.size() + "_" + name);
                try (java.io.InputStream input = appContext.getContentResolver().openInputStream(uri);
                     java.io.FileOutputStream output = new java.io.FileOutputStream(stagedFile)) {
                    if (input == null) throw new IOException("文件无法读取，请重新分享");
                    byte[] buffer = new byte[64 * 1024];
                    int count;
                    while ((count = input.read(buffer)) != -1) {
                        check(cancelled);
                        // The total counts bytes across all files, so two 600 MB files fail
                        // partway through the second; checking on every 64 KB read lets a cancel
                        // take effect mid-file.
                        total += count;
                        if (total > MAX_BYTES) throw new IOException("本次分享超过 1 GB，请分批导入");
                        output.write(buffer, 0, count);
                    }
                }
                if (stagedFile.length() == 0) {
                    throw new IOException("收到空文件，请重新分享");
                }
                String type = appContext.getContentResolver().getType(uri);
                Uri staged = FileProvider.getUriForFile(appContext,
                        appContext.getPackageName() + ".fileprovider", stagedFile);
                batch.uris.add(staged);
                batch.names.add(name);
                // A missing type, or the generic octet-stream type, falls back to the MIME type of
                // the share intent.
                batch.types.add(type == null || "application/octet-stream".equals(type) ? mimeType : type);
            }
            // A cancel that arrives after the last write still discards the batch.
            check(cancelled);
            success = true;
            return batch;
        } catch (SecurityException e) {
            // A revoked read permission becomes an IOException with a prompt to share again, and
            // the finally block then deletes the partial directory.
            throw new IOException("文件读取授权已失效，请回到来源应用重新分享", e);
        } finally {
            if (!success) deleteBatch(batchDir);
        }
    }

    /**
     * Deletes only the plain files directly inside, then the directory itself; for a plain file,
     * listFiles returns null and the file itself is deleted.
     */
    private static void deleteBatch(File batchDir) {
        File[] leftovers = batchDir.listFiles();
        if (leftovers != null) {
            for (File old : leftovers) if (old.isFile()) //noinspection ResultOfMethodCallIgnored
                old.delete();
        }
        //noinspection ResultOfMethodCallIgnored
        batchDir.delete();
    }

    private static void check(AtomicBoolean cancelled) throws IOException {
        // Both the flag and a thread interrupt, such as the one from shutdownNow, count as a
        // cancel.
        if (cancelled.get() || Thread.currentThread().isInterrupted()) {
            throw new IOException("已取消导入");
        }
    }

    /**
     * 读取分享 Intent 中的文件 Uri；同一 Uri 自动合并。
     *
     * @param context 用于取得包名，以识别本应用自己的 FileProvider 地址。
     */
    public static List<Uri> incoming(Context context, Intent intent) throws IOException {
        // LinkedHashSet drops repeated uris and keeps the order in which they were shared.
        LinkedHashSet<Uri> incoming = new LinkedHashSet<>();
        try {
            if (Intent.ACTION_SEND.equals(intent.getAction())) {
                Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (stream != null) incoming.add(stream);
            } else if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
                ArrayList<Uri> streams = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if (streams != null) incoming.addAll(streams);
            } else {
                throw new IOException("请从文件的系统分享菜单导入");
            }
            // ClipData is read only when the stream extras gave nothing; its item count is limited
            // before the loop, and items with no uri are skipped.
            if (incoming.isEmpty() && intent.getClipData() != null) {
                ClipData clipData = intent.getClipData();
                if (clipData.getItemCount() > MAX_FILES) throw new IOException("一次最多导入 50 个文件");
                for (int index = 0; index < clipData.getItemCount(); index++) {
                    if (clipData.getItemAt(index).getUri() != null) {
                        incoming.add(clipData.getItemAt(index).getUri());
                    }
                }
            }
            if (incoming.isEmpty()) {
                throw new IOException("没有收到可读取的文件，请分享文件而不是文字或链接");
            }
        } catch (RuntimeException e) {
            throw new IOException("分享的文件信息无效，请重新分享", e);
        }
        // Checked again after de-duplication, which covers the stream extras.
        if (incoming.size() > MAX_FILES) throw new IOException("一次最多导入 50 个文件");
        for (Uri uri : incoming) {
            // 只接受其他应用的 content 地址，拒绝本应用自己的 FileProvider 地址。
            if (uri == null || !ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())
                    || uri.getAuthority() == null
                    || uri.getAuthority().equals(context.getPackageName() + ".fileprovider")) {
                throw new IOException("无法导入这个文件地址，请从文件管理器重新分享");
            }
        }
        return new ArrayList<>(incoming);
    }

    public static void attach(Intent intent, Batch batch) {
        intent.putParcelableArrayListExtra(EXTRA_URIS, batch.uris);
        intent.putStringArrayListExtra(EXTRA_NAMES, batch.names);
        // The batch must be non-empty, since the first uri seeds the ClipData; every uri goes into
        // the clip, so the read grant flag covers all of them and not only the extras.
        ClipData clip = ClipData.newRawUri("导入文件", batch.uris.get(0));
        for (int index = 1; index < batch.uris.size(); index++) {
            clip.addItem(new ClipData.Item(batch.uris.get(index)));
        }
        intent.setClipData(clip);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }
}
