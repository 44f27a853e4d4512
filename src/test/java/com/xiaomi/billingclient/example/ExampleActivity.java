/*
 * Builds a BillingClient in onCreate whose listener prints purchase updates, turns on the float
 * view and starts the connection. Each later step runs inside the previous callback, so products
 * are queried only after setup finishes, and a purchase is launched only once the details arrive.
 */
package com.xiaomi.billingclient.example;

import android.app.Activity;
import android.os.Bundle;

import com.xiaomi.billingclient.api.BillingClient;
import com.xiaomi.billingclient.api.BillingFlowParams;
import com.xiaomi.billingclient.api.BillingResult;
import com.xiaomi.billingclient.api.SkuDetailsParams;

import java.util.List;

/** A host Activity: builds a client, shows the float view, connects, queries products and buys the first. */
public class ExampleActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BillingClient client = BillingClient.newBuilder(this)
                .setListener((result, purchases) -> print("purchases updated", result,
                        purchases.stream().map(p -> p.getOrderId() + " " + p.getSkus()).toList()))
                .build();
        client.enableFloatView(this);
        client.startConnection(setup -> {
            print("setup finished", setup, "ready=" + client.isReady());
            SkuDetailsParams params = SkuDetailsParams.newBuilder().setType(BillingClient.SkuType.INAPP)
                    .setSkusList(List.of("gold_coins")).build();
            client.querySkuDetailsAsync(params, (result, skus) -> {
                print("sku details", result, skus.stream().map(s -> s.getTitle() + " " + s.getPrice()).toList());
                // With an empty details list no billing flow starts, and only the details line is
                // printed.
                if (!skus.isEmpty()) {
                    // Only the immediate result of launchBillingFlow is printed here; the payment
                    // outcome comes later through the listener set on the builder.
                    print("launch billing flow", client.launchBillingFlow(this,
                            BillingFlowParams.newBuilder().setSkuDetails(skus.get(0)).build()), "");
                }
            });
        });
    }

    private static void print(String what, BillingResult result, Object data) {
        System.out.println(what + ": code " + result.getResponseCode() + " (" + result.getDebugMessage() + ") " + data);
    }
}
