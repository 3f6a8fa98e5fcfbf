/*
 * Commits the listed entries, each as its label and amount, along with the running total, date and
 * sales time id.
 */
package com.valbetia.admin.keypad

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class SubmitEntries(
    private val displayEntries: SnapshotStateList<UiEntry>,
    private val onCommitSubmission: (List<Pair<String, Int>>, Int, String, String) -> Unit,
    private val date: String,
    private val currentSalesTimeId: String,
    private val totalAmount: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        // With no entries, the commit callback is not called at all.
        if (displayEntries.isNotEmpty()) {
            val items = displayEntries.map { it.numLabel to it.amount }
            onCommitSubmission(items, totalAmount.value, date, currentSalesTimeId)
        }
    }
}
