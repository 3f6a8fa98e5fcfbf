package com.valbetia.admin.keypad

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valbetia.admin.CommissionActivity
import com.valbetia.admin.parser.ParsedItem
import com.valbetia.admin.store.SalesTimeStore
import com.valbetia.admin.store.SellerPrefs

/**
 * Entry keypad with two modes. In addToVoucherMode the built list goes to onAddToVoucher.
 * Otherwise it is stored as a TicketEntry, checked for breaks, and then shared or flagged in a
 * popup.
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
    // Date and sales time are read from preferences on every recomposition.
    val date = SellerPrefs.getSelectedDate(context)
    val currentSalesTimeId = SellerPrefs.getCurrentSalesTimeId(context)
    val salesTimes = SalesTimeStore.getSalesTimes(context)
    val currentSalesTime = salesTimes.find { it.id == currentSalesTimeId }
    // Falls back to a fixed name when the current sales time id matches no stored sales time.
    val salesTimeName = currentSalesTime?.name ?: "မနက်"

    var numberInput by remember { mutableStateOf("") }
    var amountDigits by remember { mutableStateOf("") }
    var reverseAmountDigits by remember { mutableStateOf("") }
    // Kept with remember, so rows survive recomposition but not a configuration change.
    val displayEntries = remember { mutableStateListOf<UiEntry>() }
    // The total is kept by adding deltas through onTotalChange, not by summing displayEntries. It
    // only matches the list if every change to the list reports its delta.
    var totalAmount by remember { mutableStateOf(0) }
    var showKeywords by remember { mutableStateOf(false) }
    var selectedKeyword by remember { mutableStateOf<String?>(null) }
    var activeField by remember { mutableStateOf(ActiveField.Number) }
    var isReverse by remember { mutableStateOf(false) }
    var editingReverse by remember { mutableStateOf(false) }
    var amountUseSlash by remember { mutableStateOf(false) }
    var newAmountExpected by remember { mutableStateOf(true) }

    var showPasteDialog by remember { mutableStateOf(false) }
    var pasteText by remember { mutableStateOf("") }
    var savedValidEntries by remember { mutableStateOf<List<ParsedItem>>(emptyList()) }
    var isFirstPasteAttempt by remember { mutableStateOf(true) }

    var showBreakPopup by remember { mutableStateOf(false) }
    var breakPopupMessage by remember { mutableStateOf("") }
    var breakPopupCopyText by remember { mutableStateOf("") }

    // A blank name is looked up in the static commission list. If no match is found it stays empty
    // and the subtitle line is hidden.
    val displayName = if (commissionName.isBlank()) {
        CommissionActivity.staticCommissionList.find { it.commissionId == commissionId }?.name ?: ""
    } else commissionName

    // Dynamic title and button based on mode
    val title = if (addToVoucherMode) "ဘောင်ချာထဲ ထည့်ရန်" else "နေ့စွဲ: $date $salesTimeName"
    val buttonText = if (addToVoucherMode) "ထည့်မည်" else "ထိုးရန်"
    // Green for voucher mode, purple for the normal save button.
    val buttonColor = if (addToVoucherMode) Color(0xFF4CAF50) else Color(0xFF7C4DFF)

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Column { Text(title); if (displayName.isNotBlank()) Text(displayName, fontSize = 14.sp, color = Color.White) } },
                actions = {
                    TextButton(
                        onClick = {
                            val toShare = displayEntries.toList()
                            val total = totalAmount
                            if (toShare.isNotEmpty()) {
                                // Only ETC rows with both etcKey and etcAmount set are listed, as
                                // "key-amount=number".
                                val etc = toShare.filter { it.etcKey != null && it.etcAmount != null }
                                    .joinToString("\n") { e -> "${e.etcKey}-${e.etcAmount}=${e.number}" }
                                val shareText = UiEntry.formatEntries(toShare, includeKeywords = false)
                                // Empty parts are dropped and the total line is always last.
                                // Entries "12=500" with no ETC rows and a total of 500 give two
                                // lines.
                                val caption = listOfNotNull(if (shareText.isNotEmpty()) shareText else null, if (etc.isNotEmpty()) etc else null, "ပေါင်း=$total").joinToString("\n")
                                // FLAG_ACTIVITY_NEW_TASK is set on both the intent and the chooser
                                // so startActivity works even when the context is not an Activity.
                                val intent = android.content.Intent(android.content.Intent.ACTION_SEND).apply { type = "text/plain"; putExtra(android.content.Intent.EXTRA_TEXT, caption); addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK) }
                                // The keypad is closed before the chooser starts, so returning
                                // from the share lands on the previous screen.
                                onBack()
                                context.startActivity(android.content.Intent.createChooser(intent, "Share via").apply { addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK) })
                            } else onBack()
                        }, colors = ButtonDefaults.textButtonColors(contentColor = Color.White)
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
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(8.dp)
                    .background(Color.White, RoundedCornerShape(8.dp))
                    .border(1.dp, Color.LightGray, RoundedCornerShape(8.dp))
            ) {
                Row(modifier = Modifier.fillMaxWidth().background(Color(0xFF1A237E)).padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("\u1005\u1025\u103a", modifier = Modifier.weight(0.6f), color = Color.White)
                    Text("ဂဏန်း", modifier = Modifier.weight(1.4f), color = Color.White, textAlign = TextAlign.Center)
                    Text("ပမာဏ", modifier = Modifier.weight(1f), color = Color.White, textAlign = TextAlign.End)
                }
                val listState = rememberLazyListState()
                if (displayEntries.isEmpty()) {
                    Box(modifier = Modifier.fillMaxSize()) { Text("စာရင်းထည့်ရန်...", modifier = Modifier.align(Alignment.TopStart).padding(8.dp), color = Color.Gray) }
                } else {
                    // Keyed on size, so the list scrolls to the last row whenever a row is added
                    // or removed. The guard covers the list becoming empty before the effect runs.
                    LaunchedEffect(displayEntries.size) { if (displayEntries.isNotEmpty()) listState.animateScrollToItem(displayEntries.size - 1) }
                    LazyColumn(modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp, vertical = 4.dp), state = listState) {
                        // The index is part of the key because the same number and amount can
                        // appear on several rows, and LazyColumn throws on duplicate keys.
                        items(count = displayEntries.size, key = { index -> "${index}_${displayEntries[index].number}_${displayEntries[index].amount}" }) { index ->
                            val e = displayEntries[index]
                            // ETC rows show etcAmount in the number column and fall back to number
                            // when etcAmount is null.
                            val displayNumber = if (e.type == EntryType.ETC) e.etcAmount?.toString() ?: e.number else e.number
                            val parentIsReverse = index > 0 && displayEntries[index - 1].type == EntryType.REVERSE
                            val isChild = e.type != EntryType.ETC && parentIsReverse && e.isAutoGenerated
                            val amountColor = when {
                                e.type == EntryType.REVERSE -> Color.Blue
                                e.type == EntryType.REMOVE -> Color.Red
                                // A null etcIsPlus is treated like minus and drawn red.
                                e.type == EntryType.ETC -> if (e.etcIsPlus == true) Color(0xFF4CAF50) else Color.Red
                                else -> Color.Black
                            }
                            // Order matters here. The REVERSE, REMOVE and ETC colors win over the
                            // child tint, so only NORMAL-typed rows ever show the child color.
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

            Row(modifier = Modifier.fillMaxWidth().background(Color(0xFF1A237E)).padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = { showKeywords = !showKeywords }) { Icon(imageVector = if (showKeywords) Icons.Filled.KeyboardArrowDown else Icons.Filled.KeyboardArrowUp, contentDescription = "Keywords", tint = Color.White) }
                    Text("\u1005\u102f\u1005\u102f\u1015\u1031\u102b\u1004\u103a\u1038 = $totalAmount", modifier = Modifier.padding(start = 4.dp), color = Color.White)
                }
                Button(
                    onClick = {
                        val toSave = displayEntries.toList()
                        if (addToVoucherMode) {
                            // Hand the entries to the caller
                            onAddToVoucher(toSave)
                            // In voucher mode nothing is stored here; the caller owns what happens
                            // to the rows.
                            onBack()  // Just close keypad
                        } else {
                            // Normal mode: save to storage
                            val entriesJson = UiEntry.listToJson(toSave)
                            // The stored total is the plain sum of the row amounts, for example
                            // rows of 500 and 200 give 700.
                            val entry = TicketEntry(
                                commissionId = commissionId,
                                date = date,
                                salesTimeId = currentSalesTimeId,
                                salesTimeName = salesTimeName,
                                entriesJson = entriesJson,
                                total = toSave.sumOf { it.amount }
                            )
                            TicketStore.addEntry(context, entry)
                            // Read back what was stored
                            val savedEntries = TicketStore.getEntriesFor(context, commissionId, date, currentSalesTimeId)
                            if (savedEntries.isNotEmpty()) {
                                val lastEntry = savedEntries.last()
                                val savedEntriesList = UiEntry.jsonToList(lastEntry.entriesJson)
                                // Only NORMAL and REVERSE rows are break-checked. REMOVE and ETC
                                // rows are left out of both the check and the copy text.
                                val regularEntries = savedEntriesList.filter { it.type == EntryType.NORMAL || it.type == EntryType.REVERSE }
                                // Empty results are dropped, so the popup count is the number of
                                // non-empty break results.
                                val needsBreak = CommissionBreakStore.checkForBreaks(context, commissionId, regularEntries, date, currentSalesTimeId).filter { it.isNotEmpty() }
                                if (needsBreak.isNotEmpty()) {
                                    breakPopupMessage = "ဤစာရင်းတွင် ကန့်သတ်ချက်ကျော်လွန်နေသော အရွယ်အစား ${needsBreak.size} ခုရှိသည်"
                                    // Copy text holds one "number=amount" line per checked row,
                                    // for example "12=500\n34=200".
                                    breakPopupCopyText = regularEntries.joinToString("\n") { "${it.number}=${it.amount}" }
                                    showBreakPopup = true
                                } else {
                                    // The share uses the formatted rows without keywords, and the
                                    // chooser only opens when that text is non-empty.
                                    val shareText = UiEntry.formatEntries(displayEntries, includeKeywords = false)
                                    if (shareText.isNotEmpty()) {
                                        val intent = android.content.Intent(android.content.Intent.ACTION_SEND).apply { type = "text/plain"; putExtra(android.content.Intent.EXTRA_TEXT, shareText); addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK) }
                                        context.startActivity(android.content.Intent.createChooser(intent, "Share Ticket").apply { addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK) })
                                    }
                                    // Here the screen closes after the chooser is started, whether
                                    // or not anything was shared.
                                    onBack()
                                }
                            } else onBack()
                        }
                    },
                    enabled = displayEntries.isNotEmpty(),
                    colors = ButtonDefaults.buttonColors(containerColor = buttonColor)
                ) { Text(buttonText) }
            }

            // All keypad state lives in this screen. KeypadContent only reads it and reports
            // changes through the setters, and totals arrive as deltas.
            KeypadContent(
                number = numberInput, amount = amountDigits, reverseAmount = reverseAmountDigits,
                entries = displayEntries, total = totalAmount, showKeywords = showKeywords,
                selectedKeyword = selectedKeyword, activeField = activeField, isReverse = isReverse,
                editingReverse = editingReverse, amountUseSlash = amountUseSlash, newAmountExpected = newAmountExpected,
                onNumberChange = { numberInput = it }, onAmountChange = { amountDigits = it }, onReverseChange = { reverseAmountDigits = it },
                onTotalChange = { totalAmount += it }, onKeywordsToggle = { showKeywords = it }, onKeywordSelected = { selectedKeyword = it },
                onActiveFieldChange = { activeField = it }, onIsReverseChange = { isReverse = it },
                onEditingReverseChange = { editingReverse = it }, onAmountUseSlashChange = { amountUseSlash = it },
                onNewAmountExpectedChange = { newAmountExpected = it },
                commissionId = commissionId,
                date = date,
                currentSalesTimeId = currentSalesTimeId
            )
        }
    }

    // On dismiss, text, saved entries and the first-attempt flag are all reset, so the next
    // opening starts fresh.
    if (showPasteDialog) {
        PasteDialog(
            pasteText = pasteText,
            onTextChange = { pasteText = it },
            savedEntries = savedValidEntries,
            onEntriesChange = { savedValidEntries = it },
            isFirst = isFirstPasteAttempt,
            onFirstChange = { isFirstPasteAttempt = it },
            displayEntries = displayEntries,
            onTotalChange = { totalAmount += it },
            onDismiss = {
                showPasteDialog = false
                pasteText = ""
                savedValidEntries = emptyList()
                isFirstPasteAttempt = true
            },
            commissionId = commissionId,
            date = date,
            currentSalesTimeId = currentSalesTimeId
        )
    }

    // Every way out of the popup also closes the keypad, since the ticket is already stored.
    if (showBreakPopup) {
        AlertDialog(
            onDismissRequest = { showBreakPopup = false; onBack() },
            confirmButton = {
                Button(
                    onClick = {
                        showBreakPopup = false
                        if (breakPopupCopyText.isNotEmpty()) {
                            // Rows are copied to the clipboard only when the copy text is
                            // non-empty.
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
