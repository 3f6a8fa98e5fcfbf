/*
 * Keeps commission vouchers ("submissions") in memory, grouped by commission id, and mirrors them
 * as one JSON string under the key "submissions" in the private preferences file
 * "commission_vouchers". Reads and writes call ensureLoaded first, which parses that JSON once an
 * app context exists. Mutating methods then call save, which rewrites the whole JSON and posts a
 * main-thread bump of dataVersion plus listener calls so Compose screens refresh. Each submission
 * holds merged number/amount items and their total, alongside display labels, a label-to-numbers
 * expansion map and highlighted numbers, and the edit methods keep items and total consistent with
 * those labels.
 */
package com.valbetia.admin.store

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.valbetia.admin.ledger.AppState
import com.valbetia.admin.parser.CopyLogic
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * A single process-wide object, so the submissions map, the loaded flag and the listeners are
 * shared by every caller.
 */
object CommissionStore {

    /**
     * items hold one amount per number when built by addSubmission, and total is their sum;
     * labelItems are display rows; expandedMap maps a label to the numbers it stands for, and a
     * label absent from it counts as its own number with its own amount in the edit methods below.
     */
    data class Submission(
        val commissionId: String,
        val date: String,
        val timeOfDay: String,
        val items: List<Pair<String, Int>>,
        val total: Int,
        val timestamp: String = "",
        val highlightedNumbers: Set<String> = emptySet(),
        val labelItems: List<Pair<String, Int>> = emptyList(),
        val expandedMap: Map<String, List<Pair<String, Int>>> = emptyMap()
    )

    /**
     * Inner lists keep insertion order, and the index-based methods address a submission by its
     * position in its commission's list.
     */
    private val submissions: MutableMap<String, MutableList<Submission>> = ConcurrentHashMap()
    /**
     * Becomes true only once preferences are reachable, so calls made while AppState.appContext is
     * null retry the load later.
     */
    private var loaded = false

    // ✅ Callback pour rafraîchir l'UI Compose
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Incremented after every change so composables that read it recompose; the value itself
     * carries no meaning beyond changing.
     */
    val dataVersion: MutableState<Int> = mutableStateOf(0)

    /**
     * Called on the main thread right after dataVersion changes; a listener must be removed with
     * the same lambda instance it was added with.
     */
    private val dataChangeListeners = mutableListOf<() -> Unit>()

    fun addDataChangeListener(listener: () -> Unit) {
        dataChangeListeners.add(listener)
    }

    fun removeDataChangeListener(listener: () -> Unit) {
        dataChangeListeners.remove(listener)
    }

    private fun notifyDataChanged() {
        // Posting to the main looper makes the Compose state write and the listener calls happen
        // on the main thread even when a mutation runs elsewhere.
        mainHandler.post {
            dataVersion.value = dataVersion.value + 1
            dataChangeListeners.forEach { it() }
        }
    }

    /**
     * Only triggers the local load; the context argument is not used.
     */
    fun startFirebaseSync(context: Context) {
        // Pas de synchronisation Firebase — stockage local uniquement
        ensureLoaded()
    }

    fun stopFirebaseSync() {
        // Rien à nettoyer
    }

    fun forceSyncToFirebase() {
        // Pas de synchronisation Firebase
    }

    private fun prefs(): SharedPreferences? {
        val ctx = AppState.appContext ?: return null
        // Returns null while no app context is set, and ensureLoaded and saveLocal then return
        // without doing anything.
        return ctx.getSharedPreferences("commission_vouchers", Context.MODE_PRIVATE)
    }

