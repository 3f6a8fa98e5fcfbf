package com.valbetia.admin.keypad

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Lays out a set of keypad buttons in one row, each with equal weight and a circular shape.
@Composable
fun KeypadRow(
    buttons: List<String>,
    onAction: (String) -> Unit,
    onClickSound: () -> Unit
) {
    // With n buttons, n−1 gaps of 4dp come off the width first; four buttons split the remainder
    // minus 12dp equally.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // List order gives left-to-right order; an empty list draws an empty row.
        buttons.forEach { btn ->
            KeypadButton(
                text = btn,
                modifier = Modifier.weight(1f).height(36.dp),
                onAction = onAction,
                shape = CircleShape,
                onClickSound = onClickSound
            )
        }
    }
}
