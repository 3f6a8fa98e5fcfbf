/*
 * Closes the paste dialog and resets its state. The text is cleared, saved parsed entries are
 * dropped and isFirstPasteAttempt goes back to true, so the next opening starts fresh.
 */
package com.valbetia.admin.keypad

import androidx.compose.runtime.MutableState
import com.valbetia.admin.parser.ParsedItem

// ── Paste dialog dismiss ───────────────────────────────────
internal class PasteDialogDismissAction(
    private val showPasteDialog: MutableState<Boolean>,
    private val pasteText: MutableState<String>,
    private val savedValidEntries: MutableState<List<ParsedItem>>,
    private val isFirstPasteAttempt: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
            showPasteDialog.value = false
            pasteText.value = ""
            savedValidEntries.value = emptyList()
            isFirstPasteAttempt.value = true
    }
}
