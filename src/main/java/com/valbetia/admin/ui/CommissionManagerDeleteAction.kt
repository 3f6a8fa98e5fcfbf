/*
 * Deletes the commission at actionIndex from the shared list and saves the result through
 * DineDataStore. It then clears the edit form, closes the action dialog and shows a short toast.
 * resetForm is the shared step that leaves edit mode.
 */
package com.valbetia.admin.ui

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.valbetia.admin.Commission
import com.valbetia.admin.store.DineDataStore

/** Removes the selected commission, persists the list and clears the edit form. */
internal fun CommissionManagerDeleteAction(
    context: Context,
    selected: Commission,
    commissions: MutableState<List<Commission>>,
    actionIndex: MutableState<Int>,
    editingIndex: MutableState<Int>,
    nameField: MutableState<String>,
    rateField: MutableState<String>,
    multiplierField: MutableState<String>,
    showActionDialog: MutableState<Boolean>
) {
    val idx = actionIndex.value
    // The row removed is the one at actionIndex, and selected only supplies the name for the
    // toast; actionIndex must be inside the list or removeAt throws IndexOutOfBoundsException.
    val next = commissions.value.toMutableList().apply { removeAt(idx) }
    // A new list is assigned, so the state gets a new value instead of the old list changed in
    // place.
    commissions.value = next
    DineDataStore.save(commissions.value)
    resetForm(editingIndex, nameField, rateField, multiplierField)
    showActionDialog.value = false
    Toast.makeText(context, "${selected.name} ဖျက်ပြီးပါပြီ", Toast.LENGTH_SHORT).show()
}

/** Clears the edit form and leaves edit mode. */
internal fun resetForm(
    editingIndex: MutableState<Int>,
    nameField: MutableState<String>,
    rateField: MutableState<String>,
    multiplierField: MutableState<String>
) {
    // -1 marks that no row is being edited.
    editingIndex.value = -1
    nameField.value = ""
    rateField.value = ""
    multiplierField.value = ""
}
