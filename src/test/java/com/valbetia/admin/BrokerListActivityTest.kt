/*
 * Drives the broker account list through add, edit, opening records and the weekly summary, and
 * delete. After each step it checks `DineDataStore` or the intent the screen started. Each action
 * follows a click on a broker's name, which chooses the row the next button acts on.
 */
package com.valbetia.admin

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.valbetia.admin.store.DineDataStore
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BrokerListActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun setUp() = brokerTestSetup()

    /**
     * Takes the next intent started from the application context. Each call returns a newer one,
     * so the records and weekly intents are read separately.
     */
    private fun nextStarted() =
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity

    @Test
    fun addEditOpenAndDeleteBrokerAccounts() {
        // One existing account, so the new one lands at index 1 and the edit can be checked to
        // stay in place.
        DineDataStore.save(listOf(Commission("b0", "Dine Z", commissionRate = "5", multiplierPercent = "80")))
        ActivityScenario.launch(BrokerListActivity::class.java)

        // A blank name is refused.
        compose.onNodeWithText("ထည့်မည်").performClick()
        assertEquals(1, DineDataStore.load().size)

        // The form fields are found by their label text. Filling name, rate and multiplier, then
        // pressing the add button, appends the account.
        compose.onNodeWithText("ဒိုင်အမည်").performTextInput("Dine A")
        compose.onNodeWithText("ကော်မရှင်").performTextInput("10")
        compose.onNodeWithText("လျော်ဆ").performTextInput("85")
        compose.onNodeWithText("ထည့်မည်").performClick()
        val added = DineDataStore.load()[1]
        assertEquals(listOf("Dine A", "10", "85"), listOf(added.name, added.commissionRate, added.multiplierPercent))

        // Edit the chosen row (the second): the form is filled from it and saved back in place.
        compose.onNodeWithText("Dine A").performClick()
        compose.onNodeWithText("ပြင်မည်").performClick()
        // Clears the rate field, found by its current value "10", so the typed "12" replaces it.
        compose.onNodeWithText("10").performTextClearance()
        compose.onNodeWithText("ကော်မရှင်").performTextInput("12")
        compose.onNodeWithText("ပြင်ဆင်မည်").performClick()
        // Editing keeps the order and the commission id and changes only the rate, to "12".
        assertEquals(listOf("Dine Z", "Dine A"), DineDataStore.load().map { it.name })
        assertEquals("12" to added.commissionId, DineDataStore.load()[1].let { it.commissionRate to it.commissionId })

        compose.onNodeWithText("Dine A").performClick()
        compose.onNodeWithText("မှတ်တမ်း").performClick()
        val records = nextStarted()
        assertEquals(BrokerRecordsActivity::class.java.name, records.component!!.className)
        assertEquals("Dine A", records.getStringExtra("brokerName"))

        compose.onNodeWithText("Dine A").performClick()
        compose.onNodeWithText("အပတ်ချုပ်").performClick()
        // The weekly summary intent carries the account's id and name. The rate "12" becomes the
        // float 12f and the multiplier "85" the int 85.
        val weekly = nextStarted()
        assertEquals(BrokerWeeklySummaryActivity::class.java.name, weekly.component!!.className)
        assertEquals(added.commissionId, weekly.getStringExtra("commissionId"))
        assertEquals("Dine A", weekly.getStringExtra("commissionName"))
        assertEquals(12f, weekly.getFloatExtra("rate", 0f))
        assertEquals(85, weekly.getIntExtra("multiplier", 0))

        // Choosing Dine Z and pressing delete leaves only Dine A in the store.
        compose.onNodeWithText("Dine Z").performClick()
        compose.onNodeWithText("ဖျက်မည်").performClick()
        assertEquals(listOf("Dine A"), DineDataStore.load().map { it.name })
    }
}
