/*
 * Lets a user paste text batches into one editor, shows which lines are valid, and submits the
 * parsed number/amount entries for the commission whose id arrives in the launching intent. Each
 * paste goes on top of earlier text, above a "---" separator line. Edits are debounced, parsed
 * with CopyLogic, colored line by line, and summed into the two total labels. Submit saves the
 * valid items into lists that persist across rounds and leaves only the invalid lines for editing.
 * Once nothing is invalid, the saved entries pass in order through CloseNumberStore,
 * TopCloseNumberStore and the BreakLimitHelper checks, and then go to CommissionStore.
 */
package com.valbetia.admin

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.Spanned
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.valbetia.admin.parser.CopyLogic
import com.valbetia.admin.parser.ParseResult
import com.valbetia.admin.parser.ParsedItem
import com.valbetia.admin.store.BreakLimitHelper
import com.valbetia.admin.store.CloseNumberStore
import com.valbetia.admin.store.CommissionStore
import com.valbetia.admin.store.SalesTimeStore
import com.valbetia.admin.store.SellerPrefs
import com.valbetia.admin.store.TextReplacementStore
import com.valbetia.admin.store.TopCloseNumberStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class PasteActivity : AppCompatActivity() {

    private lateinit var etPasteArea: EditText
    private lateinit var tvHeaderTitle: TextView
    private lateinit var btnCancel: Button
    private lateinit var btnPaste: Button
    private lateinit var btnSubmit: Button
    private lateinit var tvPasteLast: TextView
    private lateinit var tvPasteTotal: TextView


    /**
     * Read from the "commissionId" intent extra in onCreate. If the extra is absent, the activity
     * finishes before any view or listener is set up, so later code that uses commissionId!! runs
     * only after a non-null value was read.
     */
    var commissionId: String? = null

    /**
     * Result of the latest debounced whole-text parse. It is null until the first validation runs,
     * and updateTotal then counts it as 0.
     */
    private var currentParseResult: ParseResult? = null

    /**
     * Valid items gathered over every submit round. They are added before invalid lines are
     * handled, so corrected lines submitted later add to what was saved earlier and nothing is
     * replaced.
     */
    private val validEntriesSaved = mutableListOf<ParsedItem>()
    /**
     * Feeds CopyLogic.groupByOriginalLine at final submission. It grows in step with
     * validEntriesSaved, one addAll per submit round.
     */
    private val rawItemsSaved = mutableListOf<ParsedItem>()     // raw parsed items

    /**
     * Picks which of the two toast texts a submit round with invalid lines shows. It becomes false
     * after the first such round and is never set back.
     */
    private var isFirstAttempt = true

    private val textWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) {
            // Debounce: each edit cancels the pending validation and schedules a new one 300 ms
            // later. For example, keys typed at 0, 100 and 250 ms cause a single validation at
            // about 550 ms.
            s?.let { handler.removeCallbacks(validationRunnable); handler.postDelayed(validationRunnable, 300) }
        }
    }

    /**
     * Bound to the main looper, so the validation runnable touches views on the UI thread. It is
     * declared after textWatcher, which is fine because the watcher reads it only when text
     * changes, after construction.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val validationRunnable = Runnable { validateAndHighlightText() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_paste)

        // The early return leaves every lateinit view unassigned, so nothing below may run when
        // the id is missing.
        commissionId = intent.getStringExtra("commissionId")
        val navId = commissionId ?: run {
            Toast.makeText(this, "Error: Commission ID not found.", Toast.LENGTH_SHORT).show()
            finish(); return
        }

        etPasteArea = findViewById(R.id.etPasteArea)
        tvHeaderTitle = findViewById(R.id.tvTitle)
        tvPasteLast = findViewById(R.id.tvPasteLast)
        tvPasteTotal = findViewById(R.id.tvPasteTotal)
        btnCancel = findViewById(R.id.btnCancel)
        btnPaste = findViewById(R.id.btnPaste)
        btnSubmit = findViewById(R.id.btnSubmit)

        // Looks the name up in CommissionActivity's static list. An id with no match shows an
        // empty title instead of failing.
        val selectedCommission = CommissionActivity.staticCommissionList.find { it.commissionId == navId }
        val selectedCommissionName = selectedCommission?.name ?: ""
        tvHeaderTitle.text = selectedCommissionName

        // Registered after the views are bound. From here on, every setText in this class,
        // including paste and submit, also schedules a validation.
        etPasteArea.addTextChangedListener(textWatcher)

        btnCancel.setOnClickListener { finish() }

        // Paste appends clipboard content to top (editable). User may click paste multiple times.
        btnPaste.setOnClickListener {
            pasteFromClipboard()
        }

        btnSubmit.setOnClickListener {
            submitEntriesWithReview()
        }
    }

    // --------------------
    // Clipboard Paste -> top insertion (append above existing text)
    // --------------------
    private fun pasteFromClipboard() {
        // Only the first clip item is used, and its text passes through
        // TextReplacementStore.applyRules before insertion.
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        if (clipboard.hasPrimaryClip()) {
            val clip = clipboard.primaryClip
            if (clip != null && clip.itemCount > 0) {
                // An item without text (a link or URI) pastes nothing.
                val raw = clip.getItemAt(0).text?.toString() ?: return
                val pasteData = TextReplacementStore.applyRules(raw)

                // Keep previous text editable and insert clipboard as new top batch.
                val currentText = etPasteArea.text.toString()
                if (currentText.isNotEmpty()) {
                    // Newest batch first. For example, current "11 500" plus a paste "22 300"
                    // gives "22 300\n---\n11 500", and updateTotal's "Last" reads only the part
                    // before the first separator.
                    etPasteArea.setText("$pasteData\n---\n$currentText")
                } else {
                    etPasteArea.setText(pasteData)
                }

                // Move cursor to top so you can start editing immediately
                etPasteArea.setSelection(0)
            }
        }
    }

    // --------------------
    // Text normalization & review
    // --------------------
    private fun localNormalize(raw: String): String {
        // Works line by line and keeps the line count, since lines() and joinToString("\n") pair
        // up. buildReviewMessage depends on this when it zips original and normalized lines by
        // position.
        val lines = raw.lines().map { it.trimEnd() }
        return lines.joinToString("\n") { line ->
            var s = line

            // symbol normalization
            s = s
                .replace('–', '-')
                .replace('—', '-')
                .replace('：', ':')
                .replace('\u3000', ' ')

            // ? -> 7 (two variants)
            s = s
                .replace("768?", "7687")
                .replace("?768", "7687")

            // No-split number formatting (L any:R...) -> L any/R...
            val mNoSplit = Regex("""(?i)^\s*(\d{1,2})\s*:\s*(.+)$""").find(s)
            // For example, "5: R 300" gives left "5" and right "R 300". The second replace turns
            // that into "R300", so the line becomes "5/R300".
            if (mNoSplit != null) {
                val left = mNoSplit.groupValues[1]
                val right = mNoSplit.groupValues[2].trim()
                val rNorm = right.replace(Regex("""(?i)^R\{0,3}\s*[=:\-]?\s*"""), "R")
                    .replace(Regex("""(?i)^R\s+"""), "R")
                s = "$left/$rNorm"
            }

            s
        }
    }

    private fun buildReviewMessage(
        original: String,
        normalized: String,
        origTotal: Int,
        normTotal: Int,
        origSuccessful: List<String>
    ): String {
        // Builds a review text from the totals, a count of unparsed lines, up to five before/after
        // pairs for lines that normalization changed, and a fixed help block. All the
        // Myanmar-script text is fixed content.
        val origLines = original.lines()
        val normLines = normalized.lines()
        val suggestions = StringBuilder()
        var shown = 0
        val maxShow = 5
        // Lines are matched by their trimmed text, so whitespace differences do not make a parsed
        // line look unparsed. Duplicates collapse in the set.
        val cleanedSuccess = origSuccessful.map { it.trim() }.toSet()

        // Non-empty lines that were not parsed successfully
        val unparsedCount = origLines.count {
            // Counts lines that are not blank, not a "---" separator, and not among the
            // successfully parsed lines.
            it.trim().isNotEmpty() && it.trim() != "---" && !cleanedSuccess.contains(it.trim())
        }

        // Pairs each original line with its normalized form. If the line counts differ, each line
        // is paired with itself, so ot == nt and no suggestion is produced.
        val pairs = origLines.zip(if (normLines.size == origLines.size) normLines else origLines)
        for ((o, n) in pairs) {
            val ot = o.trim()
            val nt = n.trim()
            // Only lines that failed to parse and that normalization actually changed become
            // suggestions.
            if (ot.isEmpty() || ot == "---" || cleanedSuccess.contains(ot) || ot == nt) continue
            suggestions.append("- \u1015\u102d\u102f\u1004\u103a\u1038\u1019\u103e\u1015\u102f\u1010\u103a: \n  \u1010\u1019\u100a\u103a -> \u1010\u1019\u100a\u103a\u1015\u102b\u104b \n  $ot\n  \u1010\u1014\u103a\u1015\u102f\u1036\u1038 -> \n  $nt\n")
            // Stops after maxShow (5) suggestions. The unparsed count above still covers every
            // line.
            shown++
            if (shown >= maxShow) break
        }

        // Fixed help text appended at the end of the review message.
        val cheat = "\n\\n\\u1019\\u101f\\u1014\\u103a\\u1000\\u1014\\u103a\\u101e\\u1031\\u102c\\u1000\\u103a \\u1015\\u1031\\u1010\\u103d\\u1031\\u1037 \\u1025\\u101e\\u1031\\u102c\\u1004\\u103a\\u1038\\u1015\\u103c\\u103e\\u1030\\u1010\\u1030\\u1038\\n- 12.34.56=5000\\n- 12.34.56=5000 R1000\\n- 01 7500 x2 (\\u1016\\u103c\\u1031\\u102c\\u1004\\u103a\\u1038 \\u1000\\u103c\\u102c\\u1038 x / \\u00d7 / \\u1021\\u1006\\u1031\\u102c)\\n- 90R5000 \\u1016\\u103c\\u1031\\u102c\\u1004\\u103a\\u1038 90 = R5000\\n- 2749 \\u1001\\u103d\\u1031\\u102c\\u1004\\u103a\\u1038 \\u1001\\u1031\\u102c\\u1000\\u103a + \\u1010\\u1005\\u103a\\u1019\\u103b\\u102c\\u1038: \\\"2749 \\u1001\\u103d\\u1031\\u102c\\u1004\\u103a 3000\\\" / \\\"2749 \\u1001\\u1031\\u102c 3000\\\"\\n- 12,34,56=5000 (comma \\u101b\\u1019\\u103e\\u1031\\u102c\\u1004\\u103a \\u1005\\u102c\\u1015\\u103a\\u1000\\u103c\\u102c\\u1038)\\n".trim()

        // Used when no line produced a suggestion, so that section is never empty.
        val suggestionText = if (shown > 0) suggestions.toString()
        else "- \u1015\u1019\u103a\u1010\u103a\u1015\u103a\u101e\u103e\u1004\u103a\u1038 \u1015\u103c\u100a\u103a\u1000\u103c\u102c\u1038\u1019\u103e\u102f\u1036\u1038\u101c\u102e\u1000\u103a\u101e\u1004\u103a\u1038 \u1019\u103b\u102c\u1038"

        // The final trim removes the leading newline of the first append and the trailing newline
        // after the help block.
        return StringBuilder()
            .append("\nOriginal Total: ").append(origTotal)
            .append("\nNormalized Total: ").append(normTotal)
            .append("\n\\n\\u1019\\u1019\\u103e\\u102f\\u1036\\u1038\\u1015\\u103c\\u1031\\u102c\\u1000\\u103a \\u101c\\u102d\\u102f\\u1036\\u1037\\u1019\\u103b\\u102c\\u1038: ")
            .append(unparsedCount)
            .append(" \\u1000\\u103d\\u1014\\u103a\\n\\n\\u1021\\u1000\\u103a\\u1001\\u103b\\u1014\\u103a\\u1038\\u1015\\u1004\\u103a\\u1038 \\u1015\\u103c\\u100a\\u103a\\u1001\\u103b\\u102c\\u1038\\u1019\\u103e\\u102f\\u1015\\u103c\\u1031\\u102c\\u1000\\u103a (\\u1010\\u1019\\u100a\\u103a -> \\u1010\\u1019\\u100a\\u103a\\u1015\\u102b\\u104b):\\n")
            .append(suggestionText)
            .append("\n\\n").append(cheat).append('\n')
            .toString()
            .trim()
    }

    // --------------------
    // validateAndHighlightText & updateTotal & applyLineValidationColors
    // --------------------
    private fun validateAndHighlightText() {
        // Parses the whole editor text once for the totals, then colors each line through its own
        // parse.
        val fullText = etPasteArea.text.toString()
        val parseResult = CopyLogic.parse(fullText)
        currentParseResult = parseResult
        applyLineValidationColors(fullText)
        updateTotal()
    }

    private fun updateTotal() {
        // Grand total = items parsed from the text still in the editor + items already saved by
        // earlier submit rounds. Because submit removes saved lines from the editor, no item is
        // counted twice.
        val total = (currentParseResult?.successfulItems?.sumOf { it.amount } ?: 0) +
            validEntriesSaved.sumOf { it.amount }
        val currentText = etPasteArea.text?.toString() ?: ""
        // With no separator the whole text is the latest batch. For "22 300\n---\n11 500" only "22
        // 300" is parsed.
        val latestBatchText = currentText.substringBefore("\n---\n", currentText)
        val latestBatchResult = CopyLogic.parse(latestBatchText)
        val latestBatchTotal = latestBatchResult.successfulItems.sumOf { it.amount }

        tvPasteLast.text = "Last : $latestBatchTotal"
        tvPasteTotal.text = "Total  $total"
    }

    private fun applyLineValidationColors(fullText: String) {
        val editable = etPasteArea.text ?: return
        // The selection is saved before spans are replaced, so the cursor position can be restored
        // afterwards.
        val start = etPasteArea.selectionStart
        val end = etPasteArea.selectionEnd
        // All earlier foreground colors are removed first, so a line that turned valid does not
        // keep an old red span.
        val spans = editable.getSpans(0, editable.length, ForegroundColorSpan::class.java)
        for (span in spans) editable.removeSpan(span)

        val colorGreen = ContextCompat.getColor(this, R.color.text_green)
        val colorRed = ContextCompat.getColor(this, R.color.text_red)

        var startIndex = 0
        // startIndex tracks each line's offset in the editable. Adding 1 skips the '\n' that split
        // removed. For "12 500\nabc", the spans cover 0..6 and 7..10.
        fullText.split('\n').forEach { line ->
            val endIndex = startIndex + line.length
            val trimmed = line.trim()
            if (trimmed.isNotEmpty() && trimmed != "---") {
                // Each line is parsed alone. A line counts as green only if it yields at least one
                // item and no invalid line. Blank and "---" lines stay uncolored.
                val lineResult = CopyLogic.parse(trimmed,true)
                val isValid = lineResult.successfulItems.isNotEmpty() && lineResult.invalidLines.isEmpty()
                val color = if (isValid) colorGreen else colorRed
                editable.setSpan(ForegroundColorSpan(color), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            startIndex = endIndex + 1
        }

        // Both ends are clamped to the editable's length before setSelection, which throws on
        // out-of-range positions.
        val safeStart = start.coerceIn(0, editable.length)
        val safeEnd = end.coerceIn(0, editable.length)
        etPasteArea.setSelection(safeStart, safeEnd)
    }

    // --------------------
    // Submit flow
    // --------------------
    private fun submitEntriesWithReview() {
        // One submit round works on whatever text remains after earlier rounds.
        val currentText = etPasteArea.text.toString()
        val parseResult = CopyLogic.parse(currentText)
        val invalidLines = parseResult.invalidLines

        // Valid items are saved even when invalid lines remain, and those valid lines are then
        // removed from the editor below.
        validEntriesSaved.addAll(parseResult.successfulItems)
        rawItemsSaved.addAll(parseResult.rawItems)

        if (invalidLines.isNotEmpty()) {
            // The editor keeps only the invalid lines, which the user corrects and submits again.
            // This setText also triggers revalidation through the watcher.
            val remainingText = invalidLines.joinToString("\n")
            etPasteArea.setText(remainingText)
            etPasteArea.setSelection(0)

            val message = if (isFirstAttempt) "\u1019\u1019\u103e\u1014\u103a\u101e\u1031\u102c\u1015\u102f\u1036\u1005\u1036\u1019\u103b\u102c\u1038 \u1000\u102d\u102f \u1015\u103c\u1004\u103a\u1006\u1004\u103a\u1015\u102e\u1038\u1011\u100a\u1037\u103a\u1015\u1031\u1038\u1015\u102b" else "\u1015\u102f\u1036\u1005\u1036\u1019\u1019\u103e\u1014\u103a\u101e\u1031\u1038\u1015\u102b \u1015\u103c\u1004\u103a\u1006\u1004\u103a\u1015\u102e\u1038\u1011\u100a\u1037\u103a\u1015\u1031\u1038\u1015\u102b"
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()

            isFirstAttempt = false
        } else {
            // Reached only when nothing is left invalid. Every line is saved now, so all are cut
            // from the text and a retry does not save them twice. Submission still needs at least
            // one item saved across all rounds.
            etPasteArea.setText("")
            if (validEntriesSaved.isEmpty()) {
                Toast.makeText(this, "\u1011\u100a\u1037\u103a\u101e\u103d\u1004\u103a\u1038\u101b\u1014\u103a \u1005\u102c\u101b\u1004\u103a\u1038\u1019\u101b\u103e\u102d\u1015\u102b", Toast.LENGTH_SHORT).show()
                return
            }
            proceedSubmitSavedEntries()
        }
    }

    // --------------------
    // Submit saved entries via CommissionStore.addSubmission
    // --------------------
    private fun proceedSubmitSavedEntries() {
        // Repeats the empty check made by the caller, so this method also stops on its own when
        // nothing was saved.
        if (validEntriesSaved.isEmpty()) {
            Toast.makeText(this, "\u1011\u100a\u1037\u103a\u101e\u103d\u1004\u103a\u1038\u101b\u1014\u103a \u1005\u102c\u101b\u1004\u103a\u1038\u1019\u101b\u103e\u102d\u1015\u102b", Toast.LENGTH_SHORT).show()
            return
        }

        // Build grouped mapping from rawItemsSaved
        val grouped = CopyLogic.groupByOriginalLine(rawItemsSaved)

        // Resolve close numbers
        val allValidEntries = validEntriesSaved.map { CloseNumberStore.Entry(it.number, it.amount) }
        // The two stores' resolutions run in nesting order. The top-close step gets only what the
        // close step returned, and everything below runs in the innermost callback.
        CloseNumberStore.resolveEntries(this, allValidEntries) { resolvedEntries ->
            // Resolve top close numbers from resolved entries
            TopCloseNumberStore.resolveEntries(this, resolvedEntries.map { TopCloseNumberStore.Entry(it.number, it.amount) }) { resolvedWithTransfers ->
                // Use the resolved entries for break limit checks
                val closeCheckEntries = resolvedWithTransfers.map { Pair(it.number, it.amount) }

                // An empty resolution list means nothing is left to submit. The else branch shows
                // the same toast as the empty-save check.
                if (closeCheckEntries.isNotEmpty()) {
                    val now = SellerPrefs.getSelectedDate(this)
                    val selectedSalesTimeId = SellerPrefs.getCurrentSalesTimeId(this)

                    // Check break limits
                    // What the two resolutions dropped counts as closed, like the break check's own.
                    val resolvedNumbers = closeCheckEntries.map { it.first }.toSet()
                    // For example, if 12/500, 34/300 and 56/200 were saved and only 12 and 56
                    // survive resolution, then (34, 300) counts as closed. The filter goes by
                    // number, so one surviving copy of a number keeps every saved entry with that
                    // number out of this list.
                    val droppedAsClosed = allValidEntries.filter { it.number !in resolvedNumbers }.map { Pair(it.number, it.amount) }
                    // The entries dropped by resolution are put ahead of the break check's own
                    // closed numbers, so the rejection logic and message include them.
                    val breakCheckResult = BreakLimitHelper.checkBreakLimits(
                        this, commissionId!!, closeCheckEntries, now, selectedSalesTimeId
                    ).let { it.copy(closedNumbers = droppedAsClosed + it.closedNumbers) }
                    val itemsToSubmit = BreakLimitHelper.getItemsToSubmit(breakCheckResult, true)

                    // Build grouped lists for the submission
                    val itemsForExpand: List<Pair<String, Int>>
                    val groupDetails: Map<String, List<Pair<String, Int>>>

                    // Labels and details are rebuilt only when the break check rejected or closed
                    // something. Otherwise the original groups are used unchanged.
                    if (!BreakLimitHelper.hasRejections(breakCheckResult)) {
                        // No break limit issues — use grouped items as-is
                        itemsForExpand = grouped.map { Pair(it.label, it.totalAmount) }
                        // groupDetails only for multi-result groups
                        val map = mutableMapOf<String, List<Pair<String, Int>>>()
                        // Details are kept only for groups that expanded: more than one number, or
                        // a single number different from the label itself.
                        grouped.forEach { g ->
                            if (g.expandedItems.size > 1 || (g.expandedItems.size == 1 && g.expandedItems[0].first != g.label)) {
                                map[g.label] = g.expandedItems
                            }
                        }
                        groupDetails = map
                    } else {
                        // Break limits adjusted/rejected — rebuild grouped lists with adjusted amounts
                        // Build lookup: number -> adjusted amount (from breakCheckResult.adjusted)
                        val adjustedAmountMap = mutableMapOf<String, Int>()
                        // Maps each adjusted number to the third component of its adjusted entry.
                        // For a repeated number, the later entry wins.
                        breakCheckResult.adjusted.forEach { (num, _, adj) ->
                            adjustedAmountMap[num] = adj
                        }
                        // Rejected and closed numbers are removed alike, and both are matched by
                        // number alone.
                        val rejectedSet = breakCheckResult.rejected.map { it.first }.toSet() +
                            breakCheckResult.closedNumbers.map { it.first }.toSet()

                        // Rebuild grouped entries: one summary line per original line
                        val newItemsForExpand = mutableListOf<Pair<String, Int>>()
                        val newGroupDetails = mutableMapOf<String, List<Pair<String, Int>>>()
                        // Each group keeps its expanded numbers that were not rejected, with
                        // adjusted amounts replacing the originals where present.
                        grouped.forEach { g ->
                            // Filter out rejected numbers from expanded items and replace with adjusted amounts when present
                            val keptEntries = g.expandedItems.mapNotNull { (num, amt) ->
                                if (rejectedSet.contains(num)) null else {
                                    val adj = adjustedAmountMap[num]
                                    if (adj != null) Pair(num, adj) else Pair(num, amt)
                                }
                            }
                            // A group whose numbers were all rejected or closed produces no label
                            // at all.
                            if (keptEntries.isNotEmpty()) {
                                val newTotal = keptEntries.sumOf { it.second }
                                // For example, a group totalling 3000 whose kept amounts sum to
                                // 2000 has its label text "3000" rewritten to "2000".
                                val newLabel = if (newTotal != g.totalAmount) replaceAmountInLabel(g.label, g.totalAmount, newTotal) else g.label
                                newItemsForExpand.add(Pair(newLabel, newTotal))

                                // Track detailed mapping for groupDetails only when there was an expansion
                                if (g.expandedItems.size > 1 || (g.expandedItems.size == 1 && g.expandedItems[0].first != g.label)) {
                                    // Detailed entries: list each expanded number and its kept amount (excluding rejected)
                                    newGroupDetails[newLabel] = keptEntries
                                }
                            }
                        }
                        itemsForExpand = newItemsForExpand
                        groupDetails = newGroupDetails
                    }

                    // Nothing is written to CommissionStore when no item passes the break check,
                    // but the rejection dialog below still appears.
                    if (itemsToSubmit.isNotEmpty()) {
                        CommissionStore.addSubmission(
                            commissionId!!, now, selectedSalesTimeId, itemsToSubmit,
                            labelItems = itemsForExpand, expandedMap = groupDetails
                        )
                    }

                    // If some items were rejected/closed by break limits, show the rejected message in a dialog
                    if (BreakLimitHelper.hasRejections(breakCheckResult)) {
                        // The same text is shown in the dialog and placed after the header in
                        // textToCopy.
                        val rejMsg = BreakLimitHelper.buildRejectedMessage(breakCheckResult)

                        // Prepare text with sales time name and current time for copying
                        val allSalesTimes = SalesTimeStore.getSalesTimes(this)
                        val currentSalesTime = allSalesTimes.find { it.id == selectedSalesTimeId }
                        // Fallback name used when the selected sales-time id matches no stored
                        // sales time.
                        val salesTimeName = currentSalesTime?.name ?: "\u1019\u1014\u1000\u103a"
                        // The submit time uses the device's current clock with 12-hour formatting,
                        // not the selected sales date.
                        val submitTime = SimpleDateFormat("hh:mm a", Locale.getDefault())
                            .format(Date())
                        // The copied text adds a fixed header, the sales-time name and the time in
                        // front of the rejection message.
                        val textToCopy = "\u1019\u101b\u1002\u100f\u1014\u103a\u1038\u1019\u103b\u102c\u1038\n\n$salesTimeName :   $submitTime\n\n$rejMsg"

                        // runOnUiThread posts the dialog if the store callback ran on another
                        // thread and runs it at once if already on the UI thread.
                        runOnUiThread {
                            // The dialog cannot be cancelled, so the user must press Copy or
                            // Cancel, and both buttons finish the activity after dismissing it.
                            val dlg = AlertDialog.Builder(this)
                                .setTitle("\u1018\u101b\u102d\u1010\u103a\u1004\u103d\u1031\u1015\u1019\u102c\u100f")
                                .setMessage(rejMsg)
                                .setPositiveButton("Copy") { dialog, _ ->
                                    val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                                    val clip = ClipData.newPlainText("break_rejected", textToCopy)
                                    clipboard.setPrimaryClip(clip)
                                    Toast.makeText(this, "\u1000\u1031\u102c\u103a\u1015\u102e\u101a\u1030\u1015\u102e\u1038\u1015\u102b\u1015\u102e", Toast.LENGTH_SHORT).show()
                                    dialog.dismiss()
                                    finish()
                                }
                                .setNegativeButton("Cancel") { dialog, _ ->
                                    dialog.dismiss()
                                    finish()
                                }
                                .setCancelable(false)
                                .create()
                            dlg.show()
                        }
                    } else {
                        // With no rejections the activity closes at once after the success toast.
                        Toast.makeText(this, "\u1005\u102c\u101b\u1004\u103a\u1038\u1010\u1004\u103a\u1015\u103c\u102e\u1038\u1015\u102b\u1015\u103c\u102e", Toast.LENGTH_SHORT).show()
                        finish()
                    }
                } else {
                    Toast.makeText(this, "\u1011\u100a\u1037\u103a\u101e\u103d\u1004\u103a\u1038\u101b\u1014\u103a \u1005\u102c\u101b\u1004\u103a\u1038\u1019\u101b\u103e\u102d\u1015\u102b", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    // Replaces the last occurrence of oldAmount in label with newAmount
    private fun replaceAmountInLabel(label: String, oldAmount: Int, newAmount: Int): String {
        val oldStr = oldAmount.toString()
        val newStr = newAmount.toString()
        // The search uses lastIndexOf, so with label "12 3000 x 3000", old 3000 and new 2000, only
        // the final "3000" changes, giving "12 3000 x 2000". A label that does not contain the old
        // amount is returned unchanged.
        val idx = label.lastIndexOf(oldStr)
        return if (idx >= 0) {
            label.substring(0, idx) + newStr + label.substring(idx + oldStr.length)
        } else {
            label
        }
    }

}
