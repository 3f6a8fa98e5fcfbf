/*
 * Hosts the start screen, which lists the commissions held in the shared staticCommissionList and
 * opens the other screens through intents. The list is a plain mutable list, not Compose state, so
 * the screen reads two store version counters to recompose after saves, and it copies the list
 * before showing it. Each commission card opens its edit, keypad, paste and ledger screens with
 * the extras those activities read. A card can also expand its saved vouchers, and each voucher
 * opens the voucher detail by commission id and position.
 */
package com.valbetia.admin

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.valbetia.admin.store.CommissionDataStore
import com.valbetia.admin.store.CommissionStore
import com.valbetia.admin.store.SalesTimeStore

/**
 * The launcher: lists the saved commissions and leads to every screen of the app.
 */
class CommissionActivity : ComponentActivity() {
    /**
     * Kept in the companion, so one list is shared by the whole process and outlives any single
     * activity.
     */
    companion object {
        /** The commissions every screen reads; AdminApplication fills it from CommissionDataStore. */
        val staticCommissionList: MutableList<Commission> = mutableListOf()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { MaterialTheme { CommissionScreen() } }
    }
}

/**
 * Puts every extra as a String; the voucher index, an Int, goes through its own intent below.
 */
private fun Context.open(cls: Class<*>, vararg extras: Pair<String, String>) =
    startActivity(Intent(this, cls).apply { extras.forEach { (k, v) -> putExtra(k, v) } })

@Composable
private fun CommissionScreen() {
    val ctx = LocalContext.current
    // Reading the versions recomposes the list after an add or edit is saved.
    CommissionDataStore.dataVersion.value
    CommissionStore.dataVersion.value
    // A copy, so the lazy list does not walk the shared list while another screen changes it.
    val commissions = CommissionActivity.staticCommissionList.toList()
    Scaffold(topBar = { TopAppBar(title = { Text("ကော်မရှင်များ") }) }) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            Row(Modifier.padding(8.dp)) {
                Button(onClick = { ctx.open(AddCommissionActivity::class.java) }) { Text("Add") }
                TextButton(onClick = { ctx.open(BrokerListActivity::class.java) }) { Text("Brokers") }
                TextButton(onClick = { ctx.open(BreakActivity::class.java) }) { Text("Break") }
            }
            LazyColumn {
                items(commissions) { c ->
                    CommissionCard(c)
                }
            }
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun CommissionCard(c: Commission) {
    val ctx = LocalContext.current
    // Kept per card and not saved, so the voucher list folds again when the card leaves
    // composition.
    var showVouchers by remember { mutableStateOf(false) }
    // Keypad and ledger both get the id and the name under these keys, which KeypadActivity reads.
    // Edit gets only the id, as "editCommissionId".
    val idAndName = arrayOf("commissionId" to c.commissionId, "commissionName" to c.name)
    Card(Modifier.fillMaxWidth().padding(8.dp, 4.dp)) {
        Column(Modifier.padding(8.dp)) {
            Text("${c.name}  ${c.commissionRate}%", style = MaterialTheme.typography.titleMedium)
            FlowRow {
                TextButton(onClick = { ctx.open(AddCommissionActivity::class.java, "editCommissionId" to c.commissionId) }) { Text("Edit") }
                TextButton(onClick = { ctx.open(KeypadActivity::class.java, *idAndName) }) { Text("Keypad") }
                TextButton(onClick = { ctx.open(PasteActivity::class.java, "commissionId" to c.commissionId) }) { Text("Paste") }
                TextButton(onClick = { ctx.open(LedgerActivity::class.java, *idAndName) }) { Text("Ledger") }
                TextButton(onClick = { showVouchers = !showVouchers }) { Text("Vouchers") }
            }
            if (showVouchers) {
                // A time id with no saved sales time shows as the raw id.
                val times = SalesTimeStore.getSalesTimes(ctx).associateBy { it.id }
                // Read on each recomposition while expanded. The index handed to the detail screen
                // is the position in the list returned here.
                CommissionStore.getSubmissions(c.commissionId).forEachIndexed { index, s ->
                    Text(
                        "${s.date}  ${times[s.timeOfDay]?.name ?: s.timeOfDay}  ${s.total}",
                        Modifier.fillMaxWidth().clickable {
                            ctx.startActivity(Intent(ctx, VoucherDetailActivity::class.java)
                                .putExtra(VoucherDetailActivity.EXTRA_VOUCHER_COMMISSION_ID, c.commissionId)
                                .putExtra(VoucherDetailActivity.EXTRA_VOUCHER_INDEX, index))
                        }.padding(8.dp)
                    )
                }
            }
        }
    }
}
