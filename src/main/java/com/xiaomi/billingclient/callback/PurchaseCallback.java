package com.xiaomi.billingclient.callback;

/**
 * The answer of one web-mode call: the page's data on success, a code and message otherwise.
 */
public interface PurchaseCallback {
    void onSuccess(String message);

    void onError(int code, String message);
}
