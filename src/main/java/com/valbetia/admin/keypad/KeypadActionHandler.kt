/*
 * Turns each keypad action string into changes on the shared Compose states that hold the number,
 * amount and keyword input. DELETE_ALL clears the input in progress, DELETE trims the field being
 * edited, ENTER and R move focus to the amount, and "/" either starts a reverse amount or adds a
 * separator to the number. OK expands the input into entries and passes them to
 * CloseNumberStore.resolveEntries, with a ResolvedCallback that wraps ResolveCloseNumbers and the
 * display, total and input states. Unknown actions change nothing.
 */
package com.valbetia.admin.keypad

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.valbetia.admin.store.CloseNumberStore

// ── Keypad action key handler ──────────────────────────────
internal class KeypadActionHandler(
    private val ctx: Context,
    private val activeField: MutableState<ActiveField>,
    private val numberInput: MutableState<String>,
    private val editingReverse: MutableState<Boolean>,
    private val reverseAmountDigits: MutableState<String>,
    private val amountDigits: MutableState<String>,
    private val isReverse: MutableState<Boolean>,
    private val selectedKeyword: MutableState<String?>,
    private val amountUseSlash: MutableState<Boolean>,
    private val displayEntries: SnapshotStateList<UiEntry>,
    private val totalAmount: MutableState<Int>,
    private val newAmountExpected: MutableState<Boolean>
) : (String) -> Unit {

    override fun invoke(action: String) {
        when (action) {
            "DELETE_ALL" -> {
                // DELETE_ALL leaves displayEntries, totalAmount and newAmountExpected untouched
                // and puts focus back on the number field.
                numberInput.value = ""
                amountDigits.value = ""
                reverseAmountDigits.value = ""
                isReverse.value = false
                selectedKeyword.value = null
                activeField.value = ActiveField.Number
                editingReverse.value = false
                amountUseSlash.value = false
            }
            "DELETE" -> {
                // DELETE picks its target in order: the number field, then the reverse amount
                // while editingReverse is true, otherwise the main amount. An empty target stays
                // empty.
                when {
                    activeField.value == ActiveField.Number -> {
                        if (numberInput.value.isNotEmpty()) {
                            numberInput.value = numberInput.value.dropLast(1)
                        }
                    }
                    editingReverse.value -> {
                        if (reverseAmountDigits.value.isNotEmpty()) {
                            reverseAmountDigits.value = reverseAmountDigits.value.dropLast(1)
                        }
                    }
                    else -> {
                        if (amountDigits.value.isNotEmpty()) {
                            amountDigits.value = amountDigits.value.dropLast(1)
                        }
                    }
                }
            }
            "ENTER" -> {
                val enterKeywords = setOf("အကပ်", "ခွေ", "ခွေပူး", "စုံရှေ့ကပ်", "စုံနောက်ကပ်", "စုံရှေ့နောက်", "မရှေ့ကပ်", "မနောက်ကပ်", "မရှေ့နောက်")
                // ENTER advances only for keywords in this set, and only once some number has been
                // typed.
                if (activeField.value == ActiveField.Number && selectedKeyword.value in enterKeywords && numberInput.value.isNotEmpty()) {
                    activeField.value = ActiveField.Amount
                }
            }
            "R" -> {
                // Turning reverse on clears the keyword, and turning it off again does not bring
                // the keyword back.
                isReverse.value = !isReverse.value
                if (isReverse.value) { selectedKeyword.value = null }
                // With an empty number, R only toggles the flag and focus stays put.
                if (activeField.value == ActiveField.Number && numberInput.value.isNotEmpty()) {
                    activeField.value = ActiveField.Amount
                }
                amountUseSlash.value = false
            }
            "/" -> {
                if (activeField.value == ActiveField.Amount) {
                    // Forcing editingReverse on makes later DELETE presses act on
                    // reverseAmountDigits.
                    amountUseSlash.value = true
                    isReverse.value = true
                    editingReverse.value = true
                } else if (activeField.value == ActiveField.Number && selectedKeyword.value == "အကပ်" && numberInput.value.length > 0 && numberInput.value.last() != '/') {
                    numberInput.value = numberInput.value + "/"
                }
            }
            "OK" -> {
                // Empty or non-numeric digits count as 0.
                val amt = amountDigits.value.toIntOrNull() ?: 0
                val rAmt = reverseAmountDigits.value.toIntOrNull() ?: 0
                val capturedKeyword = selectedKeyword.value
                val capturedNumberInput = numberInput.value
                val capturedIsReverse = isReverse.value
                val capturedUseSlash = amountUseSlash.value
                val entries = expandToEntries(numberInput.value, selectedKeyword.value, amt, rAmt, isReverse.value, amountUseSlash.value)
                // If expansion yields no entries, nothing is stored and the input stays as typed.
                if (entries.isNotEmpty()) {
                    val displayLabel = buildKeywordLabel(capturedNumberInput, capturedKeyword, amt, rAmt, capturedIsReverse, capturedUseSlash)
                    // Each expanded pair becomes an Entry from its first and second values.
                    CloseNumberStore.resolveEntries(ctx, entries.map { CloseNumberStore.Entry(it.first, it.second) }, ResolvedCallback(ResolveCloseNumbers(ctx, displayEntries, displayLabel, totalAmount, numberInput, newAmountExpected, reverseAmountDigits, isReverse, activeField, selectedKeyword, editingReverse, amountUseSlash)))
                }
            }
            else -> { /* unknown action — no-op */ }
        }
    }
}
