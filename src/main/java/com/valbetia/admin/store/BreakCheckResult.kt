/*
 * Outcome of a break-limit check, with number and amount entries sorted into four lists.
 */
package com.valbetia.admin.store

data class BreakCheckResult(
    val accepted: List<Pair<String, Int>>,
    val adjusted: List<Triple<String, Int, Int>>,
    val rejected: List<Pair<String, Int>>,
    val closedNumbers: List<Pair<String, Int>> = emptyList()
)
