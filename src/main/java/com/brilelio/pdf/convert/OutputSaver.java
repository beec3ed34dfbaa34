/*
 * Saves conversion results into the public Music, Download, Pictures or Movies folders, under one
 * shared subfolder. Each create method returns a Target: from Android 10 (Q) on, it inserts a
 * pending MediaStore row and opens its stream; on older releases, it writes a uniquely named file
 * directly. Callers write output to a temp file from newTempFile, copy it with moveInto, and then
 * call finish. finish closes the stream, publishes or removes the item, and records a successful
 * result in ConversionHistory. Checked failures during creation are rethrown unchecked through
 * sneakyThrow.
 */
package com.brilelio.pdf.convert;

import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** 把临时文件转存到系统公共目录。 */
public final class OutputSaver {

    private OutputSaver() {
    }

    /**
     * Subfolder name shared by the MediaStore relative paths, the legacy directories and the
     * location hints below.
     */
    public static final String DIR_NAME = "极简格式转换";

    /** UI 可见的输出位置提示（与保存目录同步）。 */
    public static final String DOWNLOAD_LOCATION_HINT = "下载 Download/" + DIR_NAME;
    public static final String AUDIO_LOCATION_HINT = "音乐 Music/" + DIR_NAME;
    public static final String IMAGE_LOCATION_HINT = "相册 Pictures/" + DIR_NAME;
    public static final String VIDEO_LOCATION_HINT = "视频 Movies/" + DIR_NAME;

