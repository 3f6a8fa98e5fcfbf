/*
 * Edits the broker account list kept by DineDataStore. The list is loaded once into state, and
 * each save writes the whole list back after updating the state, so the screen redraws from
 * memory. editingIndex chooses between adding and replacing a row, and actionIndex marks the row
 * whose action dialog is open. The three field states hold the form text, and the edit and delete
 * helpers get these same holders. Records and weekly summary open their activities with the row's
 * name, or with its id, name, rate and multiplier, as extras.
 */
package com.valbetia.admin

import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.valbetia.admin.store.DineDataStore
import com.valbetia.admin.ui.CommissionManagerDeleteAction
import com.valbetia.admin.ui.CommissionManagerEditAction
import com.valbetia.admin.ui.resetForm
import java.util.UUID

/**
 * The broker ("dine") accounts: a name/rate/multiplier form that adds an account, or saves the
 * row being edited, and the list of accounts. A tap on a row opens its action dialog: records,
 * weekly summary, edit and delete.
 */
@Composable
fun BrokerListScreen() {
    val ctx = LocalContext.current
    // Loaded once when the screen enters composition; later changes reach this screen only through
    // the state set here.
    val commissions = remember { mutableStateOf(DineDataStore.load()) }
    // -1 means no row. Both indexes are positions in commissions.value, not account ids.
    val actionIndex = remember { mutableStateOf(-1) }
    val editingIndex = remember { mutableStateOf(-1) }
    val nameField = remember { mutableStateOf("") }
    val rateField = remember { mutableStateOf("") }
    val multiplierField = remember { mutableStateOf("") }
    val showActionDialog = remember { mutableStateOf(false) }

    fun saveForm() {
        // An empty name after trimming stops the save with a toast and leaves the form as it is.
        val name = nameField.value.trim()
        if (name.isEmpty()) {
            Toast.makeText(ctx, "ဒိုင်အမည် ထည့်ပါ", Toast.LENGTH_SHORT).show()
            return
        }
        val next = commissions.value.toMutableList()
        val idx = editingIndex.value
        // Editing keeps the account's id and its other fields, so only name, rate and multiplier
        // change. An index that no longer fits the list falls through to an add.
        if (idx in next.indices) {
            next[idx] = next[idx].copy(name = name, commissionRate = rateField.value.trim(), multiplierPercent = multiplierField.value.trim())
        } else {
            // A new account gets a random UUID as its id. Rate and multiplier are stored as
            // trimmed text with no number check. A blank multiplier field stores an empty string,
            // not the class default of 80.
            next.add(Commission(UUID.randomUUID().toString(), name, commissionRate = rateField.value.trim(), multiplierPercent = multiplierField.value.trim()))
        }
        // The state changes before the save, so the list shows the change at once; the save writes
        // the whole list, not just the changed row.
        commissions.value = next
        DineDataStore.save(next)
        resetForm(editingIndex, nameField, rateField, multiplierField)
    }

    MaterialTheme {
        Scaffold(topBar = { TopAppBar(title = { Text("ဒိုင်စာရင်း") }) }) { padding ->
            Column(
                Modifier
                    .padding(padding)
                    .fillMaxSize()
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                OutlinedTextField(
                    value = nameField.value,
                    onValueChange = { nameField.value = it },
                    label = { Text("ဒိုင်အမည်") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The number keyboard only sets the input type offered; the text itself is not
                    // checked here.
                    OutlinedTextField(
                        value = rateField.value,
                        onValueChange = { rateField.value = it },
                        label = { Text("ကော်မရှင်") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        modifier = Modifier.weight(1f)
                    )
                    OutlinedTextField(
                        value = multiplierField.value,
                        onValueChange = { multiplierField.value = it },
                        label = { Text("လျော်ဆ") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        modifier = Modifier.weight(1f)
                    )
                }
                Button(onClick = { saveForm() }, modifier = Modifier.fillMaxWidth()) {
                    // The label follows editingIndex, so it reads as the edit action only while a
                    // row is being edited.
                    Text(if (editingIndex.value >= 0) "ပြင်ဆင်မည်" else "ထည့်မည်")
                }
                LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The index stored on a tap is the row's position, which the dialog later
                    // looks up again with getOrNull.
                    itemsIndexed(commissions.value) { index, c ->
                        Card(
                            Modifier
                                .fillMaxWidth()
                                .clickable {
                                    actionIndex.value = index
                                    showActionDialog.value = true
                                }
                        ) {
                            Column(Modifier.padding(12.dp)) {
                                Text(c.name, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                                Text("ကော် ${c.commissionRate}%  လျော်ဆ ${c.multiplierPercent}")
                            }
                        }
                    }
                }
            }
        }

        // getOrNull gives null for -1 or for an index past the end, such as after a delete shrinks
        // the list, and then no dialog shows.
        val selected = commissions.value.getOrNull(actionIndex.value)
        if (showActionDialog.value && selected != null) {
            // Closes the dialog before starting the activity, so it is not still open on return.
            fun open(intent: Intent) {
                showActionDialog.value = false
                ctx.startActivity(intent)
            }
            AlertDialog(
                onDismissRequest = { showActionDialog.value = false },
                title = { Text(selected.name) },
                text = {
                    Column {
                        TextButton(onClick = {
                            open(Intent(ctx, BrokerRecordsActivity::class.java).putExtra("brokerName", selected.name))
                        }) { Text("မှတ်တမ်း") }
                        // Rate and multiplier are sent as a Float and an Int to match the
                        // getFloatExtra and getIntExtra reads in the weekly summary. Text that
                        // does not parse sends 0: "7.5" gives a rate of 7.5, "80" gives a
                        // multiplier of 80, but "80.0" gives a multiplier of 0.
                        TextButton(onClick = {
                            open(
                                Intent(ctx, BrokerWeeklySummaryActivity::class.java)
                                    .putExtra("commissionId", selected.commissionId)
                                    .putExtra("commissionName", selected.name)
                                    .putExtra("rate", selected.commissionRate.toFloatOrNull() ?: 0f)
                                    .putExtra("multiplier", selected.multiplierPercent.toIntOrNull() ?: 0)
                            )
                        }) { Text("အပတ်ချုပ်") }
                        // The edit helper gets the selected account and every form and dialog
                        // state holder. The delete helper also gets ctx and the list state.
                        TextButton(onClick = {
                            CommissionManagerEditAction(
                                selected, actionIndex, editingIndex, nameField, rateField, multiplierField, showActionDialog
                            )
                        }) { Text("ပြင်မည်") }
                        TextButton(onClick = {
                            CommissionManagerDeleteAction(
                                ctx, selected, commissions, actionIndex, editingIndex,
                                nameField, rateField, multiplierField, showActionDialog
                            )
                        }) { Text("ဖျက်မည်") }
                    }
                },
                confirmButton = { TextButton(onClick = { showActionDialog.value = false }) { Text("ပိတ်မည်") } }
            )
        }
    }
}
