package com.valbetia.admin

/**
 * A commission (agent) card, or a broker account when kept by DineDataStore. Rates, limits and
 * multipliers are kept as the strings the user typed.
 */
data class Commission(
    val commissionId: String,
    val name: String,
    val passwordHint: String = "",
    val commissionRate: String = "",
    val breakLimit: String = "",
    val multiplierPercent: String = "80",
    val debtAmount: Long = 0L,
    val imageUri: String = ""
)
