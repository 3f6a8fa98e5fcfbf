/*
 * Routes each keypad digit to either the bet number or the amount being typed, based on shared
 * Compose state. In the number field, the selected keyword decides how many digits are taken
 * before focus moves to the amount. In the amount field, the digit goes to the reverse or the
 * normal amount, and it replaces that amount on the first keystroke after a reset.
 */
package com.valbetia.admin.keypad

import androidx.compose.runtime.MutableState

internal class DigitInput(
    private val activeField: MutableState<ActiveField>,
    private val selectedKeyword: MutableState<String?>,
    private val numberInput: MutableState<String>,
    private val newAmountExpected: MutableState<Boolean>,
    private val editingReverse: MutableState<Boolean>,
    private val reverseAmountDigits: MutableState<String>,
    private val amountDigits: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(d: String) {
        when (activeField.value) {
            ActiveField.Number -> {
            // Keywords in the first set take one digit and then move to the amount. Keywords in
            // the second set take any number of digits without leaving the number field.
            val oneDigitKeywords = setOf("ထိပ်","နောက်","စုံရှေ့ကပ်","စုံနောက်ကပ်","စုံရှေ့နောက်","မရှေ့ကပ်","မနောက်ကပ်","မရှေ့နောက်","ဘရိတ်","အပါ")
            val multiDigitsKeywords = setOf("ခွေ","ခွေပူး","အကပ်")
                if (selectedKeyword.value != null && selectedKeyword.value!! in oneDigitKeywords) {
                    if (numberInput.value.length < 1) {
                        numberInput.value = numberInput.value + d
                        if (numberInput.value.length >= 1) activeField.value = ActiveField.Amount
                        return
                    }
                    // Replace and jump to amount when a one-digit keyword is selected
                    numberInput.value = d
                    activeField.value = ActiveField.Amount
                    return
                } else if (selectedKeyword.value != null && selectedKeyword.value!! in multiDigitsKeywords) {
                    numberInput.value = numberInput.value + d
                    return
                }
                // With no keyword, or one in neither set, two digits are taken: "4" then "7" gives
                // "47" and moves to the amount. Any further digits are dropped while the field
                // stays on Number.
                if (numberInput.value.length < 2) {
                    numberInput.value = numberInput.value + d
                    if (numberInput.value.length >= 2) activeField.value = ActiveField.Amount
                }
            }
            ActiveField.Amount -> {
                if (newAmountExpected.value) {
                    // First digit types the new amount
                    if (editingReverse.value) {
                        reverseAmountDigits.value = d
                    } else {
                        amountDigits.value = d
                    }
                    newAmountExpected.value = false
                    return
                }
                if (editingReverse.value) reverseAmountDigits.value = reverseAmountDigits.value + d
                else amountDigits.value = amountDigits.value + d
            }
        }
    }
}
