/*
 * Drives BillingClient end to end under Robolectric against a store service that TestHost
 * installs. Each answer is recorded as "code text" in got, and tests compare the whole list. Every
 * test starts from TestHost.resetLibrary and a fresh host activity whose package reports version
 * code 7 and name 1.7. connect sets up the store with a plugin version and one in-app product,
 * connects, and clears got. Purchases pass through ProxyBillingActivity, which payScreen builds
 * from the intent the host starts.
 */
package com.xiaomi.billingclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.xiaomi.billingclient.api.BillingClient;
import com.xiaomi.billingclient.api.BillingFlowParams;
import com.xiaomi.billingclient.api.BillingResult;
import com.xiaomi.billingclient.api.Purchase;
import com.xiaomi.billingclient.api.SkuDetails;
import com.xiaomi.billingclient.api.SkuDetailsParams;
import com.xiaomi.billingclient.callback.LoginCallback;
import com.xiaomi.billingclient.callback.PurchaseCallback;
import com.xiaomi.billingclient.jsbridge.BillingClientImpl;
import com.xiaomi.billingclient.jsbridge.BillingSession;
import com.xiaomi.billingclient.jsbridge.JsonParser;
import com.xiaomi.billingclient.ui.ProxyBillingActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import standin.store.StoreBillingService;

