package com.xiaomi.billingclient;

import com.xiaomi.billingclient.BillingResultCallback;

// The store app's billing service, bound through the BIND_SERVICE action.
interface BillingManager {
    int getStatus(int sdkVersionCode);

    void queryProducts(String skuType, in List<String> skuList, BillingResultCallback callback);

    void queryPurchase(String skuType, BillingResultCallback callback);

    void queryProduct(String purchaseToken, BillingResultCallback callback);

    void queryOrder(String purchaseToken, BillingResultCallback callback);

    void consume(String webhookUrl);

    void purchaseWithPayload(String sku, String obfuscatedAccountId, String obfuscatedProfileId, BillingResultCallback callback);

    void setRetryCount(int screenOrientation);

    void registerCallback(BillingResultCallback callback);

    void unregisterCallback(BillingResultCallback callback);

    void purchase(String path, String body, BillingResultCallback callback);

    void setAccount(String eventName, String json);
}
