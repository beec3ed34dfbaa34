/*
 * Shows the privacy policy or user agreement in a restricted WebView. It tries the online page
 * first and switches to a bundled asset copy when loading fails or takes too long. onViewCreated
 * derives both URLs from the document argument, configures the WebView, and then starts the online
 * load along with a delayed timeout on the main looper. The error and timeout paths all lead to
 * fallBackToAsset, which the fellBack flag limits to a single asset load. onDestroyView cancels
 * the timeout and destroys the WebView.
 */
package com.brilelio.convert;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public class LegalDocumentFragment extends Fragment {
    private static final String ARG_DOCUMENT = "document";
    /** 在线全文加载超时，超时后降级到 assets 本地全文。 */
    private static final long ONLINE_TIMEOUT_MS = 6000L;

    /**
     * Posts to the main looper so the timeout runnable runs on the UI thread, where the WebView
     * may be touched.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private WebView webView;
    private String onlineUrl;
    private String assetUrl;
    private boolean fellBack;   // 已降级到本地，避免重复加载
    private boolean loaded;     // 在线页面已成功 onPageFinished
    /**
     * Holds the pending timeout runnable. It is set back to null once removed, so calling
     * cancelTimeout again does nothing.
     */
    private Runnable timeout;

    public static LegalDocumentFragment newInstance(String document) {
        LegalDocumentFragment fragment = new LegalDocumentFragment();
        Bundle args = new Bundle();
        args.putString(ARG_DOCUMENT, document);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_legal_document, container, false);
    }

    @Override
    public void onDestroyView() {
        // Cancelling first keeps a pending timeout from firing after the WebView has been
        // destroyed and set to null.
        cancelTimeout();
        if (webView != null) {
            webView.stopLoading();
            // Clearing the client before destroy detaches the callbacks that refer back to this
            // fragment.
            webView.setWebViewClient(null);
            webView.destroy();
            webView = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        String document = getArguments() == null ? null : getArguments().getString(ARG_DOCUMENT);
        // Only the exact agreement key selects the agreement. For example, "agreement" maps to
        // user_agreement.html, while null or any other value maps to privacy_policy.html.
        boolean isAgreement = LegalDocumentActivity.DOCUMENT_AGREEMENT.equals(document);
        String title = isAgreement ? "用户协议" : "隐私政策";
        String fileName = isAgreement ? "user_agreement.html" : "privacy_policy.html";
        onlineUrl = "https://docs.example/legal/" + fileName;
        assetUrl = "file:///android_asset/legal/" + fileName;

        TextView titleView = view.findViewById(R.id.tv_legal_title);
        titleView.setText(title);
        view.findViewById(R.id.btn_legal_back).setOnClickListener(v -> onBackClick(v));

        webView = view.findViewById(R.id.web_legal_content);
        webView.setBackgroundColor(Color.WHITE);
        WebSettings settings = webView.getSettings();
        // 收紧 WebView 攻击面：法律页是静态文本，不需要 JS / DOM 存储。
        settings.setJavaScriptEnabled(false);
        settings.setDomStorageEnabled(false);
        settings.setDatabaseEnabled(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccess(true);          // 仅用于离线降级到本地 assets 全文
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        // 在线页为 https；若被劫持/降级而混入 http 子资源，拒绝混合内容。
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setTextZoom(100); // 固定基准字号
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView v, String url) {
                // Only an http(s) URL marks success, so finishing the asset page never sets
                // loaded. Any finished page still cancels the timeout.
                if (url != null && url.startsWith("http")) loaded = true; // 在线全文已成功
                cancelTimeout();
            }

            @Override
            public void onReceivedError(WebView v, WebResourceRequest request, WebResourceError error) {
                // Subresource failures are ignored, and only a failed main-frame load replaces the
                // page with the local copy.
                if (request != null && request.isForMainFrame()) fallBackToAsset(); // 网络失败降级
            }

            @Override
            public void onReceivedHttpError(WebView v, WebResourceRequest request, WebResourceResponse error) {
                if (request != null && request.isForMainFrame()) fallBackToAsset(); // 404/5xx 同样降级
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest request) {
                Uri uri = request.getUrl();
                // Returning false lets the WebView itself load the app's own legal pages, so links
                // between the two documents and the asset copy stay inside the view.
                if (isOwnDocument(uri)) return false;
                openExternal(uri);   // 外链交给系统浏览器，不在法律页内置浏览
                return true;
            }
        });
        loadOnlineThenFallback();
    }

    /** 本应用法律页或其本地素材：允许加载。 */
    private boolean isOwnDocument(Uri uri) {
        if (uri == null) return false;
        String s = uri.toString();
        // A plain prefix check: any URL under the online legal path counts as the app's own,
        // whatever file it names.
        if (s.startsWith("https://docs.example/legal/")) return true; // 在线全文（含协议/政策互链）
        return "file".equalsIgnoreCase(uri.getScheme())
                && s.startsWith("file:///android_asset/legal/");   // 本地降级素材
    }

    private void loadOnlineThenFallback() {
        webView.loadUrl(onlineUrl);
        // The runnable checks loaded again when it fires, so a page that finished just before the
        // deadline is kept.
        timeout = () -> { if (!loaded) fallBackToAsset(); }; // 极端离线/超时 → 本地全文
        main.postDelayed(timeout, ONLINE_TIMEOUT_MS);
    }

    private void fallBackToAsset() {
        // Falls back at most once, and never after the view is gone or the fragment is detached.
        // For example, an HTTP 404 followed by the 6000 ms timeout loads the asset only on the
        // first of the two calls.
        if (fellBack || webView == null || !isAdded()) return;
        fellBack = true;
        cancelTimeout();
        // Stopping the online load before switching keeps its remaining callbacks from competing
        // with the asset page.
        webView.stopLoading();
        webView.loadUrl(assetUrl);
    }

    private void cancelTimeout() {
        if (timeout != null) { main.removeCallbacks(timeout); timeout = null; }
    }

    private void onBackClick(View view) { requireActivity().finish(); }

    /** Static forwarders for the runnable and listener classes outside this class. */
    public static void runTimeoutFallback(LegalDocumentFragment fragment) {
        // Uses the same check as the inline timeout runnable: there is no fallback once the online
        // page has finished.
        if (!fragment.loaded) fragment.fallBackToAsset();
    }

    public static void closeOnBackClick(LegalDocumentFragment fragment, View view) {
        fragment.onBackClick(view);
    }

    private void openExternal(Uri uri) {
        if (uri == null) return;
        try {
            // If no app handles ACTION_VIEW, the exception is dropped and the legal page stays as
            // it was.
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Exception ignored) {
            // 无可用浏览器时静默失败，避免崩溃
        }
    }
}
