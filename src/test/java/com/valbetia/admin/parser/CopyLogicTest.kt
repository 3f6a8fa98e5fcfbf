/*
 * Tests CopyLogic.parse on pasted bet text under Robolectric and checks which numbers and amounts
 * each input yields. The inputs cover keyword sets, reverse markers, bare numbers waiting for a
 * later amount, skipped header and total lines, Myanmar digits and stored text replacements. The
 * parse reads seller and replacement preferences through the shared app context, so setUp sets
 * that context and clears both preference files. The last test checks that groupByOriginalLine
 * rebuilds one entry per source line from rawItems, with its own total.
 */
package com.valbetia.admin.parser

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.valbetia.admin.ledger.AppState
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CopyLogicTest {
    private lateinit var ctx: Context

    @Before
    fun setUp() {
        ctx = ApplicationProvider.getApplicationContext()
        // Set before any parse; the parse takes no context, yet its results follow the preferences
        // written in these tests.
        AppState.appContext = ctx
        ctx.getSharedPreferences("seller_prefs", Context.MODE_PRIVATE).edit().clear().commit()
        ctx.getSharedPreferences("text_replacements", Context.MODE_PRIVATE).edit().clear().commit()
    }

    /**
     * associate keeps the last amount if a number repeats.
     */
    private fun items(text: String) = CopyLogic.parse(text).successfulItems.associate { it.number to it.amount }

    @Test
    fun keywordsExpandToTheirNumberSets() {
        assertEquals(setOf("12", "13", "21", "23", "31", "32"), items("123ခွေ100").keys)
        assertEquals(setOf("11", "12", "21", "22"), items("12ခွေပူး100").keys)
        assertEquals((0..9).map { "5$it" }.toSet(), items("5ထိပ်100").keys)
        assertEquals((0..9).map { "${it}3" }.toSet(), items("3နောက်100").keys)
        assertEquals(setOf("05", "14", "23", "32", "41", "50", "69", "78", "87", "96"), items("5ဘရိတ်100").keys)
        val contains = CopyLogic.parse("5ပါ100")
        // 10 numbers start with 5 and 10 end with it; 55 is in both, so 19.
        assertEquals(19, contains.successfulItems.size)
        // A number that holds two of the digits is counted once
        assertEquals(100, items("12ပါ100")["12"])
        assertEquals(setOf("12", "21", "22"), items("12ကပ်2=100").keys)
        assertEquals((0..9).map { "$it$it" }.toSet(), items("ပူး 200").keys)
        assertEquals(200, items("ပူး 200")["55"])
        assertEquals(setOf("07", "18", "24", "35", "42", "53", "69", "70", "81", "96"), items("N=100").keys)
        // A set line of digits waits for its ခွေ trigger line
        assertEquals(setOf("12", "13", "21", "23", "31", "32"), items("123\nခွေ 100").keys)
        // An amount of 0 leaves the line invalid
        assertEquals(listOf("12ခွေ0"), CopyLogic.parse("12ခွေ0").invalidLines)
    }

    @Test
    fun reverseMarkersGiveBothOrders() {
        assertEquals(mapOf("12" to 500, "21" to 500), items("12R500"))
        assertEquals(mapOf("12" to 100, "34" to 100, "21" to 250, "43" to 250), items("12.34=100/250"))
        assertEquals(mapOf("12" to 500, "21" to 200), items("12=500R200"))
        // A double is its own reverse, so both amounts add up
        assertEquals(mapOf("11" to 350), items("11=100/250"))
        ctx.getSharedPreferences("seller_prefs", Context.MODE_PRIVATE).edit().putBoolean("reverse_enabled", true).commit()
        // With reverse_enabled on, 500 is split into 250 for each order.
        assertEquals(mapOf("12" to 250, "21" to 250), items("12R500"))
    }

    @Test
    fun bareNumbersTakeTheAmountThatClosesThem() {
        // A run between two amount lines takes the first line's amount
        assertEquals(mapOf("12" to 500, "34" to 500, "56" to 500, "78" to 200), items("12=500\n34\n56\n78=200"))
        // Buffered numbers are closed by a bare amount or by the last number's amount
        assertEquals(mapOf("12" to 300, "34" to 300), items("12\n34\n=300"))
        // A bare amount line closes the buffered numbers just like "=300".
        assertEquals(mapOf("12" to 500, "34" to 500), items("12\n34\n500"))
        // The buffered 12 takes the closing line's amount and its reverse marker, so 21 is added
        // too.
        assertEquals(mapOf("12" to 300, "21" to 300, "34" to 300, "43" to 300), items("12\n34R300"))
        // Left open, they are neither items nor invalid
        val open = CopyLogic.parse("12\n34")
        assertEquals(0, open.successfulItems.size)
        assertEquals(0, open.invalidLines.size)
    }

    @Test
    fun headerTotalAndSeparatorLinesAreSkippedAndOthersInvalid() {
        // The session header, both separator lines, the "Total" and "T" lines and "500**" are
        // skipped; only "hello" is invalid.
        val r = CopyLogic.parse("မနက် 12:00\n-----\n12=500\nTotal 500\nT 500\n500**\n---\nhello")
        assertEquals(mapOf("12" to 500), r.successfulItems.associate { it.number to it.amount })
        assertEquals(listOf("hello"), r.invalidLines)
        assertEquals(listOf("12=500"), r.successfulLines)
        // Only the one valid line counts toward the total.
        assertEquals(500, r.total)
        // A single-line check fills items but no successful lines
        assertEquals(0, CopyLogic.parse("12=500", true).successfulLines.size)
    }

    @Test
    fun myanmarDigitsAndStoredReplacementsAreAppliedFirst() {
        // Myanmar digits become Latin digits before the line is parsed.
        assertEquals(mapOf("12" to 500), items("၁၂=၅၀၀"))
        ctx.getSharedPreferences("text_replacements", Context.MODE_PRIVATE).edit()
            .putString("rules", """[{"find":"x","replace":"="}]""").commit()
        assertEquals(mapOf("34" to 200), items("34x200"))
    }

    @Test
    fun aSingleLatinLineSplitsAtEachAmount() {
        // Each amount closes the numbers before it, so 12 and 34 take 500, and 56 with its reverse
        // takes 200.
        assertEquals(mapOf("12" to 500, "34" to 500, "56" to 200, "65" to 200), items("12 34 500 56R200"))
        // The amount after "/" goes to the reverse 21, not to 12.
        assertEquals(mapOf("12" to 100, "21" to 250, "34" to 300), items("12 100/250 34 300"))
    }

    @Test
    fun groupByOriginalLineKeepsEachLineTogether() {
        // "56-200" is shown as "56=200", and the bare 78 takes the 50 from the next line while
        // keeping its own group.
        val groups = CopyLogic.groupByOriginalLine(CopyLogic.parse("12.34=100\n56-200\n78\n90 50").rawItems)
        assertEquals(
            listOf(
                GroupedEntry("12.34=100", 200, listOf("12" to 100, "34" to 100)),
                GroupedEntry("56=200", 200, listOf("56" to 200)),
                GroupedEntry("78=50", 50, listOf("78" to 50)),
                GroupedEntry("90=50", 50, listOf("90" to 50))
            ),
            groups
        )
        // Equal amounts for the same number merge in the parse, largest first
        val r = CopyLogic.parse("12=100\n34=500\n12=50")
        // The two 12 lines merge to 150, and items are ordered largest amount first.
        assertEquals(listOf("34" to 500, "12" to 150), r.successfulItems.map { it.number to it.amount })
        // rawItems still holds one group per source line, so merging does not reduce the group
        // count.
        assertEquals(3, CopyLogic.groupByOriginalLine(r.rawItems).size)
    }
}
