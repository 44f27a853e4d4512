/*
 * Binds the host app to a payment service hosted by a store app over Binder and, when that bind
 * fails or throws, switches to a web mode that sends the same calls through WebBridge instead. A
 * lazily created singleton holds the state: init must run first to keep the application context
 * and read the app's version, then startConnection binds and reports setup through the stored
 * BillingClientStateListener. Each public query, purchase, acknowledge and consume call checks
 * isConnected, then takes either the web branch or the native branch against billingManager, and
 * results go to the app through a main-thread Handler. The binder, connectionState, webMode and
 * pluginVersion are shared by the service callbacks, the death recipient and the public calls; a
 * dead binder clears them and starts a rebind.
 */
package com.xiaomi.billingclient.jsbridge;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.safedk.android.utils.Logger;
import com.xiaomi.billingclient.BillingManager;
import com.xiaomi.billingclient.BillingResultCallback;
import com.xiaomi.billingclient.config.ApiConstants;
import com.xiaomi.billingclient.callback.LoginCallback;
import com.xiaomi.billingclient.callback.PurchaseCallback;
import com.xiaomi.billingclient.listener.PurchaseFlowListener;
import com.xiaomi.billingclient.floatview.FloatViewManager;
import com.xiaomi.billingclient.util.DeviceUtils;
import com.xiaomi.billingclient.util.SystemUtils;
import com.xiaomi.billingclient.util.TraceReporter;
import com.xiaomi.billingclient.api.AcknowledgePurchaseResponseListener;
import com.xiaomi.billingclient.api.BillingClient.BillingResponseCode;
import com.xiaomi.billingclient.api.BillingClientStateListener;
import com.xiaomi.billingclient.api.BillingFlowParams;
import com.xiaomi.billingclient.api.BillingResult;
import com.xiaomi.billingclient.api.ConsumeResponseListener;
import com.xiaomi.billingclient.api.Purchase;
import com.xiaomi.billingclient.api.PurchasesResponseListener;
import com.xiaomi.billingclient.api.PurchasesUpdatedListener;
import com.xiaomi.billingclient.api.SkuDetails;
import com.xiaomi.billingclient.api.SkuDetailsParams;
import com.xiaomi.billingclient.api.SkuDetailsResponseListener;
import com.xiaomi.billingclient.ui.ClientPaymentWebActivity;
import com.xiaomi.billingclient.ui.ProxyBillingActivity;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingClientImpl {

    /**
     * Shared instance, created on first use by getInstance.
     */
    private static BillingClientImpl instance;

    private Context context;
    private BillingManager billingManager;
    private WeakReference<Activity> activityRef;

    private PurchasesUpdatedListener purchasesUpdatedListener;
    private BillingClientStateListener stateListener;
    private final String tag = "b";

    /**
     * Filled by loadPackageInfo from the host app's package; they stay 0 and null if the lookup
     * fails, and are forwarded in the proxy launch bundle.
     */
    private int devVersionCode;
    private String devVersionName;
    /**
     * Moved forward only when a launch is accepted. It starts at 0, so the first launch always
     * passes because its interval equals the current epoch time.
     */
    private long lastLaunchTime = 0L;
    /**
     * Example: a launch at t=10000 ms is accepted; one at 11000 gives interval 1000 < 1500 and is
     * rejected without moving the window; one at 11600 gives 1600 and is accepted.
     */
    private static final long MIN_LAUNCH_INTERVAL_MS = 1500L;
    /**
     * Set true only after the web fallback's 300 ms delay and cleared by handleBinder and
     * endConnection; while true, isConnected reports true with no binder at all.
     */
    private boolean webMode;
    /**
     * Read from the store in handleBinder. Below MIN_PLUGIN_VERSION it selects the two-step
     * launchPaymentFlow path and makes isUnsupported true; it stays 0 until a successful read.
     */
    private int pluginVersion;

    /**
     * Every asynchronous result to the app goes through this handler, so listeners run on the main
     * thread; the not-connected early returns call listeners directly instead.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Volatile because it is written from service and death callbacks and read by isConnected on
     * caller threads. Only 0 and STATE_CONNECTED are assigned in this class.
     */
    private volatile int connectionState;
    /**
     * Runs when the store's process dies. It unlinks itself, clears the channel, drops the binder
     * and rebinds; the new connection reports to the stateListener already stored by
     * startConnection, because bindPaymentService does not use its listener argument.
     */
    private final IBinder.DeathRecipient deathRecipient = new IBinder.DeathRecipient() {
        @Override
        public void binderDied() {
            SystemUtils.logDebug(tag, "DeathRecipient.binderDied");
            if (billingManager != null) {
                // The binder may already be null if onServiceDisconnected ran first; then there is
                // nothing to unlink.
                billingManager.asBinder().unlinkToDeath(deathRecipient, 0);
            }
            BillingSession.getInstance().setChannel("");
            TraceReporter.sendTrace(5);
            resetConnection();
            bindPaymentService(null);
        }
    };

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            SystemUtils.logDebug(tag, "onServiceConnected");
            // This is assigned before handleBinder, which calls getPluginVersion on it.
            billingManager = BillingManager.Stub.asInterface(service);
            // The state is marked connected before handleBinder so that isConnected is already
            // true when notifySetupFinished reports OK.
            connectionState = ConnectionState.STATE_CONNECTED;
            handleBinder(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            SystemUtils.logDebug(tag, "onServiceDisconnected");
            // Only clears the state. A BIND_AUTO_CREATE binding stays registered, so Android calls
            // onServiceConnected again if the service comes back; the death recipient also rebinds
            // on its own.
            resetConnection();
        }
    };

    /**
     * Handed to ProxyBillingActivity before each native launch. Its lifecycle hooks become trace
     * stages, and purchase results are forwarded to the app's listener if one is set at that
     * moment.
     */
    private final PurchaseFlowListener purchaseEventListener = new PurchaseFlowListener() {

        @Override
        public void onLaunchStart() {
            reportStage(21);
        }

        @Override
        public void onLaunchSuccess() {
            reportStage(22);
        }

        @Override
        public void onLaunchFail() {
            reportStage(23);
        }

        @Override
        public void onActivityCreated() {
            reportStage(20);
        }

        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
            if (purchasesUpdatedListener != null) {
                purchasesUpdatedListener.onPurchasesUpdated(billingResult, list);
            }
        }
    };

    /**
     * The same OK result is sent after a native bind and after the web fallback; with no listener
     * stored, setup finishes silently.
     */
    private void notifySetupFinished() {
        if (stateListener != null) {
            stateListener.onBillingSetupFinished(buildResult(BillingResponseCode.OK, "service bind success"));
        }
    }

    /**
     * Returns true to reject a launch that comes within MIN_LAUNCH_INTERVAL_MS of the last
     * accepted one; an accepted call records its time here as a side effect.
     */
    private boolean isLaunchTooFast() {
        boolean result = false;
        long nowTime = System.currentTimeMillis();
        long interval = nowTime - lastLaunchTime;
        SystemUtils.logDebug(tag, "launchBillingFlow.interval = " + interval);
        if (interval < MIN_LAUNCH_INTERVAL_MS) {
            result = true;
        } else {
            lastLaunchTime = nowTime;
        }
        return result;
    }

    /**
     * Leaves webMode and pluginVersion untouched, so a later rebind overwrites pluginVersion only
     * if its query succeeds.
     */
    private void resetConnection() {
        billingManager = null;
        connectionState = 0;
    }

    /**
     * Sends PAYMENT_SHOW_DIALOG with an empty list ahead of each payment screen, on the main
     * thread; nothing is posted when no purchases listener is set at call time.
     */
    private void showPaymentDialog() {
        SystemUtils.logDebug(tag, "showPaymentDialog = ");
        if (purchasesUpdatedListener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    purchasesUpdatedListener.onPurchasesUpdated(buildResult(BillingResponseCode.PAYMENT_SHOW_DIALOG, "show payment dialog"), Collections.emptyList());
                }
            });
        }
    }

    /**
     * Marks the channel as web, preloads the page on the main thread and, 300 ms later, turns on
     * web mode and reports setup success. Until that delayed step runs, isConnected stays false
     * and public calls answer service unavailable.
     */
    private void startWebFallback() {
        TraceReporter.sendTrace(4);
        BillingSession.getInstance().setChannel("h5");
        mainHandler.post(() -> WebBridge.preloadPage(context));
        mainHandler.postDelayed(() -> {
            webMode = true;
            notifySetupFinished();
        }, 300L);
    }

    private BillingResult serviceUnavailable() {
        return buildResult(BillingResponseCode.SERVICE_DISCONNECTED, "Service is unavailable, connect to service first");
    }


    /**
     * True when the store plugin is older than MIN_PLUGIN_VERSION or enableFloatView was never
     * called; it gates every float view operation.
     */
    private boolean isUnsupported() {
        return pluginVersion < VersionRequirement.MIN_PLUGIN_VERSION || activityRef == null;
    }


    private boolean isWebMode() {
        return webMode;
    }

    /**
     * The listener is stored before the connected check so that later reconnects, including those
     * from the death recipient, report to it as well. When already connected, OK is posted at once
     * and no new bind is made.
     */
    public void startConnection(BillingClientStateListener listener) {
        SystemUtils.logDebug(tag, "startConnection");
        stateListener = listener;
        if (isConnected()) {
            mainHandler.post(() -> listener.onBillingSetupFinished(buildResult(BillingResponseCode.OK, "Service connection is valid. No need to reConnect")));
            return;
        }
        BillingSession.getInstance().setChannel("");
        TraceReporter.sendTrace(1);
        // The bind result arrives later through onServiceConnected or the web fallback, both of
        // which report to the stored stateListener.
        bindPaymentService(listener);
    }

    public int getPluginVersion() {
        return pluginVersion;
    }

    public boolean isConnected() {
        // Web mode counts as connected without a binder; otherwise the binder must be present and
        // onServiceConnected must have marked the state connected.
        return isWebMode() || (!SystemUtils.anyNull(billingManager, resultBuilder) && connectionState == ConnectionState.STATE_CONNECTED);
    }

    /**
     * Double-checked creation; the lock is only taken while no instance exists yet.
     */
    public static BillingClientImpl getInstance() {
        if (instance == null) {
            synchronized (BillingClientImpl.class) {
                if (instance == null) {
                    instance = new BillingClientImpl();
                }
            }
        }
        return instance;
    }


    /**
     * One builder shared by all results; buildResult locks on it.
     */
    private final BillingResult.Builder resultBuilder;

    private BillingClientImpl() {
        resultBuilder = BillingResult.newBuilder();
        // The return value is ignored; only the call itself matters here.
        BillingSession.getInstance();
    }

    public void init(Context context) {
        // The application context is kept so that no activity is held by the singleton; this must
        // run before startConnection, which binds through it.
        this.context = context.getApplicationContext();
        BillingSession.getInstance().setPackageName(this.context.getPackageName());
        loadPackageInfo(this.context);
    }

    private void bindPaymentService(BillingClientStateListener listener) {
        try {
            Intent intent = buildBindIntent();
            // A true return only means the bind was accepted; the binder itself arrives in
            // onServiceConnected. False, as when no matching service exists, sends the client to
            // web mode.
            if (context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
                SystemUtils.logDebug(tag, "bind service success");
                TraceReporter.sendTrace(4);
                BillingSession.getInstance().setChannel("native");
            } else {
                SystemUtils.logDebug(tag, "bind service fail");
                TraceReporter.sendTrace(2);
                startWebFallback();
            }
        } catch (Exception e) {
            TraceReporter.sendTrace(3);
            SystemUtils.logDebug(tag, "bind service exception = " + e.getMessage());
            startWebFallback();
        }
    }

    private void loadPackageInfo(Context context) {
        try {
            // Looks up this.context's package; both contexts are the same application context when
            // called from init.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0);
            if (packageInfo == null) {
                return;
            }
            devVersionCode = packageInfo.versionCode;
            devVersionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Source-retained annotation used only to hold a constant.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface VersionRequirement {
        int MIN_PLUGIN_VERSION = 113;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface ConnectionState {
        int STATE_CONNECTING = 1;
        int STATE_CONNECTED = 2;
    }

    /**
     * Prefers the first package when it is enabled, otherwise uses the second. The chosen package
     * name is also recorded through setStorePackage.
     */
    private Intent buildBindIntent() {
        Intent intent = new Intent();
        // This action, plus the package chosen below, decides which store service answers the
        // bind.
        intent.setAction("com.xiaomi.global.payment.BIND_SERVICE");
        if (SystemUtils.isApplicationEnabled(context, "com.xiaomi.mipicks")) {
            SystemUtils.logDebug(tag, "bind get apps");
            intent.setPackage("com.xiaomi.mipicks");
            BillingSession.getInstance().setStorePackage("com.xiaomi.mipicks");
        } else {
            SystemUtils.logDebug(tag, "bind discover");
            intent.setPackage("com.xiaomi.discover");
            BillingSession.getInstance().setStorePackage("com.xiaomi.discover");
        }
        return intent;
    }

    public void setPurchasesUpdatedListener(PurchasesUpdatedListener listener) {
        purchasesUpdatedListener = listener;
    }

    public void endConnection() {
        // Web mode is cleared first, so afterwards isConnected is true only for a live native
        // binding, and only then is there a binding to release.
        webMode = false;
        if (!SystemUtils.anyNull(context, serviceConnection)
                && isConnected()) {
            SystemUtils.logDebug(tag, "endConnection");
            // Unlinking before unbinding keeps the store's later exit from calling binderDied and
            // binding again.
            billingManager.asBinder().unlinkToDeath(deathRecipient, 0);
            context.unbindService(serviceConnection);
            resetConnection();
        }
    }

    /**
     * linkToDeath lets binderDied trigger a rebind. getPluginVersion(109) supplies the plugin
     * version. On RemoteException, pluginVersion keeps its previous value (0 at first), and setup
     * is still reported as success.
     */
    private void handleBinder(IBinder service) {
        SystemUtils.logDebug(tag, "notifyDispatchMode");
        try {
            // Clears any earlier web mode, so calls use the binder from here on.
            webMode = false;
            service.linkToDeath(deathRecipient, 0);
            pluginVersion = billingManager.getPluginVersion(109);
            SystemUtils.logDebug(tag, "pluginVersion = " + pluginVersion);
        } catch (RemoteException e) {
            SystemUtils.logDebug(tag, "notifyDispatchMode fail = " + e.getMessage());
        }
        // Runs after the try, so a failed version query still reports success; attachFloatView
        // then uses whatever pluginVersion holds.
        notifySetupFinished();
        attachFloatView();
        reportStage(30);
    }

    /**
     * Path for plugins at or above MIN_PLUGIN_VERSION: all purchase parameters travel in the
     * intent to ProxyBillingActivity, with no call to the service first. The listener is
     * registered before the activity starts so that its early events are not missed.
     */
    private void startLaunchPayment(Activity activity, BillingFlowParams params) {
        SystemUtils.logDebug(tag, "startLaunchPayment = ");
        traceLaunchContext(activity);
        showPaymentDialog();
        ProxyBillingActivity.setPurchaseCallback(purchaseEventListener);
        Intent intent = new Intent(activity, ProxyBillingActivity.class);
        intent.putExtra("packageName", activity.getPackageName());
        Bundle bundle = new Bundle();
        bundle.putString("devVersionName", devVersionName);
        bundle.putInt("devVersionCode", devVersionCode);
        // params.getSkuDetails() must be non-null here.
        bundle.putString("sku", params.getSkuDetails().getSku());
        bundle.putString("obfuscatedAccountId", params.getObfuscatedAccountId());
        bundle.putString("obfuscatedProfileId", params.getObfuscatedProfileId());
        bundle.putString("webhook", params.getWebHookUrl());
        intent.putExtras(bundle);
        startActivityWithLog(activity, intent);
    }

    /**
     * Two-step path for older plugins: the service is first asked for pay info, and only its
     * success starts ProxyBillingActivity with that info. launchBillingFlow has already returned
     * OK, so any failure here reaches the app only through purchasesUpdatedListener.
     */
    private void launchPaymentFlow(Activity activity, BillingFlowParams params) {
        SystemUtils.logDebug(tag, "launchPaymentFlow = ");
        try {
            reportStage(7);
            // The webhook is sent before the purchase call so that the service already holds it
            // when the purchase is created.
            billingManager.setWebhookUrl(params.getWebHookUrl());
            billingManager.purchaseWithPayload(
                    params.getSkuDetails().getSku(),
                    params.getObfuscatedAccountId(),
                    params.getObfuscatedProfileId(),
                    new BillingResultCallback.Stub() {
                        @Override
                        public void onSuccess(String responses) {
                            // These callbacks are not posted to the main handler, so the activity
                            // is started from whatever thread the service calls back on.
                            showPaymentDialog();
                            reportStage(15);
                            traceLaunchContext(activity);
                            ProxyBillingActivity.setPurchaseCallback(purchaseEventListener);
                            Intent intent = new Intent(activity, ProxyBillingActivity.class);
                            intent.putExtra("packageName", activity.getPackageName());
                            intent.putExtra("payInfo", responses);
                            startActivityWithLog(activity, intent);
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            reportStage(16);
                            postPurchaseResult(buildResult(errorCode, errorMessage));
                        }
                    });
        } catch (RemoteException e) {
            reportStage(17);
            // A failed remote call reports service unavailable as an empty purchase update.
            postPurchaseResult(serviceUnavailable());
        }
    }

    /**
     * Does nothing when not connected. The value goes to ApiConstants.SCREEN_ORIENTATION in web
     * mode and to the store's setScreenOrientation otherwise. A RemoteException is only printed.
     */
    public void setScreenOrientation(int orientation) {
        if (!isConnected()) {
            return;
        }
        // The trace is sent only after the connection check passes, so calls made while
        // disconnected are not traced.
        TraceReporter.sendTrace(12);
        SystemUtils.logDebug(tag, "setScreenOrientation");
        if (isWebMode()) {
            ApiConstants.SCREEN_ORIENTATION = orientation;
        } else {
            try {
                billingManager.setScreenOrientation(orientation);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        // When disconnected the listener is called synchronously on the caller's thread with an
        // empty list; every other outcome is posted.
        if (!isConnected()) {
            listener.onSkuDetailsResponse(serviceUnavailable(), Collections.emptyList());
            return;
        }
        SystemUtils.logDebug(tag, "querySkuDetailsAsync");
        if (isWebMode()) {
            WebBridge.querySkuDetails(context, params.getSkuType(), params.getSkuList(), new PurchaseCallback() {
                @Override
                public void onSuccess(String responses) {
                    // The raw response string is turned into the SkuDetails list the listener
                    // gets.
                    postSkuDetails(listener, buildResult(BillingResponseCode.OK, "query sku success"), JsonParser.parseSkuDetails(responses));
                }

                @Override
                public void onError(int code, String message) {
                    postSkuDetails(listener, buildResult(code, message), Collections.emptyList());
                }
            });
        } else {
            try {
                // Native queries trace stage 6 before the call and 13 or 14 on the result; the web
                // branch sends no stages.
                reportStage(6);
                billingManager.queryProducts(params.getSkuType(), params.getSkuList(), new BillingResultCallback.Stub() {
                    @Override
                    public void onSuccess(String message) {
                        reportStage(13);
                        postSkuDetails(listener, buildResult(BillingResponseCode.OK, "query sku success"), JsonParser.parseSkuDetails(message));
                    }

                    @Override
                    public void onError(int code, String message) {
                        reportStage(14);
                        postSkuDetails(listener, buildResult(code, message), Collections.emptyList());
                    }
                });
            } catch (RemoteException e) {
                e.printStackTrace();
                // A failed remote call is answered as service unavailable with an empty list.
                postSkuDetails(listener, serviceUnavailable(), Collections.emptyList());
            }
        }
    }

    // Reports whether the payment is started while the app is in the foreground or background
    private void traceLaunchContext(Activity activity) {
        // Stage 8 is sent on every launch, followed by 18 or 19 depending on whether the app is in
        // the foreground.
        reportStage(8);
        if (DeviceUtils.isAppForeground(activity.getApplicationContext())) {
            SystemUtils.logDebug(tag, "start payment is foreground");
            reportStage(18);
        } else {
            SystemUtils.logDebug(tag, "start payment is background");
            reportStage(19);
        }
    }

    /**
     * Each stage goes two ways: as a cashier_process event through the store, which sendJson skips
     * without a binder, and through TraceReporter, which gets it in both modes.
     */
    private void reportStage(int stage) {
        sendJson("cashier_process", TraceReporter.buildTraceJson(stage));
        TraceReporter.sendTrace(stage);
    }

    /**
     * Delivers the result on the main thread, then refreshes the float view when it is supported
     * and not suppressed; this is the only refresh triggered outside connection setup.
     */
    private void postSkuDetails(SkuDetailsResponseListener listener, BillingResult billingResult, List<SkuDetails> detailsList) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(billingResult, detailsList);
                if (!isUnsupported() && FloatViewManager.getInstance().isNotSuppressed()) {
                    FloatViewManager.getInstance().refreshFloatView();
                }
            }
        });
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // The connection check comes before the rate limit, so calls made while disconnected never
        // move the launch window.
        if (!isConnected()) {
            return serviceUnavailable();
        }
        SystemUtils.logDebug(tag, "launchBillingFlow");
        // params.getSkuDetails() must be non-null; both branches read the SKU from it.
        SkuDetails skuDetails = params.getSkuDetails();
        if (isLaunchTooFast()) {
            return buildResult(BillingResponseCode.ERROR, "launch billing too fast, ignore this request");
        }
        if (isWebMode()) {
            WebBridge.launchBillingFlow(activity, skuDetails.getSku(), params.getObfuscatedAccountId(), params.getObfuscatedProfileId(), params.getWebHookUrl(), new PurchaseCallback() {
                @Override
                public void onSuccess(String message) {
                    showPaymentDialog();
                    // The web payment screen gets the app's listener directly, so its results skip
                    // purchaseEventListener and produce no stage traces.
                    ClientPaymentWebActivity.setPurchaseListener(purchasesUpdatedListener);
                    Intent intent = new Intent(activity, ClientPaymentWebActivity.class);
                    intent.putExtra("payInfo", message);
                    startActivityWithLog(activity, intent);
                }

                @Override
                public void onError(int code, String error) {
                    postPurchaseResult(buildResult(code, error));
                }
            });
        } else {
            // Example: pluginVersion 109 goes through launchPaymentFlow; 113 or higher goes
            // through startLaunchPayment.
            if (pluginVersion < VersionRequirement.MIN_PLUGIN_VERSION) {
                launchPaymentFlow(activity, params);
            } else {
                startLaunchPayment(activity, params);
            }
        }
        // OK only means the flow was started; the purchase outcome arrives later through
        // purchasesUpdatedListener.
        return buildResult(BillingResponseCode.OK, "launch billing success");
    }

    /**
     * The listener is read when the posted task runs, so a listener cleared before then gets
     * nothing.
     */
    private void postPurchaseResult(BillingResult billingResult) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (purchasesUpdatedListener != null) {
                    purchasesUpdatedListener.onPurchasesUpdated(billingResult, Collections.emptyList());
                }
            }
        });
    }

    /**
     * In native mode a RemoteException is printed and answered as service unavailable.
     */
    public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener) {
        if (!isConnected()) {
            // When disconnected the listener is called synchronously on the caller's thread;
            // native calls trace 9, then 24 or 25.
            listener.onQueryPurchasesResponse(serviceUnavailable(), Collections.emptyList());
            return;
        }
        SystemUtils.logDebug(tag, "queryPurchasesAsync = ");
        if (isWebMode()) {
            WebBridge.queryPurchases(context, skuType, new PurchaseCallback() {
                @Override
                public void onSuccess(String message) {
                    postQueryPurchases(listener, buildResult(BillingResponseCode.OK, "query purchases success"), JsonParser.parseQueryPurchases(message));
                }

                @Override
                public void onError(int code, String error) {
                    postQueryPurchases(listener, buildResult(code, error), Collections.emptyList());
                }
            });
        } else {
            try {
                reportStage(9);
                billingManager.queryPurchase(skuType, new BillingResultCallback.Stub() {
                    @Override
                    public void onSuccess(String message) {
                        reportStage(24);
                        postQueryPurchases(listener, buildResult(BillingResponseCode.OK, "query purchases success"), JsonParser.parseQueryPurchases(message));
                    }

                    @Override
                    public void onError(int code, String message) {
                        reportStage(25);
                        postQueryPurchases(listener, buildResult(code, message), Collections.emptyList());
                    }
                });
            } catch (RemoteException e) {
                e.printStackTrace();
                postQueryPurchases(listener, serviceUnavailable(), Collections.emptyList());
            }
        }
    }

    private void postQueryPurchases(PurchasesResponseListener listener, BillingResult billingResult, List<Purchase> purchaseList) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryPurchasesResponse(billingResult, purchaseList);
            }
        });
    }

    /**
     * In native mode the token is sent through the store's acknowledgePurchase. Either way, the
     * result is posted to the main thread.
     */
    public void acknowledgePurchaseAsync(String purchaseToken, AcknowledgePurchaseResponseListener listener) {
        if (!isConnected()) {
            // When disconnected the listener is called synchronously on the caller's thread;
            // native calls trace 10, then 26 or 27.
            listener.onAcknowledgePurchaseResponse(serviceUnavailable());
            return;
        }
        SystemUtils.logDebug(tag, "acknowledgePurchase = ");
        if (isWebMode()) {
            WebBridge.acknowledgePurchase(context, purchaseToken, new PurchaseCallback() {
                @Override
                public void onSuccess(String message) {
                    postAcknowledge(listener, buildResult(BillingResponseCode.OK, "acknowledge purchase success"));
                }

                @Override
                public void onError(int code, String error) {
                    postAcknowledge(listener, buildResult(code, error));
                }
            });
        } else {
            try {
                reportStage(10);
                billingManager.acknowledgePurchase(purchaseToken, new BillingResultCallback.Stub() {
                    @Override
                    public void onSuccess(String message) {
                        reportStage(26);
                        postAcknowledge(listener, buildResult(BillingResponseCode.OK, "acknowledge purchase success"));
                    }

                    @Override
                    public void onError(int code, String message) {
                        reportStage(27);
                        postAcknowledge(listener, buildResult(code, message));
                    }
                });
            } catch (RemoteException e) {
                e.printStackTrace();
                postAcknowledge(listener, serviceUnavailable());
            }
        }
    }

    private void postAcknowledge(AcknowledgePurchaseResponseListener listener, BillingResult billingResult) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAcknowledgePurchaseResponse(billingResult);
            }
        });
    }

    /**
     * On success the listener gets back the token it passed in; on any failure, including a
     * missing connection, it gets an empty string. Native calls trace 11, then 28 or 29.
     */
    public void consumePurchaseAsync(String purchaseToken, ConsumeResponseListener listener) {
        if (!isConnected()) {
            // Called synchronously on the caller's thread, not posted like the other outcomes.
            listener.onConsumeResponse(serviceUnavailable(), "");
            return;
        }
        SystemUtils.logDebug(tag, "consumePurchase = ");
        if (isWebMode()) {
            WebBridge.consumePurchase(context, purchaseToken, new PurchaseCallback() {
                @Override
                public void onSuccess(String message) {
                    postConsume(listener, buildResult(BillingResponseCode.OK, "consume purchase success"), purchaseToken);
                }

                @Override
                public void onError(int code, String error) {
                    postConsume(listener, buildResult(code, error), "");
                }
            });
        } else {
            try {
                reportStage(11);
                billingManager.consumePurchase(purchaseToken, new BillingResultCallback.Stub() {
                    @Override
                    public void onSuccess(String message) {
                        reportStage(28);
                        postConsume(listener, buildResult(BillingResponseCode.OK, "consume purchase success"), purchaseToken);
                    }

                    @Override
                    public void onError(int code, String message) {
                        reportStage(29);
                        postConsume(listener, buildResult(code, message), "");
                    }
                });
            } catch (RemoteException e) {
                e.printStackTrace();
                postConsume(listener, serviceUnavailable(), "");
            }
        }
    }

    private void postConsume(ConsumeResponseListener listener, BillingResult billingResult, String value) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeResponse(billingResult, value);
            }
        });
    }

    public void enableFloatView(Activity activity) {
        SystemUtils.logDebug(tag, "enableFloatView");
        // Held weakly so the activity can still be collected. Float views stay disabled until this
        // is called; calling it before the connection completes lets handleBinder load their
        // config.
        activityRef = new WeakReference<>(activity);
    }

    /**
     * Does nothing for an older plugin or when no activity was registered.
     */
    public void dismissFloatView() {
        if (isUnsupported()) {
            return;
        }
        FloatViewManager.getInstance().dismissAllFloatViews();
    }

    /**
     * Reached only from handleBinder, so the config is loaded once per successful native
     * connection.
     */
    private void attachFloatView() {
        if (isUnsupported()) {
            return;
        }
        FloatViewManager.getInstance().loadFloatViewConfig(activityRef);
    }

    /**
     * One builder is reused for every result, so binder threads take turns with it.
     */
    private BillingResult buildResult(int code, String msg) {
        // Setting code and message and then building must happen under one lock, or two threads
        // could mix one result's code with another's message.
        synchronized (resultBuilder) {
            return resultBuilder.setResponseCode(code).setDebugMessage(msg).build();
        }
    }

    /**
     * 主动调用登陆
     */

    public void login(LoginCallback callback) {
        // Returns without calling the callback when no binder is held, which includes web mode.
        // Results are not posted to the main handler.
        if (billingManager == null) {
            return;
        }
        try {
            billingManager.login(new BillingResultCallback.Stub() {
                @Override
                public void onSuccess(String responses) {
                    SystemUtils.logDebug(tag, "doLogin：onSuccess");
                    callback.onSuccess(responses);

                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    SystemUtils.logDebug(tag, "doLogin：onFailure");
                    // The error code and message are dropped; the callback only learns that the
                    // call failed.
                    callback.onFailure();
                }
            });
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 主动登出
     */
    public void logout(LoginCallback callback) {
        // Like login: no binder means no callback at all, and results are not posted to the main
        // thread.
        if (billingManager == null) {
            return;
        }
        try {
            billingManager.logout(new BillingResultCallback.Stub() {
                @Override
                public void onSuccess(String responses) {
                    callback.onSuccess(responses);
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    callback.onFailure();
                }
            });
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void sendRequest(String path, String body, BillingResultCallback callback) {
        try {
            // The caller's callback goes straight to the service. On RemoteException it is never
            // called, and the failure is only logged.
            billingManager.sendRequest(path, body, callback);
        } catch (RemoteException e) {
            SystemUtils.logDebug(tag, "sendNetData fail = " + e.getMessage());
        }
    }

    /**
     * Synchronized so that events from different threads are sent one at a time. Events are
     * dropped while no binder is held, including in web mode.
     */
    public synchronized void sendJson(String eventName, JSONObject data) {
        if (billingManager == null) return;
        try {
            // Adds the device uuid to the caller's JSONObject itself before it is serialized and
            // sent.
            data.put("uuid", DeviceUtils.getUuid(context));
            billingManager.sendEvent(eventName, data.toString());
        } catch (RemoteException | JSONException e) {
            SystemUtils.logIfDebug(tag, eventName + ": e = " + e.getMessage());
        }
    }

    // Logs the call and starts the activity unless the intent is null
    public static void startActivityWithLog(Activity activity, Intent intent) {
        // The marker is logged even when the intent is null and nothing starts.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }
}
