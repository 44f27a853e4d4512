/*
 * Holds one purchase as a plain bean that the purchase listeners receive in lists, from a
 * purchases query or from a purchase launch. Nothing is checked: each setter stores its value as
 * given, and a field never set reads as null, 0 or false.
 */
package com.xiaomi.billingclient.api;

import java.util.List;

/**
 * One purchase as the store or the payment page reports it.
 */
public class Purchase {
    private String packageName;
    private String orderId;
    private String purchaseToken;
    /**
     * A plain int with no range check; the meaning of each value is not defined here.
     */
    private int purchaseState;
    private boolean acknowledged;
    /**
     * Kept as a string and never parsed here, so no time format is enforced.
     */
    private String purchaseTime;
    /**
     * Reads 0 until setQuantity is called.
     */
    private int quantity;
    private String signature;
    private String obfuscatedAccountId;
    private String obfuscatedProfileId;
    /**
     * setSkus stores the caller's list reference and getSkus returns that same reference, so
     * changes made through either side show in this object.
     */
    private List<String> skus;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public void setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public void setPurchaseState(int purchaseState) {
        this.purchaseState = purchaseState;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public void setAcknowledged(boolean acknowledged) {
        this.acknowledged = acknowledged;
    }

    public String getPurchaseTime() {
        return purchaseTime;
    }

    public void setPurchaseTime(String purchaseTime) {
        this.purchaseTime = purchaseTime;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getObfuscatedAccountId() {
        return obfuscatedAccountId;
    }

    public void setObfuscatedAccountId(String obfuscatedAccountId) {
        this.obfuscatedAccountId = obfuscatedAccountId;
    }

    public String getObfuscatedProfileId() {
        return obfuscatedProfileId;
    }

    public void setObfuscatedProfileId(String obfuscatedProfileId) {
        this.obfuscatedProfileId = obfuscatedProfileId;
    }

    public List<String> getSkus() {
        return skus;
    }

    public void setSkus(List<String> skus) {
        this.skus = skus;
    }
}
