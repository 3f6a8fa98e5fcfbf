/*
 * Runs an on-screen ledger keypad in Jetpack Compose: the user types a number of up to three
 * characters, or picks a keyword rule, then an amount, and each confirmed entry is added to a
 * running list and total. KeypadScreen keeps all input state in remembered Compose state and
 * passes it to the Keypad composable with digit, action and keyword callbacks; ENTER or OK moves
 * from the number field to the amount field and then commits. expandToEntries turns the number,
 * keyword and amount into two-digit (number, amount) pairs, and the submit button merges those
 * pairs and sends them out through onCommitSubmission. Two paste dialogs parse pasted text with
 * CopyLogic and add the results as entries; PasteDialog receives its state through parameters and
 * reports changes through callbacks.
 */
package com.valbetia.admin.keypad

import android.content.ClipboardManager
import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valbetia.admin.ledger.AppState
import com.valbetia.admin.parser.CopyLogic
import com.valbetia.admin.parser.ParsedItem
import com.valbetia.admin.store.CloseNumberStore
import com.valbetia.admin.store.SalesTimeStore
import com.valbetia.admin.store.SellerPrefs

/**
 * onCommitSubmission receives the merged (number, amount) pairs, the screen's total, the selected
 * date and the current sales-time id; its default does nothing, so a caller that omits it gets the
 * list cleared with nothing sent.
 */
