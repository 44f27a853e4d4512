/*
 * Hosts the payment web pages. It enables JavaScript and DOM storage and routes navigation through
 * UrlOverrideClient, telling an optional load listener when a page starts and finishes. It also
 * exposes a bridge whose methods forward to whichever activity owns the view. Calls for the
 * payment activity run directly on the JavaScript binding thread, while the two calls for the
 * extra-page activity are posted to the view's thread.
 */
package com.xiaomi.billingclient.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.xiaomi.billingclient.listener.WebViewLoadListener;
import com.xiaomi.billingclient.ui.ClientExtraWebActivity;
import com.xiaomi.billingclient.ui.ClientPaymentWebActivity;
import com.xiaomi.billingclient.webclient.UrlOverrideClient;

/**
 * The payment pages' WebView. Links go through UrlOverrideClient; the page reaches the activity
 * that hosts the view through the JavaScript interface JS_NAME, whose calls run on the view's
 * thread.
 */
@SuppressLint("SetJavaScriptEnabled")
public class SdkWebView extends WebView {

    public static final String JS_NAME = "iapPayment";

    /**
     * Null until setWebViewLoadListener is called. The client checks it on each event, so page
     * events before that are ignored.
     */
    private WebViewLoadListener loadListener;

    public SdkWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        addJavascriptInterface(new PageBridge(), JS_NAME);
        // Neither override calls super, so UrlOverrideClient's own versions of these two callbacks
        // do not run; only the listener hears of page start and finish. The rest of
        // UrlOverrideClient, including its URL handling, stays in effect.
        setWebViewClient(new UrlOverrideClient(context, this) {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (loadListener != null) {
                    loadListener.onLoadStarted();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (loadListener != null) {
                    loadListener.onLoadFinished();
                }
            }
        });
    }

    public void setWebViewLoadListener(WebViewLoadListener listener) {
        loadListener = listener;
    }

    /**
     * Each call is handed to the hosting activity when it is of the page's kind; otherwise it is
     * dropped.
     */
    private class PageBridge {
        /**
         * getContext() is the context passed to the constructor. If the view is built with any
         * other context, such as a wrapper or a different activity, instanceof fails and the call
         * is silently ignored.
         */
        private ClientPaymentWebActivity paymentActivity() {
            return getContext() instanceof ClientPaymentWebActivity ? (ClientPaymentWebActivity) getContext() : null;
        }

        private ClientExtraWebActivity extraActivity() {
            return getContext() instanceof ClientExtraWebActivity ? (ClientExtraWebActivity) getContext() : null;
        }

        /**
         * This method and the other three payment calls invoke the activity on the JavaScript
         * binding thread as is. Any UI work inside them happens off the main thread unless the
         * activity switches threads itself.
         */
        @JavascriptInterface
        public void finishPayment(String resultType, String purchase) {
            ClientPaymentWebActivity activity = paymentActivity();
            if (activity != null) {
                activity.finishPayment(resultType, purchase);
            }
        }

        @JavascriptInterface
        public void openExtraPage(String type, String url) {
            ClientPaymentWebActivity activity = paymentActivity();
            if (activity != null) {
                activity.openExtraPage(type, url);
            }
        }

        @JavascriptInterface
        public void setCancelable(boolean cancelable) {
            ClientPaymentWebActivity activity = paymentActivity();
            if (activity != null) {
                activity.setCancelable(cancelable);
            }
        }

        @JavascriptInterface
        public void userCancel() {
            ClientPaymentWebActivity activity = paymentActivity();
            if (activity != null) {
                activity.userCancel();
            }
        }

        @JavascriptInterface
        public void finishWithBindInfo(String bindInfo) {
            ClientExtraWebActivity activity = extraActivity();
            if (activity != null) {
                // post moves the call from the binding thread onto the view's message queue, so
                // the activity runs finishWithBindInfo on the UI thread. The captured bindInfo is
                // the value the page passed.
                post(() -> activity.finishWithBindInfo(bindInfo));
            }
        }

        @JavascriptInterface
        public void goBack() {
            ClientExtraWebActivity activity = extraActivity();
            if (activity != null) {
                // This is the same hand-off as finishWithBindInfo. The method reference binds to
                // the activity found now, not when the runnable runs.
                post(activity::goBack);
            }
        }
    }
}
