/*
 * Builds two AlertDialogs that send users to a fixed support mailbox: a general feedback dialog
 * and a request to delete statistics data. Both email paths start an ACTION_SENDTO mailto intent.
 * When no app can take that intent, they fall back to a toast or a second dialog. Clipboard
 * helpers copy either the address or the install identifier. All methods are static and keep no
 * state, and the EMAIL constant is the only value they share.
 */
package com.brilelio.convert;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

final class FeedbackHelper {
    /**
     * The one mailbox used in the dialog text, in both mailto URIs and in the copied clip, so
     * changing it updates every path at once.
     */
    static final String EMAIL = "feedback@support.example";

    /**
     * The private constructor means the class is only ever used through its static methods.
     */
    private FeedbackHelper() {}

    /**
     * Offers three choices: the positive button opens the mail app and the negative button copies
     * the address. The neutral button has a null listener and only dismisses the dialog.
     */
    public static void show(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("客服反馈");
        builder.setMessage("客服反馈邮箱：" + EMAIL + "\n\n我们将在15个工作日内处理您的反馈。");
        builder.setPositiveButton("发送邮件", (dialog, which) -> openEmail(context));
        builder.setNegativeButton("复制邮箱", (dialog, which) -> copyEmail(context));
        builder.setNeutralButton("关闭", null);
        builder.show();
    }

    public static void showDataRequest(Context context, String installId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("申请删除统计数据");
        builder.setMessage("将打开邮件应用，附上安装标识以便客服核对和处理。邮件需由您发送，打开此页面不会提交申请。\n\n" +
                "客服会协助处理自建统计，并说明友盟数据的查询与删除渠道。我们将在15个工作日内处理您的反馈。");
        // If startActivity throws, for example ActivityNotFoundException when nothing handles
        // mailto, the install id is copied first. A second dialog then tells the user where to
        // send it by hand.
        builder.setPositiveButton("打开邮件", (dialog, which) -> {
            try {
                context.startActivity(dataRequestIntent(installId));
            } catch (Exception e) {
                copyInstallId(context, installId);
                AlertDialog.Builder fallback = new AlertDialog.Builder(context);
                fallback.setTitle("未找到邮件应用");
                fallback.setMessage("请将安装标识发送至 " + EMAIL + "，并说明要查询或删除统计数据。");
                fallback.setPositiveButton("知道了", null);
                fallback.show();
            }
        });
        builder.setNegativeButton("取消", null);
        builder.show();
    }

    /**
     * Builds the prefilled message without showing any dialog. installId is concatenated as given,
     * so a null id appears in the body as the text "null".
     */
    public static Intent dataRequestIntent(String installId) {
        return new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + EMAIL))
                .putExtra(Intent.EXTRA_SUBJECT, "极简格式转换统计数据删除申请")
                .putExtra(Intent.EXTRA_TEXT,
                        "您好，请协助核对并删除我的统计数据。\n\n"
                                + "应用：极简格式转换\n"
                                + "安装标识：" + installId + "\n"
                                + "应用版本：1.0.8\n\n"
                                + "请回复处理结果，并告知友盟数据的查询和删除方式。");
    }

    /**
     * Unlike the data-request path, a failure here only shows a short toast that points the user
     * to the copy button.
     */
    private static void openEmail(Context context) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + EMAIL));
        intent.putExtra(Intent.EXTRA_SUBJECT, "极简格式转换反馈");
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(context, "未找到邮件应用，可复制邮箱后反馈", Toast.LENGTH_SHORT).show();
        }
    }

    private static void copyEmail(Context context) {
        ClipboardManager clip = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // getSystemService may return null. In that case both copy helpers show a toast and return
        // without touching the clipboard.
        if (clip == null) {
            Toast.makeText(context, "复制失败，请手动记录邮箱", Toast.LENGTH_SHORT).show();
            return;
        }
        clip.setPrimaryClip(ClipData.newPlainText("客服反馈邮箱", EMAIL));
        Toast.makeText(context, "邮箱已复制", Toast.LENGTH_SHORT).show();
    }

    /**
     * Public so other screens can copy the identifier. It uses its own clip label and handles a
     * null clipboard the same way copyEmail does.
     */
    public static void copyInstallId(Context context, String installId) {
        ClipboardManager clip = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clip == null) {
            Toast.makeText(context, "复制失败，可长按安装标识复制", Toast.LENGTH_SHORT).show();
            return;
        }
        clip.setPrimaryClip(ClipData.newPlainText("安装标识", installId));
        Toast.makeText(context, "安装标识已复制", Toast.LENGTH_SHORT).show();
    }
}
