package com.xiaomi.billingclient.callback;

/**
 * The answer of AnalyticsTracker.login and logout.
 */
public interface LoginCallback {
    void onSuccess(String account);

    void onFailure();
}
