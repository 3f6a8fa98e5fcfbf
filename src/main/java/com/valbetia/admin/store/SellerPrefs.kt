package com.valbetia.admin.store

import android.content.Context
import java.time.LocalDate

/**
 * The seller's chosen working date and sales time, and whether a reverse amount is halved.
 */
object SellerPrefs {

    private fun prefs(context: Context) = context.getSharedPreferences("seller_prefs", Context.MODE_PRIVATE)

    /** ISO yyyy-MM-dd; today unless a date is stored. */
    fun getSelectedDate(context: Context): String =
        prefs(context).getString("selected_date", null) ?: LocalDate.now().toString()

    fun getCurrentSalesTimeId(context: Context): String =
        prefs(context).getString("sales_time_id", null) ?: SalesTimeStore.getSalesTimes(context).first().id

    fun isReverseEnabled(context: Context): Boolean = prefs(context).getBoolean("reverse_enabled", false)
}
