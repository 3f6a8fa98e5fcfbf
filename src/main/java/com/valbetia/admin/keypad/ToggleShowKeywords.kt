/*
 * Flips the shared showKeywords flag on each call, which switches KeywordsToggleIcon's arrow.
 */
package com.valbetia.admin.keypad

import androidx.compose.runtime.MutableState

internal class ToggleShowKeywords(
    private val showKeywords: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showKeywords.value = !showKeywords.value
    }
}
