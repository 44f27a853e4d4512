package com.xiaomi.billingclient;

import com.xiaomi.billingclient.BillingResultCallback;

// The store app's billing service, bound through the BIND_SERVICE action.
interface BillingManager {
    int getPluginVersion(int sdkVersionCode);

    void queryProducts(String skuType, in List<String> skuList, BillingResultCallback callback);

    void queryPurchase(String skuType, BillingResultCallback callback);

    void acknowledgePurchase(String purchaseToken, BillingResultCallback callback);

    void consumePurchase(String purchaseToken, BillingResultCallback callback);

    void setWebhookUrl(String webhookUrl);

    void purchaseWithPayload(String sku, String obfuscatedAccountId, String obfuscatedProfileId, BillingResultCallback callback);

    void setScreenOrientation(int screenOrientation);

    void login(BillingResultCallback callback);

    void logout(BillingResultCallback callback);

    void sendRequest(String path, String body, BillingResultCallback callback);

    void sendEvent(String eventName, String json);
}
