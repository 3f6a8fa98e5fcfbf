/*
 * Copies the chosen commission into the edit form fields and closes the action dialog, which puts
 * that row into edit mode.
 */
package com.valbetia.admin.ui

import androidx.compose.runtime.MutableState

import com.valbetia.admin.Commission

/** Loads the selected commission into the edit form and closes the action dialog. */
internal fun CommissionManagerEditAction(
    selected: Commission,
    actionIndex: MutableState<Int>,
    editingIndex: MutableState<Int>,
    nameField: MutableState<String>,
    rateField: MutableState<String>,
    multiplierField: MutableState<String>,
    showActionDialog: MutableState<Boolean>
) {
    // Edit mode is tied to the row position from actionIndex and replaces -1, the value resetForm
    // uses for no edit.
    editingIndex.value = actionIndex.value
    nameField.value = selected.name
    rateField.value = selected.commissionRate
    multiplierField.value = selected.multiplierPercent
    showActionDialog.value = false
}
