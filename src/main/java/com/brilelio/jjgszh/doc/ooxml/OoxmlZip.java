/*
 * Reads the parts of an OOXML ZIP archive as a stream, keeping only the entries the caller's
 * Filter accepts, in archive order. Bytes are counted as they are copied, and both a per-entry cap
 * and a total cap stop oversized archives early. The trailingNumber and isXmlUnder helpers let the
 * readers choose and order parts by path.
 */
package com.brilelio.jjgszh.doc.ooxml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * OOXML（docx/pptx）ZIP 读取工具。
 *
 * 负责从 ZIP 中按过滤器流式抽取需要的部件，边读边统计总量防 ZIP 炸弹。
 */
public final class OoxmlZip {

    /**
     * 单个部件大小上限。
     */
    private static final int MAX_ENTRY_BYTES = 32 * 1024 * 1024;
    /**
     * 单次读取累计上限。
     */
    private static final long MAX_TOTAL_BYTES = 64L * 1024 * 1024;

    private OoxmlZip() {
    }

    /**
     * 从 ZIP 字节流中流式抽取满足过滤器的部件，返回「部件路径 → 字节」。
     */
    public static Map<String, byte[]> read(InputStream in, Filter filter) throws IOException {
        // LinkedHashMap keeps archive order; for a repeated entry name the later bytes replace the
        // earlier ones but keep the first position.
        Map<String, byte[]> parts = new LinkedHashMap<>();
        // The ZipInputStream is never closed here, so the caller still owns and must close in.
        ZipInputStream zis = new ZipInputStream(in);
        byte[] buffer = new byte[32 * 1024];
        long total = 0;
        boolean sawZipEntry = false;
        for (ZipEntry entry; (entry = zis.getNextEntry()) != null; ) {
            sawZipEntry = true;
            String name = entry.getName();
            // Directories and rejected entries are skipped with closeEntry without reading them,
            // so they add nothing to total.
            if (entry.isDirectory() || !filter.accept(name)) {
                zis.closeEntry();
                continue;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int n; (n = zis.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                total += n;
                // The check runs after each chunk of up to 32 KB, so at most one buffer beyond a
                // limit is held before failing. total covers accepted entries only.
                if (out.size() > MAX_ENTRY_BYTES || total > MAX_TOTAL_BYTES) {
                    throw new IOException("文档内容过大，无法处理");
                }
            }
            parts.put(name, out.toByteArray());
            zis.closeEntry();
        }
        // 输入根本不是 ZIP：报「不是一个有效的 Office 文档」，而不是误判为「没有正文」。
        if (!sawZipEntry) {
            throw new IOException("这不是一个有效的 Office 文档（不是 ZIP 包）");
        }
        return parts;
    }

    /**
     * 解析部件路径尾部的数字（ppt/slides/slide12.xml → 12），用于按页码排序。
     */
    public static int trailingNumber(String path) {
        // Takes the digits just before the last dot: "ppt/slides/slide12.xml" gives 12,
        // "slide.xml" gives 0, and a digit run that overflows int also gives 0.
        int dot = path.lastIndexOf('.');
        int end = dot < 0 ? path.length() : dot;
        int start = end;
        while (start > 0 && Character.isDigit(path.charAt(start - 1))) {
            start--;
        }
        if (start == end) {
            return 0;
        }
        try {
            return Integer.parseInt(path.substring(start, end));
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    /**
     * 判断给定部件路径是否位于 prefix 目录下且以 .xml 结尾。
     */
    public static boolean isXmlUnder(String path, String prefix) {
        // Any depth below prefix matches, e.g. "ppt/slides/a/b.xml"; "slide1.xml.rels" is excluded
        // because it does not end in ".xml".
        return path.startsWith(prefix) && path.endsWith(".xml");
    }

    /**
     * 部件路径过滤器。
     */
    public interface Filter {
        /**
         * A single method, so callers pass lambdas on the entry path.
         */
        boolean accept(String name);
    }
}
