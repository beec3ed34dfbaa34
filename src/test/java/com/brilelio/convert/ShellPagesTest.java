/*
 * Checks the shell's pages one activity at a time under Robolectric, with analytics state
 * freshened before each test and cleared after it. The static helpers at the end (click, title,
 * text and assertLegal) are imported by MainActivityTest and called from UpdateCheckerTest, so
 * changing them changes those tests too. Most checks follow one pattern: click a view, then pop
 * the next started intent or read the latest dialog, idling the main looper where the click posts
 * work.
 */
package com.brilelio.convert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.brilelio.jjgszh.analytics.AnalyticsClient;
import com.brilelio.jjgszh.analytics.AnalyticsTestSupport;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The shell's own pages: error log, about, legal document, feedback. */
@RunWith(RobolectricTestRunner.class)
public class ShellPagesTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AnalyticsTestSupport.fresh(app);
    }

    @After
    public void tearDown() throws Exception {
        AnalyticsTestSupport.clear();
    }

    @Test
    public void errorLogListsCrashesAndFailuresNewestFirst() throws Exception {
        // A crash through JjzhApplication's handler, then a conversion failure.
        Thread crashing = new Thread(() -> { throw new IllegalStateException("boom"); }, "worker");
        // join waits until the thread has died, so the uncaught-exception handler has finished
        // with the crash before the log is read.
        crashing.start();
        crashing.join();
        // Recorded after the crash, so in newest-first order this failure is row 0 and the crash
        // is row 1.
        FailureLog.record(app, "img2pdf", "convert", Collections.singletonList("a.jpg"), new IOException("disk full"));

        ErrorLogActivity activity = Robolectric.buildActivity(ErrorLogActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.rv_error_logs);
        // A RecyclerView creates no child views until it is measured and laid out; layout() gives
        // it a fixed size so getChildAt finds both rows.
        layout(list);
        assertEquals(2, list.getAdapter().getItemCount());
        View fail = list.getChildAt(0);
        View crash = list.getChildAt(1);
        assertEquals("FAIL", text(fail, R.id.tv_log_tag));
        assertEquals("FATAL", text(crash, R.id.tv_log_tag));
        assertTrue(text(crash, R.id.tv_log_message).startsWith("IllegalStateException: boom (线程 worker)"));
        // FATAL and FAIL tags get different background colours, compared as exact ARGB values.
        assertEquals(0xFFD32F2F, ((ColorDrawable) crash.findViewById(R.id.tv_log_tag).getBackground()).getColor());
        assertEquals(0xFF757575, ((ColorDrawable) fail.findViewById(R.id.tv_log_tag).getBackground()).getColor());

        // Expanding changes the row, so the list is laid out again and the child is fetched anew
        // rather than reusing the old view reference.
        crash.findViewById(R.id.tv_log_expand).performClick();
        layout(list);
        crash = list.getChildAt(1);
        assertEquals(View.VISIBLE, crash.findViewById(R.id.layout_detail).getVisibility());
        assertTrue(text(crash, R.id.tv_log_detail).contains("IllegalStateException: boom"));

        // Sharing one entry sends only that entry's text; sharing all lists newest first, so
        // [FAIL] comes before [FATAL] and includes the failure's message.
        crash.findViewById(R.id.btn_share_item).performClick();
        String one = sharedText(activity);
        assertTrue(one.contains("[FATAL]") && !one.contains("[FAIL]"));
        activity.findViewById(R.id.btn_share_logs).performClick();
        String all = sharedText(activity);
        assertTrue(all.indexOf("[FAIL]") < all.indexOf("[FATAL]") && all.contains("disk full"));

        // The clear button asks for confirmation; after the positive button a new ErrorLogManager
        // reads zero stored logs and the list gives way to the empty state.
        activity.findViewById(R.id.btn_clear_logs).performClick();
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, new ErrorLogManager(app).getLogCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_state).getVisibility());
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void aboutPageShowsVersionAndInstallId() throws Exception {
        // With consent granted, the client's installId is the value the page must show and copy.
        AnalyticsConsentManager.grantConsentAndInitialize(app);
        String installId = AnalyticsClient.installId();
        AppPageActivity activity = Robolectric.buildActivity(AppPageActivity.class,
                AppPageActivity.createIntent(app, "about")).setup().get();
        assertEquals("v1.0.8", text(activity.getWindow().getDecorView(), R.id.tv_about_version));
        assertEquals(installId, text(activity.getWindow().getDecorView(), R.id.tv_about_install_id));

        activity.findViewById(R.id.btn_copy_install_id).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(installId, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Confirming the deletion request starts a mailto intent to the feedback address whose
        // body contains the install ID.
        activity.findViewById(R.id.btn_request_data_deletion).performClick();
        assertEquals("申请删除统计数据", title(ShadowDialog.getLatestDialog()));
        click(AlertDialog.BUTTON_POSITIVE);
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + FeedbackHelper.EMAIL, mail.getDataString());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("安装标识：" + installId));

        activity.findViewById(R.id.item_about_feedback).performClick();
        assertEquals("客服反馈", title(ShadowDialog.getLatestDialog()));
        ShadowDialog.getLatestDialog().dismiss();
        activity.findViewById(R.id.item_about_privacy).performClick();
        assertLegal(shadowOf(activity).getNextStartedActivity(), "privacy");
        activity.findViewById(R.id.item_about_terms).performClick();
        assertLegal(shadowOf(activity).getNextStartedActivity(), "agreement");
        activity.findViewById(R.id.btn_about_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void legalPageFallsBackToBundledCopy() throws Exception {
        // createLegalIntent sets the legal_document extra that assertLegal checks on intents
        // started from other pages.
        AppPageActivity privacy = Robolectric.buildActivity(AppPageActivity.class,
                AppPageActivity.createLegalIntent(app, "privacy")).setup().get();
        assertEquals("隐私政策", text(privacy.getWindow().getDecorView(), R.id.tv_legal_title));
        WebView web = privacy.findViewById(R.id.web_legal_content);
        // The remote URL is tried first; no page load finishes in the test, so only the timeout
        // can trigger the fallback.
        assertEquals("https://docs.example/legal/privacy_policy.html", shadowOf(web).getLastLoadedUrl());
        // No page finishes here: after 6 s the bundled copy is loaded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals("file:///android_asset/legal/privacy_policy.html", shadowOf(web).getLastLoadedUrl());
        // Also proves the fallback file ships in the app's assets and is not empty.
        assertAsset("legal/privacy_policy.html");

        AppPageActivity terms = Robolectric.buildActivity(AppPageActivity.class,
                AppPageActivity.createLegalIntent(app, "agreement")).setup().get();
        assertEquals("用户协议", text(terms.getWindow().getDecorView(), R.id.tv_legal_title));
        WebView termsWeb = terms.findViewById(R.id.web_legal_content);
        // An HTTP error on the main frame switches to the bundled copy at once, without waiting
        // for the timeout.
        shadowOf(termsWeb).getWebViewClient().onReceivedHttpError(termsWeb, mainFrame(),
                new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, new ByteArrayInputStream(new byte[0])));
        assertEquals("file:///android_asset/legal/user_agreement.html", shadowOf(termsWeb).getLastLoadedUrl());
        assertAsset("legal/user_agreement.html");
        terms.findViewById(R.id.btn_legal_back).performClick();
        assertTrue(terms.isFinishing());
    }

    @Test
    public void feedbackDialogMailsOrCopies() throws Exception {
        // ErrorLogActivity serves only as a host activity for the dialog.
        ErrorLogActivity host = Robolectric.buildActivity(ErrorLogActivity.class).setup().get();
        FeedbackHelper.show(host);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("客服反馈", title(dialog));
        // The positive button mails the feedback address and closes the dialog; the negative one
        // copies the address to the clipboard.
        click(AlertDialog.BUTTON_POSITIVE);
        Intent mail = shadowOf(host).getNextStartedActivity();
        assertEquals("mailto:" + FeedbackHelper.EMAIL, mail.getDataString());
        assertFalse(dialog.isShowing());

        FeedbackHelper.show(host);
        click(AlertDialog.BUTTON_NEGATIVE);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(FeedbackHelper.EMAIL, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /**
     * An intent from a legal row must target AppPageActivity and carry the expected legal_document
     * value.
     */
    static void assertLegal(Intent intent, String document) {
        assertEquals(AppPageActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(document, intent.getStringExtra("legal_document"));
    }

    /**
     * Reading one byte proves the asset exists and is not empty; open throws IOException when it
     * is missing.
     */
    private void assertAsset(String path) throws IOException {
        try (InputStream in = app.getAssets().open(path)) {
            assertTrue(in.read() >= 0);
        }
    }

    /**
     * A hand-built request for the agreement URL with isForMainFrame true, so the error reported
     * with it concerns the page itself.
     */
    private static WebResourceRequest mainFrame() {
        return new WebResourceRequest() {
            @Override public android.net.Uri getUrl() { return android.net.Uri.parse("https://docs.example/legal/user_agreement.html"); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** Clicks a button of the latest dialog and runs what it posts. */
    static void click(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Finds the title through AppCompat's alertTitle id; text() throws NullPointerException when
     * the dialog has no such view.
     */
    static String title(Dialog dialog) {
        return text(dialog.getWindow().getDecorView(), androidx.appcompat.R.id.alertTitle);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Pops the next intent, requires it to be a chooser, and returns the EXTRA_TEXT of the share
     * intent wrapped inside it.
     */
    private static String sharedText(android.app.Activity activity) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * Idles first so posted adapter updates are applied, then measures and lays out at a fixed 720
     * by 2000 so rows are created for what fits.
     */
    private static void layout(View view) {
        shadowOf(Looper.getMainLooper()).idle();
        view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 720, 2000);
    }
}
