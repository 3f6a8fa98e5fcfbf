package com.valbetia.admin.store

import android.content.Context

/**
 * The winning number of each date and sales time.
 */
object WinningNumberStore {

    fun getWinningNumber(context: Context, date: String, timeOfDay: String): String =
        context.getSharedPreferences("winning_numbers", Context.MODE_PRIVATE).getString("$date|$timeOfDay", "") ?: ""
}
