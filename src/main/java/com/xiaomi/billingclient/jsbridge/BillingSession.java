/*
 * Keeps one process-wide set of session strings (store package, package name, channel, user id) in
 * a lazily created singleton. Callers fill it through the setters, and other code reads the values
 * back; for example, the web bridge uses the package name to pick which cached orders to send.
 */
package com.xiaomi.billingclient.jsbridge;

public class BillingSession {

    private String storePackage;
    private String packageName;
    private String channel;
    private String userId;

    private static BillingSession instance;

    private BillingSession() {
    }

    public static BillingSession getInstance() {

        // The outer null check skips locking once the instance exists. The inner check stops two
        // threads that both saw null from each building an instance.
        if (instance == null) {
            synchronized (BillingSession.class) {
                if (instance == null) {
                    instance = new BillingSession();
                }
            }
        }
        return instance;
    }

    public String getStorePackage() {
        return storePackage;
    }

    public void setStorePackage(String storePackage) {
        this.storePackage = storePackage;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