    private fun ensureLoaded() {
        if (loaded) return
        val p = prefs() ?: return
        // Set before parsing, so a malformed JSON is not parsed again on later calls.
        loaded = true
        try {
            val raw = p.getString("submissions", "{}") ?: "{}"
            val root = JSONObject(raw)
            // Commissions are stored one at a time below, so if parsing throws partway through,
            // those finished before the failure stay and the failing one and any after it are lost
            // silently.
            submissions.clear()
            val keys = root.keys()
            while (keys.hasNext()) {
                val cid = keys.next()
                val arr = root.getJSONArray(cid)
                val list = mutableListOf<Submission>()
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    val date = o.getString("date")
                    // Records carrying "tod" instead of "timeOfDay" are still read; with neither
                    // key the slot defaults to "morning".
                    val tod = if (o.has("timeOfDay")) o.getString("timeOfDay") else o.optString("tod", "morning")
                    val total = o.getInt("total")
                    val ts = o.optString("timestamp", "")
                    val itemsArr = o.getJSONArray("items")
                    val its = mutableListOf<Pair<String, Int>>()
                    for (j in 0 until itemsArr.length()) {
                        val item = itemsArr.getJSONObject(j)
                        // Each pair is stored as an object with "n" for the number and "a" for the
                        // amount; the same shape is used for label rows and expansions.
                        its.add(Pair(item.getString("n"), item.getInt("a")))
                    }
                    val labelIts = mutableListOf<Pair<String, Int>>()
                    // saveLocal writes labelItems, expandedMap and highlighted only when
                    // non-empty, so a missing key simply means empty here.
                    if (o.has("labelItems")) {
                        val labelArr = o.getJSONArray("labelItems")
                        for (l in 0 until labelArr.length()) {
                            val lo = labelArr.getJSONObject(l)
                            labelIts.add(Pair(lo.getString("n"), lo.getInt("a")))
                        }
                    }
                    val expMap = mutableMapOf<String, List<Pair<String, Int>>>()
                    if (o.has("expandedMap")) {
                        val emObj = o.getJSONObject("expandedMap")
                        val emKeys = emObj.keys()
                        while (emKeys.hasNext()) {
                            val label = emKeys.next()
                            val emArr = emObj.getJSONArray(label)
                            val exPairs = mutableListOf<Pair<String, Int>>()
                            for (k in 0 until emArr.length()) {
                                val eo = emArr.getJSONObject(k)
                                exPairs.add(Pair(eo.getString("n"), eo.getInt("a")))
                            }
                            expMap[label] = exPairs
                        }
                    }
                    val highlighted = mutableSetOf<String>()
                    if (o.has("highlighted")) {
                        val hArr = o.getJSONArray("highlighted")
                        for (h in 0 until hArr.length()) {
                            highlighted.add(hArr.getString(h))
                        }
                    }
                    list.add(Submission(cid, date, tod, its, total, ts, highlighted, labelIts, expMap))
                }
                submissions[cid] = list
            }
        } catch (_: Throwable) {}
    }

    /**
     * Serializes every commission each time; apply() writes asynchronously, and any exception is
     * swallowed, leaving memory ahead of disk.
     */
    private fun saveLocal() {
        val p = prefs() ?: return
        try {
            val root = JSONObject()
            for ((cid, list) in submissions) {
                val arr = JSONArray()
                for (s in list) {
                    val o = JSONObject()
                    o.put("date", s.date)
                    o.put("timeOfDay", s.timeOfDay)
                    o.put("total", s.total)
                    // An empty timestamp is omitted and reads back as "" through optString's
                    // default.
                    if (s.timestamp.isNotEmpty()) o.put("timestamp", s.timestamp)
                    val itemsArr = JSONArray()
                    for ((n, a) in s.items) {
                        val io = JSONObject()
                        io.put("n", n)
                        io.put("a", a)
                        itemsArr.put(io)
                    }
                    o.put("items", itemsArr)
                    if (s.labelItems.isNotEmpty()) {
                        val labelArr = JSONArray()
                        for ((n, a) in s.labelItems) {
                            val lo = JSONObject()
                            lo.put("n", n)
                            lo.put("a", a)
                            labelArr.put(lo)
                        }
                        o.put("labelItems", labelArr)
                    }
                    if (s.expandedMap.isNotEmpty()) {
                        val emObj = JSONObject()
                        for ((label, emItems) in s.expandedMap) {
                            val emArr = JSONArray()
                            for ((n, a) in emItems) {
                                val eo = JSONObject()
                                eo.put("n", n)
                                eo.put("a", a)
                                emArr.put(eo)
                            }
                            emObj.put(label, emArr)
                        }
                        o.put("expandedMap", emObj)
                    }
                    if (s.highlightedNumbers.isNotEmpty()) {
                        val hArr = JSONArray()
                        for (h in s.highlightedNumbers) hArr.put(h)
                        o.put("highlighted", hArr)
                    }
                    arr.put(o)
                }
                root.put(cid, arr)
            }
            p.edit().putString("submissions", root.toString()).apply()
        } catch (_: Throwable) {}
    }

    private fun save() {
        // Persists before notifying, so listeners that read the store see the updated data.
        saveLocal()
        notifyDataChanged()
    }

    fun getSubmissions(commissionId: String): List<Submission> {
        ensureLoaded()
        // toList returns a copy, so callers cannot change the store's list, and the indices they
        // see match those the index-based methods expect until the next change.
        return submissions[commissionId]?.toList() ?: emptyList()
    }

    /** Retourne les entrées agrégées de TOUTES les commissions pour un date+time spécifique */
    fun getAllEntriesForDateAndTime(context: Context, date: String, timeOfDay: String): List<Pair<String, Int>> {
        ensureLoaded()
        // Searches every commission; the context argument is not used.
        val matching = submissions.values.flatten().filter {
            it.date == date && it.timeOfDay == timeOfDay
        }

        // LinkedHashMap keeps first-seen order; e.g. items [("12",5)] in one commission and
        // [("12",3),("07",2)] in another give [("12",8),("07",2)].
        val agg = LinkedHashMap<String, Int>()
        for (s in matching) {
            for ((number, amount) in s.items) {
                agg[number] = (agg[number] ?: 0) + amount
            }
        }
        return agg.toList()
    }

    fun addSubmission(
        commissionId: String,
        date: String,
        timeOfDay: String,
        items: List<Pair<String, Int>>,
        highlightAll: Boolean = false,
        labelItems: List<Pair<String, Int>>? = null,
        expandedMap: Map<String, List<Pair<String, Int>>>? = null
    ) {
        ensureLoaded()

        // Duplicate numbers are summed, e.g. [("5",10),("5",20),("9",5)] becomes
        // [("5",30),("9",5)] with total 35.
        val merged = mergeByNumber(items)
        val total = merged.sumOf { it.second }
        // The timestamp is the local time of day only, without a date.
        val ts = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
        val highlighted = if (highlightAll) merged.map { it.first }.toSet() else emptySet()
        // Without labels the merged items double as display rows, so edits through labelItems
        // still find them.
        val displayItems = labelItems ?: merged
        val expMap = expandedMap ?: emptyMap()

        val sub = Submission(commissionId, date, timeOfDay, merged, total, ts, highlighted, displayItems, expMap)
        submissions.getOrPut(commissionId) { mutableListOf() }.add(sub)
        save()
    }

    fun addSubmission(
        commissionId: String,
        items: List<Pair<String, Int>>,
        total: Int,
        date: String,
        timeOfDay: String
    ) {
        ensureLoaded()

        // The stored total is the sum of the merged items; no labels, expansion or highlights are
        // recorded by this form.
        val merged = mergeByNumber(items)
        val calculatedTotal = merged.sumOf { it.second }
        val ts = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())

        val sub = Submission(commissionId, date, timeOfDay, merged, calculatedTotal, ts, emptySet())
        submissions.getOrPut(commissionId) { mutableListOf() }.add(sub)
        save()
    }

    fun getAllSubmissions(): List<Submission> {
        ensureLoaded()
        // Lists commissions in the map's iteration order, each in insertion order.
        return submissions.values.flatten()
    }

    fun getAggregatedNumbers(
        commissionId: String,
        date: String,
        timeOfDay: String
    ): List<Pair<String, Int>> {
        ensureLoaded()
        // Unknown commission ids give an empty list rather than an error.
        val all = submissions[commissionId] ?: return emptyList()
        val filtered = all.filter { it.date == date && it.timeOfDay == timeOfDay }

        val agg = LinkedHashMap<String, Int>()
        for (s in filtered) {
            for ((n, a) in s.items) {
                agg[n] = (agg[n] ?: 0) + a
            }
        }
        return agg.entries.map { it.key to it.value }
    }

    /** Add items to an existing submission's records (merges with existing amounts) */
    fun addItemsToSubmission(
        commissionId: String,
        submissionIndex: Int,
        newItems: List<Pair<String, Int>>,
        context: Context
    ) {
        ensureLoaded()
        val list = submissions[commissionId] ?: return
        if (submissionIndex !in list.indices) return
        val s = list[submissionIndex]

        // Existing items are re-aggregated, then each new pair adds to its number, is highlighted
        // and logged as one "add" entry; e.g. [("3",10)] plus [("3",5),("8",2)] gives
        // [("3",15),("8",2)], total 17. labelItems and expandedMap stay as they were.
        val agg = LinkedHashMap<String, Int>()
        for ((n, a) in s.items) {
            agg[n] = (agg[n] ?: 0) + a
        }
        val highlighted = s.highlightedNumbers.toMutableSet()
        for ((n, a) in newItems) {
            agg[n] = (agg[n] ?: 0) + a
            highlighted.add(n)
            VoucherHistoryStore.addHistory(context, commissionId, submissionIndex, "add", null, 0, n, a, s.date, s.timeOfDay)
        }
        val updatedItems = agg.entries.map { it.key to it.value }
        val updatedTotal = updatedItems.sumOf { it.second }
        list[submissionIndex] = s.copy(items = updatedItems, total = updatedTotal, highlightedNumbers = highlighted)
        save()
    }

    /** add entries to an existing submission as labelItems (with proper highlighting of all expanded numbers) */
    fun addEntriesToSubmission(
        commissionId: String,
        submissionIndex: Int,
        newLabelItems: List<Pair<String, Int>>,
        newExpandedMap: Map<String, List<Pair<String, Int>>>,
        context: Context
    ) {
        ensureLoaded()
        val list = submissions[commissionId] ?: return
        if (submissionIndex !in list.indices) return
        val s = list[submissionIndex]

        // Merge agg numbers
        val aggNumbers = LinkedHashMap<String, Int>()
        for ((n, a) in s.items) {
            aggNumbers[n] = (aggNumbers[n] ?: 0) + a
        }
        val highlighted = s.highlightedNumbers.toMutableSet()
        for ((label, amt) in newLabelItems) {
            // A label with no or empty expansion counts as its own number: label "7" with amount
            // 30 adds 30 to "7", while a label expanding to [("1",10),("2",20)] adds 10 to "1" and
            // 20 to "2".
            val expItems = newExpandedMap[label]?.takeIf { it.isNotEmpty() } ?: listOf(label to amt)
            for ((n, a) in expItems) {
                aggNumbers[n] = (aggNumbers[n] ?: 0) + a
                highlighted.add(n)
                VoucherHistoryStore.addHistory(context, commissionId, submissionIndex, "add", null, 0, n, a, s.date, s.timeOfDay)
            }
        }

        // Merge labelItems
        val baseLabelItems = if (s.labelItems.isNotEmpty()) s.labelItems else s.items
        // Rows are appended, not merged, so the same label can appear more than once.
        val mergedLabelItems = baseLabelItems + newLabelItems

        // Merge expandedMap
        val mergedExpandedMap = s.expandedMap.toMutableMap()
        for ((label, expItems) in newExpandedMap) {
            // An existing expansion for a label is kept and the new one for that label is not
            // stored.
            if (expItems.isNotEmpty() && !mergedExpandedMap.containsKey(label)) {
                mergedExpandedMap[label] = expItems
            }
        }

        val updatedItems = aggNumbers.entries.map { it.key to it.value }
        val updatedTotal = updatedItems.sumOf { it.second }
        list[submissionIndex] = s.copy(
            items = updatedItems,
            total = updatedTotal,
            highlightedNumbers = highlighted,
            labelItems = mergedLabelItems,
            expandedMap = mergedExpandedMap
        )
        save()
    }

    fun deleteAllForCommission(commissionId: String) {
        ensureLoaded()
        submissions.remove(commissionId)
        save()
    }

    fun deleteSubmission(commissionId: String, index: Int) {
        ensureLoaded()
        val list = submissions[commissionId] ?: return
        if (index !in list.indices) return
        // Later submissions of this commission shift down one index.
        list.removeAt(index)
        save()
    }

    /** Delete by actual object reference */
    fun deleteSubmission(submission: Submission) {
        ensureLoaded()
        val list = submissions[submission.commissionId] ?: return
        // Removes the first entry equal by data-class equality, which compares every field; save
        // runs even when nothing matched.
        list.remove(submission)
        save()
    }

    fun updateSubmissionItem(
        commissionId: String,
        index: Int,
        oldNumber: String,
        newNumber: String,
        newAmount: Int,
        context: Context? = null
    ) {
        ensureLoaded()
        val list = submissions[commissionId] ?: return
        if (index !in list.indices) return
        val s = list[index]

        // Get original amount before modification
        val originalAmount = s.items.find { it.first == oldNumber }?.second ?: 0

        val agg = LinkedHashMap<String, Int>()
        for ((n, a) in s.items) {
            // Every row with oldNumber is dropped, then newAmount merges into newNumber; e.g.
            // [("4",10),("6",5)] editing "4" to "6" with 7 gives [("6",12)], total 12. Labels and
            // expansions are not touched.
            if (n != oldNumber) {
                agg[n] = (agg[n] ?: 0) + a
            }
        }
        agg[newNumber] = (agg[newNumber] ?: 0) + newAmount

        val updated = agg.entries.map { it.key to it.value }
        val newTotal = updated.sumOf { it.second }
        val newHighlighted = s.highlightedNumbers.toMutableSet().apply { add(newNumber) }
        list[index] = s.copy(items = updated, total = newTotal, highlightedNumbers = newHighlighted)

        // Log to history if context provided
        if (context != null) {
            VoucherHistoryStore.addHistory(
                context, commissionId, index,
                "edit", oldNumber, originalAmount, newNumber, newAmount,
                s.date, s.timeOfDay)
        }

        save()
    }

    fun updateSubmissionLabel(
        commissionId: String,
        index: Int,
        oldLabel: String,
        newLabel: String,
        context: Context? = null
    ) {
        ensureLoaded()
        val list = submissions[commissionId] ?: return
        if (index !in list.indices) return
        val s = list[index]

        // Parse the new label into expanded items
        val newParsed = CopyLogic.parse(newLabel)
        val newExpandedItems = newParsed.rawItems.map { it.number to it.amount }
        if (newExpandedItems.isEmpty() && newParsed.successfulItems.isEmpty()) return

        // Group the new items by their original line
        val newGrouped = CopyLogic.groupByOriginalLine(newParsed.rawItems)

        val newMerged = mergeByNumber(newExpandedItems)
        val newTotal = newMerged.sumOf { it.second }

        // Step 1: Remove old expandedItems from aggregated items. A plain label is its own
        // expansion, so only its amount leaves the number.
        val oldExpandedItems = s.expandedMap[oldLabel] ?: listOfNotNull(s.labelItems.find { it.first == oldLabel })
        val updatedItems = s.items.toMutableList()
        for ((oldNum, oldAmt) in oldExpandedItems) {
            val idx = updatedItems.indexOfFirst { it.first == oldNum }
            if (idx >= 0) {
                val newAmt = updatedItems[idx].second - oldAmt
                if (newAmt > 0) {
                    updatedItems[idx] = updatedItems[idx].first to newAmt
                } else {
                    updatedItems.removeAt(idx)
                }
            }
        }

        // Remove the old entry from items if it is neither a label nor expanded
        if (oldExpandedItems.isEmpty()) {
            // Reached only when oldLabel has neither an expansion nor a label row; then any item
            // whose number equals oldLabel is removed whole.
            updatedItems.removeAll { it.first == oldLabel }
        }

        // Step 2: Add new expandedItems to aggregated items
        val mergedItems = mergeByNumber(updatedItems + newMerged)
        val finalTotal = mergedItems.sumOf { it.second }

        // Step 3: Update labelItems with grouped labels
        val newLabelItems = s.labelItems.toMutableList()
        val labelIdx = newLabelItems.indexOfFirst { it.first == oldLabel }
        if (labelIdx >= 0) {
            // Only the first parsed group's label replaces the row, but its amount is the total of
            // all new items; nothing changes here when oldLabel had no row.
            val newLabelEntry = newGrouped.firstOrNull()?.label ?: newLabel
            newLabelItems[labelIdx] = newLabelEntry to newTotal
        }

        // Step 4: Update expandedMap with grouped labels
        val newExpandedMap = s.expandedMap.toMutableMap()
        newExpandedMap.remove(oldLabel)
        for (group in newGrouped) {
            // A group is stored as an expansion only when it covers several numbers or one number
            // different from its label; otherwise the label stands for itself.
            if (group.expandedItems.size > 1 || (group.expandedItems.size == 1 && group.expandedItems[0].first != group.label)) {
                newExpandedMap[group.label] = group.expandedItems
            }
        }

        // Step 5: Update highlighting for new expanded numbers
        val newHighlighted = s.highlightedNumbers.toMutableSet()
        // New numbers are added to the highlights; numbers highlighted before stay highlighted.
        for ((n, _) in newMerged) newHighlighted.add(n)

        list[index] = s.copy(
            items = mergedItems,
            total = finalTotal,
            labelItems = newLabelItems,
            expandedMap = newExpandedMap,
            highlightedNumbers = newHighlighted
        )
        save()
    }

    fun deleteSubmissionItem(commissionId: String, index: Int, number: String, context: Context? = null) {
        ensureLoaded()
        val list = submissions[commissionId] ?: return
        if (index !in list.indices) return
        val s = list[index]

        // Get original amount before deletion
        val originalAmount = s.items.find { it.first == number }?.second ?: 0

        // A row may be a label: its expanded numbers, else the label's own number and amount,
        // leave the items, and the label leaves labelItems and expandedMap.
        val labelEntry = s.labelItems.find { it.first == number }
        // The row may be a label: its expansion is removed, else the label row's amount, else the
        // item's own amount; e.g. items [("1",10),("2",20)] with label "L" expanding to
        // [("1",10),("2",5)] leave [("2",15)].
        val removed = s.expandedMap[number] ?: listOf(number to (labelEntry?.second ?: originalAmount))
        // Subtracts the summed removed amounts per number and drops numbers left at zero or below.
        val updated = s.items.mapNotNull { (n, a) ->
            val left = a - removed.filter { it.first == n }.sumOf { it.second }
            if (left > 0) n to left else null
        }
        if (updated.isEmpty()) {
            // An emptied submission is deleted outright, and this path returns before the history
            // call below.
            deleteSubmission(commissionId, index)
            return
        }
        val newTotal = updated.sumOf { it.second }
        // Only the deleted number or label leaves the highlights; its expanded numbers keep
        // theirs.
        val newHighlighted = s.highlightedNumbers.toMutableSet().apply { remove(number) }
        val newLabelItems = s.labelItems.toMutableList().apply { labelEntry?.let { remove(it) } }
        list[index] = s.copy(items = updated, total = newTotal, highlightedNumbers = newHighlighted,
            labelItems = newLabelItems, expandedMap = s.expandedMap - number)

        // Log to history if context provided
        if (context != null) {
            VoucherHistoryStore.addHistory(
                context, commissionId, index,
                "delete", number, originalAmount, null, 0,
                s.date, s.timeOfDay)
        }

        save()
    }

    /**
     * Uses the given context instead of AppState.appContext and clears every key in the
     * preferences file.
     */
    fun clearAll(context: Context) {
        submissions.clear()
        val p = context.getSharedPreferences("commission_vouchers", Context.MODE_PRIVATE)
        p.edit().clear().apply()
        // Marks the store loaded so ensureLoaded does not parse the preferences again; listeners
        // are notified directly since there is nothing left to save.
        loaded = true
        notifyDataChanged()
    }

    /**
     * Sums amounts per number in first-seen order, keeping zero and negative results, e.g.
     * [("2",4),("9",1),("2",-1)] gives [("2",3),("9",1)].
     */
    private fun mergeByNumber(items: List<Pair<String, Int>>): List<Pair<String, Int>> {
        val map = LinkedHashMap<String, Int>()
        for ((n, a) in items) {
            map[n] = (map[n] ?: 0) + a
        }
        return map.entries.map { it.key to it.value }
    }
}
