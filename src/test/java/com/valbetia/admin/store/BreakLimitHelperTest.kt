/*
 * Checks how BreakLimitHelper splits a commission's entries into accepted, adjusted, rejected and
 * closed lists, using the commission's break limit and a stored list of closed numbers. Each test
 * first puts a Commission in the static list and may record earlier submissions in
 * CommissionStore. It then calls checkBreakLimits and inspects the result, the list to submit and
 * the message built from it.
 */
package com.valbetia.admin.store

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.valbetia.admin.Commission
import com.valbetia.admin.CommissionActivity
import com.valbetia.admin.ledger.AppState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BreakLimitHelperTest {
    private lateinit var ctx: Context

    @Before
    fun setUp() {
        ctx = ApplicationProvider.getApplicationContext()
        AppState.appContext = ctx
        // Stored submissions and the static commission list are wiped so each test starts empty,
        // and 77 is stored as the only closed number, written as a JSON array with commit so it is
        // on disk before the test runs.
        CommissionStore.clearAll(ctx)
        CommissionActivity.staticCommissionList.clear()
        ctx.getSharedPreferences("close_numbers", Context.MODE_PRIVATE).edit().putString("numbers", """["77"]""").commit()
    }

    @Test
    fun withoutALimitOnlyClosedNumbersAreSplitOff() {
        // An unparsable limit acts as no limit, so 12 passes whole at 5000. Only the closed 77 is
        // held back, which still counts as a rejection and produces a message line.
        CommissionActivity.staticCommissionList.add(Commission("c1", "Aung", breakLimit = "abc"))
        val r = BreakLimitHelper.checkBreakLimits(ctx, "c1", listOf("12" to 5000, "77" to 100), "2026-12-17", "morning")
        assertEquals(listOf("12" to 5000), r.accepted)
        assertEquals(listOf("77" to 100), r.closedNumbers)
        assertTrue(BreakLimitHelper.hasRejections(r))
        assertEquals("77 100 မရ", BreakLimitHelper.buildRejectedMessage(r))
    }

    @Test
    fun soldPendingAndRepeatedAmountsShareTheLimit() {
        CommissionActivity.staticCommissionList.add(Commission("c1", "Aung", breakLimit = "1000"))
        CommissionStore.addSubmission("c1", "2026-12-17", "morning", listOf("12" to 700, "34" to 1000))
        // Another sales time does not count
        CommissionStore.addSubmission("c1", "2026-12-17", "evening", listOf("56" to 1000))
        // With a limit of 1000 and 700 of 12 already sold, the first 200 of 12 fits (900) and the
        // second is cut to the 100 left. 34 has all 1000 sold, so its 50 is refused, and 90 has
        // 800 pending, so its 300 is cut to 200.
        val r = BreakLimitHelper.checkBreakLimits(
            ctx, "c1", listOf("12" to 200, "12" to 200, "34" to 50, "56" to 600, "90" to 300), "2026-12-17", "morning",
            pendingDisplayEntries = listOf("90" to 800)
        )
        assertEquals(listOf("12" to 200, "56" to 600), r.accepted)
        assertEquals(listOf(Triple("12", 200, 100), Triple("90", 300, 200)), r.adjusted)
        assertEquals(listOf("34" to 50), r.rejected)
        // The list to submit is the accepted items followed by each adjusted number at its allowed
        // amount; with false it is empty here, even though accepted items exist.
        assertEquals(listOf("12" to 200, "56" to 600, "12" to 100, "90" to 200), BreakLimitHelper.getItemsToSubmit(r, true))
        assertEquals(emptyList<Pair<String, Int>>(), BreakLimitHelper.getItemsToSubmit(r, false))
        // Rejected lines come first, then each adjusted number with the part cut off: 200-100 for
        // 12 and 300-200 for 90.
        assertEquals("34 50 မရ\n12 100 မရ\n90 100 မရ", BreakLimitHelper.buildRejectedMessage(r))
        // 700 sold plus 300 equals the limit exactly, so reaching the limit is still allowed.
        val clean = BreakLimitHelper.checkBreakLimits(ctx, "c1", listOf("12" to 300), "2026-12-17", "morning")
        assertFalse(BreakLimitHelper.hasRejections(clean))
    }
}
