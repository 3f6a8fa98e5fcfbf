/*
 * Keeps broker names and their submission records in memory, filling both lists once from two JSON
 * array strings in SharedPreferences and rewriting both strings whole after each change. Every
 * public accessor calls ensureLoaded first; if the app context is not yet set, nothing loads and a
 * later call tries again. Changes go through save, which writes to SharedPreferences and then
 * posts a main-thread notification that bumps dataVersion and runs the registered listeners.
 * Submitted items are merged by name before they are stored, and totals are summed across records
 * for a given date and time of day.
 */
package com.valbetia.admin.store

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import com.valbetia.admin.ledger.AppState
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

/**
 * Broker Store - Keeps broker names and their submission records in SharedPreferences.
 * Backed by CopyOnWriteArrayList so readers can iterate while entries are added.
 */
object BrokerStore {

    private const val TAG = "BrokerStore"

    private val brokers = CopyOnWriteArrayList<String>()
    /**
     * Set only once the preferences are reachable, so a parse failure is not retried until
     * forceReload clears it.
     */
    private var loaded = false

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Compose state that is incremented after every change, so composables reading it recompose.
     */
    val dataVersion = mutableStateOf(0)
    private val dataChangeListeners = mutableListOf<() -> Unit>()

    fun addDataChangeListener(listener: () -> Unit) { dataChangeListeners.add(listener) }
    fun removeDataChangeListener(listener: () -> Unit) { dataChangeListeners.remove(listener) }

    private fun notifyDataChanged() {
        // Posting to the main looper means the state write and the listeners run on the main
        // thread, whichever thread called save.
        mainHandler.post {
            dataVersion.value++
            dataChangeListeners.forEach { it() }
        }
    }

    fun startFirebaseSync(context: Context) { ensureLoaded() }
    fun stopFirebaseSync() { }
    fun forceSyncToFirebase() { }

    /**
     * Null until AppState.appContext is set; callers then skip both reading and writing.
     */
    private fun prefs() = AppState.appContext?.getSharedPreferences("broker_store", Context.MODE_PRIVATE)

    /**
     * The items are name-to-amount pairs; total is their sum; timestamp is the HH:mm:ss time at
     * which the record was added; the rate and multiplier strings are stored exactly as passed.
     */
    data class Record(
        val brokerName: String,
        val date: String,
        val timeOfDay: String,
        val items: List<Pair<String, Int>>,
        val total: Int,
        val timestamp: String = "",
        val commissionRate: String = "",
        val multiplierPercent: String = ""
    )

    private val records = CopyOnWriteArrayList<Record>()

    private fun ensureLoaded() {
        if (loaded) return
        val p = prefs() ?: return
        loaded = true
        try {
            val bStr = p.getString("brokers", "[]") ?: "[]"
            val bArr = JSONArray(bStr)
            for (i in 0 until bArr.length()) {
                brokers.add(bArr.getString(i))
            }
        } catch (_: Throwable) { }
        // A separate try block means a corrupt records string cannot drop the broker list; a bad
        // record keeps the entries parsed before it and drops the rest.
        try {
            val rStr = p.getString("records", "[]") ?: "[]"
            val rArr = JSONArray(rStr)
            for (i in 0 until rArr.length()) {
                val o = rArr.getJSONObject(i)
                val itemsArr = o.getJSONArray("items")
                val items = mutableListOf<Pair<String, Int>>()
                for (j in 0 until itemsArr.length()) {
                    val io = itemsArr.getJSONObject(j)
                    // Each item is stored compactly under the keys "n" for the name and "a" for
                    // the amount.
                    items.add(io.getString("n") to io.getInt("a"))
                }
                records.add(Record(
                    o.getString("brokerName"),
                    o.getString("date"),
                    o.getString("timeOfDay"),
                    items,
                    o.getInt("total"),
                    o.optString("timestamp", ""),
                    o.optString("commissionRate", ""),
                    o.optString("multiplierPercent", "")
                ))
            }
        } catch (_: Throwable) { }
    }

    private fun save() {
        saveLocal()
        notifyDataChanged()
    }

