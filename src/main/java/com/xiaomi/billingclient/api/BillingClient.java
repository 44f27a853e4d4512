/*
 * Public entry point of the billing API. A Builder collects the purchases listener, and the
 * @SkuType, @BillingResponseCode and @OrientationType annotations restrict constants for lint
 * only. Each instance method hands its arguments to BillingClientImpl. A caller runs newBuilder,
 * optionally setListener, then build, and after that uses the connection, query, purchase,
 * acknowledge and consume calls. The float view path also ties FloatViewManager and
 * BillingClientImpl to one host activity's lifecycle through an Application callback that removes
 * itself when that activity is destroyed.
 */
package com.xiaomi.billingclient.api;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.StringDef;

import com.xiaomi.billingclient.floatview.FloatViewManager;
import com.xiaomi.billingclient.jsbridge.BillingClientImpl;
import com.xiaomi.billingclient.util.SystemUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Thin front over the BillingClientImpl singleton. Every method forwards to it, so connection
 * state, the listener and the float view are shared by all BillingClient instances.
 */
public class BillingClient {
    private BillingClient(Builder builder) {
        // Building a client replaces the purchases listener on the shared singleton, so the
        // listener of the last built client is the one that gets results. A Builder whose setListener was
        // never called passes null here.
        BillingClientImpl.getInstance().setPurchasesUpdatedListener(builder.purchasesUpdatedListener);
    }

    /**
     * 创建Billingclient Builder.
     *
     * @param context 上下文，不能为空
     * @return [BillingClient.Builder].
     */
    public static Builder newBuilder(@NonNull Context context) {
        // The singleton is initialised here rather than in build(), so newBuilder must run before
        // any other call on the client.
        BillingClientImpl.getInstance().init(context);
        return new Builder();
    }

    /**
     * 生成 billingclient
     */
    public static final class Builder {

        /**
         * Read only by the BillingClient constructor; one Builder can build several clients that
         * all register this same listener.
         */
        private PurchasesUpdatedListener purchasesUpdatedListener;

        private Builder() {
        }

        /**
         * 设置相应购买动作的回调（即付款结果回调）。
         * 不能是null
         *
         * @return Builder.
         */
        public Builder setListener(@NonNull PurchasesUpdatedListener listener) {
            this.purchasesUpdatedListener = listener;
            return this;
        }

        /**
         * 创建 BillingClient 实例。
         */
        public BillingClient build() {
            return new BillingClient(this);
        }
    }


    /**
     * 指示即将启动的启动流的sku类型的类型定义。
     */
    @Retention(RetentionPolicy.SOURCE)
    @StringDef({
            // The two strings equal ApiConstants.SKU_TYPE_INAPP and SKU_TYPE_SUBS. With SOURCE
            // retention the annotation exists only for lint, so any String still compiles and is
            // passed on unchanged.
            SkuType.INAPP,
            SkuType.SUBS
    })
    public @interface SkuType {
        /**
         * Represents an In-app product.
         */
        String INAPP = "inapp";
        /**
         * 表示订阅。
         */
        String SUBS = "subs";
    }

    /**
     * 计费响应代码的类型定义。
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({
            // Codes 0 to 10 and -1 to -4 form the allowed set; as with SkuType the check is
            // lint-only, and this class rejects no value outside it.
            BillingResponseCode.OK,
            BillingResponseCode.USER_CANCELED,
            BillingResponseCode.SERVICE_UNAVAILABLE,
            BillingResponseCode.BILLING_UNAVAILABLE,
            BillingResponseCode.ITEM_UNAVAILABLE,
            BillingResponseCode.DEVELOPER_ERROR,
            BillingResponseCode.ERROR,
            BillingResponseCode.ITEM_ALREADY_OWNED,
            BillingResponseCode.ITEM_NOT_OWNED,
            BillingResponseCode.PAYMENT_UNKNOWN,
            BillingResponseCode.PAYMENT_SHOW_DIALOG,
            BillingResponseCode.SERVICE_DISCONNECTED,
            BillingResponseCode.FEATURE_NOT_SUPPORTED,
            BillingResponseCode.SERVICE_TIMEOUT,
            BillingResponseCode.NET_NOT_WORK
    })
    public @interface BillingResponseCode {
        /**
         * 0成功
         */
        int OK = 0;

        /**
         * 1用户按了后退或取消按钮。
         */
        int USER_CANCELED = 1;

        /**
         * 2服务不可用。
         */
        int SERVICE_UNAVAILABLE = 2;

        /**
         * 3购买API在给定类型下不可用
         */
        int BILLING_UNAVAILABLE = 3;

        /**
         * 4商品在给定类型下不可用。
         */
        int ITEM_UNAVAILABLE = 4;

        /**
         * 5无效的参数
         */
        int DEVELOPER_ERROR = 5;

        /**
         * 6一般错误
         */
        int ERROR = 6;

