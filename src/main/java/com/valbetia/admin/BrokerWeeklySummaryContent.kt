/*
 * Passes the commission values straight to the weekly summary screen, with a back action that
 * finishes the activity.
 */
package com.valbetia.admin

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
internal fun BrokerWeeklySummaryContent(
    commissionId: String,
    commissionName: String,
    rate: Float,
    multiplier: Int,
    activity: BrokerWeeklySummaryActivity,
) {
    // Remembered per activity, so recompositions reuse one callback.
    val onBack = remember(activity) {
        {
            activity.finish()
        }
    }

    BrokerWeeklySummaryScreen(
        commissionId,
        commissionName,
        rate,
        multiplier,
        onBack,
    )
}
