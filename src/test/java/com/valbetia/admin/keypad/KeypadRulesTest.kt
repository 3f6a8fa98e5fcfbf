package com.valbetia.admin.keypad

import android.content.Context
import android.os.Looper
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.valbetia.admin.Commission
import com.valbetia.admin.CommissionActivity
import com.valbetia.admin.store.CommissionBreakStore
import com.valbetia.admin.store.CommissionStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class KeypadRulesTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    /**
     * The state writes here queue Compose's snapshot dispatch on the main looper; run it before the
     * looper is reset, or a later Compose test in this JVM never gets idle.
     */
    @After
    fun runQueuedDispatch() = shadowOf(Looper.getMainLooper()).idle()

    /** The keypad's input states, wired into the handler classes as the screen wires them. */
    private inner class Pad {
        val field = mutableStateOf(ActiveField.Number)
        val keyword = mutableStateOf<String?>(null)
        val number = mutableStateOf("")
        val amount = mutableStateOf("")
        val reverseAmount = mutableStateOf("")
        val newAmount = mutableStateOf(true)
        val editingReverse = mutableStateOf(false)
        val isReverse = mutableStateOf(false)
        val slash = mutableStateOf(false)
        val entries = mutableStateListOf<UiEntry>()
        val total = mutableStateOf(0)
        val digit = DigitInput(field, keyword, number, newAmount, editingReverse, reverseAmount, amount)
        val action = KeypadActionHandler(ctx, field, number, editingReverse, reverseAmount, amount, isReverse, keyword, slash, entries, total, newAmount)
        val pick = KeywordSelectAction(keyword, isReverse, number, field, amount, reverseAmount, editingReverse, slash, newAmount)
        fun keys(vararg k: String) = k.forEach { if (it[0].isDigit()) digit(it) else action(it) }
    }

    private fun nums(n: String, kw: String?, amt: Int = 100) = expandToEntries(n, kw, amt, 0, false, false).map { it.first }

    @Test
    fun expandToEntriesFollowsTheKeywordRules() {
        assertEquals(listOf("12" to 100), expandToEntries("12", null, 100, 0, false, false))
        assertTrue(expandToEntries("123", null, 100, 0, false, false).isEmpty())
        assertTrue(expandToEntries("12", null, 0, 0, true, false).isEmpty())
        // R gives the number and its reverse; "/" gives the reverse its own amount.
        assertEquals(listOf("12" to 100, "21" to 100), expandToEntries("12", null, 100, 0, true, false))
        assertEquals(listOf("12" to 100, "21" to 60), expandToEntries("12", null, 100, 60, true, true))
        // With the reverse split on, the amount is halved across the pair.
        ctx.getSharedPreferences("seller_prefs", Context.MODE_PRIVATE).edit().putBoolean("reverse_enabled", true).commit()
        assertEquals(listOf("12" to 50, "21" to 50), expandToEntries("12", null, 100, 0, true, false))
        assertEquals(setOf("12", "13", "21", "23", "31", "32"), nums("1223", "ခွေ").toSet())
        assertEquals(listOf("11", "12", "21", "22"), nums("12", "ခွေပူး"))
        assertEquals(19, nums("5", "အပါ").size)
        assertEquals((0..9).map { "3$it" }, nums("3", "ထိပ်"))
        assertEquals((0..9).map { "${it}3" }, nums("3", "နောက်"))
        assertEquals(listOf("05", "14", "23", "32", "41", "50", "69", "78", "87", "96"), nums("5", "ဘရိတ်"))
        assertEquals(listOf("13", "31", "23", "32"), nums("12/3", "အကပ်"))
        assertTrue(nums("123", "အကပ်").isEmpty())
        assertEquals(listOf("05", "16", "27", "38", "49", "50", "61", "72", "83", "94"), nums("", "ပါဝါ"))
        assertEquals(25, nums("", "မစုံ").size)
        assertTrue(nums("", "ထိပ်").isEmpty())
    }

    @Test
    fun buildKeywordLabelShowsTheEntryAsKeyed() {
        assertEquals("12 500", buildKeywordLabel("12", null, 500, 0, false, false))
        assertEquals("12 R 500", buildKeywordLabel("12", null, 500, 0, true, false))
        assertEquals("12 R 500/200", buildKeywordLabel("12", null, 500, 200, true, true))
        assertEquals("3 ထိပ် 100", buildKeywordLabel("3", "ထိပ်", 100, 0, false, false))
        // Keywords that take no number leave a typed number out.
        assertEquals("ပါဝါ 100", buildKeywordLabel("7", "ပါဝါ", 100, 0, true, false))
    }

    @Test
    fun digitsFollowTheFieldAndKeywordLimits() {
        val p = Pad()
        p.keys("4", "7")
        assertEquals(ActiveField.Amount, p.field.value)
        p.field.value = ActiveField.Number
        p.keys("9")
        assertEquals("47", p.number.value)
        // The first amount digit replaces the amount left on screen; later ones append.
        p.field.value = ActiveField.Amount
        p.amount.value = "500"
        p.keys("3", "0")
        assertEquals("30", p.amount.value)
        // A one-digit keyword replaces its digit; a many-digit keyword takes any number of digits.
        p.pick("ထိပ်"); p.field.value = ActiveField.Number
        p.keys("4")
        assertEquals("4", p.number.value)
        assertEquals(ActiveField.Amount, p.field.value)
        assertEquals("", p.amount.value)
        p.pick("ခွေ")
        assertEquals(ActiveField.Number, p.field.value)
        p.keys("1", "2", "3", "4")
        assertEquals("41234", p.number.value)
        assertEquals(ActiveField.Number, p.field.value)
        p.pick("ညီ")
        assertEquals(ActiveField.Amount, p.field.value)
    }

    @Test
    fun actionKeysDeleteEnterReverseAndSlash() {
        val p = Pad()
        p.keys("DELETE")
        assertEquals("", p.number.value)
        p.keys("1", "2", "5", "0", "DELETE")
        assertEquals("5", p.amount.value)
        // "/" in the amount starts a reverse amount, which DELETE then edits.
        p.keys("/", "3", "0", "DELETE")
        assertTrue(p.isReverse.value && p.slash.value)
        assertEquals("3", p.reverseAmount.value)
        assertEquals("5", p.amount.value)
        p.keys("R")
        assertEquals(false, p.isReverse.value)
        assertEquals(false, p.slash.value)
        p.keys("DELETE_ALL")
        assertEquals(listOf("", "", ""), listOf(p.number.value, p.amount.value, p.reverseAmount.value))
        assertEquals(ActiveField.Number, p.field.value)
        // ENTER moves on only under a many-digit keyword; "/" in the number only under အကပ်.
        p.keys("4", "ENTER")
        assertEquals(ActiveField.Number, p.field.value)
        p.keys("DELETE")
        p.pick("အကပ်")
        p.keys("/", "1", "/", "/", "2", "ENTER")
        assertEquals("1/2", p.number.value)
        assertEquals(ActiveField.Amount, p.field.value)
        // R with a number typed jumps to the amount and drops the keyword.
        p.keys("DELETE_ALL", "3", "R")
        assertNull(p.keyword.value)
        assertEquals(ActiveField.Amount, p.field.value)
    }

    @Test
    fun okAddsTheResolvedEntryAndRaisesTheTotalOnce() {
        ctx.getSharedPreferences("close_numbers", Context.MODE_PRIVATE).edit().putString("numbers", "[\"21\"]").commit()
        ctx.getSharedPreferences("top_close_numbers", Context.MODE_PRIVATE).edit().putString("digits", "[\"9\"]").commit()
        val p = Pad()
        p.keys("1", "2", "R", "5", "0", "0", "OK")
        assertEquals(listOf(UiEntry("12 R 500", 500, p.entries[0].id, listOf("12" to 500))), p.entries.toList())
        assertEquals(500, p.total.value)
        assertEquals(listOf("", false, ActiveField.Number, true), listOf(p.number.value, p.isReverse.value, p.field.value, p.newAmount.value))
        // Every number closed: no entry, but the input is reset.
        p.keys("9", "1", "1", "0", "0", "OK")
        assertEquals(1, p.entries.size)
        assertEquals("", p.number.value)
        // No numbers from the rules: nothing happens and the input stays for correction.
        p.keys("1", "OK")
        assertEquals("1", p.number.value)
        assertEquals(500, p.total.value)
    }

    @Test
    fun breakCheckReportsNumbersPastTheCommissionLimit() {
        CommissionStore.clearAll(ctx)
        CommissionActivity.staticCommissionList.clear()
        CommissionActivity.staticCommissionList.add(Commission("c1", "Aung", breakLimit = "1000"))
        CommissionStore.addSubmission("c1", "2026-12-17", "morning", listOf("12" to 800))
        val rows = listOf(UiEntry("12 R 500", 1000, 1L, listOf("12" to 500, "21" to 500)))
        assertEquals(listOf("12 300 မရ"), CommissionBreakStore.checkForBreaks(ctx, "c1", rows, "2026-12-17", "morning"))
        assertTrue(CommissionBreakStore.checkForBreaks(ctx, "c1", rows, "2026-12-17", "evening").all { it.isEmpty() })
    }
}
