/*
 * Tests the Compose keypad, where digits and keywords are keyed into entries. In normal mode,
 * saving stores the ticket in `TicketStore` for the selected date and the current sales time. If
 * the ticket is within the break limit, a share chooser then opens with its rows. In add mode,
 * started with the voucher extras, the entries are appended to an existing `CommissionStore`
 * voucher and the activity returns `RESULT_OK`.
 */
package com.valbetia.admin

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.valbetia.admin.keypad.UiEntry
import com.valbetia.admin.store.CommissionStore
import com.valbetia.admin.store.SalesTimeStore
import com.valbetia.admin.store.SellerPrefs
import com.valbetia.admin.store.TicketStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class KeypadActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * A getter, so each use reads the application context anew.
     */
    private val app get() = ApplicationProvider.getApplicationContext<AdminApplication>()

    @Before
    fun clear() {
        // Empties the static commission list and the vouchers before each test.
        CommissionActivity.staticCommissionList.clear()
        CommissionStore.clearAll(app)
    }

    /**
     * Clicks each key label in turn, finding it by its text.
     */
    private fun key(vararg keys: String) = keys.forEach { compose.onNodeWithText(it).performClick() }

    @Test
    fun normalModeKeysAnEntryAndSavesTheTicket() {
        val intent = Intent(app, KeypadActivity::class.java)
            .putExtra("commissionId", "c1").putExtra("commissionName", "Aung")
        val scenario = ActivityScenario.launch<KeypadActivity>(intent)
        compose.onNodeWithText("Aung").assertExists()
        // The first two digits become the number and the rest the amount. OK then commits the
        // entry "12 500".
        key("1", "2", "5", "0", "0", "OK")
        compose.onNodeWithText("12 500").assertExists()
        compose.onNodeWithText("စုစုပေါင်း = 500").assertExists()
        // Pressing the save button stores the ticket.
        key("ထိုးရန်")
        val date = SellerPrefs.getSelectedDate(app)
        val tickets = TicketStore.getEntriesFor(app, "c1", date, SellerPrefs.getCurrentSalesTimeId(app))
        assertEquals(1, tickets.size)
        assertEquals(500, tickets[0].total)
        // `entriesJson` is read back with `UiEntry.jsonToList`. Its single entry expands to
        // 12=500.
        assertEquals(listOf("12" to 500), UiEntry.jsonToList(tickets[0].entriesJson).single().expandedItems)
        // Within the break limit the share chooser opens with the ticket's rows.
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The shared text is one "num=amount" line per row.
        val shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("12=500", shared.getStringExtra(Intent.EXTRA_TEXT))
        // A scenario left open keeps its composition, and the next test never gets idle.
        scenario.close()
    }

    @Test
    fun addModeAddsTheEntriesToTheVoucher() {
        // The voucher uses the first sales time from `SalesTimeStore` as its time.
        val morning = SalesTimeStore.getSalesTimes(app).first().id
        // An existing voucher with 34=100 at index 0, which add mode appends to.
        CommissionStore.addSubmission("c1", "2026-12-17", morning, listOf("34" to 100))
        val intent = Intent(app, KeypadActivity::class.java)
            .putExtra(VoucherDetailActivity.EXTRA_ADD_TO_VOUCHER, true)
            .putExtra(VoucherDetailActivity.EXTRA_VOUCHER_COMMISSION_ID, "c1")
            .putExtra(VoucherDetailActivity.EXTRA_VOUCHER_INDEX, 0)
        val scenario = ActivityScenario.launchActivityForResult<KeypadActivity>(intent)
        // Opens the keyword panel through its content description.
        compose.onNodeWithContentDescription("Keywords").performClick()
        key("ပါဝါ", "5", "0", "OK")
        compose.onNodeWithText("ပါဝါ 50").assertExists()
        // The add button appends the entry to the voucher.
        key("ထည့်မည်")
        val s = CommissionStore.getSubmissions("c1").single()
        // The keyword entry adds 500 to the voucher's 100, giving 600. Its label is kept as "ပါဝါ
        // 50", and 05, 50 and 94 are among its highlighted numbers.
        assertEquals(600, s.total)
        assertEquals(listOf("34" to 100, "ပါဝါ 50" to 500), s.labelItems)
        assertTrue(s.highlightedNumbers.containsAll(listOf("05", "50", "94")))
        // `launchActivityForResult` lets the test read the result once the activity finishes.
        assertEquals(Activity.RESULT_OK, scenario.result.resultCode)
        scenario.close()
    }
}
