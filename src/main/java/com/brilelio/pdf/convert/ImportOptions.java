/*
 * Maps the names and MIME types of imported files to the conversion catalog entries they can
 * offer. kind classifies each file by extension first and MIME type second. forFiles requires
 * every file to fall in one class, then picks an ordered list of mode strings for that class and
 * for one file versus several. It then collects the matching entries from catalog lists 0 and 1 in
 * that order.
 */
package com.brilelio.pdf.convert;

import com.brilelio.convert.ConvertCatalog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** 根据导入文件（一份或多份）判定可做的转换。 */
public final class ImportOptions {

    private ImportOptions() {
    }

    /** 文件类别：pdf / image / audio / video / document / presentation / sheet / subtitle / unknown。 */
    private static String kind(String name, String mime) {
        String n = name == null ? "" : name.toLowerCase(Locale.ROOT);
        // With no dot, lastIndexOf gives -1, so the whole lowercased name is treated as the
        // extension; a null name gives an empty extension, leaving only the MIME type to decide.
        String ext = n.substring(n.lastIndexOf('.') + 1);
        if ("pdf".equals(ext)) return "pdf";
        if (Arrays.asList("jpg", "jpeg", "png", "webp", "heic", "heif", "bmp", "gif").contains(ext))
            return "image";
        if (Arrays.asList("mp3", "m4a", "wav", "flac", "aac", "ogg", "opus").contains(ext))
            return "audio";
        if (Arrays.asList("mp4", "mkv", "mov", "avi", "3gp", "webm", "m4v").contains(ext)) return "video";
        if (Arrays.asList("docx", "txt", "md", "markdown").contains(ext)) return "document";
        if ("pptx".equals(ext)) return "presentation";
        if ("xlsx".equals(ext)) return "sheet";
        if (Arrays.asList("srt", "vtt", "lrc", "ass", "ssa").contains(ext)) return "subtitle";
        // Reached only when the extension matched nothing; e.g. "scan" with "image/jpeg" gives
        // image, while "notes.rtf" with "text/rtf" gives unknown.
        String m = mime == null ? "" : mime.toLowerCase(Locale.ROOT);
        if (m.equals("application/pdf")) return "pdf";
        if (m.startsWith("image/")) return "image";
        if (m.startsWith("audio/")) return "audio";
        if (m.startsWith("video/")) return "video";
        if (m.equals("text/plain") || m.equals("text/markdown")) return "document";
        return "unknown";
    }

    /**
     * 根据一份或多份文件给出可做的转换；多份文件须是同一类。
     * 混合类型/未知类型 → 返回空列表。
     */
    public static List<ConvertCatalog.Entry> forFiles(List<String> names, List<String> mimes) {
        List<ConvertCatalog.Entry> empty = new ArrayList<>();
        // The two lists are parallel by index, so empty input or a size mismatch yields no
        // options.
        if (names.isEmpty() || names.size() != mimes.size()) return empty;
        String k0 = kind(names.get(0), mimes.get(0));
        boolean allSame = true;
        for (int i = 1; i < names.size(); i++) {
            String ki = kind(names.get(i), mimes.get(i));
            if (!k0.equals(ki)) {
                allSame = false;
                break;
            }
        }
        // 单份 / 多份同类时都列出；同类才放行，混合类型直接不给快捷项
        if (!allSame) return empty;
        // multi decides which mode set each class gets; several PDFs, for example, offer only
        // pdfmerge, and several documents offer nothing.
        boolean multi = names.size() > 1;

        List<String> modes = new ArrayList<>();
        switch (k0) {
            case "pdf":
                modes.addAll(multi
                        ? Arrays.asList("pdfmerge")
                        : Arrays.asList("pdfcompress", "pdf2img", "pdfextract", "pdfrotate", "pdf2long", "doc2text",
                                "pdfdecrypt", "pdfencrypt"));
                break;
            case "image":
                // 多张图追加拼接、生成 GIF；单独 GIF（后缀或 mime 为 gif）追加 gif2img。
                modes.addAll(Arrays.asList("image", "img2pdf", "imgcompress", "imgresize"));
                if (multi) {
                    modes.addAll(Arrays.asList("stitch", "img2gif"));
                } else if ((names.get(0) != null && names.get(0).toLowerCase(Locale.ROOT).endsWith(".gif"))
                        || "image/gif".equals(mimes.get(0))) {
                    modes.add("gif2img");
                }
                break;
            case "audio":
                modes.addAll(multi
                        ? Arrays.asList("audiomerge")
                        : Arrays.asList("audio", "audiotrim", "lyricextract"));
                break;
            case "video":
                modes.addAll(multi
                        ? Arrays.asList("videomerge")
                        : Arrays.asList("video2audio", "compress", "video2gif", "frames", "videotrim", "mute",
                                "subextract"));
                break;
            case "document":
                if (!multi) modes.addAll(Arrays.asList("doc2pdf", "doc2text"));
                break;
            case "presentation":
                if (!multi) modes.add("doc2text");       // 演示文稿转文本
                break;
            case "sheet":
                if (!multi) modes.add("sheet2csv");      // 表格转 CSV
                break;
            case "subtitle":
                if (!multi) modes.add("subconvert");
                break;
            // Covers unknown, so an unrecognised file gets an empty list.
            default:
                return empty;
        }

        List<ConvertCatalog.Entry> result = new ArrayList<>();
        // A new ArrayList holds list 0, so adding list 1 changes only this local copy.
        List<ConvertCatalog.Entry> all = new ArrayList<>(ConvertCatalog.all(0));
        all.addAll(ConvertCatalog.all(1));
        // Output order follows modes, not catalog order; a mode present in both catalog lists, or
        // more than once in one, yields every such entry.
        for (String m : modes) {
            for (ConvertCatalog.Entry e : all) {
                if (e.mode.equals(m)) result.add(e);
            }
        }
        return result;
    }
}
