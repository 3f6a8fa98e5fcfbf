package com.valbetia.admin.store

import android.content.Context
import org.json.JSONArray

/**
 * The sales times (draws) of a day, kept in SharedPreferences as a JSON array. Without stored
 * ones, the morning and evening draws.
 */
object SalesTimeStore {

    data class SalesTime(val id: String, val name: String)

    private val defaults = listOf(SalesTime("morning", "မနက်"), SalesTime("evening", "ညနေ"))

    fun getSalesTimes(context: Context): List<SalesTime> {
        val s = context.getSharedPreferences("sales_times", Context.MODE_PRIVATE).getString("list", null)
            ?: return defaults
        return try {
            val arr = JSONArray(s)
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                SalesTime(o.getString("id"), o.getString("name"))
            }.ifEmpty { defaults }
        } catch (_: Throwable) { defaults }
    }
}
