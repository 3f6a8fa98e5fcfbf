/*
 * Immutable value bundling item lists, line texts, a total, and optional rawItems.
 */
package com.valbetia.admin.parser

data class ParseResult(
    val successfulItems: List<ParsedItem>,
    val invalidLines: List<String>,
    val successfulLines: List<String>,
    val total: Int,
    val rawItems: List<ParsedItem> = emptyList()
)
