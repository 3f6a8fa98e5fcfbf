/*
 * Immutable value holding a label, an Int total and string-to-amount pairs.
 */
package com.valbetia.admin.parser

data class GroupedEntry(val label: String, val totalAmount: Int, val expandedItems: List<Pair<String, Int>>)
