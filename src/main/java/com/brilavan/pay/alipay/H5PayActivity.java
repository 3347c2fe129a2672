/*
 * Shows an Alipay web checkout page in a full-screen WebView and reports its outcome to one
 * AliPayCallback. onCreate reads the page address and a callback id from the Intent, builds the
 * WebView and attaches PayWebViewClient, whose URL handler loads ordinary web addresses in place
 * and turns the h5pay return addresses into a result code and message before finishing. finish
 * then delivers that stored result to the callback at most once, so leaving with back before any
 * result arrives reports the default cancel.
 */
package com.brilavan.pay.alipay;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.lang.reflect.Method;

public class H5PayActivity extends Activity {

    // 1 = success, 2 = cancel, anything else = fail
    int resultCode = 2;
    /**
     * Paired with resultCode and reported by finish; the URL handler overwrites both before
     * finishing.
     */
    String resultMessage = "支付取消";
    AliPayCallback callback;
    /**
     * Guards finish so the callback runs once even when finish is called several times.
     */
    boolean finished = false;

    WebView webView;
    PayWebViewClient webClient;

    /**
     * Owned by the activity but shown and cleared by PayWebViewClient; null means no dialog
     * exists.
     */
    WaitngDialog waitDialog = null;

    @SuppressLint("SetJavaScriptEnabled")
    private WebView setupWebView(String url, String data) {
        WebView webView;

        int sdkVersion = Build.VERSION.SDK_INT;
        Context appContext = this.getApplicationContext();
        // Stores the data string as a cookie for the page address before the first load; onCreate
        // passes an empty string.
        if (!TextUtils.isEmpty(url)) {
            CookieSyncManager.createInstance(appContext).sync();
            CookieManager.getInstance().setCookie(url, data);
            CookieSyncManager.getInstance().sync();
        }
        LinearLayout webParent = new LinearLayout(appContext);
        LinearLayout.LayoutParams rootParam = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        webParent.setOrientation(LinearLayout.VERTICAL);
        this.setContentView(webParent, rootParam);

        webView = new WebView(appContext);
        LinearLayout.LayoutParams cParam = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
        webView.setVisibility(View.VISIBLE);
        webParent.addView(webView, cParam);

        WebSettings webSettings = webView.getSettings();
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSavePassword(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Raises the minimum font size by 8 over the WebView's default.
        webSettings.setMinimumFontSize(webSettings.getMinimumFontSize() + 8);
        webSettings.setAllowFileAccess(false);
        webSettings.setTextSize(WebSettings.TextSize.NORMAL);

        webView.setVerticalScrollbarOverlay(true);

        // When the direct call throws, the same setter is tried through reflection, and a second
        // failure is ignored so setup carries on.
        if (sdkVersion >= Build.VERSION_CODES.ECLAIR_MR1) {
            try {
                webSettings.setDomStorageEnabled(true);
            } catch (Throwable e) {
                Class<?> wclazz = webSettings.getClass();
                try {
                    Method mDomstorage = wclazz.getMethod("setDomStorageEnabled", Boolean.TYPE);
                    if (mDomstorage != null) {
                        mDomstorage.invoke(webSettings, true);
                    }
                } catch (Throwable e2) {
                }
            }
        }

        if (sdkVersion >= Build.VERSION_CODES.HONEYCOMB) {
            try {
                // Drops three JavaScript bridge names; as with DOM storage, a reflective retry
                // covers a throwing direct call.
                webView.removeJavascriptInterface("searchBoxJavaBridge_");
                webView.removeJavascriptInterface("accessibility");
                webView.removeJavascriptInterface("accessibilityTraversal");
            } catch (Throwable e) {
                Class<?> clazz = webView.getClass();
                try {
                    Method mRemoveJS = clazz.getMethod("removeJavascriptInterface", String.class);
                    if (mRemoveJS != null) {
                        mRemoveJS.invoke(webView, "searchBoxJavaBridge_");
                        mRemoveJS.invoke(webView, "accessibility");
                        mRemoveJS.invoke(webView, "accessibilityTraversal");
                    }
                } catch (Throwable e2) {
                }
            }
        }

        //cache mode
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        }

        webView.loadUrl(url);

        return webView;
    }

    private class PayWebViewClient extends WebViewClient {

        /**
         * host and hostActivity both point at the enclosing activity; host gives access to its
         * result fields and dialog.
         */
        H5PayActivity host = H5PayActivity.this;
        boolean pageError = false;
        Activity hostActivity = null;
        /**
         * Bound to the main looper so the dialog timeout runs on the UI thread.
         */
        Handler handler = null;

