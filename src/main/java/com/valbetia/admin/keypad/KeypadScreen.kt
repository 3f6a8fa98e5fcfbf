/*
 * Lets a user key numbers, amounts and optional keywords on a custom keypad, collects the results
 * as list rows with a running total, then either hands the rows to a caller or saves them as a
 * ticket. KeypadScreen holds the state and draws the list and submit bar, KeypadContent turns
 * presses into setter calls, and Keypad with its button helpers only draws and forwards presses.
 * On OK the input is expanded into number and amount pairs and passed through CloseNumberStore,
 * then TopCloseNumberStore, before becoming one row. Saving stores a TicketEntry, reads it back
 * and checks it with CommissionBreakStore.
 */
package com.valbetia.admin.keypad

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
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
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valbetia.admin.CommissionActivity
import com.valbetia.admin.parser.ParsedItem
import com.valbetia.admin.store.CloseNumberStore
import com.valbetia.admin.store.CommissionBreakStore
import com.valbetia.admin.store.SalesTimeStore
import com.valbetia.admin.store.SellerPrefs
import com.valbetia.admin.store.TicketEntry
import com.valbetia.admin.store.TicketStore
import com.valbetia.admin.store.TopCloseNumberStore

/**
 * Full keypad screen. When addToVoucherMode is true, the title, button text and colour change, and
 * submitting passes a snapshot of the rows to onAddToVoucher instead of writing to TicketStore.
 * Every exit path ends in onBack, so the caller decides what closing means.
 */
