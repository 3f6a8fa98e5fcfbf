/*
 * Applies a chosen keyword. It records the keyword, clears reverse mode, both amounts and slash
 * mode, and sets newAmountExpected. Focus goes to the amount for keywords in the direct set, or
 * for number-dependent keywords when exactly one character is already typed; otherwise focus goes
 * to the number field.
 */
package com.valbetia.admin.keypad

import androidx.compose.runtime.MutableState

// ── Keyword selection handler ──────────────────────────────
internal class KeywordSelectAction(
    private val selectedKeyword: MutableState<String?>,
    private val isReverse: MutableState<Boolean>,
    private val numberInput: MutableState<String>,
    private val activeField: MutableState<ActiveField>,
    private val amountDigits: MutableState<String>,
    private val reverseAmountDigits: MutableState<String>,
    private val editingReverse: MutableState<Boolean>,
    private val amountUseSlash: MutableState<Boolean>,
    private val newAmountExpected: MutableState<Boolean>
) : (String) -> Unit {

    override fun invoke(kw: String) {
            selectedKeyword.value = kw
            isReverse.value = false
            val directAmountKeywords = setOf("ပါဝါ", "ညီ", "ကို", "ညီကို", "အပူးစုံ", "စုံပူး", "မပူး", "စုံစုံ", "မမ", "စုံမ", "မစုံ", "နက္ခတ်")
            val numberDependentKeywords = setOf("ထိပ်", "နောက်", "စုံရှေ့ကပ်", "စုံနောက်ကပ်", "စုံရှေ့နောက်", "မရှေ့ကပ်", "မနောက်ကပ်", "မရှေ့နောက်", "ဘရိတ်", "အပါ")
            activeField.value = when {
                kw in directAmountKeywords -> ActiveField.Amount
                // For example, with numberInput "5" a number-dependent keyword jumps straight to
                // the amount, but with "" or "56" the number field stays active.
                numberInput.value.length == 1 && kw in numberDependentKeywords -> ActiveField.Amount
                else -> ActiveField.Number
            }
            amountDigits.value = ""
            reverseAmountDigits.value = ""
            editingReverse.value = false
            amountUseSlash.value = false
            newAmountExpected.value = true
    }
}
