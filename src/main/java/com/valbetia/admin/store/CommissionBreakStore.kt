package com.valbetia.admin.store

import android.content.Context
import com.valbetia.admin.keypad.UiEntry

/**
 * The break check of a keyed ticket, handed on to BreakLimitHelper, the app's break rule.
 */
object CommissionBreakStore {

    /**
     * Checks the rows' numbers (a row without expansion counts as its label) against the
     * commission's break limit and closed numbers. Gives one "number amount မရ" line per number
     * past the limit; a ticket within the limit gives one empty line.
     */
    fun checkForBreaks(
        context: Context,
        commissionId: String,
        entries: List<UiEntry>,
        date: String,
        salesTimeId: String
    ): List<String> {
        val items = entries.flatMap { e -> e.expandedItems.ifEmpty { listOf(e.numLabel to e.amount) } }
        val result = BreakLimitHelper.checkBreakLimits(context, commissionId, items, date, salesTimeId)
        return BreakLimitHelper.buildRejectedMessage(result).lines()
    }
}
