/*
 * Function value that makes the given field the active one by writing it into the shared state.
 */
package com.valbetia.admin.keypad

import androidx.compose.runtime.MutableState

// ── Active field change ────────────────────────────────────
internal class ActiveFieldSetter(
    private val activeField: MutableState<ActiveField>
) : (ActiveField) -> Unit {

    override fun invoke(it: ActiveField) { activeField.value = it }
}
