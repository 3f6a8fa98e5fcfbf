package com.valbetia.admin.keypad

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import com.valbetia.admin.store.CloseNumberStore

// Turns keypad presses into state changes and passes the current keypad state on to Keypad.
@Composable
private fun KeypadContent(
    numberInput: String,
    amountDigits: String,
    reverseAmountDigits: String,
    displayEntries: List<UiEntry>,
    totalAmount: Int,
    showKeywords: Boolean,
    selectedKeyword: String?,
    activeField: ActiveField,
    isReverse: Boolean,
    editingReverse: Boolean,
    amountUseSlash: Boolean,
    newAmountExpected: Boolean,
    onNumberInputChange: (String) -> Unit,
    onAmountDigitsChange: (String) -> Unit,
    onReverseAmountDigitsChange: (String) -> Unit,
    onTotalAmountChange: (Int) -> Unit,
    onShowKeywordsChange: (Boolean) -> Unit,
    onSelectedKeywordChange: (String?) -> Unit,
    onActiveFieldChange: (ActiveField) -> Unit,
    onIsReverseChange: (Boolean) -> Unit,
    onEditingReverseChange: (Boolean) -> Unit,
    onAmountUseSlashChange: (Boolean) -> Unit,
    onNewAmountExpectedChange: (Boolean) -> Unit,
    commissionId: String = "",
    date: String = "",
    salesTimeId: String = ""
) {
    val ctx = LocalContext.current

    fun handleDigit(d: String) {
        when (activeField) {
            ActiveField.Number -> {
                val singleDigitKeywords = setOf(
                    "ထိပ်", "နောက်",
                    "စုံရှေ့ကပ်", "စုံနောက်ကပ်",
                    "စုံရှေ့နောက်", "မရှေ့ကပ်",
                    "မနောက်ကပ်", "မရှေ့နောက်",
                    "ဘရိတ်", "အပါ"
                )
                val allDigitKeywords = setOf("ခွေ", "ခွေပူး", "အကပ်")
                // These keywords take a single digit, and another press replaces it rather than
                // appending. Focus always moves on to the amount.
                if (selectedKeyword != null && selectedKeyword in singleDigitKeywords) {
                    if (numberInput.length < 1) {
                        onNumberInputChange(numberInput + d)
                        if ((numberInput + d).length >= 1) onActiveFieldChange(ActiveField.Amount)
                    } else {
                        onNumberInputChange(d)
                        onActiveFieldChange(ActiveField.Amount)
                    }
                } else if (selectedKeyword != null && selectedKeyword in allDigitKeywords) {
                    // These keywords take any number of digits, so focus stays here until ENTER
                    // moves it.
                    onNumberInputChange(numberInput + d)
                } else {
                    // A plain number is capped at two digits; the second digit moves focus to the
                    // amount, and further presses are ignored.
                    if (numberInput.length < 2) {
                        onNumberInputChange(numberInput + d)
                        if ((numberInput + d).length >= 2) onActiveFieldChange(ActiveField.Amount)
                    }
                }
            }
            ActiveField.Amount -> {
                // After OK or a keyword pick the previous amount stays on screen, and the first
                // digit typed replaces it instead of appending. For example, amount "500" and
                // digit 3 gives "3", not "5003".
                if (newAmountExpected) {
                    val setter = if (editingReverse) onReverseAmountDigitsChange else onAmountDigitsChange
                    setter(d)
                    onNewAmountExpectedChange(false)
                } else {
                    val setter = if (editingReverse) onReverseAmountDigitsChange else onAmountDigitsChange
                    val current = if (editingReverse) reverseAmountDigits else amountDigits
                    setter(current + d)
                }
            }
        }
    }

    fun handleAction(action: String) {
        when (action) {
            "DELETE_ALL" -> {
                onNumberInputChange(""); onAmountDigitsChange(""); onReverseAmountDigitsChange("")
                onIsReverseChange(false); onSelectedKeywordChange(null); onActiveFieldChange(ActiveField.Number)
                onEditingReverseChange(false); onAmountUseSlashChange(false)
            }
            "ENTER" -> {
                val numFieldKws = setOf("အကပ်", "ခွေ", "ခွေပူး", "စုံရှေ့ကပ်", "စုံနောက်ကပ်", "စုံရှေ့နောက်", "မရှေ့ကပ်", "မနောက်ကပ်", "မရှေ့နောက်")
                // ENTER only moves focus when the number field holds digits for a keyword that
                // accepts more than two.
                if (activeField == ActiveField.Number && selectedKeyword in numFieldKws && numberInput.isNotEmpty()) {
                    onActiveFieldChange(ActiveField.Amount)
                }
            }
            "DELETE" -> {
                when (activeField) {
                    ActiveField.Number -> { if (numberInput.isNotEmpty()) onNumberInputChange(numberInput.dropLast(1)) }
                    else -> {
                        if (editingReverse) { if (reverseAmountDigits.isNotEmpty()) onReverseAmountDigitsChange(reverseAmountDigits.dropLast(1)) }
                        else { if (amountDigits.isNotEmpty()) onAmountDigitsChange(amountDigits.dropLast(1)) }
                    }
                }
            }
            "/" -> {
                // In the amount field "/" switches to the reverse amount and marks the entry as
                // reverse.
                if (activeField == ActiveField.Amount) {
                    onAmountUseSlashChange(true)
                    onIsReverseChange(true)
                    onEditingReverseChange(true)
                } else if (activeField == ActiveField.Number && selectedKeyword == "အကပ်" && numberInput.isNotEmpty() && numberInput.last() != '/') {
                    onNumberInputChange(numberInput + "/")
                }
            }
            "R" -> {
                onIsReverseChange(!isReverse)
                // isReverse still holds the value from before the toggle, so the keyword is
                // cleared only when reverse is being switched on.
                if (!isReverse) onSelectedKeywordChange(null)
                if (activeField == ActiveField.Number && numberInput.isNotEmpty()) onActiveFieldChange(ActiveField.Amount)
                onAmountUseSlashChange(false)
            }
            "OK" -> {
                // Empty or non-numeric amount text counts as 0.
                val amt = amountDigits.toIntOrNull() ?: 0
                val rAmt = reverseAmountDigits.toIntOrNull() ?: 0
                val kw = selectedKeyword
                val numInp = numberInput
                val isRev = isReverse
                val useSlash = amountUseSlash
                val entries = expandToEntries(numberInput, selectedKeyword, amt, rAmt, isReverse, amountUseSlash)
                // When the expansion yields no entries, OK does nothing and all input is kept for
                // correction.
                if (entries.isNotEmpty()) {
                    // Uses the values snapshotted above, the same ones passed to expandToEntries.
                    val recordStr = buildKeywordLabel(numInp, kw, amt, rAmt, isRev, useSlash)
                    // Runs once the close-number store has resolved the entries: adds them to the total and resets the input
                    val afterClose: (List<CloseNumberStore.Entry>) -> Unit = { resolved ->
                        onTotalAmountChange(totalAmount + resolved.sumOf { it.amount })
                        onNumberInputChange("")
                        onNewAmountExpectedChange(true)
                        onReverseAmountDigitsChange("")
                        onIsReverseChange(false)
                        onActiveFieldChange(ActiveField.Number)
                        onSelectedKeywordChange(null)
                        onEditingReverseChange(false)
                        onAmountUseSlashChange(false)
                    }
                    // The total is raised only inside this callback, by the amounts of the
                    // resolved entries rather than those requested, and the input is reset only
                    // then.
                    CloseNumberStore.resolveEntries(ctx, entries.map { CloseNumberStore.Entry(it.first, it.second) }) { afterClose(it) }
                }
            }
        }
    }

    Keypad(
        onDigit = { handleDigit(it) },
        onAction = { handleAction(it) },
        showKeywords = showKeywords,
        onToggleKeywords = { onShowKeywordsChange(!showKeywords) },
        onKeyword = { kw ->
            onSelectedKeywordChange(kw)
            onIsReverseChange(false)
            val directAmountKws = setOf("ပါဝါ", "ညီ", "ကို", "ညီကို", "အပူးစုံ", "စုံပူး", "မပူး", "စုံစုံ", "မမ", "စုံမ", "မစုံ", "နက္ခတ်")
            val conditionalKws = setOf("ထိပ်", "နောက်", "စုံရှေ့ကပ်", "စုံနောက်ကပ်", "စုံရှေ့နောက်", "မရှေ့ကပ်", "မနောက်ကပ်", "မရှေ့နောက်", "ဘရိတ်", "အပါ")
            onActiveFieldChange(
                when {
                    kw in directAmountKws -> ActiveField.Amount
                    // A one-digit number typed before picking one of these keywords already
                    // satisfies it, so focus goes straight to the amount.
                    numberInput.length == 1 && kw in conditionalKws -> ActiveField.Amount
                    else -> ActiveField.Number
                }
            )
            onAmountDigitsChange("")
            onReverseAmountDigitsChange("")
            onEditingReverseChange(false)
            onAmountUseSlashChange(false)
            onNewAmountExpectedChange(true)
        },
        onHideKeywords = { onShowKeywordsChange(false) },
        numberInput = numberInput,
        amountInput = buildString {
            append(amountDigits)
            // The separator appears as soon as slash editing starts, even before any reverse
            // digit. For example, "500" becomes "500/" and later "500/200", or "500R200" without
            // the slash.
            if (reverseAmountDigits.isNotEmpty() || (editingReverse && amountUseSlash)) {
                append(if (amountUseSlash) "/" else "R")
                append(reverseAmountDigits)
            }
        },
        selectedKeyword = selectedKeyword,
        activeField = activeField,
        onFieldPicked = { onActiveFieldChange(it) },
        isReverse = isReverse
    )
}
