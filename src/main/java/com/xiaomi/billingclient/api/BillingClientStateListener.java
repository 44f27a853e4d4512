package com.xiaomi.billingclient.api;

/**
 * Receives the result of startConnection and of every reconnect.
 */
public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);
}
