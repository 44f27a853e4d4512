package com.yandex.metrica.impl.telephony

import android.content.Context
import android.os.Build
import android.util.Log

/**
 * Runs a call on a system service, answering null where the service is missing or the call
 * throws (a SecurityException without the phone-state permission, for example).
 */
object SafeServiceUtils {
    private const val TAG = "SafeServiceUtils"

    @JvmStatic
    fun <S, T> getSystemService(
        block: (S) -> T,
        context: Context,
        serviceName: String,
        whatFor: String,
        serviceClassName: String
    ): T? {
        return try {
            @Suppress("UNCHECKED_CAST")
            val service = context.getSystemService(serviceName) as S?
            if (service == null) {
                Log.w(TAG, "$serviceClassName is missing: no $whatFor")
                null
            } else {
                block(service)
            }
        } catch (e: Throwable) {
            Log.w(TAG, "Failed $whatFor with $serviceClassName", e)
            null
        }
    }

    @JvmStatic
    fun isAtLeast(apiLevel: Int): Boolean = Build.VERSION.SDK_INT >= apiLevel
}
