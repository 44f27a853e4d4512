package com.xiaomi.billingclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.xiaomi.billingclient.api.BillingClient;
import com.xiaomi.billingclient.api.BillingResult;
import com.xiaomi.billingclient.jsbridge.BillingSession;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.store.StoreBillingService;

@RunWith(RobolectricTestRunner.class)
public class BillingClientTest {
    private final List<BillingResult> setups = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestHost.resetLibrary();
    }

    @Test
    public void connectsToTheFirstStore() {
        StoreBillingService store = TestHost.installStore("com.xiaomi.mipicks");
        store.setPluginVersion(120);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        BillingClient client = BillingClient.newBuilder(host).setListener((r, p) -> { }).build();
        assertEquals(host.getPackageName(), BillingSession.getInstance().getPackageName());
        client.startConnection(setups::add);
        TestHost.idle();
        assertEquals(1, setups.size());
        assertEquals(0, setups.get(0).getResponseCode());
        assertTrue(client.isReady());
    }
}
