/*
 * Carries the inputs of one purchase launch, filled through Builder.
 * BillingClientImpl.launchBillingFlow reads the product id from skuDetails and passes it, with the
 * account id, profile id and webhook url, to the web bridge, the store or ProxyBillingActivity
 * extras, depending on mode and plugin version.
 */
package com.xiaomi.billingclient.api;

/**
 * What a purchase launch carries: the product, the host's obfuscated account and profile ids and
 * the webhook url.
 */
public class BillingFlowParams {
    private SkuDetails skuDetails;
    private String obfuscatedAccountId;
    private String obfuscatedProfileId;
    private String webHookUrl;

    public static Builder newBuilder() {
        return new Builder();
    }

    public SkuDetails getSkuDetails() {
        return skuDetails;
    }

    public String getObfuscatedAccountId() {
        return obfuscatedAccountId;
    }

    public String getObfuscatedProfileId() {
        return obfuscatedProfileId;
    }

    public String getWebHookUrl() {
        return webHookUrl;
    }

    /**
     * Setters write straight into one params object, and build() returns that same object, so a
     * setter called after build() still changes it.
     */
    public static final class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        private Builder() {
        }

        public Builder setSkuDetails(SkuDetails skuDetails) {
            params.skuDetails = skuDetails;
            return this;
        }

        public Builder setObfuscatedAccountId(String obfuscatedAccountId) {
            params.obfuscatedAccountId = obfuscatedAccountId;
            return this;
        }

        public Builder setObfuscatedProfileId(String obfuscatedProfileId) {
            params.obfuscatedProfileId = obfuscatedProfileId;
            return this;
        }

        public Builder setWebHookUrl(String webHookUrl) {
            params.webHookUrl = webHookUrl;
            return this;
        }

        public BillingFlowParams build() {
            return params;
        }
    }
}
