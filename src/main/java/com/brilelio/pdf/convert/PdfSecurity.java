/*
 * Checks, adds and removes PDF password protection with PDFBox. Each public method first runs
 * ensureInitialized, opens the URI through the content resolver and loads it with a 16 MiB mixed
 * memory setting. PDFBox password errors are mapped to IOExceptions carrying user-facing messages.
 * addPassword and removePassword save to a File and then require that file to be non-empty, while
 * inspect reports a result without throwing.
 */
package com.brilelio.pdf.convert;

import android.content.Context;
import android.net.Uri;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.io.MemoryUsageSetting;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.encryption.AccessPermission;
import com.tom_roush.pdfbox.pdmodel.encryption.InvalidPasswordException;
import com.tom_roush.pdfbox.pdmodel.encryption.StandardProtectionPolicy;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * PDF 加密、解除密码以及加密状态检查。
 */
public final class PdfSecurity {

    /**
     * volatile so the double-checked lock in ensureInitialized sees a flag set by another thread
     * without locking on every call.
     */
    private static volatile boolean initialized;

    private PdfSecurity() {
    }

    /** PDF 是否加密，以及空密码能否直接打开。 */
    public static final class Info {
        public final boolean encrypted;
        public final boolean opensWithoutPassword;

        public Info(boolean encrypted, boolean opensWithoutPassword) {
            this.encrypted = encrypted;
            this.opensWithoutPassword = opensWithoutPassword;
        }

        /**
         * Three outcomes: not encrypted, encrypted but opened with an empty password (permission
         * limits only), and encrypted with an open password required.
         */
        public String describe() {
            if (!encrypted) {
                return "\u672a\u52a0\u5bc6";
            }
            return opensWithoutPassword ? "\u6709\u6743\u9650\u9650\u5236\uff08\u65e0\u9700\u5bc6\u7801\u5373\u53ef\u89e3\u9664\uff09"
                    : "\u9700\u8981\u6253\u5f00\u5bc6\u7801";
        }
    }

    /**
     * This never throws. It opens with an empty password, maps InvalidPasswordException to
     * (true, false) and maps any other exception to (false, true).
     */
    public static Info inspect(Context context, Uri input) {
        ensureInitialized(context);
        try (InputStream in = open(context, input)) {
            try (PDDocument document = PDDocument.load(in, "",
                    memorySetting())) {
                // Loading succeeded with an empty password, so any encryption present needs no
                // open password.
                return new Info(document.isEncrypted(), true);
            }
        } catch (InvalidPasswordException e) {
            return new Info(true, false);
        } catch (Exception e) {
            // Example: an unopenable URI makes open throw an IOException, which lands here as
            // (false, true).
            return new Info(false, true);
        }
    }

    /** 用给定密码加密 PDF；已加密的文件不处理。 */
    public static void addPassword(Context context, Uri input, String password, File output) throws IOException {
        ensureInitialized(context);
        // A null or empty password is rejected before the input is opened.
        if (password == null || password.isEmpty()) {
            throw new IOException("\u8bf7\u5148\u586b\u5199\u8981\u8bbe\u7f6e\u7684\u5bc6\u7801\u3002");
        }
        try (InputStream in = open(context, input)) {
            try (PDDocument document = PDDocument.load(in, "",
                    memorySetting())) {
                if (document.isEncrypted()) {
                    throw new IOException("\u8fd9\u4e2a PDF \u5df2\u7ecf\u52a0\u5bc6\u4e86\uff0c\u8bf7\u5148\u7528\u300cPDF \u89e3\u9664\u5bc6\u7801\u300d\u5904\u7406\u3002");
                }
                AccessPermission permissions =
                        new AccessPermission();
                // 两个密码都设为用户填写的密码，密钥长度 128
                StandardProtectionPolicy policy = new StandardProtectionPolicy(password, password, permissions);
                policy.setEncryptionKeyLength(128);
                // With a 128-bit key and AES preferred, PDFBox encrypts with AES-128 instead of
                // RC4.
                policy.setPreferAES(true);
                document.protect(policy);
                document.save(output);
            } catch (InvalidPasswordException e) {
                throw new IOException("\u8fd9\u4e2a PDF \u9700\u8981\u6253\u5f00\u5bc6\u7801\uff0c\u8bf7\u5148\u7528\u300cPDF \u89e3\u9664\u5bc6\u7801\u300d\u5904\u7406\u3002");
            }
        }
        requireNonEmpty(output);
    }

    /** 去掉加密：先用原密码打开文档，去掉加密后保存到输出文件。 */
    public static void removePassword(Context context, Uri input, String password, File output) throws IOException {
        ensureInitialized(context);
        // null is treated as an empty password, and emptiness also picks which message is thrown
        // on InvalidPasswordException.
        String usePassword = password == null ? "" : password;
        try (InputStream in = open(context, input)) {
            try (PDDocument document = PDDocument.load(in, usePassword,
                    memorySetting())) {
                if (!document.isEncrypted()) {
                    throw new IOException("\u8fd9\u4e2a PDF \u6ca1\u6709\u52a0\u5bc6\uff0c\u4e0d\u9700\u8981\u89e3\u9664\u3002");
                }
                // 标记去除加密后保存
                document.setAllSecurityToBeRemoved(true);
                document.save(output);
            }
        } catch (InvalidPasswordException e) {
            throw new IOException(
                    usePassword.isEmpty()
                            ? "\u8fd9\u4e2a PDF \u9700\u8981\u6253\u5f00\u5bc6\u7801\uff0c\u8bf7\u5728\u4e0a\u65b9\u586b\u5199\u540e\u91cd\u8bd5\u3002"
                            : "\u5bc6\u7801\u4e0d\u5bf9\uff0c\u8bf7\u68c0\u67e5\u540e\u91cd\u8bd5\u3002");
        }
        requireNonEmpty(output);
    }

    private static void requireNonEmpty(File output) throws IOException {
        // Catches both a file that save never created and one left at zero bytes.
        if (!output.exists() || output.length() <= 0) {
            throw new IOException("\u751f\u6210\u7ed3\u679c\u4e3a\u7a7a");
        }
    }

    /**
     * Returns a new instance per call; with no temp dir set, PDFBox spills past 16 MiB into the
     * default temp directory.
     */
    private static MemoryUsageSetting memorySetting() {
        return MemoryUsageSetting.setupMixed(
                16L * 1024L * 1024L);
    }

    private static InputStream open(Context context, Uri input) throws IOException {
        InputStream in = context.getContentResolver().openInputStream(input);
        if (in == null) {
            throw new IOException("\u65e0\u6cd5\u6253\u5f00\u6587\u4ef6");
        }
        return in;
    }

    private static void ensureInitialized(Context context) {
        if (initialized) {
            return;
        }
        // The class lock keeps PDFBoxResourceLoader.init to a single run even when two threads
        // pass the first check together.
        synchronized (PdfSecurity.class) {
            if (!initialized) {
                PDFBoxResourceLoader.init(context);
                initialized = true;
            }
        }
    }
}
