/*
 * Exercises CommissionStore vouchers for commission c1: adding them, appending entries,
 * relabelling rows and deleting them. A voucher keeps merged number totals in items, the entries
 * as typed with their amounts in labelItems, an expandedMap from each label to the numbers it
 * stands for, and a set of highlighted numbers. The tests check that these stay in step after each
 * change. setUp wipes the store, so index 0 is always the first voucher added in the test.
 */
package com.valbetia.admin.store

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.valbetia.admin.ledger.AppState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CommissionStoreTest {
    private lateinit var ctx: Context

    @Before
    fun setUp() {
        ctx = ApplicationProvider.getApplicationContext()
        AppState.appContext = ctx
        CommissionStore.clearAll(ctx)
    }

    /**
     * Returns the first voucher of c1, and fails if none exists.
     */
    private fun sub() = CommissionStore.getSubmissions("c1")[0]

    @Test
    fun addMergesNumbersAndKeepsLabelsOrShowsTheNumbers() {
        // Repeated numbers are summed in first-seen order, 12 as 5+3, and with no labels given the
        // labels mirror the items.
        CommissionStore.addSubmission("c1", "2026-12-17", "morning", listOf("12" to 5, "07" to 2, "12" to 3), highlightAll = true)
        assertEquals(listOf("12" to 8, "07" to 2), sub().items)
        assertEquals(10, sub().total)
        assertEquals(sub().items, sub().labelItems)
        assertEquals(setOf("12", "07"), sub().highlightedNumbers)
        // The total comes from the items, 100+50, not from the 999 passed, and this overload
        // leaves the labels empty.
        CommissionStore.addSubmission("c1", listOf("34" to 100, "34" to 50), 999, "2026-12-17", "evening")
        val second = CommissionStore.getSubmissions("c1")[1]
        assertEquals(150, second.total)
        assertEquals(emptyList<Pair<String, Int>>(), second.labelItems)
        // Only the morning voucher of that date is aggregated; the evening one is left out.
        assertEquals(listOf("12" to 8, "07" to 2), CommissionStore.getAggregatedNumbers("c1", "2026-12-17", "morning"))
    }

    @Test
    fun addedEntriesMergeIntoTheVoucherAndAreHighlighted() {
        CommissionStore.addSubmission("c1", "2026-12-17", "morning", listOf("12" to 500, "21" to 500),
            labelItems = listOf("12R500" to 1000), expandedMap = mapOf("12R500" to listOf("12" to 500, "21" to 500)))
        // 12R100 adds 100 each to 12 and 21, and 56, which has no expansion, adds itself. 500+100
        // for each of 12 and 21, plus 300, gives 1500, and the new labels are appended after the
        // old one.
        CommissionStore.addEntriesToSubmission("c1", 0, listOf("12R100" to 200, "56" to 300),
            mapOf("12R100" to listOf("12" to 100, "21" to 100)), ctx)
        assertEquals(listOf("12" to 600, "21" to 600, "56" to 300), sub().items)
        assertEquals(1500, sub().total)
        assertEquals(listOf("12R500" to 1000, "12R100" to 200, "56" to 300), sub().labelItems)
        assertEquals(setOf("12", "21", "56"), sub().highlightedNumbers)
        // An index out of range changes nothing
        CommissionStore.addEntriesToSubmission("c1", 5, listOf("99" to 1), emptyMap(), ctx)
        assertEquals(1500, sub().total)
    }

    @Test
    fun editLabelReplacesItsExpansionAndRefusesAnUnparsableLabel() {
        CommissionStore.addSubmission("c1", "2026-12-17", "morning", listOf("12" to 500, "21" to 500, "34" to 200),
            labelItems = listOf("12R500" to 1000, "34" to 200), expandedMap = mapOf("12R500" to listOf("12" to 500, "21" to 500)))
        // An unparsable new label leaves the voucher unchanged at 500+500+200.
        CommissionStore.updateSubmissionLabel("c1", 0, "12R500", "hello", ctx)
        assertEquals(1200, sub().total)
        // The old label's numbers leave the items and the new expansion is appended. The label's
        // amount is the expansion sum, 100+100, and the old key drops out of expandedMap.
        CommissionStore.updateSubmissionLabel("c1", 0, "12R500", "56.78=100", ctx)
        assertEquals(listOf("34" to 200, "56" to 100, "78" to 100), sub().items)
        assertEquals(listOf("56.78=100" to 200, "34" to 200), sub().labelItems)
        assertEquals(mapOf("56.78=100" to listOf("56" to 100, "78" to 100)), sub().expandedMap)
        // A label without expansion stands for its own number
        CommissionStore.updateSubmissionLabel("c1", 0, "34", "43=250", ctx)
        assertEquals(listOf("56" to 100, "78" to 100, "43" to 250), sub().items)
        assertEquals(listOf("56.78=100" to 200, "43=250" to 250), sub().labelItems)
        assertTrue(sub().highlightedNumbers.containsAll(listOf("56", "78", "43")))
        // A plain label takes only its own amount from a number that another entry shares
        CommissionStore.addSubmission("c1", "2026-12-17", "evening", listOf("12" to 500, "12" to 300),
            labelItems = listOf("12" to 500, "12=300" to 300), expandedMap = mapOf("12=300" to listOf("12" to 300)))
        // Only the 500 of the plain 12 label is taken from the merged 12 of 800, leaving the 300
        // that belongs to 12=300.
        CommissionStore.updateSubmissionLabel("c1", 1, "12", "34=100", ctx)
        assertEquals(listOf("12" to 300, "34" to 100), CommissionStore.getSubmissions("c1")[1].items)
    }

    @Test
    fun deleteRemovesTheRowAndTheLastRowRemovesTheVoucher() {
        CommissionStore.addSubmission("c1", "2026-12-17", "morning", listOf("12" to 500, "21" to 500, "34" to 200),
            labelItems = listOf("12R500" to 1000, "34" to 200), expandedMap = mapOf("12R500" to listOf("12" to 500, "21" to 500)))
        // Deleting a label removes its expanded numbers and their amounts; deleting the last
        // remaining row removes the whole voucher.
        CommissionStore.deleteSubmissionItem("c1", 0, "12R500", ctx)
        assertEquals(listOf("34" to 200), sub().items)
        assertEquals(listOf("34" to 200), sub().labelItems)
        assertEquals(200, sub().total)
        CommissionStore.deleteSubmissionItem("c1", 0, "34", ctx)
        assertEquals(0, CommissionStore.getSubmissions("c1").size)
    }
}
