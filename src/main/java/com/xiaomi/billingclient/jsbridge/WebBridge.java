/*
 * Sends billing requests to a web page hosted in a WebView. Each public request builds its
 * argument, then posts to the main thread. There, callH5 creates a fresh BaseWebView, loads
 * ApiConstants.MESSAGE_URL, and only after the page loads registers the PurchaseCallback and runs
 * a javascript: call to a window function. A page load failure goes to the callback's onError.
 * queryPurchases also prunes the cached "unknown_orders" list in preferences before contacting the
 * page.
 */
package com.xiaomi.billingclient.jsbridge;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.xiaomi.billingclient.config.ApiConstants;
import com.xiaomi.billingclient.api.BillingClient.BillingResponseCode;
import com.xiaomi.billingclient.callback.PurchaseCallback;
import com.xiaomi.billingclient.callback.WebViewLoadListener;
import com.xiaomi.billingclient.util.PrefsUtils;
import com.xiaomi.billingclient.util.SystemUtils;
import com.xiaomi.billingclient.web.BaseWebView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebBridge {

    private static final String TAG = "a";
    /**
     * Bound to the main looper, so the WebView work runs on the main thread wherever these methods
     * are called from.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private WebBridge() {
    }

    public static void acknowledgePurchase(final Context context, final String purchaseToken, final PurchaseCallback purchaseCallback) {
        SystemUtils.logDebug(TAG, "acknowledgePurchaseH5");
        // JSONObject.quote wraps and escapes the token as a JavaScript string literal, so token
        // abc becomes window.acknowledgePurchase("abc").
        mainHandler.post(() -> callH5(
            context,
            "javascript:window.acknowledgePurchase(" + JSONObject.quote(purchaseToken) + ")",
            purchaseCallback)
        );

    }

    public static void consumePurchase(final Context context, final String purchaseToken, final PurchaseCallback purchaseCallback) {
        SystemUtils.logDebug(TAG, "consumePurchaseH5");
        mainHandler.post(() -> callH5(
            context,
            "javascript:window.consumePurchase(" + JSONObject.quote(purchaseToken) + ")",
            purchaseCallback)
        );
    }

    // Loads the bridge page first and runs the script once the page is ready.
    private static void callH5(Context context, String script, final PurchaseCallback purchaseCallback) {
        // A new view is created for every request; nothing here reuses it.
        final BaseWebView baseWebView = new BaseWebView(context);
        baseWebView.setWebViewLoadListener(new WebViewLoadListener() {
            @Override
            public void onPageLoaded() {
                // The callback is attached before the script runs, so results the page sends back
                // have a target.
                mainHandler.post(() -> {
                    baseWebView.setH5ToCallBack(purchaseCallback);
                    baseWebView.loadUrl(script);
                });
            }

            @Override
            public void onLoadFailed() {
                // The script is never run in this case; the caller only sees this error.
                purchaseCallback.onError(BillingResponseCode.ERROR, "request error,please check the network");
            }
        });
        baseWebView.loadUrl(ApiConstants.MESSAGE_URL);
    }

    public static void launchBillingFlow(final Activity activity, final String sku, final String obfuscatedAccountId, final String obfuscatedProfileId, String webhook, final PurchaseCallback purchaseCallback) {
        SystemUtils.logDebug(TAG, "launchBillingFlowH5");
        // Under org.json, putting a null value removes the key, so a null argument is left out of
        // the object.
        JSONObject params = new JSONObject();
        try {
            params.put("sku", sku);
            params.put("obfuscatedAccountId", obfuscatedAccountId);
            params.put("obfuscatedProfileId", obfuscatedProfileId);
            params.put("webhook", webhook);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mainHandler.post(() -> callH5(
            activity,
            "javascript:window.launchBillingFlow(" + JSONObject.quote(params.toString()) + ")",
            purchaseCallback)
        );
    }

    public static void querySkuDetails(final Context context, final String skuType, final List<String> skuList, final PurchaseCallback purchaseCallback) {
        SystemUtils.logDebug(TAG, "querySkuDetailsH5");
        final JSONObject params = new JSONObject();
        try {
            params.put("skuType", skuType);
            JSONArray skuArray = new JSONArray();
            // Each SKU id is wrapped as an object; for example, ["a","b"] becomes
            // [{"id":"a"},{"id":"b"}].
            for (int i = 0; i < skuList.size(); i++) {
                skuArray.put(new JSONObject().put("id", skuList.get(i)));
            }
            params.put("skuList", skuArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mainHandler.post(() -> callH5(
            context,
            "javascript:window.querySkuList(" + JSONObject.quote(params.toString()) + ")",
            purchaseCallback)
        );
    }

    public static void queryPurchases(final Context context, String skuType, final PurchaseCallback purchaseCallback) {
        SystemUtils.logDebug(TAG, "queryPurchasesH5");
        String purchasesStr;
        final JSONObject resultObj = new JSONObject();
        try {
            resultObj.put("skuType", skuType);
            purchasesStr = PrefsUtils.getString(context, "unknown_orders");
            // With no cached orders, the callback succeeds at once and no page is loaded.
            if (SystemUtils.anyEmpty(purchasesStr) || TextUtils.equals(purchasesStr, "[]")) {
                purchaseCallback.onSuccess("{purchases:[]}");
                return;
            }
            JSONArray cachedOrders = new JSONArray(purchasesStr);
            JSONArray array = new JSONArray();
            // Drop expired cached orders and collect the ids of this package's orders
            for (int i = 0, size = cachedOrders.length(); i < size; i++) {
                JSONObject object = cachedOrders.optJSONObject(i);
                long orderTime = object.optLong("orderTime");
                String pkg = object.optString("pkg");
                // Expired entries are removed in place. Decrementing i and size makes the next
                // pass re-read the element that shifted into slot i. For example, with size 3,
                // removing index 0 leaves i at 0 for the former index 1.
                if (SystemUtils.isExpired(orderTime)) {
                    cachedOrders.remove(i);
                    size--;
                    i--;
                } else if (TextUtils.equals(pkg, BillingSession.getInstance().getPackageName())) {
                    JSONObject js = new JSONObject();
                    js.put("id", object.optString("orderId"));
                    array.put(js);
                }
            }
            // The pruned list is saved before the page is called, so expired orders are dropped
            // even if the request later fails.
            PrefsUtils.putString(context, "unknown_orders", cachedOrders.toString());
            resultObj.put("orderList", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mainHandler.post(() -> callH5(
            context,
            "javascript:window.queryPurchases(" + JSONObject.quote(resultObj.toString()) + ")",
            purchaseCallback)
        );
    }

    /**
     * Loads the bridge page with no listener, which warms it up ahead of later requests.
     */
    public static void preloadPage(Context context) {
        new BaseWebView(context).loadUrl(ApiConstants.MESSAGE_URL);
    }
}
