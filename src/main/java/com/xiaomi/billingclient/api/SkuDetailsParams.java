/*
 * Holds the sku type and product ids of one product query; querySkuDetailsAsync passes both
 * unchanged to the web bridge or the store.
 */
package com.xiaomi.billingclient.api;

import java.util.List;

/**
 * What a product query asks for: the sku type and the product ids.
 */
public class SkuDetailsParams {
    private String skuType;
    private List<String> skuList;

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getSkuType() {
        return skuType;
    }

    public List<String> getSkuList() {
        return skuList;
    }

    public static final class Builder {
        private String skuType;
        private List<String> skuList;

        private Builder() {
        }

        public Builder setType(@BillingClient.SkuType String skuType) {
            this.skuType = skuType;
            return this;
        }

        public Builder setSkusList(List<String> skuList) {
            this.skuList = skuList;
            return this;
        }

        /**
         * Each build() makes a new object from the values set so far, so later setter calls leave
         * it unchanged; the list itself is shared, not copied.
         */
        public SkuDetailsParams build() {
            SkuDetailsParams params = new SkuDetailsParams();
            params.skuType = skuType;
            params.skuList = skuList;
            return params;
        }
    }
}
