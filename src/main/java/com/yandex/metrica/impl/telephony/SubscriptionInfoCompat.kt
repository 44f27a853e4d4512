package com.yandex.metrica.impl.telephony

import android.os.Build
import android.telephony.SubscriptionInfo
import androidx.annotation.RequiresApi

/**
 * The string forms of mcc and mnc, read from API 29 on, where the int getters are deprecated.
 */
@RequiresApi(Build.VERSION_CODES.Q)
object SubscriptionInfoCompat {
    @JvmStatic
    fun getMcc(info: SubscriptionInfo): Int? = info.mccString?.toIntOrNull()

    @JvmStatic
    fun getMnc(info: SubscriptionInfo): Int? = info.mncString?.toIntOrNull()
}