        PayWebViewClient() {
            host = H5PayActivity.this;
            hostActivity = H5PayActivity.this;
            handler = new Handler(hostActivity.getMainLooper());
        }

        private void dismissWaitDialog() {
            if (host.waitDialog != null) {
                host.waitDialog.dismiss();
            }
            host.waitDialog = null;
        }


        private void finishHostActivity() {
            hostActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hostActivity.finish();
                }
            });
        }

        private boolean handleUrl(WebView view, Uri uri) {
            String url = uri.toString();
            if (TextUtils.isEmpty(url)) {
                return true;
            }
            // Web addresses load in this same WebView; any other scheme is never handed to the
            // WebView, and only the two h5pay prefixes change state.
            if (url.startsWith("http") || url.startsWith("https")) {
                view.loadUrl(url);
            } else {
                if (url.startsWith("h5pay://h5quit")) {
                    host.resultCode = 2;
                    host.resultMessage = "支付退出";
                    finishHostActivity();
                }
                if (url.startsWith("h5pay://h5payresult")) {
                    String isSuccess = uri.getQueryParameter("is_success");
                    if ("T".equals(isSuccess)) {
                        host.resultCode = 1;
                        host.resultMessage = "支付成功";
                    } else {
                        host.resultCode = 0;
                        host.resultMessage = "支付失败";
                    }
                    finishHostActivity();
                }
            }
            // Returning true in every case means the WebView itself never follows the address.
            return true;
        }

        private void showWaitDialog() {
            if (host.waitDialog == null) {
                host.waitDialog = new WaitngDialog(hostActivity);
            }
            if (!host.waitDialog.isShowing()) {
                host.waitDialog.show();
            }
        }

        /**
         * Hides the wait dialog after 3000 ms even if the page is still loading; onPageFinished
         * cancels it when loading ends first.
         */
        Runnable timeoutTask = new Runnable() {
            @Override
            public void run() {
                dismissWaitDialog();
            }
        };

        @Override
        public void onPageFinished(WebView view, String url) {
            dismissWaitDialog();
            handler.removeCallbacks(timeoutTask);
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            showWaitDialog();
            // Each page start queues another timeout; the removal in onPageFinished clears every
            // queued copy.
            handler.postDelayed(timeoutTask, 3000);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Set on any load error and never cleared; onBackPressed reads it.
            pageError = true;
            super.onReceivedError(view, request, error);
        }

        /**
         * Older WebView entry point; the request-based override below serves Android N and later,
         * and both share handleUrl.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = Uri.parse(url);
            return handleUrl(view, uri);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            return handleUrl(view, uri);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // reject pages whose certificate fails validation
            handler.cancel();
        }
    }

    @Override
    public void finish() {
        // Closes the activity first and then reports; when onCreate found no callback for the id,
        // nothing is reported.
        super.finish();
        // Synchronised so two threads calling finish cannot both pass the finished check.
        synchronized (this) {
            if (!finished && callback != null) {
                finished = true;
                switch (resultCode) {
                    case 1:
                        callback.onPaySuccess(resultMessage);
                        break;
                    case 0:
                        callback.onPayFail(resultMessage);
                        break;
                    case 2:
                        callback.onPayCancel(resultMessage);
                        break;
                    default:
                        callback.onPayFail(resultMessage);
                        break;
                }

            }
        }
    }

    @Override
    public void onBackPressed() {
        // With no page history left, back finishes and reports whatever result is stored, which is
        // the cancel default unless the page already returned.
        if (webView.canGoBack()) {
            if (webClient.pageError) {
                webView.goBack();
            }
        } else {
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle;
        // A missing or unreadable Intent finishes at once; with no callback read yet, nothing is
        // reported.
        try {
            Intent intent = getIntent();
            bundle = intent.getExtras();
        } catch (Exception e) {
            finish();
            return;
        }
        if (bundle == null) {
            finish();
            return;
        }
        String url;
        try {
            url = bundle.getString("url");
            int param = bundle.getInt("paramId");
            // The callback is taken from H5PayParam's static map and its entry removed, so each id
            // is used once.
            callback = H5PayParam.getAliPayCallbackParam(param);
            H5PayParam.removeParam(param);
        } catch (Exception e) {
            finish();
            return;
        }
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // Called before setupWebView sets the content view, as requestWindowFeature must precede
        // setContentView.
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        webView = setupWebView(url, "");
        // The client is attached after loadUrl has been issued inside setupWebView.
        webClient = new PayWebViewClient();
        webView.setWebViewClient(webClient);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            // Removes child views before destroy, and a throwing destroy is ignored so teardown
            // completes.
            webView.removeAllViews();
            try {
                webView.destroy();
            } catch (Throwable e) {
            }
            webView = null;
        }
    }

}
