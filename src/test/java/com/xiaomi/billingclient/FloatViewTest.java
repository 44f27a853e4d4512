/*
 * Tests the floating ball, its web panel and the pop-ups the library shows over a host activity,
 * using a store whose loadConfig response is set on each launch. The floating views are windows in
 * Robolectric's window manager, which window searches by exact class. Events the store records are
 * read back through events, which keeps each matching event's cashier_card_id, and through shown,
 * which returns the last page exposure and clears the record.
 */
package com.xiaomi.billingclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import com.xiaomi.billingclient.api.BillingClient;
import com.xiaomi.billingclient.api.SkuDetailsParams;
import com.xiaomi.billingclient.floating.FloatBallView;
import com.xiaomi.billingclient.floating.FloatCouponView;
import com.xiaomi.billingclient.floating.FloatImageView;
import com.xiaomi.billingclient.floating.FloatPanelView;
import com.xiaomi.billingclient.floating.FloatToastView;
import com.xiaomi.billingclient.floating.WebActivity;
import com.xiaomi.billingclient.floatwindow.PanelPopupManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.store.StoreBillingService;

@RunWith(RobolectricTestRunner.class)
public class FloatViewTest {
    /**
     * This panel URL is in every config, and tapping the ball must load it into the panel's
     * WebView.
     */
    private static final String PANEL = "file:///panel.html";
    private StoreBillingService store;
    private ActivityController<Activity> host;
    private BillingClient client;

    @Before
    public void setUp() throws Exception {
        // One store is installed per test and reused across launches. Its events survive
        // resetLibrary, as do the shared preferences that frequencyRules relies on.
        store = TestHost.installStore("com.xiaomi.mipicks");
    }

    private void launch(String config) throws Exception {
        // Every launch resets the library and builds a new host, so a test can relaunch several
        // times against the same store.
        TestHost.resetLibrary();
        store.setResponse("sdk/v1/loadConfig", config);
        host = Robolectric.buildActivity(Activity.class).setup();
        client = BillingClient.newBuilder(host.get()).setListener((r, p) -> { }).build();
        client.enableFloatView(host.get());
        client.startConnection(r -> { });
        TestHost.idle();
    }

    private static String config(Object start, Object pullSku, Object delayed) throws Exception {
        // The ball starts at relative position 0.8, 0.5. putOpt leaves out any pop-up list passed
        // as null, so that trigger has no pop-ups.
        return new JSONObject().put("floatingBall", new JSONObject().put("panelUrl", PANEL).put("x", 0.8).put("y", 0.5))
                .putOpt("startGamePopup", start).putOpt("pullSkuPopup", pullSku).putOpt("connectDelayPopup", delayed).toString();
    }

    private static JSONArray pops(JSONObject... items) {
        return new JSONArray(Arrays.asList(items));
    }

    /**
     * timedPopUpsLeaveNoTimerBehind maps popupType 1, 2 and 3 to the coupon, image and toast
     * views. In these tests, jumpType 2 opens a WebActivity with extra_url and jumpType 1 opens
     * the panel on jumpUrl. frequencyRules checks popFrequency 1, 2 and 3 under the ids once, day
     * and game.
     */
    private static JSONObject pop(String id, int type, int jumpType, String jumpUrl, int frequency) throws Exception {
        return new JSONObject().put("id", id).put("popupType", type).put("jumpType", jumpType).put("jumpUrl", jumpUrl)
                .put("portraitImage", "file:///none.png").put("landscapeImage", "file:///none.png")
                .put("popFrequency", frequency);
    }

    private List<View> windows() {
        // These are views added through the host's window manager. The floating views live there,
        // not in the activity's own view tree.
        return ((ShadowWindowManagerImpl) Shadow.extract(host.get().getWindowManager())).getViews();
    }

    private <T extends View> T window(Class<T> type) {
        for (View view : windows()) {
            // The match is on exact class, so a subclass of the requested type is not found.
            if (view.getClass() == type) {
                return type.cast(view);
            }
        }
        return null;
    }

    private List<String> events(String name) throws Exception {
        List<String> cards = new ArrayList<>();
        for (String[] event : store.events) {
            if (event[0].equals(name)) {
                // Only the card id is kept from each event's JSON, or an empty string when it is
                // absent; the ball's item exposure is such an empty id.
                cards.add(new JSONObject(event[1]).optString("cashier_card_id"));
            }
        }
        return cards;
    }

