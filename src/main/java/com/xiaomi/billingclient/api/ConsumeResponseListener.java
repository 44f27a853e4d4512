package com.xiaomi.billingclient.api;

/**
 * Receives the answer of consumeAsync: the token on success, "" on failure.
 */
public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