    /**
     * Serializes the full lists every time; apply writes to disk asynchronously.
     */
    private fun saveLocal() {
        val p = prefs() ?: return
        try {
            val bArr = JSONArray()
            brokers.forEach { bArr.put(it) }
            val rArr = JSONArray()
            records.forEach { r ->
                val ro = JSONObject()
                ro.put("brokerName", r.brokerName)
                ro.put("date", r.date)
                ro.put("timeOfDay", r.timeOfDay)
                val itemsArr = JSONArray()
                r.items.forEach { (n, a) ->
                    val io = JSONObject()
                    io.put("n", n); io.put("a", a)
                    itemsArr.put(io)
                }
                ro.put("items", itemsArr)
                ro.put("total", r.total)
                ro.put("timestamp", r.timestamp)
                ro.put("commissionRate", r.commissionRate)
                ro.put("multiplierPercent", r.multiplierPercent)
                rArr.put(ro)
            }
            // Both keys go through one editor, so they are committed together.
            p.edit().putString("brokers", bArr.toString()).putString("records", rArr.toString()).apply()
        } catch (_: Throwable) { }
    }

    fun getBrokers(): List<String> { ensureLoaded(); return brokers.toList() }

    fun addBroker(name: String) {
        ensureLoaded()
        // Names are trimmed, so " North " and "North" count as the same broker; empty and
        // duplicate names are ignored without saving.
        val n = name.trim()
        if (n.isNotEmpty() && !brokers.contains(n)) {
            brokers.add(n)
            save()
        }
    }

    fun addSubmission(brokerName: String, date: String, timeOfDay: String, items: List<Pair<String, Int>>, commissionRate: String = "", multiplierPercent: String = "") {
        ensureLoaded()
        // For example, [("12",5),("7",3),("12",2)] becomes [("12",7),("7",3)] with a total of 10.
        val merged = mergeByNumber(items)
        // Holds only the time of day in the device locale; the date comes from the caller's
        // argument.
        val ts = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
        records.add(Record(brokerName, date, timeOfDay, merged, merged.sumOf { it.second }, ts, commissionRate, multiplierPercent))
        save()
    }

    /**
     * Results keep insertion order, and the index used by getRecord and deleteRecord is a position
     * in this filtered list.
     */
    fun getBrokerRecords(brokerName: String): List<Record> { ensureLoaded(); return records.filter { it.brokerName == brokerName } }

    fun getRecord(brokerName: String, index: Int): Record? { ensureLoaded(); return getBrokerRecords(brokerName).getOrNull(index) }

    /**
     * Sums the amounts per item name across all brokers' records matching both keys; two matching
     * records with "12"→7 and "12"→4 give "12"→11.
     */
    fun getSubmittedTotals(timeOfDay: String, date: String): Map<String, Int> {
        ensureLoaded()
        val m = mutableMapOf<String, Int>()
        records.forEach { r ->
            if (r.timeOfDay == timeOfDay && r.date == date) {
                r.items.forEach { (n, a) -> m[n] = (m[n] ?: 0) + a }
            }
        }
        return m
    }

    fun deleteBroker(brokerName: String) {
        ensureLoaded()
        brokers.remove(brokerName)
        // The broker's records go with it.
        records.removeIf { it.brokerName == brokerName }
        save()
    }

    fun deleteRecord(brokerName: String, index: Int) {
        ensureLoaded()
        val list = getBrokerRecords(brokerName)
        // An index out of range returns without saving or notifying.
        val rec = list.getOrNull(index) ?: return
        // Record is a data class, so this removes the first record equal in value to rec.
        records.remove(rec)
        save()
    }

    /**
     * Rereads from preferences without posting a change notification.
     */
    fun forceReload() {
        brokers.clear()
        records.clear()
        loaded = false
        ensureLoaded()
    }

    fun clearAll() {
        brokers.clear()
        records.clear()
        // Marking the store as loaded stops ensureLoaded from reading the old data back before the
        // empty arrays are written.
        loaded = true
        saveLocal()
        notifyDataChanged()
    }

    private fun mergeByNumber(items: List<Pair<String, Int>>): List<Pair<String, Int>> {
        val g = mutableMapOf<String, Int>()
        items.forEach { (n, a) -> g[n] = (g[n] ?: 0) + a }
        // mutableMapOf keeps insertion order, so names stay in the order they first appear.
        return g.entries.map { it.key to it.value }
    }
}
