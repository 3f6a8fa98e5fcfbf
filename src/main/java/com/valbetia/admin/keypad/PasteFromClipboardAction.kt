/*
 * Reads the first clipboard item's text, runs it through TextReplacementStore.applyRules and puts
 * the result above any existing paste text, separated by a newline. A missing or empty clip leaves
 * pasteText unchanged.
 */
package com.valbetia.admin.keypad

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.runtime.MutableState
import com.valbetia.admin.store.TextReplacementStore

// ── Paste from clipboard ───────────────────────────────────
internal class PasteFromClipboardAction(
    private val ctx: Context,
    private val pasteText: MutableState<String>
) : () -> Unit {

    override fun invoke() {
        val clipboard = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = clipboard.primaryClip
        if (clip != null && clip.itemCount > 0) {
            // An item without text becomes an empty string before the rules run.
            val raw = clip.getItemAt(0).text?.toString() ?: ""
            val pastedValue = TextReplacementStore.applyRules(raw)
            pasteText.value = if (pasteText.value.isNotEmpty()) pastedValue + "\n" + pasteText.value else pastedValue
        }
    }
}
