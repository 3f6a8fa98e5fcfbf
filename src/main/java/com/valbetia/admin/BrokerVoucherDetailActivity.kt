/*
 * Shows one broker's recorded voucher. The record is picked from BrokerStore using intent extras,
 * and its number and amount pairs are listed largest amount first. Rows matching the stored
 * winning number are highlighted, and the total is shown. Labels come from SalesTimeStore names
 * and the formatDate and to12h helpers. The copy icon puts the same rows on the clipboard as plain
 * text. Without a broker name or a resolvable record, onCreate stops after setting the layout,
 * leaving the screen with no data and no listeners.
 */
package com.valbetia.admin

import android.content.ClipData
import android.content.ClipboardManager
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valbetia.admin.store.BrokerStore
import com.valbetia.admin.store.SalesTimeStore
import com.valbetia.admin.store.WinningNumberStore
import java.text.SimpleDateFormat
import java.util.Locale

class BrokerVoucherDetailActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_voucher_detail)

        val brokerName = intent.getStringExtra("brokerName") ?: return
        // Prefer richer identification if provided, otherwise fallback index (only when no record identifiers are available)
        val recordDate = intent.getStringExtra("recordDate")
        val recordTimeOfDay = intent.getStringExtra("recordTimeOfDay")
        val recordTimestamp = intent.getStringExtra("recordTimestamp")
        // displayIndex only labels the copied text; it defaults to 1 and plays no part in finding
        // the record.
        val displayIndex = intent.getIntExtra("recordDisplayIndex", 1)
        // Date plus timeOfDay take priority; the recordIndex fallback is used only when either of
        // them is absent.
        val rec: BrokerStore.Record? = if (recordDate != null && recordTimeOfDay != null) {
            // Resolve by date, time of day and (if given) timestamp
            BrokerStore.getBrokerRecords(brokerName).firstOrNull {
                it.date == recordDate &&
                it.timeOfDay == recordTimeOfDay &&
                (recordTimestamp == null || it.timestamp == recordTimestamp)
            }
        } else {
            // Fallback: look up the record by index
            val idx = intent.getIntExtra("recordIndex", -1)
            BrokerStore.getRecord(brokerName, idx)
        }
        if (rec == null) return

        // Hide Agent-only buttons on Broker Detail page
        findViewById<ImageView>(R.id.ivAddToVoucher).visibility = View.GONE
        findViewById<ImageView>(R.id.ivPrintVoucher).visibility = View.GONE

        val times = SalesTimeStore.getSalesTimes(this).associateBy { it.id }
        // An unknown sales time id falls back to the raw timeOfDay string as the label.
        val timeName = times[rec.timeOfDay]?.name ?: rec.timeOfDay

        findViewById<TextView>(R.id.tvHeaderName).text = "အမည် : " + brokerName
        // Date (dd.MM.yyyy) followed by sales time name and, if present, the timestamp in 12-hour format
        val dateLabel = if (rec.timestamp.isNotEmpty()) {
            formatDate(rec.date) + " ( " + timeName + " " + to12h(rec.timestamp) + " )"
        } else {
            formatDate(rec.date) + " ( " + timeName + " )"
        }
        findViewById<TextView>(R.id.tvHeaderDate).text = "ရက်စွဲ  :  " + dateLabel

        val rv = findViewById<RecyclerView>(R.id.rvDetail)
        // Rows are ordered by amount, largest first, and this one list feeds the adapter, the
        // shown total and the copied text, so all three agree.
        val sorted = rec.items.sortedByDescending { it.second }

        // Load the winning number for this date and timeOfDay
        val winningNumber = WinningNumberStore.getWinningNumber(this, rec.date, rec.timeOfDay)

        rv.layoutManager = LinearLayoutManager(this)
        rv.adapter = object : RecyclerView.Adapter<VH>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.item_number_row, parent, false)
                return VH(v)
            }
            override fun getItemCount(): Int = sorted.size
            override fun onBindViewHolder(holder: VH, position: Int) {
                val (number, amount) = sorted[position]
                holder.num.text = number
                holder.amount.text = amount.toString()

                // Highlight if the number matches the winning number
                val isWinning = winningNumber.isNotBlank() && number == winningNumber
                // Both branches set the text colors and background because row views are recycled;
                // without the else branch, a reused row would keep the red highlight.
                if (isWinning) {
                    val red = ContextCompat.getColor(this@BrokerVoucherDetailActivity, android.R.color.holo_red_dark)
                    holder.num.setTextColor(red)
                    holder.amount.setTextColor(red)
                    holder.itemView.setBackgroundColor(0x22FF0000.toInt()) // semi-transparent red
                } else {
                    val black = ContextCompat.getColor(this@BrokerVoucherDetailActivity, android.R.color.black)
                    holder.num.setTextColor(black)
                    holder.amount.setTextColor(black)
                    holder.itemView.setBackgroundColor(Color.TRANSPARENT)
                }
            }
        }
        // With amounts 1500 and 500 the total shows 2000, while the copied text uses grouped
        // digits such as 2,000 under a comma-grouping locale.
        val total = sorted.sumOf { it.second }
        findViewById<TextView>(R.id.tvTotal).text = total.toString()

        // Copy button: copy the voucher as plain text to the clipboard
        findViewById<ImageView>(R.id.ivCopyVoucher).setOnClickListener {
            // This is recomputed from the same sorted list, so it always equals the displayed
            // total.
            val total = sorted.sumOf { it.second }
            // The copied layout is a header with displayIndex and the time name, then a blank
            // line, then one number=amount line per row in display order. A blank line and the
            // grouped total end it.
            val text = buildString {
                append("${displayIndex} - " + timeName).append('\n')
                append('\n')
                sorted.forEach { (n, a) -> append("$n=$a").append('\n') }
                append('\n')
                append("စုစုပေါင်း " + "%,d".format(total)).append('\n')
            }
            val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("voucher", text))
            Toast.makeText(this, "ကော်ပီယူပြီးပါပြီ", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Holds the number and amount views of one item_number_row, so binding does not look them up
     * again.
     */
    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val num: TextView = v.findViewById(R.id.tvNum)
        val amount: TextView = v.findViewById(R.id.tvAmount)
    }

    private fun formatDate(date: String): String {
        // Convert yyyy-MM-dd to dd.MM.yyyy safely
        return try {
            // A value with fewer than three dash-separated parts throws on indexing and is
            // returned unchanged by the catch; any parts beyond three are ignored.
            val parts = date.split("-")
            "${parts[2]}.${parts[1]}.${parts[0]}"
        } catch (_: Exception) { date }
    }

    private fun to12h(ts: String): String {
        return try {
            val input = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
            // The h:mm:ss pattern has no AM/PM marker, so 14:05:09 becomes 2:05:09 and 00:30:00
            // becomes 12:30:00; text that fails to parse is returned as is.
            val out = SimpleDateFormat("h:mm:ss", Locale.getDefault())
            val date = input.parse(ts)!!
            out.format(date)
        } catch (_: Exception) {
            ts
        }
    }
}
