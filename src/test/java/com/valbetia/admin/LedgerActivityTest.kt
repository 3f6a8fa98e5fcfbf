/*
 * Tests the ledger screen, a Compose keypad whose rows are committed in one step as a voucher in
 * `CommissionStore` for the selected date. A plain entry is a number, then ENTER, then an amount.
 * A keyword entry is stored as its numbers, each with the keyed amount. In reverse mode the amount
 * also goes to the number with its digits swapped, and the mode stays on for later entries.
 */
package com.valbetia.admin

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.valbetia.admin.store.CommissionStore
import com.valbetia.admin.store.SellerPrefs
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LedgerActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<AdminApplication>()

    @Before
    fun clear() = CommissionStore.clearAll(app)

    @Test
    fun commitStoresTheKeyedListAsTheCommissionsVoucher() {
        val intent = Intent(app, LedgerActivity::class.java)
            .putExtra("commissionId", "c1").putExtra("commissionName", "Aung")
        val scenario = ActivityScenario.launch<LedgerActivity>(intent)
        // Two plain entries in a row (a number, ENTER to the amount, then OK), then a keyword with
        // its amount ("1" and "2" are also row serials by then, so a key is the last node of its text).
        val key = { k: String -> compose.onAllNodesWithText(k).onLast().performClick(); Unit }
        listOf("1", "2", "ENTER", "5", "0", "0", "OK").forEach(key)
        compose.onNodeWithText("12 500").assertExists()
        listOf("3", "4", "ENTER", "2", "5", "0", "OK").forEach(key)
        compose.onNodeWithText("34 250").assertExists()
        listOf("နက္ခတ်", "1", "0", "0", "OK").forEach(key)
        compose.onNodeWithText("နက္ခတ် 100").assertExists()
        // The total is 500 + 250 + 100 × 10 = 1750. The text appears more than once, so the first
        // node is taken.
        compose.onAllNodesWithText("စုစုပေါင်း = 1750").onFirst().assertExists()
        // The commit button stores the keyed list as the voucher.
        compose.onNodeWithText("စာရင်းပြန်ပို့မည်").performClick()
        val s = CommissionStore.getSubmissions("c1").single()
        assertEquals(SellerPrefs.getSelectedDate(app), s.date)
        assertEquals(1750, s.total)
        // Each entry is stored as its numbers: 12, 34 and the ten under နက္ခတ်.
        assertEquals(500, s.items.toMap()["12"])
        assertEquals(250, s.items.toMap()["34"])
        assertEquals(100, s.items.toMap()["07"])
        // 12, 34 and the ten keyword numbers make 12 items. 07 is one of them, at 100.
        assertEquals(12, s.items.size)
        compose.onNodeWithText("စာရင်းထည့်ရန်...").assertExists()
        scenario.close()
    }

    @Test
    fun reverseModeTakesTheReverseAmountAndStaysOn() {
        val intent = Intent(app, LedgerActivity::class.java).putExtra("commissionId", "c1")
        val scenario = ActivityScenario.launch<LedgerActivity>(intent)
        val key = { k: String -> compose.onAllNodesWithText(k).onLast().performClick(); Unit }
        // A keyword turns reverse on; ENTER after the number moves to the amount.
        listOf("နက္ခတ်", "ဂဏန်း", "1", "2", "ENTER", "5", "0", "0", "OK").forEach(key)
        compose.onNodeWithText("နက္ခတ် 500").assertExists()
        listOf("3", "4", "ENTER", "2", "5", "0", "OK").forEach(key)
        // Reverse stays on for the next entry, which is shown with "R".
        compose.onNodeWithText("34 R 250").assertExists()
        compose.onNodeWithText("စာရင်းပြန်ပို့မည်").performClick()
        val items = CommissionStore.getSubmissions("c1").single().items.toMap()
        // The reverse entry stores 250 on 34 and on 43.
        assertEquals(250, items["34"])
        assertEquals(250, items["43"])
        scenario.close()
    }
}
