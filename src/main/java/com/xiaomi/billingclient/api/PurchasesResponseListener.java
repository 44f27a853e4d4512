package com.xiaomi.billingclient.api;

import java.util.List;

/**
 * Receives the answer of queryPurchasesAsync.
 */
public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
