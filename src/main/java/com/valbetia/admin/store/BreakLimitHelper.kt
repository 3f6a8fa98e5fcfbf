/*
 * Checks requested number and amount pairs against a per-number break cap, then turns the outcome
 * into submission items and a message. checkBreakLimits first sets aside numbers found in
 * CloseNumberStore. If the commission has a positive breakLimit, it then fills each number up to
 * the cap, counting sales already in CommissionStore and pending entries. The other methods only
 * read the BreakCheckResult it returns.
 */
package com.valbetia.admin.store

import android.content.Context
import com.valbetia.admin.CommissionActivity

object BreakLimitHelper {

    fun checkBreakLimits(
        context: Context,
        commissionId: String,
        items: List<Pair<String, Int>>,
        date: String,
        salesTimeId: String,
        pendingDisplayEntries: List<Pair<String, Int>> = emptyList()
    ): BreakCheckResult {

        val closedNums = CloseNumberStore.getAll(context)

        val commission = CommissionActivity.staticCommissionList
            .firstOrNull { it.commissionId == commissionId }

        // A missing commission, or a breakLimit that is not numeric, gives 0, and 0 turns the cap
        // off below.
        val limit = commission?.breakLimit?.toLongOrNull() ?: 0L

        val closedNumbers = mutableListOf<Pair<String, Int>>()
        val afterClose = mutableListOf<Pair<String, Int>>()

        for ((number, amount) in items) {
            // Closed numbers are split off before the limit check, so they are still reported when
            // no cap applies.
            if (closedNums.containsKey(number)) {
                closedNumbers.add(Pair(number, amount))
            } else {
                afterClose.add(Pair(number, amount))
            }
        }

        if (limit <= 0L) {
            return BreakCheckResult(
                accepted = afterClose,
                adjusted = emptyList(),
                rejected = emptyList(),
                closedNumbers = closedNumbers
            )
        }

        val existingTotals = getExistingTotalsForCommission(commissionId, date, salesTimeId).toMutableMap()
        // Entries still pending on screen count as already used, so the cap covers them too.
        for ((num, amt) in pendingDisplayEntries) existingTotals[num] = (existingTotals[num] ?: 0) + amt

        val accepted = mutableListOf<Pair<String, Int>>()
        val adjusted = mutableListOf<Triple<String, Int, Int>>()
        val rejected = mutableListOf<Pair<String, Int>>()

        // Totals are updated item by item, so a repeated number sees what earlier items took. With
        // limit 1000 and 700 existing, a 500 is adjusted to 300, and a later 200 for the same
        // number is rejected.
        for ((number, amount) in afterClose) {
            val existing = existingTotals[number] ?: 0
            val remaining = (limit - existing).coerceAtLeast(0L).toInt()

            when {
                remaining <= 0 -> {
                    rejected.add(Pair(number, amount))
                }
                amount <= remaining -> {
                    accepted.add(Pair(number, amount))
                    existingTotals[number] = existing + amount
                }
                else -> {
                    adjusted.add(Triple(number, amount, remaining))
                    existingTotals[number] = existing + remaining
                }
            }
        }

        return BreakCheckResult(accepted = accepted, adjusted = adjusted, rejected = rejected, closedNumbers = closedNumbers)
    }

    /** 
     * ယခု Commission အတွက် ယခင်ရောင်းချပြီးသား amount RAW BREAK ကို number နဲ့ ရယူရန် 
     */
    private fun getExistingTotalsForCommission(
        commissionId: String,
        date: String,
        salesTimeId: String
    ): Map<String, Int> {
        return CommissionStore.getAggregatedNumbers(commissionId, date, salesTimeId).toMap()
    }

    fun buildRejectedMessage(result: BreakCheckResult): String {
        val sb = StringBuilder()
        // Lines follow the order closed, rejected, adjusted.
        result.closedNumbers.forEach { (number, amount) ->
            sb.appendLine("$number $amount မရ")
        }
        result.rejected.forEach { (number, amount) ->
            sb.appendLine("$number $amount မရ")
        }
        result.adjusted.forEach { (number, requested, allowed) ->
            val notAccepted = requested - allowed
            sb.appendLine("$number $notAccepted မရ")
        }
        return sb.toString().trim()
    }

    fun buildPopupMessage(result: BreakCheckResult): String {
        return buildRejectedMessage(result)
    }

    /**
     * Without user confirmation nothing is submitted. Otherwise, accepted amounts go in unchanged
     * and adjusted ones go in at their capped amount, while closed and rejected entries are left
     * out.
     */
    fun getItemsToSubmit(result: BreakCheckResult, userAccepted: Boolean): List<Pair<String, Int>> {
        if (!userAccepted) return emptyList()
        val items = mutableListOf<Pair<String, Int>>()
        items.addAll(result.accepted)
        result.adjusted.forEach { (number, _, adjustedAmount) -> items.add(Pair(number, adjustedAmount)) }
        return items
    }

    /**
     * True whenever any requested amount would not be submitted in full.
     */
    fun hasRejections(result: BreakCheckResult): Boolean {
        return result.rejected.isNotEmpty() ||
                result.adjusted.isNotEmpty() ||
                result.closedNumbers.isNotEmpty()
    }
}
