/*
 * Function value that closes the keyword panel by setting showKeywords to false; calling it again
 * changes nothing.
 */
package com.valbetia.admin.keypad

import androidx.compose.runtime.MutableState

// ── Hides the keyword panel ────────────────────────────────
internal class KeywordsHideAction(
    private val showKeywords: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() { showKeywords.value = false }
}
