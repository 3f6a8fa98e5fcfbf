package com.valbetia.admin.store

import android.content.Context
import org.json.JSONArray

/**
 * The closed head digits (ထိပ်): a number whose first digit is closed takes no more sales. Kept
 * as a JSON array of digits.
 */
object TopCloseNumberStore {

    data class Entry(val number: String, val amount: Int)

    private fun closedHeads(context: Context): Set<String> {
        val s = context.getSharedPreferences("top_close_numbers", Context.MODE_PRIVATE).getString("digits", "[]") ?: "[]"
        return try {
            val arr = JSONArray(s)
            (0 until arr.length()).map { arr.getString(it) }.toSet()
        } catch (_: Throwable) { emptySet() }
    }

    /** Drops the entries whose first digit is closed and hands the rest to onResolved. */
    fun resolveEntries(context: Context, entries: List<Entry>, onResolved: (List<Entry>) -> Unit) {
        val closed = closedHeads(context)
        onResolved(entries.filter { it.number.take(1) !in closed })
    }
}
