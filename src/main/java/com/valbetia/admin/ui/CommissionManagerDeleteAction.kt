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
    commissionsDelegate: MutableState<List<Commission>>,
    actionIndexDelegate: MutableState<Int>,
    editingIndexDelegate: MutableState<Int>,
    nameFieldDelegate: MutableState<String>,
    rateFieldDelegate: MutableState<String>,
    multiplierFieldDelegate: MutableState<String>,
    showActionDialogDelegate: MutableState<Boolean>
) {
    // removeAt throws unless idx is a valid position in the current list.
    val idx = actionIndexDelegate.value
    // Edits a copy and assigns a new list, so state observers see a change.
    val next = commissionsDelegate.value.toMutableList().apply { removeAt(idx) }
    commissionsDelegate.value = next
    DineDataStore.save(commissionsDelegate.value)
    // Clear the form: its editing index may now point at a removed or shifted row.
    resetForm(editingIndexDelegate, nameFieldDelegate, rateFieldDelegate, multiplierFieldDelegate)
    showActionDialogDelegate.value = false
    Toast.makeText(context, "${selected.name} ဖျက်ပြီးပါပြီ", Toast.LENGTH_SHORT).show()
}

/** Clears the edit form and leaves edit mode. */
internal fun resetForm(
    editingIndexDelegate: MutableState<Int>,
    nameFieldDelegate: MutableState<String>,
    rateFieldDelegate: MutableState<String>,
    multiplierFieldDelegate: MutableState<String>
) {
    editingIndexDelegate.value = -1
    nameFieldDelegate.value = ""
    rateFieldDelegate.value = ""
    multiplierFieldDelegate.value = ""
}
