package com.valbetia.admin.keypad

/**
 * The keypad field that digit keys type into: the number, or the amount.
 */
enum class ActiveField { Number, Amount }
