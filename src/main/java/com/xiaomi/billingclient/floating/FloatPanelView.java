/*
 * Shows the panel's web page in an SdkWebView with a close button over its top end. The page calls
 * the four PanelBridge methods through JS_NAME, and each one hands its argument to the matching
 * FloatViewManager method. release() removes the web view from the panel and destroys it.
 */
package com.xiaomi.billingclient.floating;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.xiaomi.billingclient.R;
import com.xiaomi.billingclient.floatview.FloatViewManager;
import com.xiaomi.billingclient.util.DeviceUtils;
import com.xiaomi.billingclient.web.SdkWebView;

/**
 * The panel: its web page and a close button. The page reaches FloatViewManager through the
 * JavaScript interface JS_NAME; each call runs on the view's thread.
 */
public class FloatPanelView extends FrameLayout {

    /**
     * The name the page's JavaScript uses to reach PanelBridge.
     */
    public static final String JS_NAME = "iapFloat";

    private final SdkWebView webView;
    private final ImageView closeView;

    public FloatPanelView(Context context) {
        super(context);
        webView = new SdkWebView(context, null);
        // The interface is registered before any url is loaded, because a WebView exposes an added
        // interface only to pages loaded after the call.
        webView.addJavascriptInterface(new PanelBridge(), JS_NAME);
        addView(webView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        closeView = new ImageView(context);
        closeView.setImageResource(R.drawable.iap_float_close);
        int closeSize = DeviceUtils.dpToPx(32f);
        addView(closeView, new LayoutParams(closeSize, closeSize, Gravity.TOP | Gravity.END));
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    public void reload() {
        webView.reload();
    }

    public void release() {
        removeView(webView);
        webView.destroy();
    }

    public void setOnCloseClickListener(OnClickListener listener) {
        closeView.setOnClickListener(listener);
    }

    /**
     * JavascriptInterface methods run on a WebView background thread, not the main thread, so each
     * method posts its work to this view's UI thread before touching FloatViewManager.
     */
    private class PanelBridge {
        @JavascriptInterface
        public void openOrdersList(String userId) {
            post(() -> FloatViewManager.getInstance().openOrdersList(userId));
        }

        @JavascriptInterface
        public void openPayMethods(String userId) {
            post(() -> FloatViewManager.getInstance().openPayMethods(userId));
        }

        @JavascriptInterface
        public void openWebPage(String url) {
            post(() -> FloatViewManager.getInstance().openWebPage(url));
        }

        @JavascriptInterface
        public void dispatchPopUpEvent(String url) {
            post(() -> FloatViewManager.getInstance().dispatchPopUpEvent(url));
        }
    }
}
