package com.valbetia.admin.store

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** One ticket saved from the keypad: its rows as UiEntry JSON and their total. */
data class TicketEntry(
    val commissionId: String,
    val date: String,
    val salesTimeId: String,
    val salesTimeName: String,
    val entriesJson: String,
    val total: Int
)

/**
 * The tickets the keypad saves in its normal mode, kept as a JSON array in the order they were
 * saved.
 */
object TicketStore {

    private fun prefs(context: Context) = context.getSharedPreferences("tickets", Context.MODE_PRIVATE)

    private fun load(context: Context): List<TicketEntry> = try {
        val arr = JSONArray(prefs(context).getString("list", "[]") ?: "[]")
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            TicketEntry(
                o.getString("commissionId"), o.getString("date"), o.getString("salesTimeId"),
                o.getString("salesTimeName"), o.getString("entriesJson"), o.getInt("total")
            )
        }
    } catch (_: Throwable) { emptyList() }

    /** Appends one ticket. */
    fun addEntry(context: Context, entry: TicketEntry) {
        val arr = JSONArray()
        (load(context) + entry).forEach { t ->
            arr.put(JSONObject().apply {
                put("commissionId", t.commissionId); put("date", t.date); put("salesTimeId", t.salesTimeId)
                put("salesTimeName", t.salesTimeName); put("entriesJson", t.entriesJson); put("total", t.total)
            })
        }
        prefs(context).edit().putString("list", arr.toString()).apply()
    }

    /** The tickets of one commission, date and sales time, oldest first. */
    fun getEntriesFor(context: Context, commissionId: String, date: String, salesTimeId: String): List<TicketEntry> =
        load(context).filter { it.commissionId == commissionId && it.date == date && it.salesTimeId == salesTimeId }
}