        /**
         * 7因为不允许多个购买，商品已经购买。
         */
        int ITEM_ALREADY_OWNED = 7;

        /**
         * 8由于未购买项目。
         */
        int ITEM_NOT_OWNED = 8;

        /**
         * 9未知付款错误。
         */
        int PAYMENT_UNKNOWN = 9;

        /**
         * 10显示付款对话框。
         */
        int PAYMENT_SHOW_DIALOG = 10;

        /**
         * -1请求发送到服务之前，服务端运行出现问题
         */
        int SERVICE_DISCONNECTED = -1;

        /**
         * -2当前运行的Billing版本不支持该功能
         */
        int FEATURE_NOT_SUPPORTED = -2;

        /**
         * -3服务超时
         */
        int SERVICE_TIMEOUT = -3;

        /**
         * -4网络不可用
         */
        int NET_NOT_WORK = -4;
    }


    /**
     * 屏幕方向类型定义。
     */
    @IntDef({
            // Both values are the platform ActivityInfo orientation constants, so they can go
            // directly to APIs that take a requested orientation.
            OrientationType.LANDSCAPE,
            OrientationType.PORTRAIT
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface OrientationType {
        /**
         * 横屏设置
         */
        int LANDSCAPE = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        /**
         * 竖屏模式
         */
        int PORTRAIT = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }


    /**
     * The method returns nothing, so the connection outcome reaches the caller only through the
     * listener handed to BillingClientImpl.
     */
    public void startConnection(@NonNull BillingClientStateListener listener) {
        BillingClientImpl.getInstance().startConnection(listener);
    }

    public void endConnection() {
        BillingClientImpl.getInstance().endConnection();
    }

    /**
     * Reads the connected flag of the shared singleton, so a connection started or ended through
     * any BillingClient instance changes what every instance reports.
     */
    public boolean isReady() {
        return BillingClientImpl.getInstance().isConnected();
    }

    public void setScreenOrientation(int screenOrientation) {
        BillingClientImpl.getInstance().setScreenOrientation(screenOrientation);
    }

    /**
     * skuType is checked against SkuType only by lint; results come back through the listener, not
     * a return value.
     */
    public void queryPurchasesAsync(@SkuType final String skuType,
                                    @NonNull final PurchasesResponseListener listener) {
        BillingClientImpl.getInstance().queryPurchasesAsync(skuType, listener);
    }

    public void querySkuDetailsAsync(@NonNull final SkuDetailsParams params,
                                     @NonNull final SkuDetailsResponseListener listener) {
        BillingClientImpl.getInstance().querySkuDetailsAsync(params, listener);
    }

    /**
     * The only call here that returns a BillingResult synchronously instead of reporting through a
     * listener.
     */
    public BillingResult launchBillingFlow(@NonNull Activity activity,
                                           @NonNull BillingFlowParams params) {
        return BillingClientImpl.getInstance().launchBillingFlow(activity, params);
    }

    /**
     * A purchase is identified by its outTradeNo string; the public name differs from the
     * acknowledgePurchaseAsync method it calls.
     */
    public void acknowledgePurchase(
            @NonNull String outTradeNo, @NonNull AcknowledgePurchaseResponseListener listener) {
        BillingClientImpl.getInstance().acknowledgePurchaseAsync(outTradeNo, listener);
    }

    public void consumeAsync(@NonNull String outTradeNo,
                             @NonNull ConsumeResponseListener listener) {
        BillingClientImpl.getInstance().consumePurchaseAsync(outTradeNo, listener);
    }

    /**
     * Registers an Application-wide lifecycle callback before enabling the view, so the host's
     * destruction is observed. Each call registers a further callback, and each one reacts only to
     * the hostActivity it captured.
     */
    public void enableFloatView(Activity hostActivity) {

        hostActivity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Any activity resuming logs here, but only the host's resume refreshes the float
                // view through FloatViewManager.onConfigurationChanged.
                SystemUtils.logDebug("TAG==", "onActivityResumed");
                if (hostActivity == activity) {
                    FloatViewManager.getInstance().onConfigurationChanged(hostActivity);
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {

            }


            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                SystemUtils.logDebug("TAG==", "onActivityDestroyed");
                // Dismissing and then unregistering drops the Application's hold on this callback
                // and on the destroyed activity it captures.
                if (activity == hostActivity) {
                    BillingClientImpl.getInstance().dismissFloatView();
                    hostActivity.getApplication().unregisterActivityLifecycleCallbacks(this);
                }
            }
        });
        // Enabling comes after registration, so the destroy handler is already in place once the
        // view exists.
        BillingClientImpl.getInstance().enableFloatView(hostActivity);
    }

    /**
     * Dismisses without unregistering the lifecycle callback; that callback stays until the host
     * is destroyed and then dismisses once more.
     */
    public void dismissFloatView() {
        BillingClientImpl.getInstance().dismissFloatView();
    }
}
