/*
 * Builds the break overview from the stores: commission entries for the stored date and sales time
 * fill the left table, and those entries less what BrokerStore records as already sent fill the
 * right. Store version counters are read while composing, so the remembered tables recompute after
 * new vouchers, sends or account changes. Two flags each open the broker account picker. One sends
 * the right table to the picked broker through BrokerStore.addSubmission, and the other opens that
 * broker's records. Date and sales time come from SellerPrefs on every recomposition.
 */
package com.valbetia.admin

import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.valbetia.admin.store.BrokerStore
import com.valbetia.admin.store.CommissionStore
import com.valbetia.admin.store.DineDataStore
import com.valbetia.admin.store.SalesTimeStore
import com.valbetia.admin.store.SellerPrefs
import com.valbetia.admin.store.WinningNumberStore
import com.valbetia.admin.ui.CommissionAccountPickerContent
import com.valbetia.admin.ui.OverviewLeftTableContent
import com.valbetia.admin.ui.OverviewRightTableContent

/**
 * Break overview of the selected date and sales time. Left: every commission's amount per number,
 * with the total, the amount after commission and the profit or loss against the winning number.
 * Right: what of those amounts is not yet sent to brokers, sent with "2D ပို့မည်".
 */
@Composable
fun BreakScreen() {
    val ctx = LocalContext.current
    val appState = rememberAppState()
    // Date and sales-time id are read from SellerPrefs on every recomposition, not remembered, and
    // every table below is scoped to this pair.
    val selectedDate = SellerPrefs.getSelectedDate(ctx)
    val selectedTimeId = SellerPrefs.getCurrentSalesTimeId(ctx)
    // When no saved sales time has the stored id, the title shows the raw id instead of a name.
    val timeName = SalesTimeStore.getSalesTimes(ctx).find { it.id == selectedTimeId }?.name ?: selectedTimeId
    // The versions key the derived tables, so a new voucher, a send or an account change shows.
    val commissionVersion = CommissionStore.dataVersion.value
    val brokerVersion = BrokerStore.dataVersion.value
    val dineVersion = DineDataStore.dataVersion.value

    // Keyed on the date and time id as well as the version, so switching either reloads the
    // entries; ctx is not a key.
    val leftTableData = remember(commissionVersion, selectedDate, selectedTimeId) {
        CommissionStore.getAllEntriesForDateAndTime(ctx, selectedDate, selectedTimeId)
    }
    // Each number less what all brokers already got for it; numbers fully sent drop out.
    val rightTableData = remember(leftTableData, brokerVersion) {
        val submitted = BrokerStore.getSubmittedTotals(selectedTimeId, selectedDate)
        // A number missing from the submitted map counts as 0 sent. Example: 12 at 500 with 300
        // sent gives 12 at 200. With 500 or 600 sent the difference is 0 or -100 and the filter
        // drops it, so the right table never shows a negative amount.
        leftTableData.map { (n, a) -> n to a - (submitted[n] ?: 0) }.filter { it.second > 0 }
    }
    // Broker accounts reload only when DineDataStore's version changes; both pickers below use
    // this list.
    val accounts = remember(dineVersion) { DineDataStore.load() }
    // Not remembered, so a winning number saved elsewhere shows on the next recomposition.
    val winningNumber = WinningNumberStore.getWinningNumber(ctx, selectedDate, selectedTimeId)
    // Two separate flags drive the same picker dialog, and which one is set decides whether a pick
    // sends the numbers or opens records.
    val showPickerForSubmit = remember { mutableStateOf(false) }
    val showPickerForRecords = remember { mutableStateOf(false) }

    MaterialTheme {
        Scaffold(topBar = { TopAppBar(title = { Text("ဘရိတ်  $selectedDate $timeName") }) }) { padding ->
            Row(
                Modifier
                    .padding(padding)
                    .fillMaxSize()
                    .padding(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Column(Modifier.weight(1f)) {
                    // The table takes the column's spare height and scrolls inside it, so the
                    // summary content below stays in view.
                    NumberTable(leftTableData, Modifier.weight(1f))
                    OverviewLeftTableContent(leftTableData, appState, winningNumber, ctx)
                }
                Column(Modifier.weight(1f)) {
                    NumberTable(rightTableData, Modifier.weight(1f))
                    // OverviewRightTableContent returns a composable function, which the trailing
                    // call invokes here. It gets the two flags so its buttons can open the
                    // pickers.
                    OverviewRightTableContent(rightTableData, accounts, ctx, showPickerForSubmit, showPickerForRecords)()
                }
            }
        }

        if (showPickerForSubmit.value) {
            // A pick sends rightTableData as it stands in this composition, with the rate and
            // multiplier strings stored on the picked account.
            AccountPickerDialog(accounts, onDismiss = { showPickerForSubmit.value = false }) { broker ->
                BrokerStore.addSubmission(
                    broker.name, selectedDate, selectedTimeId, rightTableData,
                    broker.commissionRate, broker.multiplierPercent
                )
                showPickerForSubmit.value = false
                Toast.makeText(ctx, "${broker.name} သို့ ပို့ပြီးပါပြီ", Toast.LENGTH_SHORT).show()
            }
        }
        if (showPickerForRecords.value) {
            AccountPickerDialog(accounts, onDismiss = { showPickerForRecords.value = false }) { broker ->
                showPickerForRecords.value = false
                // The records screen gets only the broker's name, as the "brokerName" extra, and
                // the flag is cleared before the activity starts.
                ctx.startActivity(Intent(ctx, BrokerRecordsActivity::class.java).putExtra("brokerName", broker.name))
            }
        }
    }
}

/** A two-column number/amount table that scrolls inside its column. */
@Composable
private fun NumberTable(rows: List<Pair<String, Int>>, modifier: Modifier) {
    LazyColumn(modifier.fillMaxWidth()) {
        // Rows have no stable key, so items are tracked by position.
        items(rows) { (number, amount) ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .border(1.dp, Color.Black)
                    .padding(horizontal = 8.dp, vertical = 4.dp)
            ) {
                Text(number, Modifier.weight(1f), fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Text(amount.toString(), Modifier.weight(1f), fontSize = 14.sp, textAlign = TextAlign.End)
            }
        }
    }
}

/** The broker account picker in a dialog card. */
@Composable
private fun AccountPickerDialog(accounts: List<Commission>, onDismiss: () -> Unit, onSelect: (Commission) -> Unit) {
    // Dismissing runs onDismiss, which the caller uses to clear its flag; each selection handler
    // above also clears the flag itself.
    Dialog(onDismissRequest = onDismiss) {
        Card(shape = RoundedCornerShape(12.dp)) {
            CommissionAccountPickerContent(accounts, onSelect)
        }
    }
}