@Composable
fun KeypadScreen(
    commissionId: String,
    commissionName: String,
    addToVoucherMode: Boolean = false,
    voucherIndex: Int = -1,
    onBack: () -> Unit,
    onAddToVoucher: (List<UiEntry>) -> Unit = {}
) {
    val context = LocalContext.current
    // Date and sales time are read from SellerPrefs on every recomposition, not remembered, so
    // they follow whatever the prefs hold at the time.
    val date = SellerPrefs.getSelectedDate(context)
    val currentSalesTimeId = SellerPrefs.getCurrentSalesTimeId(context)
    val salesTimes = SalesTimeStore.getSalesTimes(context)
    val currentSalesTime = salesTimes.find { it.id == currentSalesTimeId }
    // If the stored sales time id matches no entry from SalesTimeStore, a fixed default name is
    // used for the title and for the saved ticket.
    val salesTimeName = currentSalesTime?.name ?: "မနက်"

    // Digits typed into the number field. With one keyword it can also hold '/' separators (see
    // the "/" action).
    var numberInput by remember { mutableStateOf("") }
    // Main amount as typed text. It is not cleared after OK, so the last amount stays on screen
    // and is reused if OK is pressed again without typing.
    var amountDigits by remember { mutableStateOf("") }
    // Second amount, entered after "/" switches editingReverse on. It is cleared after OK and when
    // a keyword is chosen.
    var reverseAmountDigits by remember { mutableStateOf("") }
    val displayEntries = remember { mutableStateListOf<UiEntry>() }
    // The total is kept by adding deltas through onTotalAmountChange, not by summing displayEntries. It
    // only matches the list if every change to the list reports its delta.
    var totalAmount by remember { mutableStateOf(0) }
    var showKeywords by remember { mutableStateOf(false) }
    var selectedKeyword by remember { mutableStateOf<String?>(null) }
    // Decides whether handleDigit writes to numberInput or to one of the amount strings. Several
    // actions move it automatically once enough digits are in.
    var activeField by remember { mutableStateOf(ActiveField.Number) }
    var isReverse by remember { mutableStateOf(false) }
    // While true, amount digits and DELETE act on reverseAmountDigits instead of amountDigits.
    var editingReverse by remember { mutableStateOf(false) }
    // Picks the separator between the two amounts: "/" when true, "R" when false. It is used both
    // in the amount field text and in the saved row label.
    var amountUseSlash by remember { mutableStateOf(false) }
    // When true, the next amount digit replaces the field instead of appending. For example, "500"
    // left from the previous row followed by a press of 2 gives "2", not "5002".
    var newAmountExpected by remember { mutableStateOf(true) }

    // Paste dialog state. The dismiss handler resets all four values together, so each opening
    // starts empty.
    var showPasteDialog by remember { mutableStateOf(false) }
    var pasteText by remember { mutableStateOf("") }
    var savedValidEntries by remember { mutableStateOf<List<ParsedItem>>(emptyList()) }
    var isFirstPasteAttempt by remember { mutableStateOf(true) }

    // Break warning state. It is filled only after a normal-mode save finds breaks.
    var showBreakPopup by remember { mutableStateOf(false) }
    var breakPopupMessage by remember { mutableStateOf("") }
    var breakPopupCopyText by remember { mutableStateOf("") }

    // A blank commissionName falls back to a lookup by id in
    // CommissionActivity.staticCommissionList. An empty result hides the subtitle line in the top
    // bar.
    val displayName = if (commissionName.isBlank()) {
        CommissionActivity.staticCommissionList.find { it.commissionId == commissionId }?.name ?: ""
    } else commissionName

    // Dynamic title and button based on mode
    val title = if (addToVoucherMode) "ဘောင်ချာထဲ ထည့်ရန်" else "နေ့စွဲ: $date $salesTimeName"
    // Button text and colour follow the same mode switch as the title.
    val buttonText = if (addToVoucherMode) "ထည့်မည်" else "ထိုးရန်"
    val buttonColor = if (addToVoucherMode) Color(0xFF4CAF50) else Color(0xFF7C4DFF)

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Column { Text(title); if (displayName.isNotBlank()) Text(displayName, fontSize = 14.sp, color = Color.DarkGray) } },
                actions = {
                    TextButton(
                        onClick = {
                            val toShare = displayEntries.toList()
                            val total = totalAmount
                            if (toShare.isNotEmpty()) {
                                // Builds one "key-amount=number" line for each row that has both
                                // etcKey and etcAmount. Rows missing either are left out.
                                val etc = toShare.filter { it.etcKey != null && it.etcAmount != null }
                                    .joinToString("\n") { e -> "${e.etcKey}-${e.etcAmount}=${e.number}" }
                                // Main share text without keywords. The etc lines are appended
                                // separately below it.
                                val shareText = UiEntry.formatEntries(toShare, includeKeywords = false)
                                // Empty parts are dropped. The total line is always last and uses
                                // the delta-tracked totalAmount. Example: one row formatted as "12
                                // 500" with no etc rows gives the two lines "12 500" and the total
                                // line with 500.
                                val caption = listOfNotNull(if (shareText.isNotEmpty()) shareText else null, if (etc.isNotEmpty()) etc else null, "ပေါင်း=$total").joinToString("\n")
                                // The text is built from the toShare snapshot taken above, so
                                // leaving the screen next cannot change it.
                                val intent = Intent(Intent.ACTION_SEND).apply { type = "text/plain"; putExtra(Intent.EXTRA_TEXT, caption); addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
                                // The screen is left first, and the chooser is then started with
                                // the context captured from composition. Both intents carry
                                // FLAG_ACTIVITY_NEW_TASK.
                                onBack()
                                context.startActivity(Intent.createChooser(intent, "Share via").apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) })
                            } else onBack()
                        }, colors = ButtonDefaults.textButtonColors(contentColor = Color.DarkGray)
                    ) { Text("share") }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color(0xFFF0F0F0))
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .background(Color(0xFFF0F0F0))
        ) {
            // The list panel takes all height left over after the submit bar and keypad, through
            // weight(1f).
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(8.dp)
                    .background(Color.White, RoundedCornerShape(8.dp))
                    .border(1.dp, Color.LightGray, RoundedCornerShape(8.dp))
            ) {
                // Header column weights 0.6 / 1.4 / 1 match the row weights below, so headings
                // line up with the data.
                Row(modifier = Modifier.fillMaxWidth().background(Color(0xFF1A237E)).padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("\u1005\u1025\u103a", modifier = Modifier.weight(0.6f), color = Color.White)
                    Text("ဂဏန်း", modifier = Modifier.weight(1.4f), color = Color.White, textAlign = TextAlign.Center)
                    Text("ပမာဏ", modifier = Modifier.weight(1f), color = Color.White, textAlign = TextAlign.End)
                }
                val listState = rememberLazyListState()
                // Shows a placeholder while the list is empty. The LazyColumn and its scroll
                // effect exist only when there are rows.
                if (displayEntries.isEmpty()) {
                    Box(modifier = Modifier.fillMaxSize()) { Text("စာရင်းထည့်ရန်...", modifier = Modifier.align(Alignment.TopStart).padding(8.dp), color = Color.Gray) }
                } else {
                    // Keyed on the row count, so it re-runs after every add or removal and scrolls
                    // to the last row. The total footer sits after that index and is not the
                    // scroll target.
                    LaunchedEffect(displayEntries.size) { if (displayEntries.isNotEmpty()) listState.animateScrollToItem(displayEntries.size - 1) }
                    LazyColumn(modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp, vertical = 4.dp), state = listState) {
                        // The index is part of the key, so two rows with the same number and
                        // amount still get distinct keys.
                        items(count = displayEntries.size, key = { index -> "${index}_${displayEntries[index].number}_${displayEntries[index].amount}" }) { index ->
                            val e = displayEntries[index]
                            // ETC rows show their etcAmount in the number column and fall back to
                            // number when it is null. All other types show number.
                            val displayNumber = if (e.type == EntryType.ETC) e.etcAmount?.toString() ?: e.number else e.number
                            val parentIsReverse = index > 0 && displayEntries[index - 1].type == EntryType.REVERSE
                            val isChild = e.type != EntryType.ETC && parentIsReverse && e.isAutoGenerated
                            // Amount colour by type. ETC rows are green only when etcIsPlus is
                            // exactly true, so a null value renders red.
                            val amountColor = when {
                                e.type == EntryType.REVERSE -> Color.Blue
                                e.type == EntryType.REMOVE -> Color.Red
                                e.type == EntryType.ETC -> if (e.etcIsPlus == true) Color(0xFF4CAF50) else Color.Red
                                else -> Color.Black
                            }
                            // Type checks come before isChild, so the child tint applies only to
                            // rows that match none of the REVERSE, REMOVE or ETC cases.
                            val rowColor = when {
                                e.type == EntryType.REVERSE -> Color(0xFFFEEFFF)
                                e.type == EntryType.REMOVE -> Color(0xFFFAE2E0)
                                e.type == EntryType.ETC -> if (e.etcIsPlus == true) Color(0xFFE8F8EE) else Color(0xFFFAE2E0)
                                isChild -> Color(0xFFFFFDE7)
                                else -> Color.Transparent
                            }
                            Row(modifier = Modifier.fillMaxWidth().background(rowColor).padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
                                Text("${index + 1}", modifier = Modifier.weight(0.6f), color = Color.Black)
                                Text(displayNumber, modifier = Modifier.weight(1.4f), textAlign = TextAlign.Center, color = Color.Black)
                                Text(e.amount.toString(), modifier = Modifier.weight(1f), textAlign = TextAlign.End, color = amountColor, fontWeight = FontWeight.SemiBold)
                            }
                        }
                        // Footer row inside the list. It scrolls with the rows and shows the same
                        // totalAmount as the bottom bar.
                        item {
                            Row(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                                Text("စုစုပေါင်း = ${totalAmount}", modifier = Modifier.weight(2f), fontSize = 14.sp, color = Color.Black)
                                Spacer(modifier = Modifier.width(8.dp))
                                Text("${totalAmount}", modifier = Modifier.weight(1f), fontSize = 16.sp, fontWeight = FontWeight.Bold, color = Color.Black, textAlign = TextAlign.End)
                                Spacer(modifier = Modifier.width(8.dp))
                            }
                        }
                    }
                }
            }

            // Bottom bar with the keyword toggle, the running total and the submit button. Submit
            // is enabled only when the list has rows.
            Row(modifier = Modifier.fillMaxWidth().background(Color(0xFF1A237E)).padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Only shows or hides the keyword panel inside Keypad. The arrow icon reflects
                    // the current state.
                    IconButton(onClick = { showKeywords = !showKeywords }) { Icon(imageVector = if (showKeywords) Icons.Filled.KeyboardArrowDown else Icons.Filled.KeyboardArrowUp, contentDescription = "Keywords", tint = Color.White) }
                    // Shows the delta-tracked totalAmount.
                    Text("\u1005\u102f\u1005\u102f\u1015\u1031\u102b\u1004\u103a\u1038 = $totalAmount", modifier = Modifier.padding(start = 4.dp), color = Color.White)
                }
                // Submit works on a snapshot of the rows, so the branches below see a fixed list.
                Button(
                    onClick = {
                        val toSave = displayEntries.toList()
                        if (addToVoucherMode) {
                            // Hand the entries to the caller
                            onAddToVoucher(toSave)
                            onBack()  // Just close keypad
                        } else {
                            // Normal mode: save to storage
                            val entriesJson = UiEntry.listToJson(toSave)
                            // The stored total is summed from the snapshot's amounts, not taken
                            // from totalAmount.
                            val entry = TicketEntry(
                                commissionId = commissionId,
                                date = date,
                                salesTimeId = currentSalesTimeId,
                                salesTimeName = salesTimeName,
                                entriesJson = entriesJson,
                                total = toSave.sumOf { it.amount }
                            )
                            // After storing, the code reads back the entries for this commission,
                            // date and sales time.
                            TicketStore.addEntry(context, entry)
                            // Read back what was stored
                            val savedEntries = TicketStore.getEntriesFor(context, commissionId, date, currentSalesTimeId)
                            // If nothing is read back, the screen just closes, with no break check
                            // and no share.
                            if (savedEntries.isNotEmpty()) {
                                // The last stored entry for this commission, date and sales time
                                // is treated as the one just written, and its JSON is decoded
                                // again.
                                val lastEntry = savedEntries.last()
                                val savedEntriesList = UiEntry.jsonToList(lastEntry.entriesJson)
                                // Only NORMAL and REVERSE rows take part in the break check and in
                                // the copy text. REMOVE and ETC rows are skipped.
                                val regularEntries = savedEntriesList.filter { it.type == EntryType.NORMAL || it.type == EntryType.REVERSE }
                                // Empty results from checkForBreaks are dropped, and the count of
                                // what remains goes into the warning message.
                                val needsBreak = CommissionBreakStore.checkForBreaks(context, commissionId, regularEntries, date, currentSalesTimeId).filter { it.isNotEmpty() }
                                if (needsBreak.isNotEmpty()) {
                                    breakPopupMessage = "ဤစာရင်းတွင် ကန့်သတ်ချက်ကျော်လွန်နေသော အရွယ်အစား ${needsBreak.size} ခုရှိသည်"
                                    // Copy text has one "number=amount" line per regular row,
                                    // taken from the decoded saved list.
                                    breakPopupCopyText = regularEntries.joinToString("\n") { "${it.number}=${it.amount}" }
                                    showBreakPopup = true
                                } else {
                                    // With no breaks, the live list, unchanged since the snapshot,
                                    // is formatted and shared. An empty format result skips the
                                    // share sheet but still closes the screen.
                                    val shareText = UiEntry.formatEntries(displayEntries, includeKeywords = false)
                                    if (shareText.isNotEmpty()) {
                                        val intent = Intent(Intent.ACTION_SEND).apply { type = "text/plain"; putExtra(Intent.EXTRA_TEXT, shareText); addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
                                        context.startActivity(Intent.createChooser(intent, "Share Ticket").apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) })
                                    }
                                    onBack()
                                }
                            } else onBack()
                        }
                    },
                    enabled = displayEntries.isNotEmpty(),
                    colors = ButtonDefaults.buttonColors(containerColor = buttonColor)
                ) { Text(buttonText) }
            }

            // All keypad state lives in this screen. KeypadContent adds entries to the list and
            // reports other changes through the setters, and totals arrive as deltas.
            KeypadContent(
                numberInput = numberInput, amountDigits = amountDigits, reverseAmountDigits = reverseAmountDigits,
                displayEntries = displayEntries, totalAmount = totalAmount, showKeywords = showKeywords,
                selectedKeyword = selectedKeyword, activeField = activeField, isReverse = isReverse,
                editingReverse = editingReverse, amountUseSlash = amountUseSlash, newAmountExpected = newAmountExpected,
                onNumberInputChange = { numberInput = it }, onAmountDigitsChange = { amountDigits = it }, onReverseAmountDigitsChange = { reverseAmountDigits = it },
                onTotalAmountChange = { totalAmount += it }, onShowKeywordsChange = { showKeywords = it }, onSelectedKeywordChange = { selectedKeyword = it },
                onActiveFieldChange = { activeField = it }, onIsReverseChange = { isReverse = it },
                onEditingReverseChange = { editingReverse = it }, onAmountUseSlashChange = { amountUseSlash = it },
                onNewAmountExpectedChange = { newAmountExpected = it },
                commissionId = commissionId,
                date = date,
                salesTimeId = currentSalesTimeId
            )
        }
    }

    // The dialog shares the same row list and the same delta callback as the keypad, so pasted
    // rows keep totalAmount in step only if it reports their amounts.
    if (showPasteDialog) {
        PasteDialog(
            pasteText = pasteText,
            onPasteTextChange = { pasteText = it },
            savedValidEntries = savedValidEntries.toMutableList(),
            onSavedValidEntriesChange = { savedValidEntries = it },
            isFirstPasteAttempt = isFirstPasteAttempt,
            onIsFirstPasteAttemptChange = { isFirstPasteAttempt = it },
            displayEntries = displayEntries,
            onTotalAmountChange = { totalAmount += it },
            onDismiss = {
                showPasteDialog = false
                pasteText = ""
                savedValidEntries = emptyList()
                isFirstPasteAttempt = true
            },
            commissionId = commissionId,
            date = date,
            salesTimeId = currentSalesTimeId
        )
    }

    // Every way out closes the screen: tapping outside, the copy button and the other button. Only
    // the confirm button copies, and only when there is copy text.
    if (showBreakPopup) {
        AlertDialog(
            onDismissRequest = { showBreakPopup = false; onBack() },
            confirmButton = {
                Button(
                    onClick = {
                        showBreakPopup = false
                        if (breakPopupCopyText.isNotEmpty()) {
                            // The copy text goes to the clipboard as plain text under the label
                            // "entries", replacing the current primary clip.
                            val clipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            clipboardManager.setPrimaryClip(ClipData.newPlainText("entries", breakPopupCopyText))
                        }
                        onBack()
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF4CAF50))
                ) { Text("ကူးယူ") }
            },
            dismissButton = {
                Button(
                    onClick = { showBreakPopup = false; onBack() },
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFF44336))
                ) { Text("ကူးမယူ") }
            },
            title = { Text("သတိပေးချက်") },
            text = {
                Column {
                    Text(breakPopupMessage)
                }
            }
        )
    }
}

