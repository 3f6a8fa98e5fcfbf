package com.valbetia.admin.keypad

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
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
import com.valbetia.admin.parser.CopyLogic
import com.valbetia.admin.parser.ParsedItem

// ── PASTE DIALOG ─────────────────────────────────────────────────────────────
@Composable
private fun PasteDialog(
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
    val ctx = LocalContext.current
    // While this list is empty, Import takes the fallback path.
    var allRawItems by remember { mutableStateOf<List<ParsedItem>>(emptyList()) }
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
                    // Blank text is not parsed and counts as 0. Only successful items count toward
                    // the preview.
                    val live = if (pasteText.isNotBlank()) CopyLogic.parse(pasteText).successfulItems.sumOf { it.amount } else 0
                    live + savedValidEntries.sumOf { it.amount }
                }
                // The preview line is hidden when the sum is zero or negative.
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
                    // Only the first clip item is read, and it replaces the field content rather
                    // than appending to it.
                    Button(
                        onClick = {
                            val clip = (ctx.getSystemService(android.content.Context.CLIPBOARD_SERVICE) as? android.content.ClipboardManager)
                                ?.primaryClip?.getItemAt(0)?.text?.toString()
                            if (!clip.isNullOrBlank()) {
                                onPasteTextChange(clip)
                                ToastHelper.shortToast(ctx, "Pasted!", ToastType.SUCCESS)
                            } else {
                                ToastHelper.shortToast(ctx, "Clipboard is empty", ToastType.WARNING)
                            }
                        },
                        modifier = Modifier.weight(1f),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF1976D2)),
                        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 8.dp)
                    ) {
                        Text("Paste", fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    // Parsed items are added to the saved list before matching, so locked or out
                    // entries are still saved.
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
                                val fallback = newEntries.map { parsedItem ->
                                    UiEntry(number = parsedItem.number, setCode = parsedItem.setCode,
                                        fullSet = parsedItem.fullSet, frontAmount = parsedItem.frontAmount.toString(),
                                        backAmount = parsedItem.backAmount.toString(), breakAmount = parsedItem.frontAmount.toString())
                                }
                                // Without loaded items, every parsed entry is imported with no
                                // lock or limit check. breakAmount is seeded from frontAmount, as
                                // in the matched path.
                                if (fallback.isNotEmpty()) { displayEntries.addAll(fallback); onTotalAmountChange(fallback.sumOf { it.finalAmount }); onDismiss() }
                            } else {
                                // Lock and limit are read once per press, so every entry in this
                                // import is judged against the same snapshot.
                                val lock = NumberPreventService.getLastKnownPosLock()
                                val limit = NumberPreventService.getTotalLimit()
                                val matched = mutableListOf<UiEntry>()
                                // A parsed entry is added once for every item with the same number
                                // and set code, so several matching items give several copies.
                                newEntries.forEach { parsed ->
                                    items.forEach { item ->
                                        if (item.number == parsed.number && item.setCode == parsed.setCode) {
                                            // A lock pair whose number is blank blocks every
                                            // number under that set code.
                                            val isLocked = lock.any { (it.first == parsed.number || it.first.isBlank()) && it.second == parsed.setCode }
                                            // Remaining limit shrinks by a third for each other
                                            // set code of this number that is locked, using
                                            // integer division. With limit 300, one locked sibling
                                            // gives 200 and two give 100. Three or more give zero
                                            // or less, and then r > 0 stops the entry from ever
                                            // being marked out. A limit of 0 or below turns the
                                            // check off.
                                            val isOut = if (limit > 0) { val other = items.filter { it.number == parsed.number && it.setCode != parsed.setCode }; val c = other.count { lock.any { l -> (l.first == it.number || l.first.isBlank()) && l.second == it.setCode } }; val r = if (c > 0) (limit * (3 - c)) / 3 else limit; r > 0 && item.totalSales >= r } else false
                                            if (!isLocked && !isOut) {
                                                matched.add(UiEntry(number = parsed.number, setCode = parsed.setCode,
                                                    fullSet = parsed.fullSet, frontAmount = parsed.frontAmount.toString(),
                                                    backAmount = parsed.backAmount.toString(), breakAmount = parsed.frontAmount.toString()))
                                            }
                                        }
                                    }
                                }
                                // The total callback gets only the sum of this import, not a
                                // running total. If nothing matched, the dialog stays open, but
                                // the text is already cleared and the saved list already grown.
                                if (matched.isNotEmpty()) { displayEntries.addAll(matched); onTotalAmountChange(matched.sumOf { it.finalAmount }); onDismiss() }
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
