/*
 * Checks whether a media Uri can be opened, using the platform's MediaExtractor for containers or
 * AudioInput for audio, and throws IOException with a readable reason when it cannot. explain
 * picks the reason from whether opening succeeded and from the file name's extension, which is
 * matched against a fixed list used only for the message.
 */
package com.brilelio.jjgszh.media;

import android.content.Context;
import android.media.MediaExtractor;
import android.net.Uri;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 用 Android 系统自带的 {@code MediaExtractor} 检查一个媒体文件能否打开，打不开时给出可读的原因。
 */
public final class MediaSupport {

    /** Android 平台不支持的几种容器扩展名，只用于生成提示文字，不参与是否可读的判断。 */
    private static final String[] NOT_IN_PLATFORM_LIST = {
            "avi", "flv", "f4v", "rmvb", "rm", "wmv", "asf", "vob", "mpg", "mpeg", "divx", "swf"
    };

    private MediaSupport() {
    }

    /**
     * 用系统自己的提取器打开这个文件并读轨道数。打不开、或者一条轨道都没有，都抛
     * {@link IOException}，并附一句可读的原因。
     */
    public static void ensureReadable(Context context, Uri input, String displayName) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        // opened becomes true only after getTrackCount succeeds, which lets explain tell a file
        // that could not be opened from one that opened with no tracks.
        boolean opened = false;
        int tracks = 0;
        try {
            extractor.setDataSource(context, input, null);
            tracks = extractor.getTrackCount();
            opened = true;
        } catch (Exception ignored) {
            // 打不开本身就是结果，不往上抛原始异常
        } finally {
            // The extractor is released whether or not setDataSource threw.
            extractor.release();
        }
        if (!opened || tracks <= 0) {
            throw new IOException(explain(displayName, opened));
        }
    }

    /**
     * 用 {@link AudioInput} 试着打开音频，打开成功就立即关闭。
     */
    public static void ensureAudioReadable(Context context, Uri input) throws IOException {
        // A new flag that is never set is passed, so the open cannot be cancelled.
        AudioInput audio = AudioInput.open(context, input, new AtomicBoolean());
        if (audio != null) {
            audio.close();
        }
    }

    private static String explain(String displayName, boolean opened) {
        String ext = extensionOf(displayName);
        // The unsupported-container message applies only when opening failed; for example
        // "clip.AVI" gives "avi", which is listed, and the message shows AVI.
        if (!opened && isOutsidePlatformList(ext)) {
            return "Android 系统不支持 " + ext.toUpperCase(Locale.ROOT) + " 这种容器格式，这台设备打不开它。\n"
                    + "可以先把它转成 MP4 或 MKV，再回来处理。";
        }
        if (opened) {
            return "这个文件里没有可用的音视频轨道，请确认选对了文件。";
        }
        return "打不开这个文件，可能是格式不受支持或文件已损坏。" + (ext.isEmpty() ? "" : "（." + ext + "）");
    }

    private static String extensionOf(String displayName) {
        if (displayName == null) {
            return "";
        }
        int dot = displayName.lastIndexOf('.');
        // A name with no dot or a trailing dot gives an empty extension, so the generic message
        // omits the extension suffix.
        if (dot < 0 || dot == displayName.length() - 1) {
            return "";
        }
        return displayName.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    private static boolean isOutsidePlatformList(String ext) {
        for (String known : NOT_IN_PLATFORM_LIST) {
            if (known.equals(ext)) {
                return true;
            }
        }
        return false;
    }
}
