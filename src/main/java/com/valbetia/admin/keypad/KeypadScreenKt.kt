package com.valbetia.admin.keypad

import android.content.Context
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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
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
import com.valbetia.admin.store.SalesTimeStore
import com.valbetia.admin.store.SellerPrefs

@Composable
fun KeypadScreen(
    appState: AppState,
    onClose: () -> Unit,
    onCommitSubmission: (List<Pair<String, Int>>, Int, String, String) -> Unit = { _, _, _, _ -> }
) {
    val context = LocalContext.current
    // These are read again on every recomposition rather than remembered, so a changed stored
    // selection shows on the next recomposition.
    val date = SellerPrefs.getSelectedDate(context)
    val currentSalesTimeId = SellerPrefs.getCurrentSalesTimeId(context)
    val salesTimes = SalesTimeStore.getSalesTimes(context)
    val currentSalesTime = salesTimes.find { it.id == currentSalesTimeId }
    // If the stored sales-time id matches no saved sales time, a fixed default name is shown.
    val salesTimeName = currentSalesTime?.name ?: "မနက်"

    var numberInput by remember { mutableStateOf("") }
    var amountDigits by remember { mutableStateOf("") }
    var reverseAmountDigits by remember { mutableStateOf("") }
    // Entries and totalAmount are kept in step by hand: every path that adds or removes an entry
    // also adjusts the total, so totalAmount always equals the sum of the entries' amounts.
    val displayEntries = remember { mutableStateListOf<UiEntry>() }
    var totalAmount by remember { mutableStateOf(0) }
    var showKeywords by remember { mutableStateOf(false) }
    var selectedKeyword by remember { mutableStateOf<String?>(null) }
    var activeField by remember { mutableStateOf(ActiveField.Number) }
    var isReverse by remember { mutableStateOf(false) }
    var editingReverse by remember { mutableStateOf(false) }
    var amountUseSlash by remember { mutableStateOf(false) }
    // True while the next amount digit starts a fresh amount. It is reset to true whenever the
    // amount is cleared.
    var newAmountExpected by remember { mutableStateOf(true) }

    var showPasteDialog by remember { mutableStateOf(false) }
    var pasteText by remember { mutableStateOf("") }
    var savedValidEntries by remember { mutableStateOf(listOf<ParsedItem>()) }
    var savedRawItems by remember { mutableStateOf(listOf<ParsedItem>()) }
    var isFirstPasteAttempt by remember { mutableStateOf(true) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    val sac = appState.selectedClassCodes
                    val classDisplay = when {
                        // Six or more selected class codes show as ALL. Otherwise at most three
                        // sorted codes are listed, e.g. {D,B,A,C} shows "(A/B/C..)".
                        sac.size >= 6 -> "ALL"
                        sac.isEmpty() -> "N/A"
                        else -> {
                            val sorted = sac.sorted()
                            if (sorted.size > 3) "(${sorted.take(3).joinToString("/")}..)" else "(${sorted.joinToString("/")})"
                        }
                    }
                    val dl = appState.sellerName.ifBlank { date }
                    Text("$dl - $salesTimeName - $classDisplay", maxLines = 1, overflow = TextOverflow.Ellipsis)
                },
                actions = {
                    // Removes the last entry and takes its amount off the total
                    IconButton(onClick = {
                        if (displayEntries.isNotEmpty()) {
                            // Only the last entry can be removed, so the remaining serials stay
                            // consecutive from 1.
                            val del = displayEntries.last()
                            displayEntries.removeAt(displayEntries.size - 1)
                            totalAmount -= del.amount
                        }
                    }) {
                        Icon(androidx.compose.material.icons.Icons.Default.Delete, contentDescription = null, tint = Color.DarkGray)
                    }
                    IconButton(onClick = { onClose() }) {
                        Icon(androidx.compose.material.icons.Icons.Default.Close, contentDescription = "ပိတ်", tint = Color.DarkGray)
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

                val listState = rememberLazyListState()
                // An empty list shows only the placeholder, with no total row.
                if (displayEntries.isEmpty()) {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                        Text("စာရင်းထည့်ရန်...", modifier = Modifier.align(Alignment.TopStart).padding(8.dp), color = Color.Gray)
                    }
                } else {
                    // Keyed on the entry count, so the list scrolls to the newest entry when
                    // entries are added or removed, but not when an entry changes in place.
                    LaunchedEffect(displayEntries.size) {
                        if (displayEntries.isNotEmpty()) listState.animateScrollToItem(displayEntries.size - 1)
                    }
                    LazyColumn(
                        modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp, vertical = 4.dp),
                        state = listState
                    ) {
                        items(displayEntries) { item ->
                            val parts = item.number.split(",").filter { part -> part.isNotEmpty() }
                            val groups = parts.chunked(5)
                            Column {
                                Row(
                                    modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Text("${item.serial}", modifier = Modifier.weight(0.6f), color = Color.DarkGray)
                                    Column(modifier = Modifier.weight(1.4f), horizontalAlignment = Alignment.Start) {
                                        groups.forEachIndexed { gi, group ->
                                            Row(horizontalArrangement = Arrangement.Start) {
                                                // Colours alternate by overall position, not by
                                                // position in the row, so the pattern carries across
                                                // rows. The sixth number (index 5) opens the second
                                                // row in the alternate colour.
                                                group.forEachIndexed { ci, style ->
                                                    Text(style, color = if ((gi * 5 + ci) % 2 == 0) Color.Black else Color(0xFFE65100))
                                                }
                                            }
                                        }
                                    }
                                    Text("${item.amount}", modifier = Modifier.weight(1f), color = Color.Black, textAlign = TextAlign.End)
                                }
                                HorizontalDivider(color = Color.LightGray, modifier = Modifier.padding(vertical = 2.dp))
                            }
                        }
                        // The total is the last list item, so it scrolls with the entries.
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
                    IconButton(onClick = { showKeywords = !showKeywords }) {
                        Icon(androidx.compose.material.icons.Icons.Default.Edit, contentDescription = "စကားလုံး", tint = Color.White)
                    }
                    Text("စုစုပေါင်း = $totalAmount", color = Color.White, modifier = Modifier.padding(start = 4.dp))
                }
                Button(
                    onClick = {
                        if (displayEntries.isNotEmpty()) {
                            // Entries with the same number string are merged and their amounts
                            // summed, e.g. ("12",100) and ("12",50) become ("12",150). The map
                            // keeps first-seen order. Merging leaves the sum unchanged, so
                            // totalAmount is passed as is.
                            val items = displayEntries.map { Pair(it.number, it.amount) }
                            val grouped = mutableMapOf<String, Int>()
                            items.forEach { (n, a) -> grouped[n] = grouped.getOrDefault(n, 0) + a }
                            onCommitSubmission(grouped.toList(), totalAmount, date, currentSalesTimeId)
                            // The list is cleared only after the callback returns.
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
                onNumber = { d ->
                    if (activeField == ActiveField.Number) {
                        // The number is capped at three characters, and extra digits are ignored.
                        numberInput = (numberInput + d).take(3)
                    } else if (editingReverse) {
                        // Amounts are capped at six digits, so the largest is 999999, which always
                        // fits in an Int.
                        reverseAmountDigits = (reverseAmountDigits + d).take(6)
                    } else {
                        if (newAmountExpected) {
                            // A lone leading "0" is discarded, so an amount never starts with
                            // zero. Once a non-zero digit is in, later zeros append normally.
                            amountDigits = (amountDigits + d).take(6)
                            if (amountDigits == "0") { amountDigits = "" } else { newAmountExpected = false }
                        } else { amountDigits = (amountDigits + d).take(6) }
                    }
                },
                onAction = { key ->
                    if (key == "⏎") {
                        if (activeField == ActiveField.Number) {
                            // At least two number characters are needed before ⏎ moves on.
                            if (numberInput.length >= 2) {
                                if (isReverse) {
                                    // In reverse mode, ⏎ only switches to reverse editing, once,
                                    // and activeField is left unchanged.
                                    if (!editingReverse) { editingReverse = true; amountDigits = ""; amountUseSlash = false; newAmountExpected = true }
                                } else {
                                    activeField = ActiveField.Amount; amountDigits = ""; reverseAmountDigits = ""; amountUseSlash = false; newAmountExpected = true
                                }
                            }
                        } else if (editingReverse) {
                            if (amountDigits.isNotEmpty() || reverseAmountDigits.isNotEmpty()) {
                                // In reverse editing, the number is the keyword prefix followed by
                                // the reverse digits. Without a keyword it is empty, and the
                                // length check below rejects the entry.
                                val num = if (selectedKeyword != null) {
                                    val prefix = TampinParser.getKeywordMap()[selectedKeyword] ?: ""
                                    val suff = reverseAmountDigits.ifEmpty { "" }
                                    "$prefix$suff"
                                } else ""
                                // The amount comes from the amount digits if present, else from
                                // the reverse digits, else 0. For example, "" with reverse "25"
                                // gives 25.
                                val at = amountDigits.toIntOrNull()
                                    ?: (if (reverseAmountDigits.isEmpty()) 0 else reverseAmountDigits.toIntOrNull() ?: 0)
                                val sep = if (amountUseSlash) "/" else "R"
                                val revSuffix = reverseAmountDigits.ifEmpty { "" }
                                // The note records the separator and reverse digits, e.g. "R25" or
                                // "/25".
                                val an = "$sep$revSuffix"
                                // If the number is shorter than two characters or the amount is
                                // not positive, nothing is added and the inputs are kept for
                                // correction.
                                if (num.length >= 2 && at > 0) {
                                    // The serial is the 1-based position at the time of adding.
                                    displayEntries.add(UiEntry(serial = displayEntries.size + 1, number = num, amount = at, amountNote = an, rawInput = "", isTodayMode = true))
                                    totalAmount += at
                                    // Keep reverse checkbox checked after ⏎
                                    selectedKeyword = null; amountDigits = ""; reverseAmountDigits = ""
                                    editingReverse = false; amountUseSlash = false
                                    activeField = ActiveField.Number; numberInput = ""
                                    newAmountExpected = true
                                }
                            }
                        } else {
                            // A plain entry needs an amount and either a number of two or more
                            // characters or a selected keyword.
                            if (amountDigits.isNotEmpty() && (numberInput.length >= 2 || selectedKeyword != null)) {
                                val at = amountDigits.toIntOrNull() ?: 0
                                val num = if (selectedKeyword != null) {
                                    // A keyword with no mapping contributes an empty prefix.
                                    val prefix = TampinParser.getKeywordMap()[selectedKeyword] ?: ""
                                    "$prefix$numberInput"
                                } else numberInput
                                val an = if (isReverse) "R" else ""
                                if (num.length >= 2 && at > 0) {
                                    displayEntries.add(UiEntry(serial = displayEntries.size + 1, number = num, amount = at, amountNote = an, rawInput = "", isTodayMode = true))
                                    totalAmount += at
                                    // Unlike the reverse path, the reverse flag is cleared after a
                                    // plain entry.
                                    isReverse = false; selectedKeyword = null; numberInput = ""
                                    amountDigits = ""; newAmountExpected = true
                                }
                            }
                        }
                    } else {
                        // Every action key other than ⏎ acts as a backspace.
                        if (activeField == ActiveField.Number) {
                            numberInput = numberInput.dropLast(1)
                        } else if (editingReverse) {
                            // Backspacing past the last reverse digit cancels the whole reverse
                            // entry and returns to an empty number field.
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
                            // When the amount is empty but reverse digits remain, backspace goes
                            // back to editing those digits instead of leaving the field.
                            if (amountDigits.isEmpty() && reverseAmountDigits.isNotEmpty()) {
                                editingReverse = true; amountDigits = ""; newAmountExpected = false
                            } else if (amountDigits.isEmpty()) {
                                // With both amounts empty, backspace returns to the number field
                                // and also removes its last character.
                                amountUseSlash = false; newAmountExpected = true
                                activeField = ActiveField.Number
                                numberInput = numberInput.dropLast(1)
                            } else {
                                amountDigits = amountDigits.dropLast(1)
                            }
                        }
                    }
                },
                onKeyword = { showKeywords = true },
                onShortcutAction = { kw ->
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
                onHideKeywords = { showKeywords = false },
                numberInput = numberInput,
                amountInput = buildString {
                    // The shown amount is the amount digits, then the separator and the reverse
                    // digits, e.g. "100R25". While editing reverse with a slash, the "/" shows
                    // even before any reverse digits.
                    append(amountDigits)
                    if (reverseAmountDigits.isNotEmpty() || (editingReverse && amountUseSlash)) {
                        append(if (amountUseSlash) "/" else "R")
                        append(reverseAmountDigits)
                    }
                },
                selectedAction = selectedKeyword,
                activeField = activeField,
                onFieldTap = { field -> activeField = field },
                isReverse = isReverse
            )
        }

        if (showPasteDialog) {
            // Resets the dialog so the next open starts as a first attempt with nothing saved.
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
                        // Recomputed when the text or the saved entries change, e.g. 300 parsed
                        // plus 200 saved shows "T 500". This preview parse uses parse's default
                        // for the second argument, while proceed passes isFirstPasteAttempt.
                        val livePreviewTotal = remember(pasteText, savedValidEntries) {
                            var t = 0
                            if (pasteText.isNotBlank()) {
                                val r = CopyLogic.parse(pasteText)
                                for (it in r.successfulItems) t += it.amount
                            }
                            for (it in savedValidEntries) t += it.amount
                            t
                        }
                        // The preview is hidden while the total is zero or less.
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
                                    val text = pasteText.ifBlank { android.content.ClipboardManager::class.java.let {
                                        // The clipboard is read only when the field is blank, so
                                        // typed text is never replaced. No clip gives an empty
                                        // string.
                                        val cb = context.getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
                                        cb.primaryClip?.getItemAt(0)?.text?.toString() ?: ""
                                    }}
                                    pasteText = text
                                },
                                modifier = Modifier.weight(1f),
                                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF1976D2)),
                                contentPadding = PaddingValues(8.dp, 8.dp),
                            ) { Text("နောက်သို့", fontSize = 9.sp) }

                            Button(
                                onClick = {
                                    android.util.Log.d("PASTE_DEBUG", "========== PROCEED BUTTON ==========")
                                    android.util.Log.d("PASTE_DEBUG", "pasteText blank: ${pasteText.isBlank()}")
                                    android.util.Log.d("PASTE_DEBUG", "savedValidEntries.size: ${savedValidEntries.size}")
                                    android.util.Log.d("PASTE_DEBUG", "savedValidEntries.total: ${savedValidEntries.sumOf { it.amount }}")

                                    val newParse = if (pasteText.isNotBlank()) {
                                        // Only here is the first-attempt flag passed to the
                                        // parser.
                                        val r = CopyLogic.parse(pasteText, isFirstPasteAttempt)
                                        android.util.Log.d("PASTE_DEBUG", "newParse success: ${r.successfulItems.size}")
                                        android.util.Log.d("PASTE_DEBUG", "newParse total: ${r.totalCount}")
                                        android.util.Log.d("PASTE_DEBUG", "successfulItems debug:")
                                        for (it in r.successfulItems) android.util.Log.d("PASTE_DEBUG", "  ${it.number} - \u0024${it.amount}")
                                        r
                                    } else {
                                        android.util.Log.d("PASTE_DEBUG", "pasteText blank, newParse empty!")
                                        null
                                    }

                                    val allSuccessful = (newParse?.successfulItems ?: emptyList()) + savedValidEntries
                                    android.util.Log.d("PASTE_DEBUG", "allSuccessful.size: ${allSuccessful.size}")
                                    android.util.Log.d("PASTE_DEBUG", "allSuccessful.total: ${allSuccessful.sumOf { it.amount }}")
                                    android.util.Log.d("PASTE_DEBUG", "allSuccessful items:")
                                    for (a in allSuccessful) android.util.Log.d("PASTE_DEBUG", "  ${a.number} - \u0024${a.amount}")
                                    android.util.Log.d("PASTE_DEBUG", "======================================")

                                    if (allSuccessful.isNotEmpty()) {
                                        // Items are appended one by one with continuing serials,
                                        // then the total is added once as their sum, keeping
                                        // totalAmount equal to the sum of the entries.
                                        val finalTotal = allSuccessful.sumOf { it.amount }
                                        allSuccessful.forEach { pi ->
                                            displayEntries.add(UiEntry(
                                                serial = displayEntries.size + 1, number = pi.number, amount = pi.amount,
                                                amountNote = "", rawInput = "", isTodayMode = true))
                                        }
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
