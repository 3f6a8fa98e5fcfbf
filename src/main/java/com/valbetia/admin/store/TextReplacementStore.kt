package com.valbetia.admin.store

import android.content.Context
import com.valbetia.admin.ledger.AppState
import org.json.JSONArray

/**
 * The user's find/replace rules for pasted text, kept as a JSON array of {find, replace}.
 */
object TextReplacementStore {

    /** Applies the stored rules in their stored order; blank finds are skipped. */
    fun applyRules(text: String): String {
        val p = AppState.appContext?.getSharedPreferences("text_replacements", Context.MODE_PRIVATE) ?: return text
        var result = text
        try {
            val arr = JSONArray(p.getString("rules", "[]") ?: "[]")
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                val find = o.optString("find", "")
                if (find.isNotEmpty()) result = result.replace(find, o.optString("replace", ""))
            }
        } catch (_: Throwable) { }
        return result
    }
}