    /**
     * 写入音乐（MUSIC）：MIME 由调用方按输出格式指定；is_pending 排他未写完前媒体库不可见。
     */
    public static Target createAudio(Context context, String displayName, String mime) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return createViaMediaStore(context, MediaStore.Audio.Media.getContentUri(
                    MediaStore.VOLUME_EXTERNAL_PRIMARY), displayName, mime,
                    Environment.DIRECTORY_MUSIC + "/" + DIR_NAME);
        }
        return createLegacy(context, Environment.DIRECTORY_MUSIC, displayName, mime);
    }

    public static Target createDownload(Context context, String displayName, String mime) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The Downloads collection URI comes from DownloadsUris; the relative path puts
            // results in Download/ plus DIR_NAME.
            return createViaMediaStore(context, DownloadsUris.getDownloadsUri(), displayName, mime,
                    Environment.DIRECTORY_DOWNLOADS + "/" + DIR_NAME);
        }
        return createLegacy(context, Environment.DIRECTORY_DOWNLOADS, displayName, mime);
    }

    /** 写入相册（图片）：MIME 由调用方按输出格式指定。 */
    public static Target createImage(Context context, String displayName, String mime) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return createViaMediaStore(context, MediaStore.Images.Media.getContentUri(
                    MediaStore.VOLUME_EXTERNAL_PRIMARY), displayName, mime,
                    Environment.DIRECTORY_PICTURES + "/" + DIR_NAME);
        }
        return createLegacy(context, Environment.DIRECTORY_PICTURES, displayName, mime);
    }

    /**
     * Pre-Q path: writes straight into the DIR_NAME subfolder of the public directory and gives
     * the Target a file but no uri, which is how finish later knows to scan or delete the file.
     */
    private static Target createLegacy(Context context, String dirType, String displayName, String mime) {
        try {
            File dir = new File(Environment.getExternalStoragePublicDirectory(dirType), DIR_NAME);
            if (!dir.exists() && !dir.mkdirs()) {
                throw new IOException("无法创建目录：" + dir.getAbsolutePath());
            }
            // Picks a name that is not yet taken, so an earlier result with the same name is not
            // overwritten.
            File out = uniqueFile(dir, displayName);
            return new Target(context, null, out, new FileOutputStream(out), out.getName(), mime);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private static Target createViaMediaStore(Context context, Uri contentUri, String displayName,
                                              String mime, String relativePath) {
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
            // Every caller shown already checks for Q, so these columns are always set; IS_PENDING
            // 1 keeps the row hidden until finish clears it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            }
            Uri uri = context.getContentResolver().insert(contentUri, values);
            if (uri == null) {
                throw new IOException("无法创建输出文件：" + displayName);
            }
            OutputStream stream = context.getContentResolver().openOutputStream(uri);
            // If no stream can be opened, the inserted row is deleted, so no empty pending entry
            // is left behind.
            if (stream == null) {
                context.getContentResolver().delete(uri, null, null);
                throw new IOException("无法写入输出文件：" + displayName);
            }
            // A MediaStore target has a uri and no file, which is what finish and contentUri
            // branch on.
            return new Target(context, uri, null, stream, displayName, mime);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /** 写入视频（MOVIES）。 */
    public static Target createVideo(Context context, String displayName, String mime) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return createViaMediaStore(context, MediaStore.Video.Media.getContentUri(
                    MediaStore.VOLUME_EXTERNAL_PRIMARY), displayName, mime,
                    Environment.DIRECTORY_MOVIES + "/" + DIR_NAME);
        }
        return createLegacy(context, Environment.DIRECTORY_MOVIES, displayName, mime);
    }

    /** 把一个临时文件的内容写入 target 的流并 flush，随后删除临时文件。 */
    public static void moveInto(File temp, Target target) throws IOException {
        // Copies in 64 KiB chunks until read returns -1 or 0, then flushes the target stream but
        // leaves it open for finish to close. The temp file is deleted in the finally block
        // whether the copy succeeded or threw, so callers must not reuse it afterwards.
        try {
            try (InputStream in = new FileInputStream(temp)) {
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    target.stream.write(buffer, 0, read);
                }
                target.stream.flush();
            }
        } finally {
            //noinspection ResultOfMethodCallIgnored
            temp.delete();
        }
    }

    /** 创建一个转换过程的临时输出文件。 */
    public static File newTempFile(Context context, String suffix) throws IOException {
        // Temp files live in a convert folder inside the app cache directory, each named with a
        // cv_ prefix, a generated middle and the given suffix.
        File dir = new File(context.getCacheDir(), "convert");
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("无法创建缓存目录");
        }
        return File.createTempFile("cv_", suffix, dir);
    }

    /** 按扩展名给出常见 MIME，找不到则 octet-stream。 */
    public static String textMimeFor(String extWithDot) {
        // MimeTypeMap takes the extension without its dot; one without a dot is taken as it is.
        String mime = MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(extWithDot.startsWith(".")
                        ? extWithDot.substring(1) : extWithDot);
        // Unknown extensions fall back to the generic binary type.
        return mime != null ? mime : "application/octet-stream";
    }

    private static File uniqueFile(File dir, String name) {
        File target = new File(dir, name);
        if (!target.exists()) {
            return target;
        }
        // Example: if report.pdf exists, it tries report(1).pdf through report(999).pdf. A
        // leading-dot name such as .nomedia has dot 0, so the whole name is the base and (1) goes
        // at its end.
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        for (int i = 1; i < 1000; i++) {
            File candidate = new File(dir, base + "(" + i + ")" + ext);
            if (!candidate.exists()) {
                return candidate;
            }
        }
        // Once all 999 numbered names are taken, a millisecond timestamp suffix is used, e.g.
        // report_<millis>.pdf, without checking that it exists.
        return new File(dir, base + "_" + System.currentTimeMillis() + ext);
    }

    /** 不声明地抛出受检异常。 */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so any Throwable passes through unchanged; the
        // RuntimeException return type only lets callers write throw sneakyThrow(t).
        throw (T) thrown;
    }

    /** 一份待写入的输出。 */
    public static final class Target {
        /**
         * Exactly one of uri and file is set: uri for MediaStore targets, file for legacy ones.
         */
        private final Context context;
        private final Uri uri;
        private final File file;
        private final String displayName;
        private final String mime;
        public final OutputStream stream;

        private Target(Context context, Uri uri, File file, OutputStream stream,
                       String displayName, String mime) {
            // Keeps the application context, which finish and contentUri use for content resolver,
            // media scanner and FileProvider calls.
            this.context = context.getApplicationContext();
            this.uri = uri;
            this.file = file;
            this.stream = stream;
            this.displayName = displayName;
            this.mime = mime;
        }

        /** 关闭流并在成功时让文件对媒体库可见；失败则清理占位/半成品。 */
        public void finish(boolean success) {
            try {
                // Closing comes first, so all bytes reach the provider or file before the item is
                // published or deleted; a close error is ignored and does not change success.
                stream.close();
            } catch (IOException ignore) {
            }
            if (uri != null) {
                if (success) {
                    // Clearing IS_PENDING makes the finished row visible to other apps.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        ContentValues done = new ContentValues();
                        done.put(MediaStore.MediaColumns.IS_PENDING, 0);
                        context.getContentResolver().update(uri, done, null, null);
                    }
                } else {
                    try {
                        context.getContentResolver().delete(uri, null, null);
                    } catch (Exception ignore) {
                        // 删除失败无碍。
                    }
                }
            } else if (file != null) {
                if (success) {
                    // On legacy storage, the media scanner is asked to index the new file so it
                    // shows up in media apps.
                    MediaScannerConnection.scanFile(context,
                            new String[]{file.getAbsolutePath()}, null, null);
                } else {
                    //noinspection ResultOfMethodCallIgnored
                    file.delete();
                }
            }
            // History is written only for successes; legacy files report their length directly,
            // while MediaStore items ask ConversionHistory for the size by uri.
            if (success) {
                try {
                    Uri res = contentUri();
                    ConversionHistory.get(context).add(res, displayName, mime,
                            file != null ? file.length() : ConversionHistory.size(context, res));
                } catch (Exception ignore) {
                    // 记录失败不影响转换结果。
                }
            }
        }

        /** 可分享的 content:// Uri（文件走 FileProvider 包装）。 */
        public Uri contentUri() {
            // For files, the FileProvider authority is the package name plus .fileprovider, which
            // has to match the provider the app declares.
            if (uri != null) return uri;
            return FileProvider.getUriForFile(
                    context, context.getPackageName() + ".fileprovider", file);
        }

        public String displayName() {
            return displayName;
        }

        public String mime() {
            return mime;
        }
    }
}
