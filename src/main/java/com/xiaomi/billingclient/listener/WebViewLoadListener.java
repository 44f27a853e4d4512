package com.xiaomi.billingclient.listener;

/**
 * Tells a payment page's activity when a load starts and finishes.
 */
public interface WebViewLoadListener {
    void onLoadStarted();

    void onLoadFinished();
}
