package com.xiaomi.billingclient.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.xiaomi.billingclient.TestHost;
import com.xiaomi.billingclient.ui.ProxyBillingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.store.StoreBillingService;

/** Runs ExampleActivity against the store stand-in: mvn -B -q test -Dtest=ExampleRun */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    @Test
    public void runExample() throws Exception {
        TestHost.resetLibrary();
        StoreBillingService store = TestHost.installStore("com.xiaomi.mipicks");
        store.addProduct("inapp", "gold_coins", "100 gold coins", "0.99");
        Activity host = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        TestHost.idle();
        // The library started ProxyBillingActivity; it opens the store's payment screen, where the
        // example pays with its own call.
        Intent proxyIntent = shadowOf(host).getNextStartedActivity();
        ProxyBillingActivity proxy = Robolectric.buildActivity(ProxyBillingActivity.class, proxyIntent).setup().get();
        store.payNext("gold_coins", "token-1");
        shadowOf(proxy).receiveResult(shadowOf(proxy).getNextStartedActivity(), 200, store.answerPaymentScreen());
    }
}
