/*
 * Wraps the weekly summary content in the default MaterialTheme so it draws with Material 3 colors
 * and typography, with all arguments passed through unchanged.
 */
package com.valbetia.admin

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
internal fun BrokerWeeklySummaryThemedContent(
    commissionId: String,
    commissionName: String,
    rate: Float,
    multiplier: Int,
    activity: BrokerWeeklySummaryActivity,
) {
    MaterialTheme {
        BrokerWeeklySummaryContent(commissionId, commissionName, rate, multiplier, activity)
    }
}
