/*
 * Flips showKeywords on each call, so two calls return the panel to its earlier visibility.
 */
package com.valbetia.admin.keypad

import androidx.compose.runtime.MutableState

// ── showKeywords toggle ────────────────────────────────────
internal class KeywordsToggleAction(
    private val showKeywords: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() { showKeywords.value = !showKeywords.value }
}
