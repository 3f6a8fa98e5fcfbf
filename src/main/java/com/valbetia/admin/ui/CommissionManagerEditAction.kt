package com.valbetia.admin.ui

import androidx.compose.runtime.MutableState

import com.valbetia.admin.Commission

/** Loads the selected commission into the edit form and closes the action dialog. */
internal fun CommissionManagerEditAction(
    selected: Commission,
    actionIndexDelegate: MutableState<Int>,
    editingIndexDelegate: MutableState<Int>,
    nameFieldDelegate: MutableState<String>,
    rateFieldDelegate: MutableState<String>,
    multiplierFieldDelegate: MutableState<String>,
    showActionDialogDelegate: MutableState<Boolean>
) {
    // Edit target is the row the action dialog opened on; selected should be the commission at
    // that index.
    editingIndexDelegate.value = actionIndexDelegate.value
    nameFieldDelegate.value = selected.name
    rateFieldDelegate.value = selected.commissionRate
    multiplierFieldDelegate.value = selected.multiplierPercent
    showActionDialogDelegate.value = false
}
