package com.xiaomi.billingclient.api;

import java.util.List;

/**
 * Receives the answer of querySkuDetailsAsync.
 */
public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
