/*
 * Keeps the voucher change history as one JSON array in SharedPreferences. Each call reads the
 * whole list, appends one record stamped with the current time in milliseconds, and writes the
 * list back.
 */
package com.valbetia.admin.store

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * The change history of vouchers: one record per added, edited or deleted number.
 */
object VoucherHistoryStore {

    fun addHistory(
        context: Context,
        commissionId: String,
        submissionIndex: Int,
        action: String,
        oldNumber: String?,
        oldAmount: Int,
        newNumber: String?,
        newAmount: Int,
        date: String,
        timeOfDay: String
    ) {
        val p = context.getSharedPreferences("voucher_history", Context.MODE_PRIVATE)
        // If the stored list cannot be parsed, a fresh array is used, so it is replaced by one
        // holding only this record.
        val arr = try { JSONArray(p.getString("list", "[]") ?: "[]") } catch (_: Throwable) { JSONArray() }
        arr.put(JSONObject().apply {
            put("commissionId", commissionId); put("index", submissionIndex); put("action", action)
            // A null number is stored as an empty string, so each record always has both number
            // keys.
            put("oldNumber", oldNumber ?: ""); put("oldAmount", oldAmount)
            put("newNumber", newNumber ?: ""); put("newAmount", newAmount)
            put("date", date); put("timeOfDay", timeOfDay); put("time", System.currentTimeMillis())
        })
        p.edit().putString("list", arr.toString()).apply()
    }
}
