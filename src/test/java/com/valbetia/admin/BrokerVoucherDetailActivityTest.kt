/*
 * Tests the View-based detail screen for one broker record. The intent finds the record by broker
 * name, date, time of day and timestamp. The test reads the screen's `RecyclerView` rows, text
 * colours and total. It then checks the text that the copy icon places on the clipboard.
 */
package com.valbetia.admin

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.valbetia.admin.store.BrokerStore
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BrokerVoucherDetailActivityTest {
    @Before
    fun setUp() = brokerTestSetup(winning = "34")

    @Test
    fun detailSortsRowsMarksWinningNumberAndCopies() {
        // No rate or multiplier is passed here. The record only needs its rows for this screen.
        BrokerStore.addSubmission("Dine A", "2024-01-10", "morning", listOf("12" to 200, "34" to 700, "56" to 1500))
        val rec = BrokerStore.getBrokerRecords("Dine A").single()
        // The record's own date, time and timestamp identify it. The display index 2 reappears as
        // the heading of the copied text.
        val intent = Intent(ApplicationProvider.getApplicationContext(), BrokerVoucherDetailActivity::class.java)
            .putExtra("brokerName", "Dine A").putExtra("recordDate", rec.date)
            .putExtra("recordTimeOfDay", rec.timeOfDay).putExtra("recordTimestamp", rec.timestamp)
            .putExtra("recordDisplayIndex", 2)
        val activity = Robolectric.buildActivity(BrokerVoucherDetailActivity::class.java, intent).setup().get()

        val rv = activity.findViewById<RecyclerView>(R.id.rvDetail)
        // Measures the list and lays it out with fixed bounds so the adapter binds child rows that
        // `getChildAt` can read.
        rv.measure(0, 0); rv.layout(0, 0, 1000, 2000)
        val rows = (0 until rv.childCount).map { rv.getChildAt(it) }
        fun text(row: View, id: Int) = row.findViewById<TextView>(id)
        // The rows come out as 56, 34, 12. Here that order is descending by amount and by number
        // alike.
        assertEquals(listOf("56", "34", "12"), rows.map { text(it, R.id.tvNum).text.toString() })
        // Only the winning number 34 is drawn in dark red. The amounts stay black.
        assertEquals(activity.getColor(android.R.color.holo_red_dark), text(rows[1], R.id.tvNum).currentTextColor)
        assertEquals(Color.BLACK, text(rows[0], R.id.tvAmount).currentTextColor)
        // The on-screen total 1500 + 700 + 200 = 2400 has no grouping comma, but the copied text
        // shows "2,400".
        assertEquals("2400", activity.findViewById<TextView>(R.id.tvTotal).text.toString())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.ivPrintVoucher).visibility)

        activity.findViewById<View>(R.id.ivCopyVoucher).performClick()
        val clip = (activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        // The copied text has a heading with the index and the time label, a blank line, one
        // "num=amount" row per row in screen order, a blank line, and the grouped total.
        assertEquals("2 - မနက်\n\n56=1500\n34=700\n12=200\n\nစုစုပေါင်း 2,400\n", clip.getItemAt(0).text.toString())
    }
}
