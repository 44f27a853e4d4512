package com.xiaomi.billingclient.api;

import java.util.List;

/**
 * Receives the outcome of every purchase launch.
 */
public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
