package com.valbetia.admin.keypad

import com.valbetia.admin.ledger.AppState
import com.valbetia.admin.store.SellerPrefs

private fun expandToEntries(
    numberInput: String,
    selectedKeyword: String?,
    amount: Int,
    reverseAmount: Int,
    isReverse: Boolean,
    useSlash: Boolean
): List<Pair<String, Int>> {
    val out = mutableListOf<Pair<String, Int>>()
    // Nothing is emitted unless at least one of the two amounts is positive.
    if (amount <= 0 && reverseAmount <= 0) return out

    if (selectedKeyword == null) {
        // Only input of exactly two characters is handled. Any other length returns an empty list.
        if (numberInput.length == 2) {
            val reverseEnabled = try {
                // This `return` exits the whole function, so a missing app context yields an empty
                // list. A read that throws only turns the split off.
                val context = AppState.appContext ?: return out
                SellerPrefs.isReverseEnabled(context)
            } catch (e: Throwable) {
                false
            }
            if (reverseAmount > 0) {
                val reversedInput = numberInput.reversed()
                // amtA falls back to reverseAmount when amount is not positive. Because this
                // branch needs reverseAmount > 0, amtB is always reverseAmount here. Example: "12"
                // with 100 and 60 and the split on gives 12→50 and 21→30.
                val amtA = if (amount > 0) amount else reverseAmount
                val amtB = if (useSlash || reverseAmount > 0) reverseAmount else amount
                if (reverseEnabled && reversedInput != numberInput) {
                    // Integer division drops the odd unit, so 101 becomes 50 on each side.
                    out += numberInput to (amtA / 2)
                    out += reversedInput to (amtB / 2)
                } else {
                    // For a palindrome such as "33", this adds the same number twice: once with
                    // amtA and once with amtB.
                    out += numberInput to amtA
                    out += reversedInput to amtB
                }
            } else if (isReverse && amount > 0) {
                val reversed = numberInput.reversed()
                // With the reverse-split setting on, the amount is halved across the
                // number and its reverse; palindromes (11, 22, …) keep the full amount.
                val halfReverse = reverseEnabled && reversed != numberInput
                if (halfReverse) {
                    out += numberInput to (amount / 2)
                    out += reversed to (amount / 2)
                } else {
                    out += numberInput to amount
                    // For a palindrome this adds the same number twice, each time with the full
                    // amount.
                    out += reversed to amount
                }
            } else if (amount > 0) {
                out += numberInput to amount
            }
        }
        return out
    }

    when (selectedKeyword) {
        "အပူးစုံ" -> (0..9).forEach {
            val n = "$it$it"
            out += n to amount
        }
        "ခွေ" -> {
            // The set drops repeated digits. "123" gives six pairs: 12, 13, 21, 23, 31, 32.
            val nums = numberInput.filter { it.isDigit() }.toSet()
            for (x in nums) {
                for (y in nums) {
                    if (x != y) {
                        val n = "$x$y"
                        out += n to amount
                    }
                }
            }
        }
        "ခွေပူး" -> {
            // With n distinct digits this gives n² entries, doubles included.
            val nums = numberInput.filter { it.isDigit() }.toSet()
            for (x in nums) {
                for (y in nums) {
                    val n = "$x$y"
                    out += n to amount
                }
            }
        }
        "မမ" -> {
            val odd = listOf('1', '3', '5', '7', '9')
            for (x in odd) for (y in odd) {
                val n = "$x$y"
                out += n to amount
            }
        }
        "စုံစုံ" -> {
            val even = listOf('0', '2', '4', '6', '8')
            for (x in even) for (y in even) {
                val n = "$x$y"
                out += n to amount
            }
        }
        "စုံမ" -> {
            val even = listOf('0', '2', '4', '6', '8')
            val odd = listOf('1', '3', '5', '7', '9')
            for (x in even) for (y in odd) {
                val n = "$x$y"
                out += n to amount
            }
        }

        "အပါ" -> {
            // The result is null only for empty input, and only the last character is used.
            val digit = numberInput.takeLast(1).firstOrNull() ?: return out
            if (!digit.isDigit()) return out
            val list = (0..9).map { "$it$digit" } + (0..9).map { "$digit$it" }
            // "dd" appears in both halves, so removing duplicates leaves 19 entries.
            list.distinct().forEach {
                out += it to amount
            }
        }
        "ထိပ်" -> {
            val d = numberInput.takeLast(1).firstOrNull() ?: return out
            if (!d.isDigit()) return out
            (0..9).forEach {
                val n = "$d$it"
                out += n to amount
            }
        }
        "ပါဝါ" -> {
            val list = listOf("05","16","27","38","49","50","61","72","83","94")
            list.forEach { out += it to amount }
        }
        "ကို" -> {
            val list = listOf("10","21","32","43","54","65","76","87","98","09")
            list.forEach { out += it to amount }
        }
        "နက္ခတ်" -> {
            val list = listOf("07","18","24","35","42","53","69","70","81","96")
            list.forEach { out += it to amount }
        }
        "ညီ" -> {
            val list = listOf("01","12","23","34","45","56","67","78","89","90")
            list.forEach { out += it to amount }
        }
        "ညီကို" -> {
            val list = listOf(
                "01","12","23","34","45","56","67","78","89","90",
                "10","21","32","43","54","65","76","87","98","09"
            )
            list.forEach { out += it to amount }
        }
        "နောက်" -> {
            val digit = numberInput.takeLast(1).firstOrNull() ?: return out
            if (!digit.isDigit()) return out
            (0..9).forEach {
                val n = "$it$digit"
                out += n to amount
            }
        }
        "ဘရိတ်" -> {
            // Every two-digit number whose digit sum ends in the last typed digit.
            val digits = numberInput.filter { it.isDigit() }
            val last = digits.lastOrNull() ?: return out
            if (!last.isDigit()) return out
            val target = last.digitToInt()
            // For last digit 5 this yields 05, 14, 23, …, 96, which is one number per leading
            // digit, ten in all.
            for (i in 0 until 100) {
                val n = i.toString().padStart(2, '0')
                if ((n[0].digitToInt() + n[1].digitToInt()) % 10 == target) {
                    out += n to amount
                }
            }
        }
        "မရှေ့နောက်" -> {
            val digit = numberInput.takeLast(1).firstOrNull() ?: return out
            if (!digit.isDigit()) return out
            // When the digit is itself odd, "dd" is added twice, once from each line.
            listOf('1', '3', '5', '7', '9').forEach { d ->
                out += "$d$digit" to amount
                out += "$digit$d" to amount
            }
        }
        "မရှေ့ကပ်" -> {
            val digit = numberInput.takeLast(1).firstOrNull() ?: return out
            if (!digit.isDigit()) return out
            listOf('1', '3', '5', '7', '9').forEach { d ->
                out += "$d$digit" to amount
            }
        }
        "မနောက်ကပ်" -> {
            val digit = numberInput.takeLast(1).firstOrNull() ?: return out
            if (!digit.isDigit()) return out
            listOf('1', '3', '5', '7', '9').forEach { d ->
                out += "$digit$d" to amount
            }
        }
        "စုံရှေ့နုတ်" -> {
            val digit = numberInput.takeLast(1).firstOrNull() ?: return out
            if (!digit.isDigit()) return out
            // When the digit is itself even, "dd" is added twice.
            listOf('0', '2', '4', '6', '8').forEach { d ->
                out += "$d$digit" to amount
                out += "$digit$d" to amount
            }
        }
        "စုံရှေ့နောက်" -> {
            val digit = numberInput.takeLast(1).firstOrNull() ?: return out
            if (!digit.isDigit()) return out
            listOf('0', '2', '4', '6', '8').forEach { d ->
                out += "$d$digit" to amount
                out += "$digit$d" to amount
            }
        }
        "စုံရှေ့ကပ်" -> {
            val digit = numberInput.takeLast(1).firstOrNull() ?: return out
            if (!digit.isDigit()) return out
            listOf('0', '2', '4', '6', '8').forEach { d ->
                out += "$d$digit" to amount
            }
        }
        "စုံနောက်ကပ်" -> {
            val digit = numberInput.takeLast(1).firstOrNull() ?: return out
            if (!digit.isDigit()) return out
            listOf('0', '2', '4', '6', '8').forEach { d ->
                out += "$digit$d" to amount
            }
        }
        "စုံပူး" -> {
            val even = listOf('0', '2', '4', '6', '8')
            even.forEach { d ->
                val n = "$d$d"
                out += n to amount
            }
        }
        "မပူး" -> {
            val odd = listOf('1', '3', '5', '7', '9')
            odd.forEach { d ->
                val n = "$d$d"
                out += n to amount
            }
        }
        "မစုံ" -> {
            val odd = listOf('1', '3', '5', '7', '9')
            val even = listOf('0', '2', '4', '6', '8')
            for (x in odd) for (y in even) {
                val n = "$x$y"
                out += n to amount
            }
        }
        "အကပ်" -> {
            // Input "left/right": each left digit paired with each right digit, both ways.
            val parts = numberInput.split('/')
            // Input without exactly one '/' produces no entries.
            if (parts.size == 2) {
                val left = parts[0].filter { it.isDigit() }.toSet()
                val right = parts[1].filter { it.isDigit() }.toSet()
                if (left.isNotEmpty() && right.isNotEmpty()) {
                    for (x in left) for (y in right) {
                        // Equal digits give one entry rather than the same number twice. Sides
                        // that share digits can still repeat a number, for example "12/12" gives
                        // 12 and 21 twice each.
                        if (x != y) {
                            out += "$x$y" to amount
                            out += "$y$x" to amount
                        } else {
                            out += "$x$y" to amount
                        }
                    }
                }
            }
        }
        else -> {
            // An unrecognised keyword falls back to a single plain entry and ignores the reverse
            // settings.
            if (numberInput.length == 2 && amount > 0) {
                out += numberInput to amount
            }
        }
    }

    return out
}
