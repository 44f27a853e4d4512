/*
 * Reads the device's active SIM subscriptions from the system SubscriptionManager. It turns each
 * one into a SubscriptionInfoModel holding country code, network code, roaming flag and carrier
 * name. If the lookup returns null, callers get an empty list instead.
 */
package com.yandex.metrica.impl.telephony

import android.content.Context
import android.os.Build
import android.telephony.SubscriptionManager

class SubscriptionInfoProvider private constructor() {

    @Suppress("unused")
    companion object {

        @JvmField
        val instance = SubscriptionInfoProvider()

        @JvmStatic
        fun getActiveSubscriptionInfoList(context: Context): List<SubscriptionInfoModel> {
            val subscriptions =
                SafeServiceUtils.getSystemService(
                    { subscriptionManager: SubscriptionManager -> subscriptionManager.activeSubscriptionInfoList },
                    context,
                    Context.TELEPHONY_SUBSCRIPTION_SERVICE,
                    "getting active subcription info list",
                    "SubscriptionManager"
                ) ?: return emptyList()
            // The list is sized to the subscription count and filled in the system's order, one
            // model per subscription.
            val subscriptionInfoList = ArrayList<SubscriptionInfoModel>(subscriptions.size)
            subscriptions.forEach {
                subscriptionInfoList.add(
                    SubscriptionInfoModel(
                        mcc = if (SafeServiceUtils.isAtLeast(Build.VERSION_CODES.Q)) {
                            SubscriptionInfoCompat.getMcc(it)
                        } else {
                            it.mcc
                        },
                        mnc = if (SafeServiceUtils.isAtLeast(Build.VERSION_CODES.Q)) {
                            SubscriptionInfoCompat.getMnc(it)
                        } else {
                            it.mnc
                        },
                        isRoaming = it.dataRoaming == 1,
                        simOperator = it.carrierName?.toString()
                    )
                )
            }
            return subscriptionInfoList
        }
    }
}
