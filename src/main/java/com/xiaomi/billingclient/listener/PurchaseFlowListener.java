package com.xiaomi.billingclient.listener;

import com.xiaomi.billingclient.api.BillingResult;
import com.xiaomi.billingclient.api.Purchase;

import java.util.List;

/**
 * Follows one launch of the store's payment screen through ProxyBillingActivity.
 */
public interface PurchaseFlowListener {
    void onActivityCreated();

    void onLaunchStart();

    void onLaunchSuccess();

    void onLaunchFail();

    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
