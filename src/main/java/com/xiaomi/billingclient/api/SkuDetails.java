/*
 * Holds one catalogue product as a plain bean. BillingClientImpl.querySkuDetailsAsync hands a list
 * of these, built by JsonParser.parseSkuDetails, to the caller's listener, and a caller passes one
 * into BillingFlowParams to launch a purchase, where only getSku is read. Each setter stores its
 * value as given, and an unset field reads as null.
 */
package com.xiaomi.billingclient.api;

/**
 * One product of the store's catalogue, as a product query returns it.
 */
public class SkuDetails {
    private String title;
    /**
     * The product id that launchBillingFlow sends to the web bridge, the store or
     * ProxyBillingActivity; it must be set on any SkuDetails used in a launch, since the launch
     * reads it without a check.
     */
    private String sku;
    /**
     * All price fields, the micros amounts included, are kept as strings; nothing here parses or
     * checks them.
     */
    private String price;
    private String type;
    private String iconUrl;
    private String description;
    private String priceRegion;
    private String originalPrice;
    private String originalPriceAmountMicros;
    private String priceAmountMicros;
    private String priceCurrencyCode;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPriceRegion() {
        return priceRegion;
    }

    public void setPriceRegion(String priceRegion) {
        this.priceRegion = priceRegion;
    }

    public String getOriginalPrice() {
        return originalPrice;
    }

    public void setOriginalPrice(String originalPrice) {
        this.originalPrice = originalPrice;
    }

    public String getOriginalPriceAmountMicros() {
        return originalPriceAmountMicros;
    }

    public void setOriginalPriceAmountMicros(String originalPriceAmountMicros) {
        this.originalPriceAmountMicros = originalPriceAmountMicros;
    }

    public String getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public void setPriceAmountMicros(String priceAmountMicros) {
        this.priceAmountMicros = priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    public void setPriceCurrencyCode(String priceCurrencyCode) {
        this.priceCurrencyCode = priceCurrencyCode;
    }
}
