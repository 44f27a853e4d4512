/*
 * Hosts a JavaScript-enabled page that reports back to native code. Page finish and main-frame
 * load errors go to the load listener. Each string the page passes to onResult is parsed by
 * JsonParser into a success or an error on the current purchase callback.
 */
package com.xiaomi.billingclient.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.xiaomi.billingclient.api.BillingClient.BillingResponseCode;
import com.xiaomi.billingclient.callback.PurchaseCallback;
import com.xiaomi.billingclient.callback.WebViewLoadListener;
import com.xiaomi.billingclient.jsbridge.JsonParser;

import org.json.JSONException;

/**
 * The bridge page's WebView. WebBridge loads the page, waits for onPageLoaded, then calls a window
 * function; the page answers through the JavaScript interface JS_NAME, and the answer reaches the
 * callback set with setH5ToCallBack.
 */
@SuppressLint("SetJavaScriptEnabled")
public class BaseWebView extends WebView {

    /**
     * The name under which the page finds the interface: window.iapBridge.onResult(text).
     */
    public static final String JS_NAME = "iapBridge";

    /**
     * Both listeners may be null. Every use checks first, so events that arrive before a setter is
     * called are dropped.
     */
    private WebViewLoadListener loadListener;
    private PurchaseCallback h5ToCallBack;

    public BaseWebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        // The interface is registered in the constructor, before any page is loaded, so it already
        // exists when the first page's script runs.
        addJavascriptInterface(new PageAnswer(), JS_NAME);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (loadListener != null) {
                    loadListener.onPageLoaded();
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only main-frame failures count. A failing subresource, such as an image, does
                // not report onLoadFailed.
                if (request.isForMainFrame() && loadListener != null) {
                    loadListener.onLoadFailed();
                }
            }
        });
    }

    public void setWebViewLoadListener(WebViewLoadListener listener) {
        loadListener = listener;
    }

    public void setH5ToCallBack(PurchaseCallback callback) {
        h5ToCallBack = callback;
    }

    private class PageAnswer {
        @JavascriptInterface
        public void onResult(String response) {
            // The field is read once into a local because @JavascriptInterface methods run on a
            // binding thread, not the UI thread, and the field can be replaced between the check
            // and the use.
            PurchaseCallback callback = h5ToCallBack;
            if (callback == null) {
                return;
            }
            try {
                JsonParser.handleResponse(response, callback);
            } catch (JSONException e) {
                // Unparsable text still answers the callback, so a non-null callback always hears
                // back, even when the page's reply is not JSON.
                callback.onError(BillingResponseCode.ERROR, "response data format illegal");
            }
        }
    }
}
