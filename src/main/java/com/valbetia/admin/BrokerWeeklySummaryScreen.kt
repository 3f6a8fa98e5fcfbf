/*
 * Works out and shows a broker's Monday-to-Friday results. The account id picks the broker's
 * current name from DineDataStore, that name picks the records from BrokerStore, and each record
 * is priced against the winning number stored for its date and sales time. The resulting rows feed
 * both the table here and the header content, and showBrokerWeeklySummaryInfoDialog turns the same
 * rows into a text dialog. Store version counters are read during composition, so new records or
 * renamed accounts recompute the derived values.
 */
package com.valbetia.admin

import android.app.AlertDialog
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valbetia.admin.store.BrokerStore
import com.valbetia.admin.store.DineDataStore
import com.valbetia.admin.store.SellerPrefs
import com.valbetia.admin.store.WinningNumberStore
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * One day of a broker's week: the day's sales over all sales times, the commission at the
 * broker's rate, the payout of the winning number at its multiplier, and the profit the sales
 * leave after both.
 */
data class BrokerWeeklyRowData(
    val date: LocalDate,
    val sales: Int,
    val commission: Int,
    val payout: Int,
    val profit: Int,
)

/** The Monday of the week holding an ISO yyyy-MM-dd date, or null when it does not parse. */
private fun weekStartOf(date: String): LocalDate? =
    try { LocalDate.parse(date).with(DayOfWeek.MONDAY) } catch (_: Exception) { null }

/**
 * A broker's weekly summary: the header with its week menu (the weeks that hold records of this
 * broker), then Monday to Friday of the chosen week and the total profit. Records are those
 * stored under the account's current name; rate and multiplier are the account's.
 */
@Composable
fun BrokerWeeklySummaryScreen(
    commissionId: String,
    commissionName: String,
    rate: Float,
    multiplier: Int,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val brokerVersion = BrokerStore.dataVersion.value
    val dineVersion = DineDataStore.dataVersion.value
    val brokerName = remember(dineVersion, commissionId) {
        // If no account has this id any more, the name passed in is used.
        DineDataStore.load().find { it.commissionId == commissionId }?.name ?: commissionName
    }
    val records = remember(brokerVersion, brokerName) { BrokerStore.getBrokerRecords(brokerName) }
    val availableWeeks = remember(records) {
        // Records whose date does not parse are left out. Every date in one week maps to the same
        // Monday, so each week appears once, newest first.
        records.mapNotNull { weekStartOf(it.date) }.distinct().sortedDescending()
    }
    val selectedWeekStart = remember {
        // Remembered with no key, so the stored date sets the week only on first composition;
        // after that the week stays whatever is set.
        mutableStateOf(weekStartOf(SellerPrefs.getSelectedDate(context)) ?: LocalDate.now().with(DayOfWeek.MONDAY))
    }
    val weekDropdownExpanded = remember { mutableStateOf(false) }
    // Offsets 0 to 4 give Monday to Friday, so records on a weekend day never reach a row. Winning
    // numbers are read inside but are not keys, so a changed winning number shows only once
    // records, week, rate or multiplier change.
    val weeklyData = remember(records, selectedWeekStart.value, rate, multiplier) {
        (0L..4L).map { offset ->
            val day = selectedWeekStart.value.plusDays(offset)
            var sales = 0
            var commission = 0
            var payout = 0
            // Records match by exact text, so a record counts for a day only when its date is in
            // the yyyy-MM-dd form LocalDate.toString() gives.
            records.filter { it.date == day.toString() }.forEach { r ->
                val winningNumber = WinningNumberStore.getWinningNumber(context, r.date, r.timeOfDay)
                // Stake is the amount of the first item on the winning number. A blank winning
                // number, or one the record does not hold, gives 0.
                val stake = if (winningNumber.isNotBlank()) {
                    r.items.firstOrNull { it.first == winningNumber }?.second ?: 0
                } else {
                    0
                }
                sales += r.total
                // Commission is a whole number per record, the fraction dropped.
                commission += (r.total * rate / 100).toInt()
                // Example: a record totalling 10,000 at rate 7.5, holding 100 on the winning
                // number with multiplier 80, adds 750 commission and 8,000 payout, leaving 1,250
                // profit.
                payout += stake * multiplier
            }
            BrokerWeeklyRowData(day, sales, commission, payout, sales - commission - payout)
        }
    }
    // The week's total can be negative when payouts and commission exceed sales.
    val totalProfit = weeklyData.sumOf { it.profit }

    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier
                .fillMaxWidth()
                .background(Color(0xFF1A237E))
                .padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = Color.White)
            }
            Box(Modifier.weight(1f)) {
                // The header content gets the week state itself, so a week set there re-keys
                // weeklyData.
                BrokerWeeklySummaryScreenContent(
                    commissionName,
                    selectedWeekStart,
                    weeklyData,
                    totalProfit,
                    context,
                    weekDropdownExpanded,
                    availableWeeks,
                )
            }
        }
        Column(Modifier.padding(12.dp)) {
            WeeklyRow(listOf("ရက်စွဲ", "ရောင်း", "ကော်", "လျော်", "အမြတ်"), bold = true)
            // d.M.yyyy drops leading zeros from day and month. "%,d" groups thousands by the
            // default locale, e.g. 12345 as 12,345 in English.
            val datePattern = DateTimeFormatter.ofPattern("d.M.yyyy")
            weeklyData.forEach { d ->
                WeeklyRow(
                    listOf(d.date.format(datePattern)) +
                        listOf(d.sales, d.commission, d.payout, d.profit).map { "%,d".format(it) },
                    bold = false
                )
            }
            Text(
                text = "စုစုပေါင်းအမြတ် ${"%,d".format(totalProfit)}",
                modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                color = if (totalProfit >= 0) Color(0xFF2E7D32) else Color(0xFFD32F2F),
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.End
            )
        }
    }
}

/**
 * One table row with any number of cells. The first is wider (1.4 to 1) and start-aligned for the
 * date, and the rest are end-aligned for figures.
 */
@Composable
private fun WeeklyRow(cells: List<String>, bold: Boolean) {
    Row(Modifier.fillMaxWidth()) {
        cells.forEachIndexed { i, cell ->
            Text(
                text = cell,
                modifier = Modifier
                    .weight(if (i == 0) 1.4f else 1f)
                    .border(0.5.dp, Color.Gray)
                    .padding(4.dp),
                fontSize = 12.sp,
                fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
                textAlign = if (i == 0) TextAlign.Start else TextAlign.End
            )
        }
    }
}

/** Lists the days of the shown week with their figures, and the week's total profit. */
fun showBrokerWeeklySummaryInfoDialog(
    context: Context,
    brokerName: String,
    days: List<BrokerWeeklyRowData>,
    totalProfit: Int,
) {
    val datePattern = DateTimeFormatter.ofPattern("d.M.yyyy")
    // Each day takes two lines, the date and then its four figures, and the total follows after a
    // blank line.
    val message = buildString {
        days.forEach { d ->
            append(d.date.format(datePattern)).append('\n')
            append("  ရောင်း ${"%,d".format(d.sales)} / ကော် ${"%,d".format(d.commission)}")
            append(" / လျော် ${"%,d".format(d.payout)} / အမြတ် ${"%,d".format(d.profit)}").append('\n')
        }
        append('\n').append("စုစုပေါင်းအမြတ် ${"%,d".format(totalProfit)}")
    }
    AlertDialog.Builder(context)
        .setTitle(brokerName)
        .setMessage(message)
        .setPositiveButton("ပိတ်မည်", null)
        .show()
}