/**
 * Label string ထဲက နောက်ဆုံး oldAmount (စာသား) ကို newAmount ဖြင့် ပြန်ရေး
 * amount နေရာ တည်ရှိရာ ရှေ့ prefix (keyword, reverse sep...) တွေ မပျက်
 */
private fun replaceAmountInLabel(label: String, oldAmount: Int, newAmount: Int): String {
    val oldStr = oldAmount.toString()
    val newStr = newAmount.toString()
    // Only the last occurrence of the old amount's digits is replaced, so earlier text such as a
    // keyword or a number keeps its place. Example: "12 R 500" with 500 changed to 700 gives "12 R
    // 700".
    val idx = label.lastIndexOf(oldStr)
    return if (idx >= 0) {
        label.substring(0, idx) + newStr + label.substring(idx + oldStr.length)
    } else {
        // No match returns the label unchanged.
        label
    }
}

/**
 * selectedKeyword + amount + reverse format တွေကို တစ်ခါထဲ တည်ဆောက်ပေးတဲ့ label
 */
internal fun buildKeywordLabel(
    numberInput: String,
    selectedKeyword: String?,
    amount: Int,
    reverseAmount: Int,
    isReverse: Boolean,
    useSlash: Boolean
): String {
    // Joins the two amounts with "/" or "R". Example: 500 and 300 give "500/300" with useSlash and
    // "500R300" without. A reverse amount of 0 or less gives just "500".
    val amtStr = if (reverseAmount > 0) {
        "$amount${if (useSlash) "/" else "R"}$reverseAmount"
    } else {
        "$amount"
    }
    return when {
        selectedKeyword != null -> {
            // Keywords in this set carry the typed number as a prefix. Example: input "5", amount
            // 200 and keyword K from the set give "5 K 200". Other keywords, or an empty input,
            // give "K 200". The strings must match the keypad labels exactly.
            val needsNumber = selectedKeyword in setOf(
                "ထိပ်", "နောက်", "စုံရှေ့ကပ်", "စုံနောက်ကပ်", "စုံရှေ့နောက်", "မရှေ့ကပ်", "မနောက်ကပ်", "မရှေ့နောက်", "ဘရိတ်", "အပါ", "အကပ်", "ခွေ", "ခွေပူး"
            )
            val prefix = if (needsNumber && numberInput.isNotEmpty()) "$numberInput " else ""
            "$prefix$selectedKeyword $amtStr"
        }
        // Without a keyword, only an exactly two-digit number gets the " R " marker when reverse
        // is on. Example: "12", 500, reverse on gives "12 R 500"; with a reverse amount of 300 and
        // no slash it gives "12 R 500R300".
        numberInput.length == 2 -> {
            if (isReverse) "$numberInput R $amtStr" else "$numberInput $amtStr"
        }
        else -> "$numberInput $amtStr"
    }
}

