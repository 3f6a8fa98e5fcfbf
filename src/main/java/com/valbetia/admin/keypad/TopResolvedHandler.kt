/*
 * Turns resolved close numbers into one display row, then returns the keypad to its starting state
 * for the next number.
 */
package com.valbetia.admin.keypad

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.valbetia.admin.store.TopCloseNumberStore

internal class TopResolvedHandler(
    private val displayEntries: SnapshotStateList<UiEntry>,
    private val label: String,
    private val totalAmount: MutableState<Int>,
    private val numberInput: MutableState<String>,
    private val newAmountExpected: MutableState<Boolean>,
    private val reverseAmountDigits: MutableState<String>,
    private val isReverse: MutableState<Boolean>,
    private val activeField: MutableState<ActiveField>,
    private val selectedKeyword: MutableState<String?>,
    private val editingReverse: MutableState<Boolean>,
    private val amountUseSlash: MutableState<Boolean>,
) : (List<TopCloseNumberStore.Entry>) -> Unit {
    override fun invoke(resolvedTop: List<TopCloseNumberStore.Entry>) {
        if (resolvedTop.isNotEmpty()) {
            val resolvedItems = resolvedTop.map { it.number to it.amount }
            // The row amount is the sum of the resolved amounts, so 100 and 200 give 300. The same
            // sum is added to the running total.
            val totalAmt = resolvedItems.sumOf { it.second }
            displayEntries.add(UiEntry(label, totalAmt, System.nanoTime(), resolvedItems))
            totalAmount.value = totalAmount.value + totalAmt
        }
        // The reset runs even for an empty list, so an empty resolve still clears the input.
        // Setting newAmountExpected makes the next amount digit replace the old amount instead of
        // appending to it.
        numberInput.value = ""
        newAmountExpected.value = true
        reverseAmountDigits.value = ""
        isReverse.value = false
        activeField.value = ActiveField.Number
        selectedKeyword.value = null
        editingReverse.value = false
        amountUseSlash.value = false
    }
}
