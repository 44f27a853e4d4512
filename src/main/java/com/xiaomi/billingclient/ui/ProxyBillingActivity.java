/*
 * Starts the store's payment activity for a result and turns its reply into a BillingResult for a
 * static PurchaseFlowListener. onCreate picks the intent action from the session's store package,
 * adds the package, payInfo and version extras plus every original extra, launches for result and
 * reports each launch stage to the callback. onActivityResult maps the "backFlag" reply to
 * USER_CANCELED, PAYMENT_UNKNOWN or OK, then finishes with normalExit set. onDestroy sends
 * PAYMENT_UNKNOWN when that flag is unset and clears the static callback, so each launch needs a
 * fresh setPurchaseCallback.
 */
package com.xiaomi.billingclient.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import com.xiaomi.billingclient.api.BillingClient.BillingResponseCode;
import com.xiaomi.billingclient.api.BillingResult;
import com.xiaomi.billingclient.api.Purchase;
import com.xiaomi.billingclient.jsbridge.BillingSession;
import com.xiaomi.billingclient.jsbridge.JsonParser;
import com.xiaomi.billingclient.listener.PurchaseFlowListener;
import com.xiaomi.billingclient.util.SystemUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ProxyBillingActivity extends Activity {

    private final String tag = ProxyBillingActivity.class.getSimpleName();
    /**
     * Set at the end of onActivityResult so onDestroy can skip its fallback report.
     */
    private boolean normalExit;
    private final int requestCode = 100;
    /**
     * Static and cleared in onDestroy, so it must be set before this activity starts.
     */
    private static PurchaseFlowListener purchaseCallback;

    public static void setPurchaseCallback(PurchaseFlowListener callback) {
        purchaseCallback = callback;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A different request code, a result code other than 200, or null data sends nothing here.
        // normalExit is still set below, so onDestroy sends nothing either.
        if (requestCode == this.requestCode) {
            if (resultCode == 200) {
                if (data != null) {
                    String flag = data.getStringExtra("backFlag");
                    SystemUtils.logDebug(tag, "flag = " + flag);
                    BillingResult.Builder builder = BillingResult.newBuilder();
                    List<Purchase> purchases = new ArrayList<>();
                    // A backFlag that is neither "cancel" nor "payment" leaves the builder
                    // untouched, but the callback is still called with an empty list.
                    if (TextUtils.equals(flag, "cancel")) {
                        builder.setDebugMessage("User pressed back or canceled a dialog");
                        builder.setResponseCode(BillingResponseCode.USER_CANCELED);

                    } else if (TextUtils.equals(flag, "payment")) {
                        String purchaseStr = data.getStringExtra("purchase");
                        // When SystemUtils.anyEmpty reports the purchase string empty, the result
                        // is PAYMENT_UNKNOWN with no purchases. Otherwise it is OK with the parsed
                        // purchases.
                        if (SystemUtils.anyEmpty(purchaseStr)) {
                            builder.setDebugMessage("Payment unknown");
                            builder.setResponseCode(BillingResponseCode.PAYMENT_UNKNOWN);
                        } else {
                            builder.setDebugMessage("Payment success");
                            builder.setResponseCode(BillingResponseCode.OK);
                            JsonParser.addPurchase(purchases, purchaseStr);
                        }
                    }

                    if (purchaseCallback != null) {
                        purchaseCallback.onPurchasesUpdated(builder.build(), purchases);
                    }
                }
            }
        }
        // Runs for every reply, handled or not, so the activity always closes once the payment
        // activity returns.
        SystemClock.sleep(100);
        normalExit = true;
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation no callback hooks run. onDestroy then sees normalExit false and reports
        // PAYMENT_UNKNOWN if a callback is set.
        if (savedInstanceState != null) {
            // 重建时直接结束，不再重复发起支付
            finish();
            return;
        }
        SystemUtils.logDebug(tag, "onCreate");
        if (purchaseCallback != null) {
            purchaseCallback.onActivityCreated();
        }
        SystemUtils.setTransparentStatusBar(this);
        Intent intent = getIntent();
        if (intent != null) {
            try{
                if (purchaseCallback != null) {
                    purchaseCallback.onLaunchStart();
                }
                // use action to start payment according to package name which init bind.
                Intent paymentIntent = new Intent();
                // The action is set first. The extras below are then layered, so the original
                // intent's extras, copied last, replace any same-named values such as "flag" or
                // "sdkVersionCode".
                resolveAction(paymentIntent);
                paymentIntent.putExtra("flag", "developer");
                paymentIntent.putExtra("packageName",intent.getStringExtra("packageName"));
                paymentIntent.putExtra("payInfo", intent.getStringExtra("payInfo"));
                paymentIntent.putExtra("sdkVersionCode", 109);
                paymentIntent.putExtras(intent.getExtras());
                // If no activity handles the resolved action, this throws and the catch reports
                // onLaunchFail instead of onLaunchSuccess.
                startActivityForResult(paymentIntent, requestCode);
                if (purchaseCallback != null) {
                    purchaseCallback.onLaunchSuccess();
                }
            }catch (Exception e){
                SystemUtils.logDebug(tag,"start launch fail = " + e.getMessage());
                if (purchaseCallback != null) {
                    purchaseCallback.onLaunchFail();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        SystemUtils.logDebug(tag, "onDestroy" + ".mNormalExit == " + normalExit);
        if (!normalExit) {
            if (purchaseCallback != null) {
                BillingResult.Builder builder = BillingResult.newBuilder();
                builder.setDebugMessage("Payment unknown");
                builder.setResponseCode(BillingResponseCode.PAYMENT_UNKNOWN);
                purchaseCallback.onPurchasesUpdated(builder.build(), Collections.emptyList());
            }
        }
        // Cleared after the fallback report, so a callback gets at most one update from this
        // instance.
        purchaseCallback = null;
        super.onDestroy();
    }

    /**
     * An empty store package falls back to the default one. For the default package the primary
     * payment action is tried and swapped for the reserve action when nothing can handle it. The
     * alternate store package gets its own action, and any other package leaves the intent with no
     * action.
     */
    private void resolveAction(Intent intent) {

        // The session's store package picks the action; when empty, com.xiaomi.mipicks is
        // assumed.
        String packageName = BillingSession.getInstance().getStorePackage();
        if (SystemUtils.anyEmpty(packageName)) {
            SystemUtils.logDebug(tag, "bindType is empty, use default getApps");
            packageName = "com.xiaomi.mipicks";
        }

        if (TextUtils.equals(packageName, "com.xiaomi.mipicks")) {
            intent.setAction("com.xiaomi.global.payment.PAYMENT");
            if (!SystemUtils.canHandleIntent(this, intent)) {
                SystemUtils.logDebug(tag, "use reserve");
                intent.setAction("android.intent.action.PAYMENT");
            }
        } else if (TextUtils.equals(packageName, "com.xiaomi.discover")) {
            SystemUtils.logDebug(tag, "use discover action start");
            intent.setAction("com.xiaomi.global.payment.PAYMENT_DISCOVER");
        }
    }

}
