package com.valbetia.admin

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

/**
 * Hosts a broker's weekly summary. Extras: "commissionId", "commissionName", "rate" (Float) and
 * "multiplier" (Int), as the broker list passes them.
 */
class BrokerWeeklySummaryActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val commissionId = intent.getStringExtra("commissionId") ?: ""
        val commissionName = intent.getStringExtra("commissionName") ?: ""
        val rate = intent.getFloatExtra("rate", 0f)
        val multiplier = intent.getIntExtra("multiplier", 0)
        setContent {
            BrokerWeeklySummaryThemedContent(commissionId, commissionName, rate, multiplier, this)
        }
    }
}
