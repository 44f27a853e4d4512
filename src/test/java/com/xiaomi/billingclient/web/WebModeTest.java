package com.xiaomi.billingclient.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.xiaomi.billingclient.R;
import com.xiaomi.billingclient.TestHost;
import com.xiaomi.billingclient.api.BillingClient;
import com.xiaomi.billingclient.api.BillingFlowParams;
import com.xiaomi.billingclient.api.BillingResult;
import com.xiaomi.billingclient.api.Purchase;
import com.xiaomi.billingclient.api.SkuDetails;
import com.xiaomi.billingclient.api.SkuDetailsParams;
import com.xiaomi.billingclient.config.ApiConstants;
import com.xiaomi.billingclient.dialog.BottomAlertDialog;
import com.xiaomi.billingclient.jsbridge.BillingSession;
import com.xiaomi.billingclient.ui.ClientExtraWebActivity;
import com.xiaomi.billingclient.ui.ClientPaymentWebActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingShadowWebView.class)
public class WebModeTest {
    private static final long DAY = 24 * 3600 * 1000L;
    private final List<BillingResult> results = new ArrayList<>();
    private final List<List<Purchase>> purchases = new ArrayList<>();
    private final List<BillingResult> setups = new ArrayList<>();
    private Activity host;
    private BillingClient client;
    private ActivityController<ClientPaymentWebActivity> payController;
    private Intent opened;

    @Before
    public void setUp() throws Exception {
        TestHost.resetLibrary();
        RecordingShadowWebView.CREATED.clear();
        TestHost.noStore();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        client = BillingClient.newBuilder(host).setListener((r, p) -> {
            results.add(r);
            purchases.add(p);
        }).build();
        client.startConnection(setups::add);
    }

    @Test
    public void connectsInWebModeWithoutStore() {
        TestHost.idleFor(299);
        assertEquals("h5", BillingSession.getInstance().getChannel());
        assertEquals(ApiConstants.MESSAGE_URL, RecordingShadowWebView.CREATED.get(0).getLastLoadedUrl());
        assertTrue(setups.isEmpty());
        assertFalse(client.isReady());
        TestHost.idleFor(1);
        assertEquals(0, setups.get(0).getResponseCode());
        assertTrue(client.isReady());
    }

