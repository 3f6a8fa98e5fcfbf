/*
 * Immutable value for one item; groupId defaults to 0 when omitted.
 */
package com.valbetia.admin.parser

data class ParsedItem(val number: String, val amount: Int, val originalText: String, val groupId: Long = 0L)