    private static void touch(View view, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        // All events share one timestamp and start at (100, 100). A zero dx sends no MOVE, so DOWN
        // then UP is a tap, while a non-zero dx drags by (dx, dy).
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        if (dx != 0) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100 + dx, 100 + dy, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100 + dx, 100 + dy, 0));
    }

    private static WebView web(FloatPanelView panel) {
        // The panel's WebView is its first child; the second child is the one whose click closes
        // the panel.
        return (WebView) panel.getChildAt(0);
    }

    private void ballAt(int x, int y, boolean bar) {
        FloatBallView ball = window(FloatBallView.class);
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) ball.getLayoutParams();
        // Window x, window y and edge-bar visibility are compared as one string so that a failure
        // shows all three.
        assertEquals(x + "," + y + "," + bar, lp.x + "," + lp.y + "," + (ball.getEdgeBarVisibility() == View.VISIBLE));
    }

    private int configReceivers() {
        // This counts receivers registered for configuration changes; zero means the library's
        // rotation listener is gone.
        return shadowOf(TestHost.app()).getReceiversForIntent(new Intent(Intent.ACTION_CONFIGURATION_CHANGED)).size();
    }

    private String shown() throws Exception {
        List<String> cards = events("cashier_page_exposure");
        store.events.clear();
        // Every recorded event is cleared, not just exposures, so the next call sees only events
        // from the next launch.
        return cards.isEmpty() ? null : cards.get(cards.size() - 1);
    }

    @Test
    public void ballGoesToTheEdgeDragsAndOpensThePanel() throws Exception {
        launch(config(null, null, null));
        // From the 0.8, 0.5 position the ball starts at 191, 205. After 3000 ms it docks on the
        // right at 300 with its edge bar shown.
        ballAt(191, 205, false);
        TestHost.idleFor(3000);
        ballAt(300, 205, true);
        // Dragging by (-250, 50) moves the ball to 50, 255, and 3000 ms later it docks left at
        // -40. A tap then pulls it out to 5 and opens the panel.
        touch(window(FloatBallView.class), -250, 50);
        ballAt(50, 255, false);
        TestHost.idleFor(3000);
        ballAt(-40, 255, true);
        touch(window(FloatBallView.class), 0, 0);
        TestHost.idle();
        ballAt(5, 255, false);
        FloatPanelView panel = window(FloatPanelView.class);
        assertEquals(PANEL, shadowOf(web(panel)).getLastLoadedUrl());
        // Once the close click and 1000 ms have run, the panel window is gone and the ball is back
        // in its docked place.
        panel.getChildAt(1).performClick();
        TestHost.idleFor(1000);
        assertNull(window(FloatPanelView.class));
        ballAt(-40, 255, true);
        assertEquals(Arrays.asList(""), events("cashier_item_exposure"));
    }

    @Test
    public void popUpsQueueOneAtATimeAndJump() throws Exception {
        // There are three pop-ups, one per trigger: an image at game start, a coupon on sku pull
        // that lasts 5000 ms, and a toast in the connect-delay list.
        JSONObject coupon = pop("cpn", 1, 0, "", 3).put("dismissTime", 5000);
        launch(config(pops(pop("img", 2, 2, "file:///page.html", 3)), pops(coupon),
                pops(pop("tst", 3, 1, "file:///offer.html", 3))));
        FloatImageView image = window(FloatImageView.class);
        // Only one pop-up shows at a time, so the toast waits behind the image.
        assertNull(window(FloatToastView.class));
        // Querying sku details queues the coupon behind the pop-ups already waiting.
        client.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setSkusList(Arrays.asList("a")).setType("inapp").build(), (r, l) -> { });
        TestHost.idle();
        image.getChildAt(0).performClick();
        TestHost.idle();
        Intent started = shadowOf(host.get()).getNextStartedActivity();
        assertEquals("file:///page.html", started.getStringExtra("extra_url"));
        assertNull(window(FloatImageView.class));
        // The toast's second child closes it. The coupon still waits because the WebActivity
        // opened by the image is alive.
        window(FloatToastView.class).getChildAt(1).performClick();
        TestHost.idle();
        assertNull(window(FloatToastView.class));
        assertNull(window(FloatCouponView.class));
        // Destroying that activity lets the queued coupon show, and its 5000 ms dismissTime then
        // removes it.
        Robolectric.buildActivity(WebActivity.class, started).setup().destroy();
        TestHost.idle();
        assertNotNull(window(FloatCouponView.class));
        TestHost.idleFor(5000);
        assertNull(window(FloatCouponView.class));
        // The coupon records no exposure, click or end event, so each list names only img and tst.
        assertEquals(Arrays.asList("img", "tst"), events("cashier_page_exposure"));
        assertEquals(Arrays.asList("img", "tst"), events("cashier_item_click"));
        assertEquals(Arrays.asList("img", "tst"), events("cashier_page_end"));
    }

    @Test
    public void toastOpensThePanelWhosePageOpensStoreScreens() throws Exception {
        launch(config(pops(pop("tst", 3, 1, "file:///offer.html", 3)), null, null));
        window(FloatToastView.class).getChildAt(0).performClick();
        TestHost.idle();
        WebView page = web(window(FloatPanelView.class));
        assertEquals("file:///offer.html", shadowOf(page).getLastLoadedUrl());
        // The panel's JavaScript interface is reached through Robolectric and its methods are
        // called by reflection, as the page would call them.
        Object bridge = shadowOf(page).getJavascriptInterface(FloatPanelView.JS_NAME);
        for (String call : new String[]{"openOrdersList", "openPayMethods"}) {
            Method method = bridge.getClass().getMethod(call, String.class);
            method.setAccessible(true);
            method.invoke(bridge, "user-1");
            TestHost.idle();
            Intent started = shadowOf(host.get()).getNextStartedActivity();
            assertEquals(call.equals("openOrdersList") ? "com.xiaomi.global.payment.MI_ORDERSLIST"
                    : "com.xiaomi.global.payment.MI_PAYMETHOD", started.getAction());
            assertEquals("user-1", started.getStringExtra("userId"));
        }
        // With checkActivities on, an intent that no activity resolves is not started. The last
        // call checks that the bridge then starts nothing and throws nothing out to the page.
        shadowOf(TestHost.app()).checkActivities(true);
        Method orders = bridge.getClass().getMethod("openOrdersList", String.class);
        orders.setAccessible(true);
        orders.invoke(bridge, "user-1");
        TestHost.idle();
        assertNull(shadowOf(host.get()).getNextStartedActivity());
    }

    @Test
    public void timedPopUpsLeaveNoTimerBehind() throws Exception {
        List<Class<? extends View>> views = Arrays.asList(FloatCouponView.class, FloatImageView.class, FloatToastView.class);
        // The loop runs once for each pop-up type, each with a 3000 ms dismissTime.
        for (int type = 1; type <= 3; type++) {
            launch(config(pops(pop("p", type, 0, "", 3).put("dismissTime", 3000)), null, null));
            TestHost.idleFor(1000);
            // Rotating 1000 ms after launch removes the pop-up. Type 2 turns to portrait and the
            // others to landscape.
            RuntimeEnvironment.setQualifiers(type == 2 ? "+port" : "+land");
            TestHost.app().sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
            TestHost.idle();
            assertNull(window(views.get(type - 1)));
            // Two store deaths, with an idle between them, lead to the pop-up being shown again.
            store.die();
            TestHost.idle();
            store.die();
            TestHost.idleFor(2500);
            // At 3500 ms after launch the re-shown pop-up is still there, past the 3000 ms at
            // which the first showing would have ended. That shows the first timer was cancelled
            // by the rotation; 1000 ms later the new pop-up's own timer has removed it.
            assertNotNull(window(views.get(type - 1)));
            TestHost.idleFor(1000);
            assertNull(window(views.get(type - 1)));
        }
    }

    /**
     * This writes the once_per_day record for pop-up id day, marked as shown the given number of
     * hours ago, into the preferences the library reads.
     */
    private static void seedDay(int hoursAgo) throws Exception {
        String day = new JSONArray().put(new JSONObject().put("popUpId", "day")
                .put("popUpTime", System.currentTimeMillis() - TimeUnit.HOURS.toMillis(hoursAgo))).toString();
        TestHost.app().getSharedPreferences("sdk_shareP_Name", 0).edit().putString("once_per_day", day).commit();
    }

    @Test
    public void frequencyRules() throws Exception {
        String all = config(pops(pop("once", 3, 0, "", 1), pop("day", 3, 0, "", 2), pop("game", 3, 0, "", 3)), null, null);
        // 23 hours ago is within a day, so day is held back during the next launches.
        seedDay(23);
        launch(all);
        // Each launch shows the first eligible toast: once the first time, then game, because once
        // is used up and day is held back.
        assertEquals("once", shown());
        launch(all);
        assertEquals("game", shown());
        launch(all);
        assertEquals("game", shown());
        // 25 hours ago is more than a day, so day is eligible again and comes before game.
        seedDay(25);
        launch(all);
        assertEquals("day", shown());
        // After a launch whose config lacks once, the next full config shows once again.
        launch(config(pops(pop("game", 3, 0, "", 3)), null, null));
        launch(all);
        assertEquals("once", shown());
    }

    @Test
    public void rebindRotationDismissAndHostDestroy() throws Exception {
        String config = config(pops(pop("img", 2, 0, "", 3)), null, null);
        launch(config);
        TestHost.idleFor(3000);
        // After the ball has docked, the store dies and a rotation to landscape removes the image
        // pop-up, while the ball redocks at 450.
        store.die();
        TestHost.idle();
        RuntimeEnvironment.setQualifiers("+land");
        TestHost.app().sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        TestHost.idleFor(1000);
        assertNull(window(FloatImageView.class));
        ballAt(450, 205, true);
        // Dismissing the float view removes the ball window and the configuration receiver, as the
        // two checks below show.
        client.dismissFloatView();
        assertNull(window(FloatBallView.class));
        assertEquals(0, configReceivers());
        launch(config);
        assertNotNull(window(FloatImageView.class));
        client.endConnection();
        // With the connection ended and the host destroyed, a later show on PanelPopupManager adds
        // no panel, and no floating window or configuration receiver is left.
        host.pause().stop().destroy();
        PanelPopupManager.getInstance().show(PANEL);
        assertNull(window(FloatPanelView.class));
        assertNull(window(FloatImageView.class));
        assertNull(window(FloatBallView.class));
        assertEquals(0, configReceivers());
    }
}