/**
 * Stateless keypad. It draws the keyword panel, the number/keyword/amount display row and a 4 by 5
 * button grid, and sends every press to its callbacks.
 */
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
    // Created once per composition of Keypad on the music stream at volume 70. It is released by
    // the DisposableEffect below when Keypad leaves the composition.
    val toneGen = remember {
        ToneGenerator(AudioManager.STREAM_MUSIC, 70)
    }

    DisposableEffect(Unit) {
        onDispose {
            toneGen.release()
        }
    }

    // Plays the system click and a short beep; sound failures are ignored.
    val playButtonClickSound: () -> Unit = remember {
        {
            // KeypadButton already plays the view click before it calls this callback.
            try {
                view.playSoundEffect(SoundEffectConstants.CLICK)
            } catch (t: Throwable) {
            }

            try {
                // A short proprietary beep lasting 20 ms. Exceptions from the generator are
                // swallowed.
                toneGen.startTone(
                    ToneGenerator.TONE_PROP_BEEP,
                    20
                )
            } catch (t: Throwable) {
            }
        }
    }

    // These labels are the exact strings passed to onKeywordSelected. The keyword sets in
    // KeypadContent and buildKeywordLabel compare against them, so renaming one here means
    // renaming it there too.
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
        // Slides in from and out to its own full height over 240 ms, so the panel appears to rise
        // out of the field row below.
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
            // Height is capped at 160 dp with vertical scrolling, so the five keyword rows cannot
            // push the grid off screen.
            Column(
                modifier = Modifier
                    .heightIn(max = 160.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Selecting a keyword from the panel also collapses it. Keyword keys in the main
                // grid do not collapse it.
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
            // Tapping the number field only makes it active. The white border marks the active
            // field.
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
                Box(
                    modifier = Modifier
                        .horizontalScroll(rememberScrollState())
                        .padding(horizontal = 8.dp, vertical = 8.dp)
                ) {
                    Text(
                        text = if (numberText.isEmpty()) "ဂဏန်း" else numberText,
                        color = Color.White,
                        fontSize = 14.sp
                    )
                }
            }

            // Not clickable. It only shows the mode: reverse takes precedence over any keyword,
            // then the keyword, then a default label when none is chosen.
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

            // Same as the number field, but it selects the amount field. The text comes from the
            // combined amount string built in KeypadContent.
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

        // One modifier shared by every grid button, so all keys get the same width-to-height ratio
        // of 1.4.
        val keyPadButtonModifier = Modifier.weight(1f).aspectRatio(1.4f)

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Grid keyword keys call onKeywordSelected directly, without touching the keyword
            // panel.
            KeypadButton(
                text = "နက္ခတ်",
                modifier = keyPadButtonModifier,
                onAction = { onKeywordSelected("နက္ခတ်") },
                onClickSound = playButtonClickSound
            )

            // Digit keys pass their own label to onDigit, so "00" and "000" below arrive as
            // multi-character strings.
            KeypadButton(
                text = "1",
                modifier = keyPadButtonModifier,
                onAction = onDigit,
                onClickSound = playButtonClickSound
            )
            KeypadButton(
                text = "2",
                modifier = keyPadButtonModifier,
                onAction = onDigit,
                onClickSound = playButtonClickSound
            )
            KeypadButton(
                text = "3",
                modifier = keyPadButtonModifier,
                onAction = onDigit,
                onClickSound = playButtonClickSound
            )
            // Sends the fixed action "R". The "/", ENTER and OK keys also reach handleAction by
            // their text.
            KeypadButton(
                text = "R",
                modifier = keyPadButtonModifier,
                onAction = { onAction("R") },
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
                onAction = { onKeywordSelected("ခွေ") },
                onClickSound = playButtonClickSound
            )

            KeypadButton(
                text = "4",
                modifier = keyPadButtonModifier,
                onAction = onDigit,
                onClickSound = playButtonClickSound
            )
            KeypadButton(
                text = "5",
                modifier = keyPadButtonModifier,
                onAction = onDigit,
                onClickSound = playButtonClickSound
            )
            KeypadButton(
                text = "6",
                modifier = keyPadButtonModifier,
                onAction = onDigit,
                onClickSound = playButtonClickSound
            )
            KeypadButton(
                text = "/",
                modifier = keyPadButtonModifier,
                onAction = onAction,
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
                onAction = { onKeywordSelected("အပါ") },
                onClickSound = playButtonClickSound
            )

            KeypadButton(
                text = "7",
                modifier = keyPadButtonModifier,
                onAction = onDigit,
                onClickSound = playButtonClickSound
            )
            KeypadButton(
                text = "8",
                modifier = keyPadButtonModifier,
                onAction = onDigit,
                onClickSound = playButtonClickSound
            )
            KeypadButton(
                text = "9",
                modifier = keyPadButtonModifier,
                onAction = onDigit,
                onClickSound = playButtonClickSound
            )
            KeypadButton(
                text = "ENTER",
                modifier = keyPadButtonModifier,
                onAction = onAction,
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
                onAction = { onAction("DELETE") },
                onLongAction = { onAction("DELETE_ALL") },
                contentColor = Color(0xFFC62828),
                onClickSound = playButtonClickSound
            )

            KeypadButton(
                text = "0",
                modifier = keyPadButtonModifier,
                onAction = onDigit,
                onClickSound = playButtonClickSound
            )
            KeypadButton(
                text = "00",
                modifier = keyPadButtonModifier,
                onAction = onDigit,
                onClickSound = playButtonClickSound
            )
            KeypadButton(
                text = "000",
                modifier = keyPadButtonModifier,
                onAction = onDigit,
                onClickSound = playButtonClickSound
            )
            // Commits the current input as a row in handleAction.
            KeypadButton(
                text = "OK",
                modifier = keyPadButtonModifier,
                onAction = { onAction("OK") },
                contentColor = Color(0xFFC62828),
                onClickSound = playButtonClickSound
            )
        }
    }
}