/** Native-mode calls, from BillingClient through BillingClientImpl into the store stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BillingClientTest {
    /**
     * connectBindsFirstEnabledStoreAndRebindsOnDeath installs both packages and expects FIRST to
     * be chosen while it is enabled, then SECOND once FIRST is disabled.
     */
    private static final String FIRST = "com.xiaomi.mipicks", SECOND = "com.xiaomi.discover";
    /**
     * Every callback appends one entry, so the order of entries is the order in which answers
     * arrived.
     */
    private final List<String> got = new ArrayList<>();
    private Activity host;
    private BillingClient client;
    private StoreBillingService store;

    @Before
    public void setUp() throws Exception {
        TestHost.resetLibrary();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // This edits the package info Robolectric keeps for the host, so the client reads
        // versionCode 7 and versionName 1.7, later checked in the proxy intent's devVersion
        // extras.
        PackageInfo info = shadowOf(host.getPackageManager()).getInternalMutablePackageInfo(host.getPackageName());
        info.versionCode = 7;
        info.versionName = "1.7";
        // The purchase listener records the code plus each purchase's token followed by its sku
        // list, for example "0 [t1[gold]]".
        client = BillingClient.newBuilder(host).setListener((r, p) -> put(r, tokens(p))).build();
    }

    private void put(BillingResult r, Object what) {
        got.add(r.getResponseCode() + " " + what);
    }

    private static List<String> tokens(List<Purchase> purchases) {
        // Token and skus are joined with no separator: token t1 with skus [gold] gives t1[gold].
        return purchases.stream().map(p -> p.getPurchaseToken() + p.getSkus()).toList();
    }

    private void connect(int plugin) throws Exception {
        store = TestHost.installStore(FIRST);
        store.setPluginVersion(plugin);
        store.addProduct("inapp", "gold", "Gold", "1.00");
        // startConnection answers asynchronously, so TestHost.idle runs the queued work before got
        // is cleared. The connection answer therefore never appears in a test's expected list.
        client.startConnection(r -> put(r, r.getDebugMessage()));
        TestHost.idle();
        got.clear();
    }

    private BillingResult buy(String sku) {
        SkuDetails details = new SkuDetails();
        details.setSku(sku);
        // The account id and webhook URL are only checked in buyWithOldPluginGetsPayInfo; every
        // other buy passes the same values.
        return client.launchBillingFlow(host, BillingFlowParams.newBuilder().setSkuDetails(details)
                .setObfuscatedAccountId("acc").setWebHookUrl("file:///hook").build());
    }

    private Intent started() {
        TestHost.idle();
        // Idling first lets a launch queued by launchBillingFlow actually start. The result is
        // null when nothing was started.
        return shadowOf(host).getNextStartedActivity();
    }

    /** Builds ProxyBillingActivity from the host's intent; data != null answers its payment screen. */
    private void payScreen(Intent proxyIntent, Intent data) {
        ActivityController<ProxyBillingActivity> proxy = Robolectric.buildActivity(ProxyBillingActivity.class, proxyIntent).setup();
        // The proxy starts its payment screen for a result during setup. The sku extra check ties
        // that screen to buy("gold").
        ShadowActivity.IntentForResult screen = shadowOf(proxy.get()).getNextStartedActivityForResult();
        assertEquals("gold", screen.intent.getStringExtra("sku"));
        if (data == null) {
            // Destroying the proxy without any result models the user leaving.
            // buyOpensStorePaymentScreen expects the listener to be answered even then.
            proxy.destroy();
        } else {
            // Result code 200 with the given data is delivered as the screen's result, and the
            // proxy then answers the purchase listener.
            shadowOf(proxy.get()).receiveResult(screen.intent, 200, data);
        }
    }

    @Test
    public void createClientInitialisesSingletonAndListener() throws Exception {
        connect(120);
        buy("gold");
        Intent proxy = started();
        assertEquals(host.getPackageName(), BillingSession.getInstance().getPackageName());
        assertEquals(7, proxy.getIntExtra("devVersionCode", 0));
        assertEquals("1.7", proxy.getStringExtra("devVersionName"));
        // launchBillingFlow's return value is not recorded here, so the single entry comes from
        // the purchase listener with an empty list.
        assertEquals(List.of("10 []"), got);
    }

    @Test
    public void connectBindsFirstEnabledStoreAndRebindsOnDeath() throws Exception {
        // SECOND is installed before FIRST, with plugin 100, yet FIRST with plugin 120 is the one
        // bound.
        TestHost.installStore(SECOND).setPluginVersion(100);
        connect(120);
        assertEquals(FIRST, BillingSession.getInstance().getStorePackage());
        assertEquals(120, BillingClientImpl.getInstance().getPluginVersion());
        // A second startConnection while bound answers 0 with the message shown, and the binding
        // stays on FIRST.
        client.startConnection(r -> put(r, r.getDebugMessage()));
        TestHost.idle();
        assertEquals(List.of("0 Service connection is valid. No need to reConnect"), got);
        assertTrue(client.isReady());
        // FIRST is disabled before its service dies so the rebind skips it and picks SECOND.
        // isReady turns false at once, before the looper runs.
        host.getPackageManager().setApplicationEnabledSetting(FIRST, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        store.die();
        assertFalse(client.isReady());
        TestHost.idle();
        assertEquals(SECOND, BillingSession.getInstance().getStorePackage());
        assertEquals(100, BillingClientImpl.getInstance().getPluginVersion());
        // Index 0 still holds the earlier reconnect answer; the rebind reports to that same
        // connection listener as index 1.
        assertEquals("0 service bind success", got.get(1));
        assertTrue(client.isReady());
    }

    @Test
    public void endConnectionUnbinds() throws Exception {
        connect(120);
        client.endConnection();
        // Exactly one ServiceConnection has been unbound on the application.
        assertEquals(1, shadowOf(TestHost.app()).getUnboundServiceConnections().size());
        assertFalse(client.isReady());
        client.consumeAsync("t1", (r, t) -> put(r, t));
        // After endConnection, consume answers without idling, with -1 and an empty token; a null
        // token would have shown as "null".
        assertEquals(List.of("-1 "), got);
    }

    @Test
    public void queryProductsOfTheType() throws Exception {
        connect(120);
        store.addProduct("subs", "vip", "VIP", "2.00");
        // Three skus are requested as inapp. vip is a subs product and none does not exist, so
        // only gold comes back, shown as title followed by price.
        client.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setType("inapp").setSkusList(List.of("gold", "vip", "none")).build(),
                (r, l) -> put(r, l.stream().map(d -> d.getTitle() + d.getPrice()).toList()));
        TestHost.idle();
        assertEquals(List.of("0 [Gold1.00]"), got);
    }

    @Test
    public void queryPurchasesOwned() throws Exception {
        connect(120);
        // payNext makes the store report gold as owned under token t1, so the query returns it
        // without a purchase flow.
        store.payNext("gold", "t1");
        client.queryPurchasesAsync("inapp", (r, p) -> put(r, tokens(p)));
        TestHost.idle();
        assertEquals(List.of("0 [t1[gold]]"), got);
    }

    @Test
    public void buyOpensStorePaymentScreen() throws Exception {
        connect(120);
        assertEquals(0, buy("gold").getResponseCode());
        // A second launch while the first is still pending returns 6. The null check below
        // confirms only one activity was started.
        assertEquals(6, buy("gold").getResponseCode());
        Intent proxy = started();
        assertEquals(ProxyBillingActivity.class.getName(), proxy.getComponent().getClassName());
        assertNull(shadowOf(host).getNextStartedActivity());
        // The same proxy intent is answered four ways, and the entries pair up in order after
        // buy's first entry. The store's answer with nothing paid gives "1 []". The answer after
        // payNext gives "0 [t1[gold]]". backFlag payment and no result both give "9 []".
        payScreen(proxy, store.answerPaymentScreen());
        store.payNext("gold", "t1");
        payScreen(proxy, store.answerPaymentScreen());
        payScreen(proxy, new Intent().putExtra("backFlag", "payment"));
        payScreen(proxy, null);
        assertEquals(List.of("10 []", "1 []", "0 [t1[gold]]", "9 []", "9 []"), got);
    }

    @Test
    public void buyWithOldPluginGetsPayInfo() throws Exception {
        // With plugin version 112, the proxy intent carries a payInfo JSON holding the account id,
        // and the store records the webhook URL. The tests that use version 120 check neither.
        connect(112);
        buy("gold");
        Intent proxy = started();
        assertEquals(List.of("file:///hook"), store.webhooks);
        assertEquals("acc", new JSONObject(proxy.getStringExtra("payInfo")).getString("obfuscatedAccountId"));
        assertEquals(List.of("10 []"), got);
    }

    @Test
    public void buyWithOldPluginUnknownSkuAnswersListener() throws Exception {
        connect(112);
        // Under plugin 112, an unknown sku starts no activity and answers the listener with 4
        // instead.
        buy("none");
        assertNull(started());
        assertEquals(List.of("4 []"), got);
    }

    @Test
    public void acknowledgeOwnedOnly() throws Exception {
        connect(120);
        store.payNext("gold", "t1");
        client.acknowledgePurchase("t1", r -> put(r, ""));
        // t2 was never bought, so it is answered 8 and only t1 reaches the store's acknowledged
        // list.
        client.acknowledgePurchase("t2", r -> put(r, ""));
        TestHost.idle();
        assertEquals(List.of("0 ", "8 "), got);
        assertEquals(List.of("t1"), store.acknowledged);
    }

    @Test
    public void consumePassesTokenBackOnSuccessOnly() throws Exception {
        connect(120);
        store.payNext("gold", "t1");
        client.consumeAsync("t1", (r, t) -> put(r, t));
        // t1 is consumed twice. The first call succeeds and hands back the token; the second
        // answers 8 with an empty token.
        client.consumeAsync("t1", (r, t) -> put(r, t));
        TestHost.idle();
        assertEquals(List.of("0 t1", "8 "), got);
    }

    @Test
    public void screenOrientationGoesToStore() throws Exception {
        connect(120);
        client.setScreenOrientation(BillingClient.OrientationType.PORTRAIT);
        assertEquals(List.of(BillingClient.OrientationType.PORTRAIT), store.screenOrientations);
    }

    @Test
    public void loginAndLogoutAnswerTheCallback() throws Exception {
        connect(120);
        LoginCallback callback = new LoginCallback() {
            @Override
            public void onSuccess(String account) {
                got.add("ok " + account);
            }

            @Override
            public void onFailure() {
                got.add("fail");
            }
        };
        // The first login, with no account signed in, gives fail; after setSignedInAccount it
        // gives ok ann. logout answers onSuccess with an empty account, and the login after
        // endConnection adds no entry, so four calls yield three entries.
        BillingClientImpl.getInstance().login(callback);
        store.setSignedInAccount("ann");
        BillingClientImpl.getInstance().login(callback);
        BillingClientImpl.getInstance().logout(callback);
        client.endConnection();
        BillingClientImpl.getInstance().login(callback);
        assertEquals(List.of("fail", "ok ann", "ok "), got);
    }

    @Test
    public void everyCallAnswersMinusOneWhenNotConnected() {
        assertFalse(client.isReady());
        assertEquals(-1, buy("gold").getResponseCode());
        client.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setType("inapp").setSkusList(List.of("gold")).build(),
                (r, l) -> put(r, l));
        client.queryPurchasesAsync("inapp", (r, p) -> put(r, p));
        client.acknowledgePurchase("t1", r -> put(r, ""));
        client.consumeAsync("t1", (r, t) -> put(r, t));
        TestHost.idle();
        assertEquals(List.of("-1 []", "-1 []", "-1 ", "-1 "), got);
    }

    @Test
    public void recreatedProxyFinishesWithoutLaunching() {
        // create with a non-null saved state models a restored proxy, which finishes at once
        // rather than starting the payment screen again.
        ProxyBillingActivity proxy = Robolectric.buildActivity(ProxyBillingActivity.class, new Intent()).create(new Bundle()).get();
        assertTrue(proxy.isFinishing());
        assertNull(shadowOf(proxy).getNextStartedActivity());
    }

    @Test
    public void jsonParserRules() throws Exception {
        // A top-level array, and an object with no purchases field, both parse to empty lists
        // rather than throwing.
        assertTrue(JsonParser.parseSkuDetails("[]").isEmpty());
        assertEquals("b", JsonParser.parseSkuDetails("{\"skus\":[{\"sku\":\"a\",\"title\":\"b\"}]}").get(0).getTitle());
        assertTrue(JsonParser.parseQueryPurchases("{}").isEmpty());
        assertEquals("t", JsonParser.parseQueryPurchases("{\"purchases\":[{\"purchaseToken\":\"t\"}]}").get(0).getPurchaseToken());
        List<Purchase> list = new ArrayList<>();
        // addPurchase skips text that is not JSON but keeps the valid purchase, whose sku objects
        // contribute their id, giving o[s].
        JsonParser.addPurchase(list, "x");
        JsonParser.addPurchase(list, "{\"orderId\":\"o\",\"skus\":[{\"id\":\"s\"}]}");
        assertEquals(List.of("o[s]"), list.stream().map(p -> p.getOrderId() + p.getSkus()).toList());
        // parseFloatViewConfig returns null for this input, which has a leading space and no
        // fields.
        assertNull(JsonParser.parseFloatViewConfig(" {}"));
        PurchaseCallback callback = new PurchaseCallback() {
            @Override
            public void onSuccess(String message) {
                got.add("ok " + message);
            }

            @Override
            public void onError(int code, String message) {
                got.add(code + " " + message);
            }
        };
        // Unparsable text gives 6 with the format message. Code 0 passes data as text, or {} when
        // data is absent. A non-zero code passes desc to onError.
        for (String response : new String[]{"oops", "{\"code\":0,\"data\":{\"a\":1}}", "{\"code\":0}", "{\"code\":8,\"desc\":\"gone\"}"}) {
            JsonParser.handleResponse(response, callback);
        }
        assertEquals(List.of("6 response data format illegal", "ok {\"a\":1}", "ok {}", "8 gone"), got);
    }
}
