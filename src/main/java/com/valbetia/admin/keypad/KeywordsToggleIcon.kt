/*
 * Draws a white expand icon whose arrow follows the shared showKeywords flag. It points up while
 * keywords are shown and down while they are hidden, and it recomposes whenever that state is
 * flipped.
 */
package com.valbetia.admin.keypad

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

internal class KeywordsToggleIcon(private val showKeywords: MutableState<Boolean>) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Icon(
            if (showKeywords.value) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
            contentDescription = "toggle",
            tint = Color.White,
        )
    }
}