@Composable
fun KeypadScreen(
    appState: AppState,
    onClose: () -> Unit,
    onCommitSubmission: (List<Pair<String, Int>>, Int, String, String) -> Unit = { _, _, _, _ -> }
) {
    // The context is used both for the preference stores and for reading the clipboard in the
    // paste dialog.
    val context = LocalContext.current
    // The date, the sales-time id and the sales-time list are not wrapped in remember, so they are
    // read again from the stores on every recomposition.
    val date = SellerPrefs.getSelectedDate(context)
    val currentSalesTimeId = SellerPrefs.getCurrentSalesTimeId(context)
    val salesTimes = SalesTimeStore.getSalesTimes(context)
    // find returns null when the stored id matches no sales time, and then the fallback name on
    // the next line is shown.
    val currentSalesTime = salesTimes.find { it.id == currentSalesTimeId }
    val salesTimeName = currentSalesTime?.name ?: "မနက်"

    // The raw number text; onDigit caps it at three characters, so a fourth digit is dropped
    // rather than shifting the text.
    var numberInput by remember { mutableStateOf("") }
    // The main amount as typed digits, capped at six characters (at most 999999); it is turned
    // into an Int only when an entry is committed.
    var amountDigits by remember { mutableStateOf("") }
    // Digits typed while editingReverse is true; they are shown after the separator in amountText.
    var reverseAmountDigits by remember { mutableStateOf("") }
    // The entries shown in the table; a snapshot-state list, so adding, removing or clearing
    // recomposes the table and the submit button.
    val displayEntries = remember { mutableStateListOf<UiEntry>() }
    // Running sum of the amounts in displayEntries; every add, delete, paste and submit path
    // changes it together with the list so the two stay in step.
    var totalAmount by remember { mutableStateOf(0) }
    var showKeywords by remember { mutableStateOf(false) }
    var selectedKeyword by remember { mutableStateOf<String?>(null) }
    // Chooses which field onDigit and DELETE act on; onSelectField lets the Keypad switch it
    // directly.
    var activeField by remember { mutableStateOf(ActiveField.Number) }
    // Set by onKeywordSelected; after a normal amount entry it goes back to false, but after a
    // reverse entry it stays on.
    var isReverse by remember { mutableStateOf(false) }
    // True while the amount field collects the reverse amount; onDigit then writes into
    // reverseAmountDigits instead of amountDigits.
    var editingReverse by remember { mutableStateOf(false) }
    var amountUseSlash by remember { mutableStateOf(false) }
    // True until the first non-zero amount digit arrives, which is how a leading zero is rejected.
    var newAmountExpected by remember { mutableStateOf(true) }

    var showPasteDialog by remember { mutableStateOf(false) }
    var pasteText by remember { mutableStateOf("") }
    // Parsed items kept from earlier paste rounds; their amounts are added to the live preview
    // total and to the final import.
    var savedValidEntries by remember { mutableStateOf(listOf<ParsedItem>()) }
    // Reset to empty by none of the shown handlers.
    var savedRawItems by remember { mutableStateOf(listOf<ParsedItem>()) }
    // Passed to CopyLogic.parse by the proceed button and set back to true every time the dialog
    // closes.
    var isFirstPasteAttempt by remember { mutableStateOf(true) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    val classCodes = appState.selectedClassCodes
                    val classDisplay = when {
                        // Six or more class codes show as ALL, none as N/A; otherwise the sorted
                        // codes are listed.
                        classCodes.size >= 6 -> "ALL"
                        classCodes.isEmpty() -> "N/A"
                        else -> {
                            val sorted = classCodes.sorted()
                            // Up to three codes are joined in full; four or five show the first
                            // three and "..", e.g. D, B, A, C gives "(A/B/C..)".
                            if (sorted.size > 3) "(${sorted.take(3).joinToString("/")}..)" else "(${sorted.joinToString("/")})"
                        }
                    }
                    val sellerOrDate = appState.sellerName.ifBlank { date }
                    Text("$sellerOrDate - $salesTimeName - $classDisplay", maxLines = 1, overflow = TextOverflow.Ellipsis)
                },
                actions = {
                    // Removes the last entry and takes its amount off the total
                    IconButton(onClick = {
                        if (displayEntries.isNotEmpty()) {
                            // Only the last entry can be removed here, and its amount is taken
                            // back off the total so totalAmount stays equal to the list's sum.
                            val del = displayEntries.last()
                            displayEntries.removeAt(displayEntries.size - 1)
                            totalAmount -= del.amount
                        }
                    }) {
                        Icon(Icons.Default.Delete, contentDescription = null, tint = Color.DarkGray)
                    }
                    IconButton(onClick = { onClose() }) {
                        Icon(Icons.Default.Close, contentDescription = "ပိတ်", tint = Color.DarkGray)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color(0xFFF0F0F0))
            )
        }
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding).background(Color(0xFFF0F0F0))) {
            // Table header + entries
            Column(
                modifier = Modifier.weight(1f).fillMaxWidth().padding(8.dp)
                    .background(Color.White, RoundedCornerShape(8.dp))
                    .border(1.dp, Color.LightGray, RoundedCornerShape(8.dp))
            ) {
                // Header row
                Row(
                    modifier = Modifier.fillMaxWidth().background(Color(0xFF1A237E))
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("စဥ်", modifier = Modifier.weight(0.6f), color = Color.White)
                    Text("ဂဏန်း", modifier = Modifier.weight(1.4f), color = Color.White, textAlign = TextAlign.Center)
                    Text("ပမာဏ", modifier = Modifier.weight(1f), color = Color.White, textAlign = TextAlign.End)
                }

                // Created before the empty check so the scroll position survives while the list
                // switches between empty and non-empty.
                val listState = rememberLazyListState()
                if (displayEntries.isEmpty()) {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                        Text("စာရင်းထည့်ရန်...", modifier = Modifier.align(Alignment.TopStart).padding(8.dp), color = Color.Gray)
                    }
                } else {
                    // Keyed on the entry count, so it runs again each time an entry is added or
                    // removed and scrolls to the newest row.
                    LaunchedEffect(displayEntries.size) {
                        if (displayEntries.isNotEmpty()) listState.animateScrollToItem(displayEntries.size - 1)
                    }
                    LazyColumn(
                        modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp, vertical = 4.dp),
                        state = listState
                    ) {
                        // The row number shown is index + 1, so the numbering always follows list
                        // position and shifts after a delete.
                        itemsIndexed(displayEntries) { index, item ->
                            val parts = item.number.split(",").filter { part -> part.isNotEmpty() }
                            // A comma-separated label is shown five parts per line, e.g. seven
                            // parts give a line of five and a line of two.
                            val groups = parts.chunked(5)
                            Column {
                                Row(
                                    modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Text("${index + 1}", modifier = Modifier.weight(0.6f), color = Color.DarkGray)
                                    Column(modifier = Modifier.weight(1.4f), horizontalAlignment = Alignment.Start) {
                                        groups.forEachIndexed { gi, group ->
                                            Row(horizontalArrangement = Arrangement.Start) {
                                                // Colour alternates by position in the whole label,
                                                // not per line: gi * 5 + ci is the part's overall
                                                // index, so the sixth part (index 5) is orange.
                                                group.forEachIndexed { ci, part ->
                                                    Text(part, color = if ((gi * 5 + ci) % 2 == 0) Color.Black else Color(0xFFE65100))
                                                }
                                            }
                                        }
                                    }
                                    // Each row shows the entry's stored amount, which for an
                                    // expanded keyword entry is the sum over all its numbers.
                                    Text("${item.amount}", modifier = Modifier.weight(1f), color = Color.Black, textAlign = TextAlign.End)
                                }
                                HorizontalDivider(color = Color.LightGray, modifier = Modifier.padding(vertical = 2.dp))
                            }
                        }
                        // The total row is the last item of the LazyColumn, so it scrolls along
                        // with the entries.
                        item {
                            Row(
                                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.SpaceBetween
                            ) {
                                Text("စုစုပေါင်း = $totalAmount", fontWeight = FontWeight.Bold, color = Color(0xFFE65100))
                            }
                        }
                    }
                }
            }

            // Status bar
            Row(
                modifier = Modifier.fillMaxWidth().background(Color(0xFF1A237E)).padding(horizontal = 16.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The edit icon toggles the keyword panel, while onToggleKeywords from the
                    // Keypad only opens it.
                    IconButton(onClick = { showKeywords = !showKeywords }) {
                        Icon(Icons.Default.Edit, contentDescription = "စကားလုံး", tint = Color.White)
                    }
                    // The same total is also shown here, so it stays visible when the list is
                    // empty and the table footer is gone.
                    Text("စုစုပေါင်း = $totalAmount", color = Color.White, modifier = Modifier.padding(start = 4.dp))
                }
                Button(
                    onClick = {
                        if (displayEntries.isNotEmpty()) {
                            // Each entry gives its expanded numbers (an entry without them gives its
                            // label), and the same number is merged with its amounts
                            // summed, e.g. ("12",100) and ("12",50) become ("12",150). The map
                            // keeps first-seen order. Merging leaves the sum unchanged, so
                            // totalAmount is passed as is.
                            val items = displayEntries.flatMap { e -> e.expandedItems.ifEmpty { listOf(Pair(e.number, e.amount)) } }
                            val grouped = mutableMapOf<String, Int>()
                            items.forEach { (n, a) -> grouped[n] = grouped.getOrDefault(n, 0) + a }
                            // Date and sales-time id are the values read at the top of this
                            // composition, so a submit carries the period shown in the title.
                            onCommitSubmission(grouped.toList(), totalAmount, date, currentSalesTimeId)
                            // The list and total are cleared only after the callback returns, and
                            // only on this non-empty path.
                            displayEntries.clear()
                            totalAmount = 0
                        }
                    },
                    enabled = displayEntries.isNotEmpty(),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF7C4DFF)),
                    content = { Text("စာရင်းပြန်ပို့မည်", fontSize = 10.sp) }
                )
            }

            // Keypad
            Keypad(
                onDigit = { d ->
                    if (activeField == ActiveField.Number) {
                        // Digits go to the number field whenever it is active, whatever the
                        // reverse state.
                        numberInput = (numberInput + d).take(3)
                    } else if (editingReverse) {
                        // In reverse editing the newAmountExpected check is skipped, so a reverse
                        // amount may start with zero.
                        reverseAmountDigits = (reverseAmountDigits + d).take(6)
                    } else {
                        if (newAmountExpected) {
                            amountDigits = (amountDigits + d).take(6)
                            // A first digit of 0 is discarded and the field stays expecting a new
                            // amount; e.g. typing 0, 5, 0 gives "50".
                            if (amountDigits == "0") { amountDigits = "" } else { newAmountExpected = false }
                        } else { amountDigits = (amountDigits + d).take(6) }
                    }
                },
                onAction = { key ->
                    if (key == "ENTER" || key == "OK") {
                        // ENTER and OK are handled alike; the next three branches are number
                        // field, reverse amount, then normal amount.
                        if (activeField == ActiveField.Number) {
                            // At least two number characters are needed before ENTER or OK moves on.
                            if (numberInput.length >= 2) {
                                // In reverse mode a second ENTER on the number field does nothing,
                                // because editingReverse is already true.
                                if (isReverse) {
                                    // In reverse mode, ENTER or OK switches to reverse editing, once,
                                    // and moves to the amount field for the reverse amount.
                                    if (!editingReverse) { editingReverse = true; activeField = ActiveField.Amount; amountDigits = ""; amountUseSlash = false; newAmountExpected = true }
                                } else {
                                    // Moving to the amount field clears both amount buffers and
                                    // the slash flag, so leftovers from an earlier entry cannot be
                                    // reused.
                                    activeField = ActiveField.Amount; amountDigits = ""; reverseAmountDigits = ""; amountUseSlash = false; newAmountExpected = true
                                }
                            }
                        } else if (editingReverse) {
                            // Either buffer is enough to commit a reverse entry.
                            if (amountDigits.isNotEmpty() || reverseAmountDigits.isNotEmpty()) {
                                // amountDigits takes precedence; only when it is empty or not a
                                // number is the reverse buffer used, and the chosen value goes in
                                // as the main amount with 0 as the reverse amount.
                                val at = amountDigits.toIntOrNull()
                                    ?: (if (reverseAmountDigits.isEmpty()) 0 else reverseAmountDigits.toIntOrNull() ?: 0)
                                // The numbers and label follow the keypad's keyword rules, e.g. "12"
                                // in reverse with 25 gives 12 and 21 under the label "12 R 25".
                                val entries = expandToEntries(numberInput, selectedKeyword, at, 0, isReverse, amountUseSlash)
                                // If the rules give no numbers, nothing is added and the inputs are
                                // kept for correction.
                                if (entries.isNotEmpty()) {
                                    // The stored amount is the sum of the expanded pairs, which
                                    // can differ from the typed amount, e.g. halving 25 gives 12 +
                                    // 12 = 24.
                                    val sum = entries.sumOf { it.second }
                                    // The entry keeps the label for display and the expanded pairs
                                    // for submission; the nanoTime value is taken fresh for each
                                    // entry.
                                    displayEntries.add(UiEntry(buildKeywordLabel(numberInput, selectedKeyword, at, 0, isReverse, amountUseSlash), sum, System.nanoTime(), entries))
                                    totalAmount += sum
                                    // Reverse mode stays on after the entry
                                    selectedKeyword = null; amountDigits = ""; reverseAmountDigits = ""
                                    editingReverse = false; amountUseSlash = false
                                    activeField = ActiveField.Number; numberInput = ""
                                    newAmountExpected = true
                                }
                            }
                        } else {
                            // A normal entry needs an amount and either a number of at least two
                            // characters or a chosen keyword, because keyword selection clears
                            // numberInput.
                            if (amountDigits.isNotEmpty() && (numberInput.length >= 2 || selectedKeyword != null)) {
                                // Six digits always fit in an Int, so the fallback 0 applies only
                                // if amountDigits held something that is not a number.
                                val at = amountDigits.toIntOrNull() ?: 0
                                val entries = expandToEntries(numberInput, selectedKeyword, at, 0, isReverse, amountUseSlash)
                                if (entries.isNotEmpty()) {
                                    val sum = entries.sumOf { it.second }
                                    displayEntries.add(UiEntry(buildKeywordLabel(numberInput, selectedKeyword, at, 0, isReverse, amountUseSlash), sum, System.nanoTime(), entries))
                                    totalAmount += sum
                                    // After a normal entry the reverse flag and keyword are
                                    // cleared too, so the next number starts in plain mode.
                                    isReverse = false; selectedKeyword = null; numberInput = ""
                                    amountDigits = ""; newAmountExpected = true
                                    activeField = ActiveField.Number
                                }
                            }
                        }
                    } else if (key == "DELETE") {
                        // DELETE acts as a backspace.
                        if (activeField == ActiveField.Number) {
                            // dropLast on an empty string gives an empty string, so extra presses
                            // do nothing.
                            numberInput = numberInput.dropLast(1)
                        } else if (editingReverse) {
                            // Backspacing past an empty reverse amount cancels the whole reverse
                            // entry and returns to a blank number field.
                            if (reverseAmountDigits.isEmpty()) {
                                editingReverse = false
                                selectedKeyword = null; isReverse = false
                                activeField = ActiveField.Number; numberInput = ""
                                amountDigits = ""; amountUseSlash = false
                                newAmountExpected = true
                            } else {
                                reverseAmountDigits = reverseAmountDigits.dropLast(1)
                            }
                        } else {
                            // Backspacing from an empty main amount while reverse digits exist
                            // goes back into reverse editing.
                            if (amountDigits.isEmpty() && reverseAmountDigits.isNotEmpty()) {
                                editingReverse = true; amountDigits = ""; newAmountExpected = false
                            } else if (amountDigits.isEmpty()) {
                                // With both amount buffers empty, DELETE returns to the number
                                // field and also removes its last character.
                                amountUseSlash = false; newAmountExpected = true
                                activeField = ActiveField.Number
                                numberInput = numberInput.dropLast(1)
                            } else {
                                // Ordinary backspace inside the main amount; newAmountExpected
                                // stays false, so a zero typed after clearing it this way is kept.
                                amountDigits = amountDigits.dropLast(1)
                            }
                        }
                    }
                },
                onToggleKeywords = { showKeywords = true },
                onKeywordSelected = { kw ->
                    selectedKeyword = kw
                    isReverse = true
                    activeField = ActiveField.Amount
                    numberInput = ""
                    amountDigits = ""
                    reverseAmountDigits = ""
                    amountUseSlash = false
                    newAmountExpected = true
                },
                showKeywords = showKeywords,
                onCollapseKeywords = { showKeywords = false },
                numberText = numberInput,
                amountText = buildString {
                    // amountText is built each recomposition from the buffers; for example main
                    // 100 and reverse 50 without slash show "100R50".
                    append(amountDigits)
                    // The separator is shown once reverse digits exist, or in reverse editing with
                    // the slash flag set.
                    if (reverseAmountDigits.isNotEmpty() || (editingReverse && amountUseSlash)) {
                        append(if (amountUseSlash) "/" else "R")
                        append(reverseAmountDigits)
                    }
                },
                selectedKeyword = selectedKeyword,
                activeField = activeField,
                onSelectField = { field -> activeField = field },
                isReverse = isReverse
            )
        }

        // This dialog writes straight into this screen's displayEntries and totalAmount.
        if (showPasteDialog) {
            // closePending leaves pasteText and savedValidEntries empty and the first-attempt flag
            // true, the same reset the buttons below do.
            fun closePending() {
                showPasteDialog = false; pasteText = ""
                savedValidEntries = emptyList(); isFirstPasteAttempt = true
            }
            AlertDialog(
                onDismissRequest = { closePending() },
                title = { Text("ဂဏန်းများ ထည့်သွင်းရန်", fontSize = 14.sp, fontWeight = FontWeight.Bold) },
                text = {
                    Column(modifier = Modifier.fillMaxWidth()) {
                        OutlinedTextField(
                            value = pasteText, onValueChange = { pasteText = it },
                            modifier = Modifier.fillMaxWidth().height(300.dp),
                            placeholder = { Text("ဂဏန်းစာရင်းများ ကူးထည့်ရန်...", color = Color.Gray) }
                        )
                        Spacer(modifier = Modifier.height(8.dp))
                        // Recomputed only when pasteText or savedValidEntries change; the text is
                        // parsed on every edit to show what would be imported.
                        val livePreviewTotal = remember(pasteText, savedValidEntries) {
                            var t = 0
                            if (pasteText.isNotBlank()) {
                                val r = CopyLogic.parse(pasteText)
                                for (it in r.successfulItems) t += it.amount
                            }
                            for (it in savedValidEntries) t += it.amount
                            t
                        }
                        // The preview is hidden while the parsed total is zero or below.
                        if (livePreviewTotal > 0) {
                            Text("T $livePreviewTotal", modifier = Modifier.fillMaxWidth(), color = Color(0xFF1565C0), fontSize = 14.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.End)
                            Spacer(modifier = Modifier.height(4.dp))
                        }
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                            OutlinedButton(
                                onClick = {
                                    savedValidEntries = emptyList()
                                    showPasteDialog = false
                                    pasteText = ""
                                    isFirstPasteAttempt = true
                                },
                                modifier = Modifier.weight(1f),
                                contentPadding = PaddingValues(8.dp, 8.dp),
                            ) { Text("ဖျက်မည်", fontSize = 9.sp, color = Color.Red) }

                            Button(
                                onClick = {
                                    val text = pasteText.ifBlank {
                                        // The clipboard is read only when the text field is blank;
                                        // otherwise the button writes the current text back
                                        // unchanged.
                                        val cb = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                        // A missing clip or first item leaves the text empty.
                                        cb.primaryClip?.getItemAt(0)?.text?.toString() ?: ""
                                    }
                                    pasteText = text
                                },
                                modifier = Modifier.weight(1f),
                                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF1976D2)),
                                contentPadding = PaddingValues(8.dp, 8.dp),
                            ) { Text("နောက်သို့", fontSize = 9.sp) }

                            Button(
                                onClick = {
                                    Log.d("PASTE_DEBUG", "========== PROCEED BUTTON ==========")
                                    Log.d("PASTE_DEBUG", "pasteText blank: ${pasteText.isBlank()}")
                                    Log.d("PASTE_DEBUG", "savedValidEntries.size: ${savedValidEntries.size}")
                                    Log.d("PASTE_DEBUG", "savedValidEntries.total: ${savedValidEntries.sumOf { it.amount }}")

                                    val newParse = if (pasteText.isNotBlank()) {
                                        // The first-attempt flag goes into this parse but not into
                                        // the live preview parse, so the two results may differ.
                                        val r = CopyLogic.parse(pasteText, isFirstPasteAttempt)
                                        Log.d("PASTE_DEBUG", "newParse success: ${r.successfulItems.size}")
                                        Log.d("PASTE_DEBUG", "newParse total: ${r.total}")
                                        Log.d("PASTE_DEBUG", "successfulItems debug:")
                                        for (it in r.successfulItems) Log.d("PASTE_DEBUG", "  ${it.number} - \$${it.amount}")
                                        r
                                    } else {
                                        Log.d("PASTE_DEBUG", "pasteText blank, newParse empty!")
                                        null
                                    }

                                    val allSuccessful = (newParse?.successfulItems ?: emptyList()) + savedValidEntries
                                    Log.d("PASTE_DEBUG", "allSuccessful.size: ${allSuccessful.size}")
                                    Log.d("PASTE_DEBUG", "allSuccessful.total: ${allSuccessful.sumOf { it.amount }}")
                                    Log.d("PASTE_DEBUG", "allSuccessful items:")
                                    for (a in allSuccessful) Log.d("PASTE_DEBUG", "  ${a.number} - \$${a.amount}")
                                    Log.d("PASTE_DEBUG", "======================================")

                                    if (allSuccessful.isNotEmpty()) {
                                        // Pasted items are added as plain entries with no expanded
                                        // pairs, so on submit each is sent under its own number.
                                        val finalTotal = allSuccessful.sumOf { it.amount }
                                        // Each parsed item becomes its own row; items with the
                                        // same number are merged only later, when submitting.
                                        allSuccessful.forEach { pi ->
                                            displayEntries.add(UiEntry(pi.number, pi.amount, System.nanoTime()))
                                        }
                                        // The total is increased by the same sum as the added
                                        // rows, keeping totalAmount equal to the list's sum.
                                        totalAmount += finalTotal
                                    }
                                    showPasteDialog = false
                                    pasteText = ""
                                    savedValidEntries = emptyList()
                                    isFirstPasteAttempt = true
                                },
                                modifier = Modifier.weight(1f),
                                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF4CAF50)),
                                contentPadding = PaddingValues(8.dp, 8.dp),
                            ) { Text("ဆက်လက်မည်", fontSize = 9.sp, color = Color.White) }
                        }
                    }
                },
                confirmButton = {}, dismissButton = {}
            )
        }
    }
}

