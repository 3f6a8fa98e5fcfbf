package com.valbetia.admin.keypad

import android.media.AudioManager
import android.media.ToneGenerator
import android.view.SoundEffectConstants
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun Keypad(
    onDigit: (String) -> Unit,
    onAction: (String) -> Unit,
    showKeywords: Boolean,
    onToggleKeywords: () -> Unit,
    onKeywordSelected: (String) -> Unit,
    onCollapseKeywords: () -> Unit,
    numberText: String,
    amountText: String,
    selectedKeyword: String?,
    activeField: ActiveField,
    onSelectField: (ActiveField) -> Unit,
    isReverse: Boolean
) {
    val view = LocalView.current
    // Created once per composition and reused for every beep; 70 is the tone volume on
    // ToneGenerator's 0–100 scale, played on the music stream.
    val toneGen = remember {
        ToneGenerator(AudioManager.STREAM_MUSIC, 70)
    }

    // Keyed on Unit, so the generator is released only when Keypad leaves composition. It must not
    // be released per recomposition, because the remembered click lambda keeps using the same
    // instance.
    DisposableEffect(Unit) {
        onDispose {
            toneGen.release()
        }
    }

    // Plays the system click and a short beep; sound failures are ignored.
    val playButtonClickSound: () -> Unit = remember {
        {
            // Each sound is wrapped on its own, so a failing system click still lets the beep
            // play. A sound failure also never keeps the key's action from running.
            try {
                view.playSoundEffect(SoundEffectConstants.CLICK)
            } catch (t: Throwable) {
            }

            try {
                // 20 ms keeps the beep shorter than a typical tap, so fast entry does not stack
                // long tones.
                toneGen.startTone(
                    ToneGenerator.TONE_PROP_BEEP,
                    20
                )
            } catch (t: Throwable) {
            }
        }
    }

    val keywordButtons1 = listOf("ပါဝါ", "ညီ", "ကို", "ညီကို", "အပူးစုံ")
    val keywordButtons2 = listOf("စုံပူး", "မပူး", "စုံစုံ", "မမ", "စုံမ")
    val keywordButtons3 = listOf("မစုံ", "ခွေပူး", "ထိပ်", "နောက်", "အကပ်")
    val keywordButtons4 = listOf("စုံရှေ့ကပ်", "စုံနောက်ကပ်", "စုံရှေ့နောက်", "မရှေ့ကပ်")
    val keywordButtons5 = listOf("မနောက်ကပ်", "မရှေ့နောက်", "ဘရိတ်")

    Column(
        modifier = Modifier
            .background(Color(0xFF1A237E))
            .padding(4.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Offsets of the full content height make the panel slide in from below its own bounds and
        // leave the same way. Enter and exit both take 240 ms.
        AnimatedVisibility(
            visible = showKeywords,
            enter = slideInVertically(
                animationSpec = tween(240, easing = FastOutSlowInEasing),
                initialOffsetY = { it }
            ),
            exit = slideOutVertically(
                animationSpec = tween(240, easing = FastOutSlowInEasing),
                targetOffsetY = { it }
            )
        ) {
            // Capping the height at 160 dp and scrolling keeps the five keyword rows from pushing
            // the field row and keypad off screen.
            Column(
                modifier = Modifier
                    .heightIn(max = 160.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // The keyword is reported before the panel is asked to collapse, so the selection
                // is handled while the panel is still shown. The same order holds for all five
                // panel rows.
                KeypadRow(
                    buttons = keywordButtons1,
                    onAction = { k ->
                        onKeywordSelected(k)
                        onCollapseKeywords()
                    },
                    onClickSound = playButtonClickSound
                )
                KeypadRow(
                    buttons = keywordButtons2,
                    onAction = { k ->
                        onKeywordSelected(k)
                        onCollapseKeywords()
                    },
                    onClickSound = playButtonClickSound
                )
                KeypadRow(
                    buttons = keywordButtons3,
                    onAction = { k ->
                        onKeywordSelected(k)
                        onCollapseKeywords()
                    },
                    onClickSound = playButtonClickSound
                )
                KeypadRow(
                    buttons = keywordButtons4,
                    onAction = { k ->
                        onKeywordSelected(k)
                        onCollapseKeywords()
                    },
                    onClickSound = playButtonClickSound
                )
                KeypadRow(
                    buttons = keywordButtons5,
                    onAction = { k ->
                        onKeywordSelected(k)
                        onCollapseKeywords()
                    },
                    onClickSound = playButtonClickSound
                )
            }
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color(0xFF1A237E))
                .padding(vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Only the number and amount boxes are tappable, and only with a plain tap. The middle
            // box shows the mode and has no click handler. A white border marks the active field.
            Surface(
                modifier = Modifier
                    .weight(1f)
                    .combinedClickable(
                        onLongClick = null
                    ) { onSelectField(ActiveField.Number) },
                shape = RoundedCornerShape(6.dp),
                color = Color.Transparent,
                tonalElevation = 0.dp,
                border = BorderStroke(
                    1.dp,
                    if (activeField == ActiveField.Number) Color.White else Color.Gray
                )
            ) {
                // Scrolling sideways lets long entries stay on one line instead of wrapping and
                // growing the row.
                Box(
                    modifier = Modifier
                        .horizontalScroll(rememberScrollState())
                        .padding(horizontal = 8.dp, vertical = 8.dp)
                ) {
                    // The placeholder shows only while the text is empty. Any entered character,
                    // including "0", replaces it.
                    Text(
                        text = if (numberText.isEmpty()) "ဂဏန်း" else numberText,
                        color = Color.White,
                        fontSize = 14.sp
                    )
                }
            }

            Surface(
                modifier = Modifier
                    .weight(1f),
                shape = RoundedCornerShape(6.dp),
                color = Color(0xFF283593)
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 8.dp, horizontal = 6.dp),
                    contentAlignment = Alignment.Center
                ) {

                    // Reverse mode takes precedence over any keyword, so "R" is shown even when a
                    // keyword is selected. A null keyword falls back to the default label.
                    val displayText = when {
                        isReverse -> "R"
                        selectedKeyword == null -> "ဒဲ့"
                        else -> selectedKeyword
                    }

                    Text(
                        text = displayText,
                        color = Color.White,
                        fontSize = 12.sp
                    )
                }
            }

            Surface(
                modifier = Modifier
                    .weight(1f)
                    .combinedClickable(
                        onLongClick = null
                    ) { onSelectField(ActiveField.Amount) },
                shape = RoundedCornerShape(6.dp),
                color = Color.Transparent,
                tonalElevation = 0.dp,
                border = BorderStroke(
                    1.dp,
                    if (activeField == ActiveField.Amount) Color.White else Color.Gray
                )
            ) {
                Box(
                    modifier = Modifier
                        .horizontalScroll(rememberScrollState())
                        .padding(horizontal = 8.dp, vertical = 8.dp)
                ) {
                    Text(
                        text = if (amountText.isEmpty()) "ငွေ" else amountText,
                        color = Color.White,
                        fontSize = 14.sp
                    )
                }
            }
        }

        // One modifier is shared by every keypad key. A key's height is its width divided by 1.4,
        // so a 70 dp wide key is 50 dp tall.
        val keyPadButtonModifier = Modifier.weight(1f).aspectRatio(1.4f)

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Side-column keywords call onKeywordSelected directly, without onCollapseKeywords.
            // Unlike panel picks, they leave the panel as it is.
            KeypadButton(
                text = "နက္ခတ်",
                modifier = keyPadButtonModifier,
                onClick = { onKeywordSelected("နက္ခတ်") },
                onClickSound = playButtonClickSound
            )

            // Digit keys hand onDigit over as is. "0", "00" and "000" therefore go through the
            // same callback as single digits.
            KeypadButton(
                text = "1",
                modifier = keyPadButtonModifier,
                onClick = onDigit,
                onClickSound = playButtonClickSound
            )
            KeypadButton(
                text = "2",
                modifier = keyPadButtonModifier,
                onClick = onDigit,
                onClickSound = playButtonClickSound
            )
            KeypadButton(
                text = "3",
                modifier = keyPadButtonModifier,
                onClick = onDigit,
                onClickSound = playButtonClickSound
            )
            KeypadButton(
                text = "R",
                modifier = keyPadButtonModifier,
                onClick = { onAction("R") },
                onClickSound = playButtonClickSound
            )
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top
        ) {
            KeypadButton(
                text = "ခွေ",
                modifier = keyPadButtonModifier,
                onClick = { onKeywordSelected("ခွေ") },
                onClickSound = playButtonClickSound
            )

            KeypadButton(
                text = "4",
                modifier = keyPadButtonModifier,
                onClick = onDigit,
                onClickSound = playButtonClickSound
            )
            KeypadButton(
                text = "5",
                modifier = keyPadButtonModifier,
                onClick = onDigit,
                onClickSound = playButtonClickSound
            )
            KeypadButton(
                text = "6",
                modifier = keyPadButtonModifier,
                onClick = onDigit,
                onClickSound = playButtonClickSound
            )
            // "/" and "ENTER" pass onAction as is, while "R", "DELETE" and "OK" wrap it with a
            // fixed string. A change to KeypadButton's click argument affects only the first
            // group.
            KeypadButton(
                text = "/",
                modifier = keyPadButtonModifier,
                onClick = onAction,
                onClickSound = playButtonClickSound
            )
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top
        ) {
            KeypadButton(
                text = "အပါ",
                modifier = keyPadButtonModifier,
                onClick = { onKeywordSelected("အပါ") },
                onClickSound = playButtonClickSound
            )

            KeypadButton(
                text = "7",
                modifier = keyPadButtonModifier,
                onClick = onDigit,
                onClickSound = playButtonClickSound
            )
            KeypadButton(
                text = "8",
                modifier = keyPadButtonModifier,
                onClick = onDigit,
                onClickSound = playButtonClickSound
            )
            KeypadButton(
                text = "9",
                modifier = keyPadButtonModifier,
                onClick = onDigit,
                onClickSound = playButtonClickSound
            )
            KeypadButton(
                text = "ENTER",
                modifier = keyPadButtonModifier,
                onClick = onAction,
                onClickSound = playButtonClickSound
            )
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top
        ) {
            // A tap sends "DELETE" and a long press sends "DELETE_ALL". This is the only key with
            // a long-press action.
            KeypadButton(
                text = "ဖျက်",
                modifier = keyPadButtonModifier,
                onClick = { onAction("DELETE") },
                onLongClick = { onAction("DELETE_ALL") },
                textColor = Color(0xFFC62828),
                onClickSound = playButtonClickSound
            )

            KeypadButton(
                text = "0",
                modifier = keyPadButtonModifier,
                onClick = onDigit,
                onClickSound = playButtonClickSound
            )
            KeypadButton(
                text = "00",
                modifier = keyPadButtonModifier,
                onClick = onDigit,
                onClickSound = playButtonClickSound
            )
            KeypadButton(
                text = "000",
                modifier = keyPadButtonModifier,
                onClick = onDigit,
                onClickSound = playButtonClickSound
            )
            // OK shares the red text colour with delete, setting both apart from the digit and
            // action keys.
            KeypadButton(
                text = "OK",
                modifier = keyPadButtonModifier,
                onClick = { onAction("OK") },
                textColor = Color(0xFFC62828),
                onClickSound = playButtonClickSound
            )
        }
    }
}