    @Test
    public void queriesProductsThroughTheBridgePage() throws Exception {
        connect();
        List<SkuDetails> got = new ArrayList<>();
        client.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setType("inapp")
                .setSkusList(Arrays.asList("gem")).build(), (r, list) -> got.addAll(list));
        JSONObject sent = new JSONObject(play("querySkuList",
                "{\"code\":0,\"data\":{\"skus\":[{\"sku\":\"gem\",\"price\":\"1.99\"}]}}"));
        assertEquals("inapp", sent.getString("skuType"));
        assertEquals("gem", sent.getJSONArray("skuList").getJSONObject(0).getString("id"));
        assertEquals("1.99", got.get(0).getPrice());
    }

    @Test
    public void queriesCachedPurchasesAndPrunesTheCache() throws Exception {
        connect();
        List<Purchase> got = new ArrayList<>();
        List<Integer> codes = new ArrayList<>();
        int views = RecordingShadowWebView.CREATED.size();
        client.queryPurchasesAsync("inapp", (r, list) -> codes.add(r.getResponseCode()));
        TestHost.idle();
        assertEquals(Arrays.asList(0), codes);
        assertEquals(views, RecordingShadowWebView.CREATED.size());

        long now = System.currentTimeMillis();
        String pkg = host.getPackageName();
        prefs().edit().putString("unknown_orders", new JSONArray().put(order("old", now - 5 * DAY, pkg))
                .put(order("stale", now - 5 * DAY, "com.other")).put(order("other", now - DAY, "com.other")).toString()).commit();
        call(payPage(), "finishPayment", "1", "{\"orderId\":\"mine\"}");
        assertEquals(9, last());
        client.queryPurchasesAsync("inapp", (r, list) -> got.addAll(list));
        JSONObject sent = new JSONObject(play("queryPurchases",
                "{\"code\":0,\"data\":{\"purchases\":[{\"orderId\":\"mine\",\"skus\":[{\"id\":\"gem\"}]}]}}"));
        assertEquals("[{\"id\":\"mine\"}]", sent.getJSONArray("orderList").toString());
        JSONArray kept = new JSONArray(prefs().getString("unknown_orders", ""));
        assertEquals(2, kept.length());
        assertEquals("other", kept.getJSONObject(0).getString("orderId"));
        assertEquals("mine", got.get(0).getOrderId());
    }

    @Test
    public void acknowledgesThroughTheBridgePage() throws Exception {
        connect();
        List<Integer> codes = new ArrayList<>();
        client.acknowledgePurchase("tok\"1", r -> codes.add(r.getResponseCode()));
        assertEquals("tok\"1", play("acknowledgePurchase", "{\"code\":7,\"desc\":\"owned\"}"));
        assertEquals(Arrays.asList(7), codes);
    }

    @Test
    public void bridgePageFailuresAnswerSix() throws Exception {
        connect();
        List<Integer> codes = new ArrayList<>();
        client.acknowledgePurchase("t", r -> codes.add(r.getResponseCode()));
        play("acknowledgePurchase", "{not json}");
        client.acknowledgePurchase("t", r -> codes.add(r.getResponseCode()));
        TestHost.idle();
        RecordingShadowWebView page = RecordingShadowWebView.CREATED.get(RecordingShadowWebView.CREATED.size() - 1);
        page.getWebViewClient().onReceivedError(page.getRealWebView(), (WebResourceRequest) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{WebResourceRequest.class}, (p, m, a) -> true), null);
        TestHost.idle();
        assertEquals(Arrays.asList(6, 6), codes);
    }

    @Test
    public void consumesThroughTheBridgePage() throws Exception {
        connect();
        List<String> tokens = new ArrayList<>();
        client.consumeAsync("tok", (r, t) -> tokens.add(r.getResponseCode() + t));
        assertEquals("tok", play("consumePurchase", "{\"code\":0}"));
        client.consumeAsync("tok", (r, t) -> tokens.add(r.getResponseCode() + t));
        play("consumePurchase", "{\"code\":8}");
        assertEquals(Arrays.asList("0tok", "8"), tokens);
    }

    @Test
    public void buysOnThePayPage() throws Exception {
        ClientPaymentWebActivity pay = payPage();
        Configuration land = new Configuration(pay.getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        land.screenWidthDp = land.screenHeightDp;
        land.screenHeightDp = pay.getResources().getConfiguration().screenWidthDp;
        assertSame(pay, payController.configurationChange(land).get());
        assertEquals(1, results.size());
        call(pay, "finishPayment", "2", "{\"orderId\":\"o1\",\"purchaseToken\":\"t1\",\"skus\":[{\"id\":\"gem\"}]}");
        assertEquals(0, last());
        assertEquals("t1", purchases.get(1).get(0).getPurchaseToken());
        assertTrue(pay.isFinishing());
        payController.destroy();
        assertEquals(2, results.size());
    }

    @Test
    public void backAtHistoryStartCancelsWhenCancelable() throws Exception {
        ClientPaymentWebActivity pay = payPage();
        call(pay, "setCancelable", false);
        back(pay);
        assertEquals(1, results.size());
        call(pay, "setCancelable", true);
        back(pay);
        assertEquals(1, last());
    }

    @Test
    public void payPageDestroyedWithoutResultIsUnknown() throws Exception {
        payPage();
        payController.destroy();
        assertEquals(9, last());
    }

    @Test
    public void payPagesTakeTheScreenOrientation() throws Exception {
        connect();
        client.setScreenOrientation(0);
        ClientPaymentWebActivity pay = payPage();
        assertEquals(0, pay.getRequestedOrientation());
        assertEquals(0, extraPage(pay, "2", "file:///e.html").getRequestedOrientation());
    }

    @Test
    public void extraPageAsksBeforeLeaving() throws Exception {
        ClientPaymentWebActivity pay = payPage();
        ClientExtraWebActivity extra = extraPage(pay, "1", "file:///extra.html");
        assertEquals("file:///extra.html", view(extra).getLastLoadedUrl());
        back(extra);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof BottomAlertDialog && dialog.isShowing());
        dialog.findViewById(R.id.button2).performClick();
        assertFalse(dialog.isShowing() || extra.isFinishing());
        back(extra);
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        assertTrue(extra.isFinishing());
        toPayPage(pay, extra);
        assertEquals("javascript:window.backPaymentPage('1')", view(pay).getLastLoadedUrl());

        ClientExtraWebActivity cancel = extraPage(pay, "3", "file:///extra.html");
        back(cancel);
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        assertTrue(cancel.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancel).getResultCode());

        View custom = new View(host);
        new BottomAlertDialog.Builder(host).setCustomView(custom).create().show();
        assertSame(ShadowDialog.getLatestDialog().findViewById(R.id.custom), custom.getParent());
    }

    @Test
    public void extraPageSendsBindInfo() throws Exception {
        ClientPaymentWebActivity pay = payPage();
        assertTrue(extraPage(pay, "2", "").isFinishing());
        ClientExtraWebActivity extra = extraPage(pay, "2", "file:///bind.html");
        call(extra, "finishWithBindInfo", "card");
        assertTrue(extra.isFinishing());
        toPayPage(pay, extra);
        assertEquals("javascript:window.sendBindInfo('card')", view(pay).getLastLoadedUrl());
    }

    @Test
    public void pageLinksFollowTheirScheme() {
        ComponentName app = new ComponentName("com.example.app", "com.example.app.Main");
        shadowOf(host.getPackageManager()).addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("demo");
        shadowOf(host.getPackageManager()).addIntentFilterForActivity(app, filter);
        SdkWebView view = new SdkWebView(host, null);
        WebViewClient links = ((RecordingShadowWebView) Shadow.extract(view)).getWebViewClient();
        ShadowActivity started = shadowOf(host);

        assertTrue(links.shouldOverrideUrlLoading(view, "intent://open#Intent;scheme=demo;action=android.intent.action.VIEW;component=com.example.app/.Main;end"));
        Intent intent = started.getNextStartedActivity();
        assertEquals("demo://open", intent.getDataString());
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertNull(intent.getComponent());

        assertTrue(links.shouldOverrideUrlLoading(view, "intent://x#Intent;scheme=none;S.browser_fallback_url=market%3A%2F%2Fdetails%3Fid%3Dcom.example;end"));
        intent = started.getNextStartedActivity();
        assertEquals("market://details?id=com.example", intent.getDataString());
        assertEquals(Intent.ACTION_VIEW, intent.getAction());

        assertTrue(links.shouldOverrideUrlLoading(view, "intent://x#Intent;scheme=none;S.browser_fallback_url=file%3A%2F%2F%2Fhelp.html;end"));
        assertEquals("file:///help.html", ((RecordingShadowWebView) Shadow.extract(view)).getLastLoadedUrl());

        assertTrue(links.shouldOverrideUrlLoading(view, "mailto:a@example.org"));
        intent = started.getNextStartedActivity();
        assertEquals("mailto:a@example.org", intent.getDataString());
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        assertFalse(links.shouldOverrideUrlLoading(view, "https://localhost/page"));
        assertNull(started.getNextStartedActivity());
    }

    private void connect() {
        TestHost.idleFor(300);
        assertTrue(client.isReady());
    }

    /** Plays the bridge page: loads, checks the window call, answers; returns the call's argument. */
    private String play(String function, String answer) throws Exception {
        TestHost.idle();
        RecordingShadowWebView page = RecordingShadowWebView.CREATED.get(RecordingShadowWebView.CREATED.size() - 1);
        assertEquals(ApiConstants.MESSAGE_URL, page.getLastLoadedUrl());
        page.getWebViewClient().onPageFinished(page.getRealWebView(), ApiConstants.MESSAGE_URL);
        TestHost.idle();
        String script = page.getLastLoadedUrl();
        String prefix = "javascript:window." + function + "(";
        assertTrue(script, script.startsWith(prefix) && script.endsWith(")"));
        call(page.getRealWebView(), BaseWebView.JS_NAME, "onResult", answer);
        return new JSONArray("[" + script.substring(prefix.length(), script.length() - 1) + "]").getString(0);
    }

    private ClientPaymentWebActivity payPage() throws Exception {
        connect();
        SkuDetails sku = new SkuDetails();
        sku.setSku("gem");
        assertEquals(0, client.launchBillingFlow(host, BillingFlowParams.newBuilder().setSkuDetails(sku)
                .setObfuscatedAccountId("acc").build()).getResponseCode());
        JSONObject sent = new JSONObject(play("launchBillingFlow", "{\"code\":0,\"data\":{\"id\":\"p1\"}}"));
        assertEquals("gem", sent.getString("sku"));
        assertEquals("acc", sent.getString("obfuscatedAccountId"));
        assertEquals(10, last());
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals("{\"id\":\"p1\"}", started.getStringExtra("payInfo"));
        payController = Robolectric.buildActivity(ClientPaymentWebActivity.class, started).setup();
        ClientPaymentWebActivity pay = payController.get();
        RecordingShadowWebView page = view(pay);
        assertEquals(ApiConstants.BASE_URL, page.getLastLoadedUrl());
        page.getWebViewClient().onPageFinished(page.getRealWebView(), ApiConstants.BASE_URL);
        TestHost.idle();
        assertEquals("javascript:window.paymentInfo('\\u007b\\u0022id\\u0022\\u003a\\u0022p1\\u0022\\u007d')",
                page.getLastLoadedUrl());
        return pay;
    }

    private ClientExtraWebActivity extraPage(ClientPaymentWebActivity pay, String type, String url) throws Exception {
        call(pay, "openExtraPage", type, url);
        opened = shadowOf(pay).getNextStartedActivityForResult().intent;
        assertEquals(ClientExtraWebActivity.class.getName(), opened.getComponent().getClassName());
        return Robolectric.buildActivity(ClientExtraWebActivity.class, opened).setup().get();
    }

    private void toPayPage(ClientPaymentWebActivity pay, Activity extra) {
        ShadowActivity done = shadowOf(extra);
        shadowOf(pay).receiveResult(opened, done.getResultCode(), done.getResultIntent());
    }

    private static void back(Activity activity) {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        TestHost.idle();
    }

    private static RecordingShadowWebView view(Activity activity) {
        return Shadow.extract(activity.findViewById(R.id.web_view));
    }

    private static void call(Activity activity, String method, Object... args) throws Exception {
        call(activity.findViewById(R.id.web_view), SdkWebView.JS_NAME, method, args);
    }

    private static void call(WebView view, String name, String method, Object... args) throws Exception {
        Object bridge = ((RecordingShadowWebView) Shadow.extract(view)).getJavascriptInterface(name);
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(method)) {
                m.setAccessible(true);
                m.invoke(bridge, args);
            }
        }
        TestHost.idle();
    }

    private int last() {
        TestHost.idle();
        return results.get(results.size() - 1).getResponseCode();
    }

    private static JSONObject order(String id, long time, String pkg) throws Exception {
        return new JSONObject().put("orderId", id).put("orderTime", time).put("pkg", pkg);
    }

    private SharedPreferences prefs() {
        return host.getSharedPreferences("sdk_shareP_Name", 0);
    }
}