/**
 * Each result pair is one two-digit number and its amount; an empty list means the input gave
 * nothing to add, and callers then keep their inputs.
 */
internal fun expandToEntries(
    numberInput: String,
    selectedKeyword: String?,
    amount: Int,
    reverseAmount: Int,
    isReverse: Boolean,
    useSlash: Boolean
): List<Pair<String, Int>> {
    val out = mutableListOf<Pair<String, Int>>()
    // With no positive amount at all, the function returns before reading any settings.
    if (amount <= 0 && reverseAmount <= 0) return out

    // Without a keyword only an input of exactly two characters is expanded; one or three
    // characters give an empty list.
    if (selectedKeyword == null) {
        if (numberInput.length == 2) {
            // The reverse-split setting is read through AppState.appContext; a null context makes
            // the whole call return empty, and any exception counts as the setting being off.
            val reverseEnabled = try {
                val context = AppState.appContext ?: return out
                SellerPrefs.isReverseEnabled(context)
            } catch (e: Throwable) {
                false
            }
            // This branch is used when a separate reverse amount is supplied; the keypad's own
            // calls always pass 0 here.
            if (reverseAmount > 0) {
                val reversedInput = numberInput.reversed()
                // amtA falls back to the reverse amount when no main amount is given.
                val amtA = if (amount > 0) amount else reverseAmount
                // Inside this branch reverseAmount is positive, so amtB is always reverseAmount.
                val amtB = if (useSlash || reverseAmount > 0) reverseAmount else amount
                // Example: "12" with 100 and 50 gives ("12",100) and ("21",50); with the setting
                // on it gives ("12",50) and ("21",25), the halves rounded down.
                if (reverseEnabled && reversedInput != numberInput) {
                    out += numberInput to (amtA / 2)
                    out += reversedInput to (amtB / 2)
                } else {
                    out += numberInput to amtA
                    out += reversedInput to amtB
                }
            } else if (isReverse && amount > 0) {
                // Example: "12" with 25 and the setting on gives ("12",12) and ("21",12); with the
                // setting off both get 25.
                val reversed = numberInput.reversed()
                // With the reverse-split setting on, the amount is halved across the
                // number and its reverse; palindromes (11, 22, …) keep the full amount.
                val halfReverse = reverseEnabled && reversed != numberInput
                if (halfReverse) {
                    out += numberInput to (amount / 2)
                    out += reversed to (amount / 2)
                } else {
                    out += numberInput to amount
                    out += reversed to amount
                }
            } else if (amount > 0) {
                // Plain mode: one pair with the full amount.
                out += numberInput to amount
            }
        }
        // Returning here keeps the keyword rules below from ever running without a keyword.
        return out
    }

    // In every keyword branch below only amount is used and reverseAmount is ignored; digits come
    // from numberInput where a rule needs them.
    when (selectedKeyword) {
        "အပူးစုံ" -> (0..9).forEach {
            // Ten doubles, 00 through 99, each with the full amount.
            val n = "$it$it"
            out += n to amount
        }
        "ခွေ" -> {
            // The distinct digits typed, so repeats add nothing; "123" gives the six ordered pairs
            // 12, 13, 21, 23, 31, 32.
            val nums = numberInput.filter { it.isDigit() }.toSet()
            for (x in nums) {
                for (y in nums) {
                    if (x != y) {
                        val n = "$x$y"
                        out += n to amount
                    }
                }
            }
        }
        "ခွေပူး" -> {
            // Same as the rule above but including doubles, so "123" gives nine numbers.
            val nums = numberInput.filter { it.isDigit() }.toSet()
            for (x in nums) {
                for (y in nums) {
                    val n = "$x$y"
                    out += n to amount
                }
            }
        }
        "မမ" -> {
            // All 25 odd-odd pairs; numberInput is not used.
            val odd = listOf('1', '3', '5', '7', '9')
            for (x in odd) for (y in odd) {
                val n = "$x$y"
                out += n to amount
            }
        }
        "စုံစုံ" -> {
            // All 25 even-even pairs, including 00.
            val even = listOf('0', '2', '4', '6', '8')
            for (x in even) for (y in even) {
                val n = "$x$y"
                out += n to amount
            }
        }
        "စုံမ" -> {
            // All 25 pairs with an even first digit and an odd second digit.
            val even = listOf('0', '2', '4', '6', '8')
            val odd = listOf('1', '3', '5', '7', '9')
            for (x in even) for (y in odd) {
                val n = "$x$y"
                out += n to amount
            }
        }

        "အပါ" -> {
            // Only the last typed character counts, and a non-digit gives an empty list.
            val digit = numberInput.takeLast(1).firstOrNull() ?: return out
            if (!digit.isDigit()) return out
            // Ten numbers ending in the digit plus ten starting with it; distinct removes the
            // double that is in both, so 19 remain, e.g. for 5: 05 to 95 and 50 to 59.
            val list = (0..9).map { "$it$digit" } + (0..9).map { "$digit$it" }
            list.distinct().forEach {
                out += it to amount
            }
        }
        "ထိပ်" -> {
            // The last digit is fixed as the first digit: 5 gives 50 to 59.
            val d = numberInput.takeLast(1).firstOrNull() ?: return out
            if (!d.isDigit()) return out
            (0..9).forEach {
                val n = "$d$it"
                out += n to amount
            }
        }
        "ပါဝါ" -> {
            // Fixed list of ten numbers; the typed number is ignored.
            val list = listOf("05","16","27","38","49","50","61","72","83","94")
            list.forEach { out += it to amount }
        }
        "ကို" -> {
            // Fixed list of ten numbers, each the reverse of one in the next list but one.
            val list = listOf("10","21","32","43","54","65","76","87","98","09")
            list.forEach { out += it to amount }
        }
        "နက္ခတ်" -> {
            // Fixed list of ten numbers; no digits are taken from numberInput.
            val list = listOf("07","18","24","35","42","53","69","70","81","96")
            list.forEach { out += it to amount }
        }
        "ညီ" -> {
            // Ten numbers whose second digit is one more than the first, counting 9 to 0 as one
            // step.
            val list = listOf("01","12","23","34","45","56","67","78","89","90")
            list.forEach { out += it to amount }
        }
        "ညီကို" -> {
            // The list above together with all its reverses, twenty numbers.
            val list = listOf(
                "01","12","23","34","45","56","67","78","89","90",
                "10","21","32","43","54","65","76","87","98","09"
            )
            list.forEach { out += it to amount }
        }
        "နောက်" -> {
            // The last digit is fixed as the second digit: 5 gives 05, 15, … 95.
            val digit = numberInput.takeLast(1).firstOrNull() ?: return out
            if (!digit.isDigit()) return out
            (0..9).forEach {
                val n = "$it$digit"
                out += n to amount
            }
        }
        "ဘရိတ်" -> {
            // Every two-digit number whose digit sum ends in the last typed digit.
            val digits = numberInput.filter { it.isDigit() }
            // Non-digits were filtered out just above, so the last remaining digit is the target;
            // input with no digits gives an empty list.
            val last = digits.lastOrNull() ?: return out
            if (!last.isDigit()) return out
            val target = last.digitToInt()
            // Checks all hundred numbers 00 to 99; for target 3 the matches are 03, 12, 21, 30,
            // 49, 58, 67, 76, 85, 94.
            for (i in 0 until 100) {
                val n = i.toString().padStart(2, '0')
                if ((n[0].digitToInt() + n[1].digitToInt()) % 10 == target) {
                    out += n to amount
                }
            }
        }
        "မရှေ့နောက်" -> {
            // The last digit paired with each odd digit on both sides, ten pairs in order of the
            // odd digits.
            val digit = numberInput.takeLast(1).firstOrNull() ?: return out
            if (!digit.isDigit()) return out
            listOf('1', '3', '5', '7', '9').forEach { d ->
                out += "$d$digit" to amount
                out += "$digit$d" to amount
            }
        }
        "မရှေ့ကပ်" -> {
            // Each odd digit placed before the typed digit: 3 gives 13, 33, 53, 73, 93.
            val digit = numberInput.takeLast(1).firstOrNull() ?: return out
            if (!digit.isDigit()) return out
            listOf('1', '3', '5', '7', '9').forEach { d ->
                out += "$d$digit" to amount
            }
        }
        "မနောက်ကပ်" -> {
            // Each odd digit placed after the typed digit: 3 gives 31, 33, 35, 37, 39.
            val digit = numberInput.takeLast(1).firstOrNull() ?: return out
            if (!digit.isDigit()) return out
            listOf('1', '3', '5', '7', '9').forEach { d ->
                out += "$digit$d" to amount
            }
        }
        "စုံရှေ့နုတ်" -> {
            // The last digit paired with each even digit on both sides, ten pairs.
            val digit = numberInput.takeLast(1).firstOrNull() ?: return out
            if (!digit.isDigit()) return out
            listOf('0', '2', '4', '6', '8').forEach { d ->
                out += "$d$digit" to amount
                out += "$digit$d" to amount
            }
        }
        "စုံရှေ့နောက်" -> {
            // Produces the same pairs as the rule just above.
            val digit = numberInput.takeLast(1).firstOrNull() ?: return out
            if (!digit.isDigit()) return out
            listOf('0', '2', '4', '6', '8').forEach { d ->
                out += "$d$digit" to amount
                out += "$digit$d" to amount
            }
        }
        "စုံရှေ့ကပ်" -> {
            // Each even digit placed before the typed digit: 3 gives 03, 23, 43, 63, 83.
            val digit = numberInput.takeLast(1).firstOrNull() ?: return out
            if (!digit.isDigit()) return out
            listOf('0', '2', '4', '6', '8').forEach { d ->
                out += "$d$digit" to amount
            }
        }
        "စုံနောက်ကပ်" -> {
            // Each even digit placed after the typed digit: 3 gives 30, 32, 34, 36, 38.
            val digit = numberInput.takeLast(1).firstOrNull() ?: return out
            if (!digit.isDigit()) return out
            listOf('0', '2', '4', '6', '8').forEach { d ->
                out += "$digit$d" to amount
            }
        }
        "စုံပူး" -> {
            // The five even doubles 00, 22, 44, 66, 88.
            val even = listOf('0', '2', '4', '6', '8')
            even.forEach { d ->
                val n = "$d$d"
                out += n to amount
            }
        }
        "မပူး" -> {
            // The five odd doubles 11, 33, 55, 77, 99.
            val odd = listOf('1', '3', '5', '7', '9')
            odd.forEach { d ->
                val n = "$d$d"
                out += n to amount
            }
        }
        "မစုံ" -> {
            // All 25 pairs with an odd first digit and an even second digit.
            val odd = listOf('1', '3', '5', '7', '9')
            val even = listOf('0', '2', '4', '6', '8')
            for (x in odd) for (y in even) {
                val n = "$x$y"
                out += n to amount
            }
        }
        "အကပ်" -> {
            // Input "left/right": each left digit paired with each right digit, both ways.
            val parts = numberInput.split('/')
            // Without exactly one slash, or with no digits on a side, the result is empty.
            if (parts.size == 2) {
                val left = parts[0].filter { it.isDigit() }.toSet()
                val right = parts[1].filter { it.isDigit() }.toSet()
                if (left.isNotEmpty() && right.isNotEmpty()) {
                    // Example: "12/3" gives 13, 31, 23, 32; when the same digit is on both sides
                    // only its double is added, once.
                    for (x in left) for (y in right) {
                        if (x != y) {
                            out += "$x$y" to amount
                            out += "$y$x" to amount
                        } else {
                            out += "$x$y" to amount
                        }
                    }
                }
            }
        }
        else -> {
            // An unknown keyword falls back to the plain two-character rule without reverse
            // handling.
            if (numberInput.length == 2 && amount > 0) {
                out += numberInput to amount
            }
        }
    }

    // Pairs come out in the order generated; callers sum their amounts as they are, so any
    // repeated number counts once per occurrence.
    return out
}

