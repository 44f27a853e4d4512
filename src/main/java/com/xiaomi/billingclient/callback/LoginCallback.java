package com.xiaomi.billingclient.callback;

/**
 * The answer of BillingClientImpl.login and logout.
 */
public interface LoginCallback {
    void onSuccess(String account);

    void onFailure();
}
