package com.valbetia.admin.keypad

// UI-friendly entry object
data class UiEntry(val numLabel: String, val amount: Int, val id: Long, val expandedItems: List<Pair<String, Int>> = emptyList())
