package com.valbetia.admin.keypad

import android.view.SoundEffectConstants
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// A keypad button that plays a click sound, runs an action with its text,
// and handles a long press.
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun RowScope.KeypadButton(
    text: String,
    modifier: Modifier = Modifier,
    onAction: (String) -> Unit,
    onLongAction: (() -> Unit)? = null,
    containerColor: Color = Color(0xFF283593),
    contentColor: Color = Color.White,
    shape: Shape = RoundedCornerShape(8.dp),
    onClickSound: (() -> Unit)? = null
) {
    // The hosting view plays the system click, so the sound follows the device's touch-sound
    // setting; any throw is swallowed so onAction still runs.
    val view = LocalView.current
    // A tap plays the system click, then onClickSound, then onAction with this button's label. A
    // long press runs only onLongAction, with no sounds.
    Surface(
        modifier = modifier.combinedClickable(
            onLongClick = onLongAction,
            onClick = {
                // play view click sound
                try { view.playSoundEffect(SoundEffectConstants.CLICK) } catch (_: Throwable) { }
                // call optional onClickSound callback
                onClickSound?.invoke()
                onAction(text)
            }
        ),
        shape = shape,
        color = containerColor,
        contentColor = contentColor
    ) {
        androidx.compose.foundation.layout.Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // TextAlign.Center centres each line of a wrapped label; the 14sp line height keeps
            // wrapped lines close.
            Text(text, fontSize = 12.sp, textAlign = TextAlign.Center, lineHeight = 14.sp)
        }
    }
}
