/*
 * Tests one broker's weekly summary. For Monday to Friday of a chosen week, it shows each day's
 * sales, commission, payout on the winning number and profit. A week chip opens a menu of weeks,
 * and an info dialog repeats the same figures. Records are read from `BrokerStore` by broker name,
 * and the commission uses the rate from the intent extra. Each record's commission fraction is
 * dropped before the day's sum.
 */
package com.valbetia.admin

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.valbetia.admin.store.BrokerStore
import com.valbetia.admin.store.DineDataStore
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class BrokerWeeklySummaryActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun setUp() = brokerTestSetup(winning = "12")

    @Test
    fun weekMenuFiveDaysTotalProfitAndInfoDialog() {
        DineDataStore.save(listOf(Commission("b1", "Dine A", commissionRate = "10", multiplierPercent = "80")))
        // Wednesday 10 Jan (12 wins the morning), Friday 12 Jan, Sunday 14 Jan (its week's Monday
        // is the 8th, but Sunday is not one of the five days), Tuesday 16 Jan.
        BrokerStore.addSubmission("Dine A", "2024-01-10", "morning", listOf("12" to 50, "34" to 955))
        BrokerStore.addSubmission("Dine A", "2024-01-10", "evening", listOf("12" to 300))
        BrokerStore.addSubmission("Dine A", "2024-01-12", "morning", listOf("56" to 2000))
        BrokerStore.addSubmission("Dine A", "2024-01-14", "morning", listOf("56" to 7000))
        BrokerStore.addSubmission("Dine A", "2024-01-16", "morning", listOf("78" to 600))
        // Dine B's 9,000 is another broker's, so it must stay out of the summary.
        BrokerStore.addSubmission("Dine B", "2024-01-11", "morning", listOf("78" to 9000))
        shadowOf(Looper.getMainLooper()).idle()
        // The rate extra is 10.5. With it, 1005 gives 105 and 300 gives 31 after each fraction is
        // dropped.
        ActivityScenario.launch<BrokerWeeklySummaryActivity>(
            Intent(ApplicationProvider.getApplicationContext(), BrokerWeeklySummaryActivity::class.java)
                .putExtra("commissionId", "b1").putExtra("commissionName", "Dine A")
                .putExtra("rate", 10.5f).putExtra("multiplier", 80)
        )

        // 10 Jan: 1305 sold, commission 105 + 31 = 136 (each record's fraction dropped), 50 x 80
        // paid out: profit 1305 - 136 - 4000 = -2831. 12 Jan: 2000, 210, 0, 1790.
        compose.onNodeWithText("1,305").assertExists()
        compose.onNodeWithText("136").assertExists()
        compose.onNodeWithText("4,000").assertExists()
        compose.onNodeWithText("-2,831").assertExists()
        // On 12 Jan, 2000 × 10.5% = 210, so the profit is 2000 − 210 = 1,790.
        compose.onNodeWithText("1,790").assertExists()
        compose.onNodeWithText("9,000").assertDoesNotExist()
        compose.onNodeWithText("7,000").assertDoesNotExist()
        // The week's profit is −2,831 + 1,790 = −1,041.
        compose.onNodeWithText("စုစုပေါင်းအမြတ် -1,041").assertExists()

        // Clicking the current week's chip opens the menu, where the next week is picked.
        compose.onNodeWithText("8.1.2024 - 12.1.2024").performClick()
        compose.onNodeWithText("15.1.2024 - 19.1.2024").performClick()
        compose.onNodeWithText("16.1.2024").assertExists()
        // The next week holds only 16 Jan: 600 − 63 (10.5% of 600) = 537.
        compose.onNodeWithText("စုစုပေါင်းအမြတ် 537").assertExists()

        compose.onNodeWithText("15.1.2024 - 19.1.2024").performClick()
        // Switching back to the first week shows its total again.
        compose.onNodeWithText("8.1.2024 - 12.1.2024").performClick()
        compose.onNodeWithText("စုစုပေါင်းအမြတ် -1,041").assertExists()

        // The header's clickables: back, info, week chip.
        compose.onAllNodes(hasClickAction())[1].performClick()
        // Reads the message of the dialog that the info icon opened.
        val message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()
        // Each day is a date line followed by an indented line of sales, commission, payout and
        // profit. The message ends with the week's profit.
        assertTrue(message.contains("10.1.2024\n  ရောင်း 1,305 / ကော် 136 / လျော် 4,000 / အမြတ် -2,831"))
        assertTrue(message.contains("12.1.2024") && !message.contains("14.1.2024"))
        assertTrue(message.endsWith("စုစုပေါင်းအမြတ် -1,041"))
    }
}
