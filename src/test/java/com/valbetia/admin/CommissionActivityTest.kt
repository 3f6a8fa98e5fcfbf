/*
 * Tests the Compose launcher that lists commissions. A card shows the name and rate. The vouchers
 * view lists each voucher by date, time label and total, and opens `VoucherDetailActivity` for the
 * chosen one. The test also checks that a commission saved in `AddCommissionActivity` appears on
 * the launcher that is already open.
 */
package com.valbetia.admin

import android.os.Looper
import android.widget.Button
import android.widget.EditText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.valbetia.admin.store.CommissionDataStore
import com.valbetia.admin.store.CommissionStore
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CommissionActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun clear() {
        // Clears the static list, the saved commissions and the vouchers, so the launcher shows
        // only what this test adds.
        CommissionActivity.staticCommissionList.clear()
        CommissionDataStore.save(emptyList())
        CommissionStore.clearAll(ApplicationProvider.getApplicationContext())
    }

    @Test
    fun launcherListsSavedCommissionAndItsVouchers() {
        // Rate "10" shows on the card as "Aung  10%".
        CommissionDataStore.save(listOf(Commission("c1", "Aung", commissionRate = "10")))
        // The voucher's total is 500 + 200 = 700. The morning time appears as its label in the row
        // text.
        CommissionStore.addSubmission("c1", "2026-12-17", "morning", listOf("12" to 500, "34" to 200))
        // The application loads the saved commissions at start, as it does when the app opens.
        ApplicationProvider.getApplicationContext<AdminApplication>().onCreate()
        val scenario = ActivityScenario.launch(CommissionActivity::class.java)
        compose.onNodeWithText("Aung  10%").assertExists()
        compose.onNodeWithText("Vouchers").performClick()
        compose.onNodeWithText("2026-12-17  မနက်  700").performClick()
        // The intent carries the commission id "c1" and voucher index 0, the first voucher.
        val next = shadowOf(ApplicationProvider.getApplicationContext<AdminApplication>()).nextStartedActivity
        assertEquals(VoucherDetailActivity::class.java.name, next.component!!.className)
        assertEquals("c1", next.getStringExtra(VoucherDetailActivity.EXTRA_VOUCHER_COMMISSION_ID))
        assertEquals(0, next.getIntExtra(VoucherDetailActivity.EXTRA_VOUCHER_INDEX, -1))

        // A card saved through AddCommissionActivity shows on the launcher that is already open.
        Robolectric.buildActivity(AddCommissionActivity::class.java).setup().get().apply {
            findViewById<EditText>(R.id.etName).setText("Ko Naing")
            findViewById<EditText>(R.id.etCommission).setText("7")
            findViewById<Button>(R.id.btnSave).performClick()
        }
        // Lets queued main-thread work run before the launcher is checked for the new card.
        shadowOf(Looper.getMainLooper()).idle()
        compose.onNodeWithText("Ko Naing  7%").assertExists()
    }
}
