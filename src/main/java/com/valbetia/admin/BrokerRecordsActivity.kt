/*
 * Shows one broker's stored records for the date and sales time currently held in SellerPrefs, as
 * a list of cards with footer totals for sales, commission, winning stake and payout. The activity
 * reads the broker name from its intent and passes it to the screen composable. The screen keys
 * its remembered values on each store's dataVersion value and on a local refresh counter, so the
 * rate map and the record list are rebuilt when one of those keys changes. Rates and multipliers
 * come from the dine store, except for names listed in the commission master, and fall back to the
 * values saved on each record. Each card computes the same figures for its own record, opens a
 * detail activity when tapped, and can start a change flow, after which it bumps the refresh
 * counter.
 */
package com.valbetia.admin

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valbetia.admin.store.BrokerStore
import com.valbetia.admin.store.CommissionDataStore
import com.valbetia.admin.store.DineDataStore
import com.valbetia.admin.store.SalesTimeStore
import com.valbetia.admin.store.SellerPrefs
import com.valbetia.admin.store.WinningNumberStore
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Hosts the records screen of the broker named by the "brokerName" extra.
 */
class BrokerRecordsActivity : ComponentActivity() {
    /**
     * A missing "brokerName" extra becomes an empty string, so the header shows a blank name and
     * BrokerStore is asked for the records of "".
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val brokerName = intent.getStringExtra("brokerName") ?: ""
        setContent { MaterialTheme { BrokerRecordsScreen(brokerName) } }
    }
}

@Composable
private fun BrokerRecordsScreen(brokerName: String) {
    // Cards increment this counter through onChanged, and it is a key of the records remember, so
    // each increment forces the records to be read from BrokerStore again even when the date and
    // time are unchanged.
    var refresh by remember { mutableStateOf(0) }
    val ctx = LocalContext.current
    // Filter by current selected date and time
    val selectedDate = SellerPrefs.getSelectedDate(ctx)
    // These prefs are read on each composition and are not observed, so a changed selection only
    // reaches the filter when something else causes a recomposition.
    val selectedTimeId = SellerPrefs.getCurrentSalesTimeId(ctx)
    // The versions are read only to serve as remember keys; when one of them changes, the values
    // that depend on it are recomputed.
    val brokerVersion = BrokerStore.dataVersion.value
    val dineVersion = DineDataStore.dataVersion.value
    val commissionMasterVersion = CommissionDataStore.dataVersion.value

    // Names present in the commission master
    val commissionMaster = remember(commissionMasterVersion) {
        // Names are trimmed here and in the map below, so stray spaces do not decide whether a
        // dine entry is excluded.
        CommissionDataStore.load().map { it.name.trim() }.toSet()
    }
    // Broker rates by name, excluding names that are in the commission master
    val liveCommissionByName = remember(dineVersion, commissionMaster) {
        // associateBy keeps the last entry for a repeated trimmed name. The map is keyed on the
        // master set, so a rebuilt master with different names also rebuilds this map.
        DineDataStore.load()
            .filterNot { it.name.trim() in commissionMaster }
            .associateBy { it.name.trim() }
    }

    // Date and timeOfDay must equal the selected values exactly as strings, so a record with a
    // different format is not shown.
    val records = remember(refresh, selectedDate, selectedTimeId, brokerVersion) {
        BrokerStore.getBrokerRecords(brokerName)
            .filter { it.date == selectedDate && it.timeOfDay == selectedTimeId }
    }
    // sales, commission, winning stake, winning payout
    val totals = remember(records, liveCommissionByName) {
        var totalSales = 0
        var totalCommission = 0
        var totalWinningStake = 0
        var totalWinningPayout = 0
        records.forEach { r ->
            val liveCommission = liveCommissionByName[r.brokerName.trim()]
            // A live dine entry overrides the rate stored on the record, and a value that is
            // missing or not numeric becomes 0. For example, rate "10" on sales of 1999 gives
            // 1999*10/100 = 199, because the division is integer and truncates.
            val rate = (liveCommission?.commissionRate ?: r.commissionRate).toIntOrNull() ?: 0
            val times = (liveCommission?.multiplierPercent ?: r.multiplierPercent).toIntOrNull() ?: 0
            // A blank winning number means no result is set yet, so the stake is 0. Otherwise the
            // stake is the amount of the first item whose number equals it exactly.
            val winningNumber = WinningNumberStore.getWinningNumber(ctx, r.date, r.timeOfDay)
            val winningStake = if (winningNumber.isNotBlank()) {
                r.items.firstOrNull { it.first == winningNumber }?.second ?: 0
            } else {
                0
            }
            totalSales += r.total
            // The multiplication comes before the division so small totals are not truncated to 0
            // before the rate is applied.
            totalCommission += r.total * rate / 100
            totalWinningStake += winningStake
            // For example, a stake of 100 with a multiplier of 80 adds 8000 to the payout.
            totalWinningPayout += winningStake * times
        }
        // The index order here, sales, commission, stake, payout, is the order the footer reads as
        // totals[0] to totals[3].
        arrayOf(totalSales, totalCommission, totalWinningStake, totalWinningPayout)
    }

    Column(
        Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "ဒိုင်အမည်: ${brokerName}",
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium
        )

        // weight(1f) gives the list the height left over, so the header and the 60dp footer row
        // stay on screen while the records scroll.
        LazyColumn(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The card serial is index + 1, so it counts from 1 in the filtered order.
            itemsIndexed(records) { index, rec ->
                val liveCommission = liveCommissionByName[rec.brokerName.trim()]
                // The rate and multiplier are resolved the same way as in the totals, so each
                // card's figures add up to the footer.
                val rate = (liveCommission?.commissionRate ?: rec.commissionRate).toIntOrNull() ?: 0
                val times = (liveCommission?.multiplierPercent ?: rec.multiplierPercent).toIntOrNull() ?: 0
                RecordRowCard(index + 1, brokerName, index, rec, rate, times) { refresh += 1 }
            }
        }

        Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 6.dp)
                    .height(60.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxSize(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    Text(
                        text = "စုစုပေါင်းအရောင်း/ကော်",
                        color = Color(0xFF1A237E),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // "%,d" groups digits using the default locale's separator.
                    Text(
                        text = "${"%,d".format(totals[0])}/${"%,d".format(totals[1])}",
                        color = Color(0xFF1A237E),
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxSize(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    Text(
                        text = "စုစုပေါင်းပေါက်သီး",
                        color = Color(0xFF1A237E),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // The stake is shown beside the payout, which is the stake multiplied by each
                    // record's multiplier.
                    Text(
                        text = "${"%,d".format(totals[2])}/${"%,d".format(totals[3])}",
                        color = Color(0xFF1A237E),
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
    }
}

/**
 * Works out one record's commission, winning stake and payout from the rate and multiplier it is
 * given, and shows them together with the sales time name and a 12-hour timestamp. The change
 * button calls CommissionManager.startChangeFlow and then always calls onChanged, and both the
 * card tap and the second button open BrokerVoucherDetailActivity for this record.
 */
@Composable
private fun RecordRowCard(index: Int, brokerName: String, recIndex: Int, rec: BrokerStore.Record, rate: Int, times: Int, onChanged: () -> Unit) {
    val ctx = LocalContext.current

    // The detail screen receives the record's date, time id and timestamp together with the broker
    // name, and the serial number as a display index.
    fun openDetail(context: Context) {
        val intent = Intent(context, BrokerVoucherDetailActivity::class.java)
        intent.putExtra("brokerName", brokerName)
        intent.putExtra("recordDate", rec.date)
        intent.putExtra("recordTimeOfDay", rec.timeOfDay)
        intent.putExtra("recordTimestamp", rec.timestamp)
        intent.putExtra("recordDisplayIndex", index)
        context.startActivity(intent)
    }

    // This is the same integer formula as the screen totals, so the card matches its share of the
    // footer.
    val commissionAmt = rec.total * rate / 100
    // The winning number is read again on each composition, so a result set elsewhere shows once
    // the card recomposes.
    val liveNumber = WinningNumberStore.getWinningNumber(ctx, rec.date, rec.timeOfDay)
    val winningStake = if (liveNumber.isNotBlank()) {
        rec.items.firstOrNull { it.first == liveNumber }?.second ?: 0
    } else {
        0
    }
    val result = winningStake * times
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { openDetail(ctx) },
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 6.dp)
    ) {
        // The sales times are loaded and mapped on every composition of the card. An id that has
        // no matching time falls back to the raw timeOfDay string.
        val timeMap = SalesTimeStore.getSalesTimes(ctx).associateBy { it.id }
        val timeName = timeMap[rec.timeOfDay]?.name ?: rec.timeOfDay
        // An empty timestamp shows only the time name, so to12h is never given an empty string.
        val timeSuffix = if (rec.timestamp.isNotEmpty()) " $timeName ${to12h(rec.timestamp)}" else " $timeName"
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Line 1: Serial left, Date and Time right
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                Text("$index", color = Color(0xFF1A237E), fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.weight(1f))
                Text("ရက်စွဲ : ${rec.date}$timeSuffix", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            }
            // Header row: title labels
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
                Text("ဒိုင်အမည်", modifier = Modifier.weight(1f), fontSize = 13.sp, fontWeight = FontWeight.Bold, color = Color(0xFF1A237E), textAlign = TextAlign.Center)
                Text("ဒိုင်ကော်မရှင်", modifier = Modifier.weight(1f), fontSize = 13.sp, fontWeight = FontWeight.Bold, color = Color(0xFF1A237E), textAlign = TextAlign.Center)
                Text("ဒိုင်လျော်ဆ", modifier = Modifier.weight(1f), fontSize = 13.sp, fontWeight = FontWeight.Bold, color = Color(0xFF1A237E), textAlign = TextAlign.Center)
            }
            // Values row
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
                Text(rec.brokerName, modifier = Modifier.weight(1f), fontSize = 13.sp, fontWeight = FontWeight.Bold, color = Color(0xFF283593), textAlign = TextAlign.Center)
                Text("$rate", modifier = Modifier.weight(1f), fontSize = 13.sp, fontWeight = FontWeight.Bold, color = Color(0xFF283593), textAlign = TextAlign.Center)
                Text("$times", modifier = Modifier.weight(1f), fontSize = 13.sp, fontWeight = FontWeight.Bold, color = Color(0xFF283593), textAlign = TextAlign.Center)
            }
            // Line 3: Sales/Commission (Sum)
            Text(
                text = "စုစုပေါင်းငွေပမာဏ/ကော်မရှင် = ${"%,d".format(rec.total)}/${"%,d".format(commissionAmt)}",
                color = Color(0xFF1A237E),
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold
            )
            // Line 4: Winning asked/result inline
            Text(
                text = "စုစုပေါင်းပေါက်သီး = ${"%,d".format(winningStake)}/${"%,d".format(result)}",
                color = Color(0xFF1A237E),
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold
            )
            // Action buttons
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                Button(
                    onClick = {
                        // Start the change flow for this record
                        try {
                            // A failure in the change flow is shown, and onChanged still runs so
                            // the list is re-read either way.
                            CommissionManager.startChangeFlow(ctx, rec.date, rec.timeOfDay, rec.timestamp)
                        } catch (e: Exception) {
                            // When the exception has no message, its toString is shown instead.
                            Toast.makeText(ctx, e.message ?: e.toString(), Toast.LENGTH_SHORT).show()
                        }
                        onChanged()
                    },
                    modifier = Modifier
                        .weight(1f)
                        .height(38.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF1A237E)),
                ) { Text("ပြောင်း", color = Color.White, fontWeight = FontWeight.Bold) }
                // Does the same as tapping the card.
                Button(
                    onClick = { openDetail(ctx) },
                    modifier = Modifier
                        .weight(1f)
                        .height(38.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF1A237E)),
                ) { Text("အသေး", color = Color.White, fontWeight = FontWeight.Bold) }
            }
        }
    }
}

/**
 * Turns a 24-hour "HH:mm:ss" string into "h:mm:ss" without an AM/PM marker, so "14:05:09" becomes
 * "2:05:09" and an afternoon time cannot be told apart from a morning one. If parsing throws, the
 * input is returned unchanged.
 */
private fun to12h(ts: String): String {
    return try {
        val inFmt = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
        val outFmt = SimpleDateFormat("h:mm:ss", Locale.getDefault())
        outFmt.format(inFmt.parse(ts)!!)
    } catch (_: Exception) { ts }
}
