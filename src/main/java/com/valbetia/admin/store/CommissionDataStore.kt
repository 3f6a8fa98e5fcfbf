/*
 * Stores a list of Commission cards as one JSON array string under the key "list" in a
 * SharedPreferences file named by the constructor; CommissionDataStore is the instance that uses
 * "commission_cards". Nothing is cached, so load parses the stored string on every call and save
 * replaces the whole array. Both save and clearAll post a main-thread notification that increments
 * dataVersion and runs the registered listeners.
 */
package com.valbetia.admin.store

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import com.valbetia.admin.Commission
import com.valbetia.admin.ledger.AppState
import org.json.JSONArray
import org.json.JSONObject

/**
 * Commission Card Data Store - Keeps commission card data in SharedPreferences.
 */
object CommissionDataStore : CommissionListStore("commission_cards")

/**
 * A list of Commission cards kept as JSON under "list" in the named SharedPreferences.
 */
open class CommissionListStore(private val prefsName: String) {

    private val mainHandler = Handler(Looper.getMainLooper())
    val dataVersion = mutableStateOf(0)
    private val dataChangeListeners = mutableListOf<() -> Unit>()

    fun addDataChangeListener(listener: () -> Unit) { dataChangeListeners.add(listener) }
    fun removeDataChangeListener(listener: () -> Unit) { dataChangeListeners.remove(listener) }

    private fun notifyDataChanged() {
        mainHandler.post {
            dataVersion.value++
            dataChangeListeners.forEach { it() }
        }
    }

    fun startFirebaseSync(context: Context) { }
    fun stopFirebaseSync() { }
    fun forceSyncToFirebase() { }

    /**
     * Null until AppState.appContext is set; load then returns an empty list, and save and
     * clearAll return without notifying.
     */
    private fun prefs() = AppState.appContext?.getSharedPreferences(prefsName, Context.MODE_PRIVATE)

    fun load(): List<Commission> {
        val p = prefs() ?: return emptyList()
        val list = mutableListOf<Commission>()
        try {
            val s = p.getString("list", "[]") ?: "[]"
            val arr = JSONArray(s)
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                // The arguments are positional: id, name, hint, rate, break, multiplier, debt.
                // Missing optional keys fall back to empty strings, "80" for the multiplier and 0
                // for the debt.
                list.add(Commission(
                    o.getString("id"),
                    o.getString("name"),
                    o.optString("hint", ""),
                    o.optString("rate", ""),
                    o.optString("break", ""),
                    o.optString("multiplier", "80"),
                    o.optLong("debt", 0L)
                ))
            }
        } catch (_: Throwable) { return emptyList() }
        // Any malformed entry sends the catch block to an empty result, so a partial list is never
        // returned.
        return list
    }

    fun clearAll() {
        val p = prefs() ?: return
        p.edit().putString("list", "[]").apply()
        notifyDataChanged()
    }

    fun save(list: List<Commission>) {
        val p = prefs() ?: return
        try {
            val arr = JSONArray()
            list.forEach { c ->
                val o = JSONObject()
                // The keys mirror load: passwordHint is stored under "hint" and breakLimit under
                // "break".
                o.put("id", c.commissionId); o.put("name", c.name); o.put("hint", c.passwordHint)
                o.put("rate", c.commissionRate); o.put("break", c.breakLimit); o.put("multiplier", c.multiplierPercent)
                o.put("debt", c.debtAmount)
                arr.put(o)
            }
            p.edit().putString("list", arr.toString()).apply()
        } catch (_: Throwable) { }
        // Listeners are notified even when serialization threw.
        notifyDataChanged()
    }
}
