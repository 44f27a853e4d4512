/*
 * Checks that SubscriptionInfoProvider turns the active subscriptions reported by the shadowed
 * SubscriptionManager into SubscriptionInfoModel values in the same order, and that it gives an
 * empty list when the manager reports none.
 */
package com.yandex.metrica.impl.telephony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.SubscriptionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionInfoProviderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SubscriptionManager manager = context.getSystemService(SubscriptionManager.class);

    @Test
    public void oneModelPerActiveSubscriptionInOrder() {
        shadowOf(manager).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setMcc("250").setMnc("01")
                        .setDataRoaming(1).setCarrierName("Operator A").buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(2).setMcc("310").setMnc("260")
                        .setDataRoaming(0).buildSubscriptionInfo());
        // The expected values show the mapping: the MCC and MNC strings become ints ("01" gives
        // 1), a data roaming value of 1 gives true and 0 gives false, and an unset carrier name
        // stays null.
        assertEquals(Arrays.asList(new SubscriptionInfoModel(250, 1, true, "Operator A"),
                        new SubscriptionInfoModel(310, 260, false, null)),
                SubscriptionInfoProvider.getActiveSubscriptionInfoList(context));
    }

    @Test
    public void noSubscriptionListGivesAnEmptyList() {
        // A null list from the manager must still yield an empty list rather than null or an
        // exception.
        shadowOf(manager).setActiveSubscriptionInfoList(null);
        assertTrue(SubscriptionInfoProvider.getActiveSubscriptionInfoList(context).isEmpty());
    }
}
