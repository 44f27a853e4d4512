package com.xiaomi.billingclient.callback;

/**
 * Tells the bridge page's caller whether the page loaded.
 */
public interface WebViewLoadListener {
    void onPageLoaded();

    void onLoadFailed();
}
