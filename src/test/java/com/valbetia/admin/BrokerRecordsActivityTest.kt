/*
 * Tests the broker records screen. For the date and time set by `brokerTestSetup`, it lists a
 * broker's records with sales and commission, and the stake on the winning number times the
 * multiplier. The first test opens the detail screen and moves a record to another broker through
 * a dialog. The second checks where the rate and multiplier come from: the account in
 * `DineDataStore`, or the values stored on the record when the broker's name also matches a
 * commission. Commission is cut to a whole number, and payouts are grouped with commas.
 */
package com.valbetia.admin

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.valbetia.admin.store.BrokerStore
import com.valbetia.admin.store.CommissionDataStore
import com.valbetia.admin.store.DineDataStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class BrokerRecordsActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun setUp() = brokerTestSetup(winning = "12")

    /**
     * Launches the records screen for one broker, passed as the `brokerName` extra.
     */
    private fun launch(brokerName: String) = ActivityScenario.launch<BrokerRecordsActivity>(
        Intent(ApplicationProvider.getApplicationContext(), BrokerRecordsActivity::class.java)
            .putExtra("brokerName", brokerName)
    )

    @Test
    fun recordsShowTotalsChangeBrokerAndOpenDetail() {
        DineDataStore.save(listOf(
            Commission("b1", "Dine A", commissionRate = "10", multiplierPercent = "80"),
            Commission("b2", "Dine B", commissionRate = "5", multiplierPercent = "90")
        ))
        BrokerStore.addSubmission("Dine A", "2024-01-10", "morning", listOf("12" to 500, "34" to 300), "10", "80")
        // This record is from 9 Jan, a different date, so its 999 must not count on the 10 Jan
        // screen.
        BrokerStore.addSubmission("Dine A", "2024-01-09", "morning", listOf("12" to 999), "10", "80")
        shadowOf(Looper.getMainLooper()).idle()
        launch("Dine A")

        // Only the selected date's record: 800 at 10% and 500 on the winning 12 at 80.
        compose.onNodeWithText("စုစုပေါင်းငွေပမာဏ/ကော်မရှင် = 800/80").assertExists()
        compose.onNodeWithText("စုစုပေါင်းပေါက်သီး = 500/40,000").assertExists()
        compose.onNodeWithText("800/80").assertExists()
        compose.onNodeWithText("500/40,000").assertExists()

        // The detail button opens `BrokerVoucherDetailActivity` with the broker, the date and the
        // display index 1, the record's position counted from one.
        compose.onNodeWithText("အသေး").performClick()
        val detail = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity
        assertEquals(BrokerVoucherDetailActivity::class.java.name, detail.component!!.className)
        assertEquals("Dine A", detail.getStringExtra("brokerName"))
        assertEquals("2024-01-10", detail.getStringExtra("recordDate"))
        assertEquals(1, detail.getIntExtra("recordDisplayIndex", 0))

        // Picking dialog item 0 moves the record to Dine B. After the move, no change button is
        // left on the Dine A screen.
        compose.onNodeWithText("ပြောင်း").performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        shadowOf(Looper.getMainLooper()).idle()
        val moved = BrokerStore.getBrokerRecords("Dine B").single()
        assertEquals(listOf("12" to 500, "34" to 300), moved.items)
        // The moved record takes Dine B's rate and multiplier, 5 and 90. Dine A keeps only its 9
        // Jan record.
        assertEquals("5" to "90", moved.commissionRate to moved.multiplierPercent)
        assertEquals(listOf("2024-01-09"), BrokerStore.getBrokerRecords("Dine A").map { it.date })
        compose.onAllNodesWithText("ပြောင်း").fetchSemanticsNodes().let { assertTrue(it.isEmpty()) }
    }

    @Test
    fun liveRateOverStoredRateIntegerCommissionAndStakeTimesMultiplier() {
        // The account's live rate 10 wins over the record's 20; 999 at 10% gives 99, not 99.9.
        DineDataStore.save(listOf(Commission("b1", "Dine A", commissionRate = "10", multiplierPercent = "80")))
        // Both records store rate 20 and multiplier 70, but the account says 10 and 80.
        BrokerStore.addSubmission("Dine A", "2024-01-10", "morning", listOf("34" to 599, "12" to 400), "20", "70")
        BrokerStore.addSubmission("Dine A", "2024-01-10", "morning", listOf("12" to 100), "20", "70")
        shadowOf(Looper.getMainLooper()).idle()
        val live = launch("Dine A")
        // The first record: 599 + 400 = 999 sold, 10% is 99.9, cut to 99. Its winning 400 × 80
        // gives 32,000.
        compose.onNodeWithText("စုစုပေါင်းငွေပမာဏ/ကော်မရှင် = 999/99").assertExists()
        compose.onNodeWithText("စုစုပေါင်းပေါက်သီး = 400/32,000").assertExists()
        // Across both records: 999 + 100 = 1,099 sold and commission 99 + 10 = 109. The winning
        // stake is 400 + 100 = 500, and 500 × 80 = 40,000.
        compose.onNodeWithText("1,099/109").assertExists()
        compose.onNodeWithText("500/40,000").assertExists()
        // Closes the first screen so the next launch reads the stores afresh.
        live.close()

        // A broker named like a commission keeps the rate and multiplier stored on its records.
        CommissionDataStore.save(listOf(Commission("c1", " Dine A ")))
        shadowOf(Looper.getMainLooper()).idle()
        launch("Dine A")
        // 999 × 20% = 199.8 is cut to 199, and 100 × 20% = 20 gives 219 in all. The payout is 500
        // × 70 = 35,000.
        compose.onNodeWithText("စုစုပေါင်းငွေပမာဏ/ကော်မရှင် = 999/199").assertExists()
        compose.onNodeWithText("1,099/219").assertExists()
        compose.onNodeWithText("500/35,000").assertExists()
    }
}
