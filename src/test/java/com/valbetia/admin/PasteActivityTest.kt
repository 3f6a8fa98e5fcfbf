/*
 * Exercises PasteActivity under Robolectric: each test wipes the static commission list, the
 * commission store and four preference files, then launches the screen for a seeded commission
 * "c1". Input arrives either through the system clipboard and the paste button or by setting the
 * edit text directly, and every click is followed by advancing the main looper past the delayed
 * validation before anything is read. Assertions cover the per-line colour spans, the "Last" and
 * "Total" labels, and what CommissionStore holds for "c1" after submit. When every number is
 * closed, nothing is stored and the screen stays open; closed numbers and break-limit cuts are
 * otherwise dropped from what is stored and listed in a dialog whose copy button ends the screen.
 */
package com.valbetia.admin

import android.app.AlertDialog
import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.text.style.ForegroundColorSpan
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.test.core.app.ApplicationProvider
import com.valbetia.admin.store.CommissionStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PasteActivityTest {
    /**
     * Set in setUp before each test, so helpers can use it without a null check.
     */
    private lateinit var app: Application

    @Before
    fun setUp() {
        app = ApplicationProvider.getApplicationContext()
        // The list is static and outlives a test, so it is emptied here and start adds "c1" back.
        CommissionActivity.staticCommissionList.clear()
        CommissionStore.clearAll(app)
        // commit writes synchronously, so rules, closed numbers and seller options from one test
        // cannot reach the next.
        for (name in listOf("text_replacements", "close_numbers", "top_close_numbers", "seller_prefs")) {
            app.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit()
        }
    }

    /**
     * breakLimit defaults to an empty string; the rejection test passes "300" so larger amounts
     * get cut.
     */
    private fun start(breakLimit: String = ""): PasteActivity {
        CommissionActivity.staticCommissionList.add(Commission("c1", "Aung", breakLimit = breakLimit))
        // setup drives the activity through create, start and resume, so its views exist when the
        // test reads them.
        return Robolectric.buildActivity(PasteActivity::class.java,
            Intent(app, PasteActivity::class.java).putExtra("commissionId", "c1")).setup().get()
    }

    /** Lets the 300 ms validation run */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))

    /**
     * Goes through the real clipboard and paste button, so the screen's own clipboard read and
     * text replacement run.
     */
    private fun paste(a: PasteActivity, text: String) {
        app.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("t", text))
        a.findViewById<Button>(R.id.btnPaste).performClick()
        settle()
    }

    private fun text(a: PasteActivity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /**
     * Reads the span over the first character of the first match; single() fails unless exactly
     * one colour span covers it.
     */
    private fun colourOf(a: PasteActivity, line: String): Int {
        val e = a.findViewById<EditText>(R.id.etPasteArea).text
        val at = e.toString().indexOf(line)
        return e.getSpans(at, at + 1, ForegroundColorSpan::class.java).single().foregroundColor
    }

    @Test
    fun pasteColoursLinesCountsAndSubmitsAfterCorrection() {
        // This rule turns "x" into "=", so the pasted "12x500" is expected to show as "12=500".
        app.getSharedPreferences("text_replacements", Context.MODE_PRIVATE).edit()
            .putString("rules", """[{"find":"x","replace":"="}]""").commit()
        val a = start()
        assertEquals("Aung", text(a, R.id.tvTitle))
        paste(a, "12x500\nabc")
        paste(a, "34.43=200")
        // The later paste is placed on top, with a "---" line between it and the earlier text.
        assertEquals("34.43=200\n---\n12=500\nabc", text(a, R.id.etPasteArea))
        assertEquals(ContextCompat.getColor(a, R.color.text_green), colourOf(a, "12=500"))
        assertEquals(ContextCompat.getColor(a, R.color.text_red), colourOf(a, "abc"))
        // 34.43=200 gives two numbers at 200 each, 400 in all; the total adds 500 from 12=500 to
        // make 900.
        assertEquals("Last : 400", text(a, R.id.tvPasteLast))
        assertEquals("Total  900", text(a, R.id.tvPasteTotal))

        // Invalid lines stay for correction, valid ones are kept
        a.findViewById<Button>(R.id.btnSubmit).performClick()
        settle()
        // Only the invalid line is left in the box; the valid lines are held back, so the total
        // stays at 900 and nothing is stored yet.
        assertEquals("abc", text(a, R.id.etPasteArea))
        assertEquals("Total  900", text(a, R.id.tvPasteTotal))
        assertEquals(0, CommissionStore.getSubmissions("c1").size)

        // Replacing the text with a valid line lets the next submit store everything held so far
        // plus 100, for 1000.
        a.findViewById<EditText>(R.id.etPasteArea).setText("56=100")
        a.findViewById<Button>(R.id.btnSubmit).performClick()
        settle()
        val sub = CommissionStore.getSubmissions("c1").single()
        assertEquals(1000, sub.total)
        // Each label keeps its line's text and line total, in the order shown on screen.
        assertEquals(listOf("34.43=200" to 400, "12=500" to 500, "56=100" to 100), sub.labelItems)
        // A multi-number label maps to the pairs it expanded into.
        assertEquals(listOf("34" to 200, "43" to 200), sub.expandedMap["34.43=200"])
        assertTrue(a.isFinishing)
    }

    @Test
    fun aRetryAfterEveryNumberWasClosedSavesTheListOnce() {
        val closed = app.getSharedPreferences("close_numbers", Context.MODE_PRIVATE)
        // The only pasted number is closed, so each submit attempt has nothing left to store.
        closed.edit().putString("numbers", """["77"]""").commit()
        val a = start()
        a.findViewById<EditText>(R.id.etPasteArea).setText("77=100")
        repeat(2) { a.findViewById<Button>(R.id.btnSubmit).performClick(); settle() }
        assertEquals(0, CommissionStore.getSubmissions("c1").size)
        // Both failed attempts leave the screen open for another try.
        assertFalse(a.isFinishing)
        closed.edit().clear().commit()
        a.findViewById<Button>(R.id.btnSubmit).performClick()
        settle()
        // single() proves the two failed attempts left no copies behind.
        assertEquals(100, CommissionStore.getSubmissions("c1").single().total)
    }

    @Test
    fun closedNumbersAndBreakLimitCutsShowTheCopyableRejection() {
        app.getSharedPreferences("close_numbers", Context.MODE_PRIVATE).edit().putString("numbers", """["77"]""").commit()
        // The test expects this to close 90 as well, while 12 and 34 pass.
        app.getSharedPreferences("top_close_numbers", Context.MODE_PRIVATE).edit().putString("digits", """["9"]""").commit()
        // With a limit of 300, 12=500 is cut to 300 and the 200 over the limit is reported.
        val a = start(breakLimit = "300")
        a.findViewById<EditText>(R.id.etPasteArea).setText("12=500\n77=100\n90=100\n34=200")
        a.findViewById<Button>(R.id.btnSubmit).performClick()
        settle()
        val sub = CommissionStore.getSubmissions("c1").single()
        assertEquals(mapOf("12" to 300, "34" to 200), sub.items.toMap())
        // The closed 77 and 90 leave the rows too, so the rows add up to the total.
        assertEquals(listOf("12=300" to 300, "34=200" to 200), sub.labelItems)

        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // Closed numbers are listed before the cut, each with the amount that was refused.
        assertEquals("77 100 မရ\n90 100 မရ\n12 200 မရ", shadowOf(dialog).message.toString())
        // The screen stays open while the dialog is shown; only its positive button ends it.
        assertFalse(a.isFinishing)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        val copied = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
        // The copied text is a heading, the session line and then the same rejection lines as the
        // dialog.
        assertTrue(copied, copied.startsWith("မရဂဏန်းများ\n\nမနက် :   ") && copied.endsWith("\n\n77 100 မရ\n90 100 မရ\n12 200 မရ"))
        assertTrue(a.isFinishing)
    }
}
