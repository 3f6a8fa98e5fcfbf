package com.valbetia.admin.store

import android.content.Context
import org.json.JSONArray

/**
 * The closed numbers: numbers that take no more sales. Kept as a JSON array of numbers.
 */
object CloseNumberStore {

    data class Entry(val number: String, val amount: Int)

    fun getAll(context: Context): Map<String, Boolean> {
        val s = context.getSharedPreferences("close_numbers", Context.MODE_PRIVATE).getString("numbers", "[]") ?: "[]"
        return try {
            val arr = JSONArray(s)
            (0 until arr.length()).associate { arr.getString(it) to true }
        } catch (_: Throwable) { emptyMap() }
    }

    /** Drops the entries of closed numbers and hands the rest, possibly none, to onResolved. */
    fun resolveEntries(context: Context, entries: List<Entry>, onResolved: (List<Entry>) -> Unit) {
        val closed = getAll(context)
        onResolved(entries.filter { !closed.containsKey(it.number) })
    }
}
