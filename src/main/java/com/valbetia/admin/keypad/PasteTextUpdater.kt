/*
 * Function value that stores each string it receives as the new paste text, replacing the old one.
 */
package com.valbetia.admin.keypad

import androidx.compose.runtime.MutableState

// ── Paste text change ──────────────────────────────────────
internal class PasteTextUpdater(
    private val pasteText: MutableState<String>
) : (String) -> Unit {

    override fun invoke(it: String) { pasteText.value = it }
}
