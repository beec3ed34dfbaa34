/*
 * Turns conversion failures into log entries, analytics events and user-facing text. record
 * handles a whole job and recordItem a single source: each builds a short message from the mode
 * title and source and a multi-line detail from describe, appFrames, extensionOf and deviceLine.
 * It then writes both under the FAIL tag through ErrorLogManager and sends an event through
 * upload. Of the two, only record also calls ReviewPromptGate.markFailure. humanize stands apart
 * and maps a throwable to a message for the user.
 */
package com.brilelio.convert;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.brilelio.jjgszh.analytics.AnalyticsClient;
import com.brilelio.jjgszh.review.ReviewPromptGate;

import java.io.FileNotFoundException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public final class FailureLog {

    public static final String TAG = "FAIL";

    private FailureLog() {}

    public static void record(Context ctx, String mode, String stage,
                              List<String> sources, Throwable t) {
        // Only the first source goes into the message and the event; a null or empty list gives an
        // empty string, so the separator is left out.
        String first = (sources != null && !sources.isEmpty()) ? sources.get(0) : "";
        String msg = "转换失败 · " + modeLabel(mode)
                + (first.isEmpty() ? "" : " · " + first);
        String detail = detail(ctx, mode, stage, sources, t);
        new ErrorLogManager(ctx).log(TAG, msg, detail);

        ReviewPromptGate.markFailure(ctx);
        upload(mode, stage, first, t);
    }

    public static void recordItem(Context ctx, String mode, String source, Throwable t) {
        String msg = "条目失败 · " + modeLabel(mode) + " · " + source;
        String detail = detail(ctx, mode, "item", Collections.singletonList(source), t);
        new ErrorLogManager(ctx).log(TAG, msg, detail);
        upload(mode, "item", source, t);
    }

    public static String detail(Context ctx, String mode, String stage,
                                List<String> sources, Throwable t) {
        StringBuilder sb = new StringBuilder();
        sb.append("模式: ").append(mode).append('\n');
        sb.append("阶段: ").append(stage).append('\n');
        if (sources != null && !sources.isEmpty()) {
            sb.append("来源: ");
            int shown = 0;
            for (String s : sources) {
                // Lists at most five sources: with seven, five appear and then the total count;
                // with exactly five the loop ends with no total.
                if (shown++ >= 5) {
                    sb.append(" …共 ").append(sources.size()).append(" 个");
                    break;
                }
                if (shown > 1) sb.append(", ");
                sb.append(s).append(" [").append(extensionOf(s)).append(']');
            }
            sb.append('\n');
        }
        sb.append("异常: ").append(describe(t)).append('\n');
        String frames = appFrames(t, 4);
        if (!frames.isEmpty()) sb.append("位置: ").append(frames).append('\n');
        sb.append("设备: ").append(deviceLine(ctx));
        return sb.toString();
    }

    public static String describe(Throwable t) {
        if (t == null) return "未知";
        StringBuilder sb = new StringBuilder();
        Throwable c = t;
        // Walks the cause chain at most four deep, stopping where a throwable is its own cause. An
        // IOException caused by a FileNotFoundException prints both, outer first, each with its
        // message.
        for (int depth = 0; c != null && depth < 4; depth++, c = c.getCause() == c ? null : c.getCause()) {
            if (sb.length() > 0) sb.append(" ← ");
            sb.append(c.getClass().getSimpleName());
            if (c.getMessage() != null && !c.getMessage().isEmpty()) {
                sb.append(": ").append(c.getMessage());
            }
        }
        return sb.toString();
    }

    public static String appFrames(Throwable t, int max) {
        if (t == null) return "";
        Throwable root = t;
        while (root.getCause() != null && root.getCause() != root) root = root.getCause();
        StringBuilder sb = new StringBuilder();
        int n = 0;
        for (StackTraceElement e : root.getStackTrace()) {
            // Keeps only frames whose class name starts with this prefix, written as simple class
            // name, method and line, until max are collected.
            if (!e.getClassName().startsWith("com.brilelio.jjgszh")) continue;
            if (n++ > 0) sb.append(" ← ");
            String cls = e.getClassName();
            sb.append(cls.substring(cls.lastIndexOf('.') + 1))
                    .append('.').append(e.getMethodName())
                    .append(':').append(e.getLineNumber());
            if (n >= max) break;
        }
        return sb.toString();
    }

    public static String extensionOf(String source) {
        if (source == null) return "";
        int dot = source.lastIndexOf('.');
        // Text after the last dot, lower-cased: "clip.MP4" gives "mp4"; no dot or a trailing dot
        // gives an empty string.
        return (dot < 0 || dot >= source.length() - 1) ? "" : source.substring(dot + 1).toLowerCase();
    }

    public static String humanize(Throwable t) {
        if (t == null) return "未知错误";
        // Checked on the throwable itself; the file checks below use the root cause, while the
        // phrase matching uses the outer throwable's message.
        if (t instanceof OutOfMemoryError) return "内存不足，请换小一点的文件或减少数量";

        String raw = t.getMessage();
        Throwable root = t;
        while (root.getCause() != null && root.getCause() != root) root = root.getCause();

        if (root instanceof FileNotFoundException) return "找不到源文件，可能已被移动或删除";
        if (root instanceof SecurityException) return "没有读取该文件的权限，请重新选择";
        if (raw == null) raw = "";
        if (raw.contains("Failed to add the track to the muxer")) return "该格式的轨道无法放进 MP4 容器";
        if (raw.contains("Failed to instantiate extractor")) return "本机系统不支持读取该文件的容器格式";
        if (raw.contains("Failed to initialize encoder")
                || raw.contains("Failed to initialize decoder")
                || raw.contains("Codec not found")) {
            return "本机缺少所需的编解码器";
        }
        // With no matching phrase and no message, the class's simple name is shown; otherwise the
        // raw message is shown.
        if (raw.isEmpty()) return t.getClass().getSimpleName();
        return raw;
    }

    /**
     * Looks up the title in the image group, then the media group. Unknown modes are shown as given.
     */
    private static String modeLabel(String mode) {
        // A null mode is shown as a question mark.
        if (mode == null) return "?";
        for (ConvertCatalog.Entry e : ConvertCatalog.all(ConvertCatalog.GROUP_IMAGE)) {
            if (mode.equals(e.mode)) return e.title;
        }
        for (ConvertCatalog.Entry e : ConvertCatalog.all(ConvertCatalog.GROUP_MEDIA)) {
            if (mode.equals(e.mode)) return e.title;
        }
        return mode;
    }

    public static String deviceLine(Context ctx) {
        String version = "?";
        long code = -1;
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            version = pi.versionName;
            // API 28 and up reads the long version code, older versions the int field; any failure
            // keeps "?" and -1, and a null versionName prints as "null".
            code = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? pi.getLongVersionCode() : pi.versionCode;
        } catch (Exception ignored) {}
        return new StringBuilder().append(Build.BRAND).append(" ").append(Build.MODEL)
                        .append(" · Android ").append(Build.VERSION.RELEASE)
                        .append(" (API ").append(Build.VERSION.SDK_INT).append(")")
                        .append(" · 应用 ").append(version).append("(")
                        .append(code).append(") · 渠道 vivo").toString();
    }

    private static void upload(String mode, String stage, String source, Throwable t) {
        try {
            HashMap<String, Object> props = new HashMap<>();
            props.put("mode", mode);
            props.put("stage", stage);
            props.put("sourceExt", extensionOf(source));
            props.put("error", t == null ? "?" : t.getClass().getSimpleName());
            props.put("frames", appFrames(t, 4));
            AnalyticsClient.track("convert_failed", "conversion", props);
        } catch (Throwable ignored) {}
    }
}
