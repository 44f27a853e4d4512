package com.yandex.metrica.impl.telephony

/**
 * One active SIM subscription: its country and network codes, roaming, and operator name.
 */
data class SubscriptionInfoModel(
    val mcc: Int?,
    val mnc: Int?,
    val isRoaming: Boolean,
    val simOperator: String?
)