// Lays out a set of keypad buttons in one row, each with equal weight and a circular shape.
@Composable
fun KeypadRow(
    buttons: List<String>,
    onAction: (String) -> Unit,
    onClickSound: () -> Unit
) {
    // Each button gets equal weight and a fixed 36 dp height inside the row.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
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
    // Click order: the view's system click, then the optional onClickSound, then onAction with the
    // button's own text. With onLongAction null, a long press triggers nothing.
    val view = LocalView.current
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
        // The label is centred and wraps with a 14 sp line height, so the longer keyword labels
        // fit in two lines.
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(text, fontSize = 12.sp, textAlign = TextAlign.Center, lineHeight = 14.sp)
        }
    }
}

// Turns keypad presses into state changes and passes the current keypad state on to Keypad.
@Composable
private fun KeypadContent(
    numberInput: String,
    amountDigits: String,
    reverseAmountDigits: String,
    displayEntries: MutableList<UiEntry>,
    totalAmount: Int,
    showKeywords: Boolean,
    selectedKeyword: String?,
    activeField: ActiveField,
    isReverse: Boolean,
    editingReverse: Boolean,
    amountUseSlash: Boolean,
    newAmountExpected: Boolean,
    onNumberInputChange: (String) -> Unit,
    onAmountDigitsChange: (String) -> Unit,
    onReverseAmountDigitsChange: (String) -> Unit,
    onTotalAmountChange: (Int) -> Unit,
    onShowKeywordsChange: (Boolean) -> Unit,
    onSelectedKeywordChange: (String?) -> Unit,
    onActiveFieldChange: (ActiveField) -> Unit,
    onIsReverseChange: (Boolean) -> Unit,
    onEditingReverseChange: (Boolean) -> Unit,
    onAmountUseSlashChange: (Boolean) -> Unit,
    onNewAmountExpectedChange: (Boolean) -> Unit,
    commissionId: String = "",
    date: String = "",
    salesTimeId: String = ""
) {
    // The context is needed only by the two store resolveEntries calls on OK.
    val ctx = LocalContext.current

    // Routes one key's text either to the number field or to the amount being edited, and moves
    // focus to Amount once the number is complete for the current keyword.
    fun handleDigit(d: String) {
        when (activeField) {
            ActiveField.Number -> {
                // With these keywords the number is one digit: an empty field takes the digit and
                // focus moves to Amount, and a field that already has a digit gets it replaced.
                // Example: "" then 3 gives "3" with focus on Amount.
                val singleDigitKeywords = setOf(
                    "ထိပ်", "နောက်",
                    "စုံရှေ့ကပ်", "စုံနောက်ကပ်",
                    "စုံရှေ့နောက်", "မရှေ့ကပ်",
                    "မနောက်ကပ်", "မရှေ့နောက်",
                    "ဘရိတ်", "အပါ"
                )
                // With these keywords digits are appended without a limit and focus stays on
                // Number. ENTER moves it on.
                val allDigitKeywords = setOf("ခွေ", "ခွေပူး", "အကပ်")
                if (selectedKeyword != null && selectedKeyword in singleDigitKeywords) {
                    if (numberInput.length < 1) {
                        onNumberInputChange(numberInput + d)
                        if ((numberInput + d).length >= 1) onActiveFieldChange(ActiveField.Amount)
                    } else {
                        onNumberInputChange(d)
                        onActiveFieldChange(ActiveField.Amount)
                    }
                } else if (selectedKeyword != null && selectedKeyword in allDigitKeywords) {
                    onNumberInputChange(numberInput + d)
                } else {
                    // Without a keyword the limit is checked against the current length. Example:
                    // "1" then 2 gives "12" and focus moves to Amount; a further digit is ignored.
                    if (numberInput.length < 2) {
                        onNumberInputChange(numberInput + d)
                        if ((numberInput + d).length >= 2) onActiveFieldChange(ActiveField.Amount)
                    }
                }
            }
            // newAmountExpected makes the first digit replace the chosen amount string. Later
            // digits append. editingReverse picks which string is written.
            ActiveField.Amount -> {
                if (newAmountExpected) {
                    val setter = if (editingReverse) onReverseAmountDigitsChange else onAmountDigitsChange
                    setter(d)
                    onNewAmountExpectedChange(false)
                } else {
                    val setter = if (editingReverse) onReverseAmountDigitsChange else onAmountDigitsChange
                    val current = if (editingReverse) reverseAmountDigits else amountDigits
                    setter(current + d)
                }
            }
        }
    }

    // Handles the non-digit keys. Every change goes through the setter callbacks, so each branch
    // reads the state values of the current composition.
    fun handleAction(action: String) {
        when (action) {
            "DELETE_ALL" -> {
                // Clears the input and the mode flags. newAmountExpected and the keyword panel are
                // left as they are.
                onNumberInputChange(""); onAmountDigitsChange(""); onReverseAmountDigitsChange("")
                onIsReverseChange(false); onSelectedKeywordChange(null); onActiveFieldChange(ActiveField.Number)
                onEditingReverseChange(false); onAmountUseSlashChange(false)
            }
            "ENTER" -> {
                // ENTER only moves focus from Number to Amount, and only for these keywords with
                // at least one digit typed. In every other case it does nothing.
                val numFieldKws = setOf("အကပ်", "ခွေ", "ခွေပူး", "စုံရှေ့ကပ်", "စုံနောက်ကပ်", "စုံရှေ့နောက်", "မရှေ့ကပ်", "မနောက်ကပ်", "မရှေ့နောက်")
                if (activeField == ActiveField.Number && selectedKeyword in numFieldKws && numberInput.isNotEmpty()) {
                    onActiveFieldChange(ActiveField.Amount)
                }
            }
            "DELETE" -> {
                // Removes one character from the active field. In Amount, once editingReverse is
                // on, only the reverse amount is trimmed.
                when (activeField) {
                    ActiveField.Number -> { if (numberInput.isNotEmpty()) onNumberInputChange(numberInput.dropLast(1)) }
                    else -> {
                        if (editingReverse) { if (reverseAmountDigits.isNotEmpty()) onReverseAmountDigitsChange(reverseAmountDigits.dropLast(1)) }
                        else { if (amountDigits.isNotEmpty()) onAmountDigitsChange(amountDigits.dropLast(1)) }
                    }
                }
            }
            "/" -> {
                // In Amount it turns on reverse editing with the slash separator, so the next
                // digits go to reverseAmountDigits.
                if (activeField == ActiveField.Amount) {
                    onAmountUseSlashChange(true)
                    onIsReverseChange(true)
                    onEditingReverseChange(true)
                } else if (activeField == ActiveField.Number && selectedKeyword == "အကပ်" && numberInput.isNotEmpty() && numberInput.last() != '/') {
                    onNumberInputChange(numberInput + "/")
                }
            }
            "R" -> {
                // Toggles reverse. The checks below read isReverse from before the toggle, so the
                // keyword is cleared only when reverse is being turned on.
                onIsReverseChange(!isReverse)
                if (!isReverse) onSelectedKeywordChange(null)
                // Moves to Amount if a number is already typed. R does not set editingReverse, so
                // digits still go to the main amount.
                if (activeField == ActiveField.Number && numberInput.isNotEmpty()) onActiveFieldChange(ActiveField.Amount)
                onAmountUseSlashChange(false)
            }
            "OK" -> {
                // Empty text, and text too large for an Int such as "99999999999", both become 0.
                val amt = amountDigits.toIntOrNull() ?: 0
                val rAmt = reverseAmountDigits.toIntOrNull() ?: 0
                // Values are copied before the store calls, and the label below is built from
                // these copies.
                val kw = selectedKeyword
                val numInp = numberInput
                val isRev = isReverse
                val useSlash = amountUseSlash
                // If expansion yields no pairs, nothing is added and the input stays as typed.
                val entries = expandToEntries(numberInput, selectedKeyword, amt, rAmt, isReverse, amountUseSlash)
                if (entries.isNotEmpty()) {
                    // The row label comes from the same inputs that were expanded. See
                    // buildKeywordLabel for its format.
                    val recordStr = buildKeywordLabel(numInp, kw, amt, rAmt, isRev, useSlash)
                    // Runs once the close-number and top-close stores have resolved the entries: adds
                    // the entry, raises the total by its amount and resets the input
                    val afterClose: (List<TopCloseNumberStore.Entry>) -> Unit = { resolved ->
                        if (resolved.isNotEmpty()) {
                            // The row amount is the sum of what the stores returned. Example: (12,
                            // 500) and (21, 300) give a row of 800, and the total rises by 800.
                            val resolvedItems = resolved.map { it.number to it.amount }
                            val totalAmt = resolvedItems.sumOf { it.second }
                            // The third argument is System.nanoTime(), which differs from one call
                            // to the next.
                            displayEntries.add(UiEntry(recordStr, totalAmt, System.nanoTime(), resolvedItems))
                            // Reports the row's amount as a delta. This is what keeps totalAmount
                            // equal to the sum of the rows.
                            onTotalAmountChange(totalAmt)
                        }
                        onNumberInputChange("")
                        onNewAmountExpectedChange(true)
                        onReverseAmountDigitsChange("")
                        onIsReverseChange(false)
                        onActiveFieldChange(ActiveField.Number)
                        onSelectedKeywordChange(null)
                        onEditingReverseChange(false)
                        onAmountUseSlashChange(false)
                    }
                    // Two stages in a fixed order: CloseNumberStore first, then its output goes to
                    // TopCloseNumberStore, and only that second callback runs afterClose.
                    CloseNumberStore.resolveEntries(ctx, entries.map { CloseNumberStore.Entry(it.first, it.second) }) { resolved ->
                        TopCloseNumberStore.resolveEntries(ctx, resolved.map { TopCloseNumberStore.Entry(it.number, it.amount) }) { afterClose(it) }
                    }
                }
            }
        }
    }

    Keypad(
        onDigit = { handleDigit(it) },
        onAction = { handleAction(it) },
        showKeywords = showKeywords,
        onToggleKeywords = { onShowKeywordsChange(!showKeywords) },
        onKeywordSelected = { kw ->
            onSelectedKeywordChange(kw)
            onIsReverseChange(false)
            val directAmountKws = setOf("ပါဝါ", "ညီ", "ကို", "ညီကို", "အပူးစုံ", "စုံပူး", "မပူး", "စုံစုံ", "မမ", "စုံမ", "မစုံ", "နက္ခတ်")
            val conditionalKws = setOf("ထိပ်", "နောက်", "စုံရှေ့ကပ်", "စုံနောက်ကပ်", "စုံရှေ့နောက်", "မရှေ့ကပ်", "မနောက်ကပ်", "မရှေ့နောက်", "ဘရိတ်", "အပါ")
            onActiveFieldChange(
                when {
                    // Keywords that need no number go straight to Amount.
                    kw in directAmountKws -> ActiveField.Amount
                    // Number-taking keywords go to Amount only when exactly one digit is already
                    // typed. Example: "5" followed by such a keyword moves focus to Amount. An
                    // empty field, or "12", stays on Number.
                    numberInput.length == 1 && kw in conditionalKws -> ActiveField.Amount
                    else -> ActiveField.Number
                }
            )
            onAmountDigitsChange("")
            onReverseAmountDigitsChange("")
            onEditingReverseChange(false)
            onAmountUseSlashChange(false)
            onNewAmountExpectedChange(true)
        },
        onCollapseKeywords = { onShowKeywordsChange(false) },
        numberText = numberInput,
        amountText = buildString {
            // Shows both amounts with their separator. Example: "500" and "300" without slash give
            // "500R300". Right after "/" with no reverse digits the text is "500/", so the
            // separator shows before any reverse digit is typed.
            append(amountDigits)
            if (reverseAmountDigits.isNotEmpty() || (editingReverse && amountUseSlash)) {
                append(if (amountUseSlash) "/" else "R")
                append(reverseAmountDigits)
            }
        },
        selectedKeyword = selectedKeyword,
        activeField = activeField,
        onSelectField = { onActiveFieldChange(it) },
        isReverse = isReverse
    )
}
