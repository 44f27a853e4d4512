package com.xiaomi.billingclient;

// The store's answer to one BillingManager call.
interface BillingResultCallback {
    void onSuccess(String message);

    void onError(int code, String message);
}
