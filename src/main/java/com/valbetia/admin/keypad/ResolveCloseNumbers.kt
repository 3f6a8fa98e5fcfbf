/*
 * Takes a list of close-number entries and converts each to a TopCloseNumberStore entry with the
 * same number and amount. It then hands them to TopCloseNumberStore.resolveEntries, together with
 * a TopResolvedHandler built from the same keypad state.
 */
package com.valbetia.admin.keypad

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.valbetia.admin.store.CloseNumberStore
import com.valbetia.admin.store.TopCloseNumberStore

internal class ResolveCloseNumbers(
    private val ctx: Context,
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
) : (List<CloseNumberStore.Entry>) -> Unit {
    override fun invoke(list: List<CloseNumberStore.Entry>) {
        // The handler receives the resolved list, so it adds the display row and resets the
        // keypad. No state is changed here before that call.
        TopCloseNumberStore.resolveEntries(ctx, list.map { TopCloseNumberStore.Entry(it.number, it.amount) },
            TopResolvedHandler(
                displayEntries, label, totalAmount, numberInput,
                newAmountExpected, reverseAmountDigits, isReverse,
                activeField, selectedKeyword, editingReverse, amountUseSlash,
            ))
    }
}
