/*
 * Tests the break screen, which merges one date and sales time's vouchers from every commission
 * and sends them to a broker account. It also defines `brokerTestSetup`, which all the broker
 * screen tests share. That setup clears four stores and writes the date, sales time and winning
 * number into the shared preferences these screens read. The test then seeds `CommissionStore` and
 * `DineDataStore`, launches `BreakActivity` and drives its Compose UI.
 */
package com.valbetia.admin

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.valbetia.admin.store.BrokerStore
import com.valbetia.admin.store.CommissionDataStore
import com.valbetia.admin.store.CommissionStore
import com.valbetia.admin.store.DineDataStore
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Clears the stores the broker screens read and sets the selected date, sales time and winning number. */
internal fun brokerTestSetup(date: String = "2024-01-10", time: String = "morning", winning: String = "") {
    val ctx = ApplicationProvider.getApplicationContext<Context>()
    CommissionStore.clearAll(ctx)
    BrokerStore.clearAll()
    DineDataStore.clearAll()
    CommissionDataStore.clearAll()
    // The screens read `selected_date` and `sales_time_id` from `seller_prefs` to pick whose
    // vouchers to show. `commit()` writes at once, so the values are in place before any activity
    // launches.
    ctx.getSharedPreferences("seller_prefs", Context.MODE_PRIVATE).edit()
        .putString("selected_date", date).putString("sales_time_id", time).commit()
    // The winning number is keyed by date and time joined with "|", for example
    // "2024-01-10|morning". The default empty string sets no winner.
    ctx.getSharedPreferences("winning_numbers", Context.MODE_PRIVATE).edit()
        .putString("$date|$time", winning).commit()
    // Lets work queued by the store clears run before the test seeds new data.
    shadowOf(Looper.getMainLooper()).idle()
}

@RunWith(RobolectricTestRunner::class)
class BreakActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun setUp() = brokerTestSetup()

    @Test
    fun vouchersOfTwoCommissionsAreSentToTheChosenBroker() {
        // c1 and c2 share the date and time, so 12 merges to 500 + 200 = 700 and 34 stays at 300.
        // c2's evening voucher with 56=900 belongs to another time and stays out.
        CommissionStore.addSubmission("c1", "2024-01-10", "morning", listOf("12" to 500, "34" to 300))
        CommissionStore.addSubmission("c2", "2024-01-10", "morning", listOf("12" to 200))
        CommissionStore.addSubmission("c2", "2024-01-10", "evening", listOf("56" to 900))
        // The only broker account. Its name is offered after the send button, and its rate and
        // multiplier are copied onto the record.
        DineDataStore.save(listOf(Commission("b1", "Dine A", commissionRate = "10", multiplierPercent = "85")))
        shadowOf(Looper.getMainLooper()).idle()
        ActivityScenario.launch(BreakActivity::class.java)

        // Left and right tables both hold 12=700 and 34=300; the evening voucher is not shown.
        compose.onAllNodesWithText("700").assertCountEquals(2)
        compose.onAllNodesWithText("900").assertCountEquals(0)

        // Clicks the send button, then picks the broker by name to send the merged table.
        compose.onNodeWithText("2D ပို့မည်").performClick()
        compose.onNodeWithText("Dine A").performClick()
        compose.waitForIdle()

        // Exactly one record is stored for Dine A. It holds the merged rows in order 12, 34 and
        // the total 700 + 300 = 1000. Its date and time come from the preferences, and its rate
        // and multiplier come from the account.
        val rec = BrokerStore.getBrokerRecords("Dine A").single()
        assertEquals(listOf("12" to 700, "34" to 300), rec.items)
        assertEquals(1000, rec.total)
        assertEquals("2024-01-10" to "morning", rec.date to rec.timeOfDay)
        assertEquals("10" to "85", rec.commissionRate to rec.multiplierPercent)
        // The right table is empty now; the left one still shows everything.
        compose.onAllNodesWithText("700").assertCountEquals(1)
        compose.onNodeWithText("0").assertExists()

        // The records button followed by a broker name opens `BrokerRecordsActivity`. The shadow
        // application's next started intent shows the class and the `brokerName` extra.
        compose.onNodeWithText("မှတ်တမ်း").performClick()
        compose.onNodeWithText("Dine A").performClick()
        val next = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity
        assertEquals(BrokerRecordsActivity::class.java.name, next.component!!.className)
        assertEquals("Dine A", next.getStringExtra("brokerName"))
    }
}