// ── PASTE DIALOG ─────────────────────────────────────────────────────────────
@Composable
internal fun PasteDialog(
    pasteText: String,
    onPasteTextChange: (String) -> Unit,
    savedValidEntries: MutableList<ParsedItem>,
    onSavedValidEntriesChange: (MutableList<ParsedItem>) -> Unit,
    isFirstPasteAttempt: Boolean,
    onIsFirstPasteAttemptChange: (Boolean) -> Unit,
    displayEntries: MutableList<UiEntry>,
    onTotalAmountChange: (Int) -> Unit,
    onDismiss: () -> Unit,
    commissionId: String = "",
    date: String = "",
    salesTimeId: String = "",
) {
    // Context for the clipboard, the toasts and reading the closed-number store.
    val ctx = LocalContext.current
    // Decides which import path runs: the list-matching path when it holds items, the
    // line-grouping path while it is empty.
    var allRawItems by remember { mutableStateOf<List<ParsedItem>>(emptyList()) }
    // Dismissing calls onDismiss only; clearing text and saved entries is left to the caller.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = {},
        title = { Text("Paste Orders", fontWeight = FontWeight.Bold) },
        text = {
            Column(modifier = Modifier.fillMaxWidth()) {
                OutlinedTextField(
                    value = pasteText,
                    onValueChange = onPasteTextChange,
                    modifier = Modifier.fillMaxWidth().height(300.dp),
                    placeholder = { Text("Paste multiple entries...") }
                )
                Spacer(Modifier.height(8.dp))
                // Preview total: live parse of the text field plus the already saved entries
                val tallyTotal = remember(pasteText, savedValidEntries) {
                    // Parses the current text on each change of its keys; blank text counts as
                    // zero.
                    val live = if (pasteText.isNotBlank()) CopyLogic.parse(pasteText).successfulItems.sumOf { it.amount } else 0
                    live + savedValidEntries.sumOf { it.amount }
                }
                if (tallyTotal > 0) {
                    Text(
                        text = "T $tallyTotal",
                        modifier = Modifier.fillMaxWidth(),
                        color = Color(0xFF1565C0),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.End
                    )
                    Spacer(Modifier.height(4.dp))
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    OutlinedButton(
                        onClick = onDismiss,
                        modifier = Modifier.weight(1f),
                        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 8.dp)
                    ) {
                        Text("Cancel", fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    Button(
                        onClick = {
                            val clip = (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager)
                                ?.primaryClip?.getItemAt(0)?.text?.toString()
                            if (!clip.isNullOrBlank()) {
                                // The clipboard text replaces the field's text, not appending to
                                // it.
                                onPasteTextChange(clip)
                                Toast.makeText(ctx, "Pasted!", Toast.LENGTH_SHORT).show()
                            } else {
                                // Blank clipboard text is reported and leaves the field unchanged.
                                Toast.makeText(ctx, "Clipboard is empty", Toast.LENGTH_SHORT).show()
                            }
                        },
                        modifier = Modifier.weight(1f),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF1976D2)),
                        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 8.dp)
                    ) {
                        Text("Paste", fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    // Import parses the text, appends its successful items to the saved list
                    // through the callback, and clears the text before choosing a path.
                    Button(
                        onClick = {
                            val result = CopyLogic.parse(pasteText)
                            val newEntries = mutableListOf<ParsedItem>()
                            result.successfulItems.forEach { newEntries.add(it) }
                            onSavedValidEntriesChange((savedValidEntries + newEntries).toMutableList())
                            onPasteTextChange("")
                            onIsFirstPasteAttemptChange(true)
                            
                            val items = allRawItems
                            if (items.isEmpty()) {
                                // Items not yet loaded — import all parsed entries
                                val fallback = CopyLogic.groupByOriginalLine(result.rawItems).map { g ->
                                    UiEntry(g.label, g.totalAmount, System.nanoTime(), g.expandedItems)
                                }
                                // Without loaded items, every parsed line is imported as one entry
                                // holding its numbers, with no closed-number check.
                                if (fallback.isNotEmpty()) { displayEntries.addAll(fallback); onTotalAmountChange(fallback.sumOf { it.amount }); onDismiss() }
                            } else {
                                // The closed numbers are read once per press, so every entry in
                                // this import is judged against the same snapshot.
                                val lock = CloseNumberStore.getAll(ctx)
                                // Only numbers found in allRawItems and absent from the
                                // closed-number map are kept.
                                val matched = mutableListOf<UiEntry>()
                                // A parsed entry is added once for every item with the same number,
                                // so several matching items give several copies.
                                newEntries.forEach { parsed ->
                                    items.forEach { item ->
                                        if (item.number == parsed.number) {
                                            // Only whether the number is a key in the map matters;
                                            // the stored value is not read.
                                            val isLocked = lock.containsKey(parsed.number)
                                            if (!isLocked) {
                                                // The matched entry takes the parsed amount, not the
                                                // item's.
                                                matched.add(UiEntry(parsed.number, parsed.amount, System.nanoTime()))
                                            }
                                        }
                                    }
                                }
                                // The callback gets the sum of the rows just added, and the dialog
                                // closes only when something was added; otherwise it stays open
                                // with the text already cleared.
                                if (matched.isNotEmpty()) { displayEntries.addAll(matched); onTotalAmountChange(matched.sumOf { it.amount }); onDismiss() }
                            }
                        },
                        modifier = Modifier.weight(1f),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF4CAF50)),
                        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 8.dp)
                    ) {
                        Text("Import", fontWeight = FontWeight.Bold, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
        }
    )
}
