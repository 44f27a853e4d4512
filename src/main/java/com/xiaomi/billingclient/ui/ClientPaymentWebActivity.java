/*
 * Hosts the web payment page and reports its outcome to a static PurchasesUpdatedListener.
 * onCreate loads the base URL and, once loading finishes, hands the "payInfo" extra to the page's
 * window.paymentInfo as an escaped string literal. The public methods openExtraPage,
 * setCancelable, userCancel and finishPayment steer the flow: openExtraPage starts
 * ClientExtraWebActivity for a result, and onActivityResult passes its replies back into the page
 * through javascript: calls. finishPayment maps a ResultFlag to a BillingResult, notifies the
 * listener, sets normalExit and finishes. onDestroy sends PAYMENT_UNKNOWN if the activity goes
 * away without that flag.
 */
package com.xiaomi.billingclient.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.xiaomi.billingclient.R;
import com.xiaomi.billingclient.api.BillingClient.BillingResponseCode;
import com.xiaomi.billingclient.api.BillingResult;
import com.xiaomi.billingclient.api.Purchase;
import com.xiaomi.billingclient.api.PurchasesUpdatedListener;
import com.xiaomi.billingclient.config.ApiConstants;
import com.xiaomi.billingclient.jsbridge.BillingSession;
import com.xiaomi.billingclient.jsbridge.JsonParser;
import com.xiaomi.billingclient.listener.WebViewLoadListener;
import com.xiaomi.billingclient.util.PrefsUtils;
import com.xiaomi.billingclient.util.SystemUtils;
import com.xiaomi.billingclient.web.SdkWebView;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientPaymentWebActivity extends Activity {

    private final String tag = ClientPaymentWebActivity.class.getSimpleName();
    /**
     * Set only in finishPayment just before finish(), so onDestroy can tell a reported exit from
     * any other teardown.
     */
    private boolean normalExit;
    private static final int REQUEST_CODE = 100;
    /**
     * Gates userCancel; while false, back on the first page does nothing.
     */
    private boolean cancelable = true;
    private SdkWebView webView;

    /**
     * Static, so it is shared by every instance and must be set through setPurchaseListener before
     * launch; while null, results are dropped.
     */
    private static PurchasesUpdatedListener purchaseListener;

    /**
     * 对H5使用的返回string类型定义.
     */

    @Retention(RetentionPolicy.SOURCE)
    public @interface ResultFlag {
        /**
         * Compared as strings with TextUtils.equals against values from the page and from
         * ClientExtraWebActivity's "type" extra.
         */
        String FLAG_UNKNOWN = "1";
        String FLAG_SUCCESS = "2";
        String FLAG_CANCEL = "3";
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if(keyCode == KeyEvent.KEYCODE_BACK){
            if(webView.canGoBack()){
                webView.goBack();
            }else {
                userCancel();
            }
            return false;
        }else {
            return super.onKeyDown(keyCode,event);
        }
    }

    private void loadPayInfo() {
        // 获取H5使用的支付信息
        Intent intent = getIntent();
        String info = intent.getStringExtra("payInfo");

        // With an empty payInfo no load listener is set and the page loads without paymentInfo
        // being called.
        if (!TextUtils.isEmpty(info)) {
            webView.setWebViewLoadListener(new WebViewLoadListener() {
                @Override
                public void onLoadStarted() {
                }

                @Override
                public void onLoadFinished() {
                    // Posted so the javascript: call runs from the web view's message queue after
                    // the load callback returns.
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadUrl("javascript:window.paymentInfo(" + toJsString(info) + ")");
                        }
                    });

                }
            });
        }
        webView.loadUrl(ApiConstants.BASE_URL);
    }

    /**
     * 将字符串编码为JavaScript字符串字面量
     */
    private static String toJsString(String value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length() + 2);
        sb.append('\'');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                sb.append(c);
            } else {
                sb.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
            }
        }
        sb.append('\'');
        return sb.toString();
    }

    public void userCancel() {
        SystemUtils.logDebug(tag, "userCancel" + "-cancelable = " + cancelable);
        if (cancelable) {
            finishPayment(ResultFlag.FLAG_CANCEL, "");
        }

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Matches the code used by openExtraPage.
        if (requestCode == REQUEST_CODE) {
            if (resultCode == 200) {
                // Code 200 comes from ClientExtraWebActivity.finishWithBindInfo; an empty bindInfo
                // is not sent to the page.
                String bindInfo = data.getStringExtra("bindInfo");
                if (!TextUtils.isEmpty(bindInfo)) {
                    webView.loadUrl("javascript:window.sendBindInfo(" + toJsString(bindInfo) + ")");
                }
            } else if (resultCode == 300) {
                // Code 300 comes from the extra page's dialog when its type was "1"; that type
                // goes back to window.backPaymentPage.
                String type = data.getStringExtra("type");
                SystemUtils.logDebug(tag, "type == " + type);
                webView.loadUrl("javascript:window.backPaymentPage(" + toJsString(type) + ")");
            }
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        setRequestedOrientation(ApiConstants.SCREEN_ORIENTATION);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SystemUtils.logDebug(tag, "onCreate");
        SystemUtils.setTransparentStatusBar(this);
        setContentView(R.layout.iap_activity_webview);
        webView = findViewById(R.id.web_view);
        loadPayInfo();
    }


    @Override
    public void onDestroy() {
        SystemUtils.logDebug(tag,"onDestroy" + ".h5.mNormalExit == " + normalExit);
        // Covers exits that skip finishPayment, such as teardown by the system, so the listener
        // still hears about the payment.
        if (!normalExit) {
            if (purchaseListener != null) {
                BillingResult.Builder builder = BillingResult.newBuilder();
                builder.setDebugMessage("Payment unknown");
                builder.setResponseCode(BillingResponseCode.PAYMENT_UNKNOWN);
                purchaseListener.onPurchasesUpdated(builder.build(), Collections.emptyList());
            }
        }
        super.onDestroy();
    }


    public void openExtraPage(String type, String url) {
        // Posted so the start happens from the web view's UI queue whatever thread calls this. The
        // shared REQUEST_CODE routes the reply to onActivityResult.
        webView.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(ClientPaymentWebActivity.this,ClientExtraWebActivity.class);
                intent.putExtra("type",type);
                intent.putExtra("url",url);
                startActivityForResult(intent,REQUEST_CODE);
            }
        });

    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public static void setPurchaseListener(PurchasesUpdatedListener purchaseListener) {
        ClientPaymentWebActivity.purchaseListener = purchaseListener;
    }

    /**
     * Adds the order of purchaseStr, when it has an orderId, to the unknown orders that
     * WebBridge.queryPurchases asks the page about.
     */
    private void cacheUnknownOrder(String purchaseStr) {
        // Only the first parsed purchase is used. If parsing yields nothing or its orderId is
        // empty, nothing is stored. Otherwise an entry {orderId, orderTime in ms, pkg} is appended
        // to the JSON array in prefs. Example: "[]" becomes [{"orderId":"A",...}]. The same
        // orderId is not checked for, so storing it twice gives two entries. Stored text that is
        // not a JSON array throws, and the order is only logged.
        List<Purchase> unknown = new ArrayList<>();
        JsonParser.addPurchase(unknown, purchaseStr);
        if (unknown.isEmpty() || TextUtils.isEmpty(unknown.get(0).getOrderId())) return;
        try {
            String cached = PrefsUtils.getString(this, PrefsUtils.KEY_UNKNOWN_ORDERS);
            JSONArray orders = TextUtils.isEmpty(cached) ? new JSONArray() : new JSONArray(cached);
            orders.put(new JSONObject().put("orderId", unknown.get(0).getOrderId())
                    .put("orderTime", System.currentTimeMillis())
                    .put("pkg", BillingSession.getInstance().getPackageName()));
            PrefsUtils.putString(this, PrefsUtils.KEY_UNKNOWN_ORDERS, orders.toString());
        } catch (JSONException e) {
            SystemUtils.logDebug(tag, "cacheUnknownOrder fail = " + e.getMessage());
        }
    }

    public void finishPayment(String resultType, String purchaseStr){
        webView.post(new Runnable() {
            @Override
            public void run() {
                final List<Purchase> purchases = new ArrayList<>();
                BillingResult.Builder builder = BillingResult.newBuilder();
                // For an unknown result the purchase list stays empty and the order is cached
                // instead. For cancel it is also empty. Any other resultType sets neither message
                // nor code on the builder.
                if (TextUtils.equals(resultType, ResultFlag.FLAG_UNKNOWN)) {
                    builder.setDebugMessage("Payment result unknown,please query later");
                    builder.setResponseCode(BillingResponseCode.PAYMENT_UNKNOWN);
                    cacheUnknownOrder(purchaseStr);
                } else if (TextUtils.equals(resultType, ResultFlag.FLAG_SUCCESS)) {
                    builder.setDebugMessage("Payment success");
                    builder.setResponseCode(BillingResponseCode.OK);
                    JsonParser.addPurchase(purchases, purchaseStr);
                } else if (TextUtils.equals(resultType, ResultFlag.FLAG_CANCEL)) {
                    builder.setDebugMessage("User pressed back or canceled a dialog");
                    builder.setResponseCode(BillingResponseCode.USER_CANCELED);
                }
                if (purchaseListener != null) {
                    purchaseListener.onPurchasesUpdated(builder.build(), purchases);
                }
                SystemClock.sleep(100);
                // Set before finish() so onDestroy does not send a second PAYMENT_UNKNOWN on top
                // of this result.
                normalExit = true;
                finish();
            }
        });
    }
}
