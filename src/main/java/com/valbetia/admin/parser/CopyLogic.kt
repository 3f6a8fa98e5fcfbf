/*
 * Turns pasted text of two-digit numbers and amounts into ParsedItem entries and a ParseResult.
 * parse first rewrites the text: it applies the stored replacement rules, converts Myanmar digits,
 * splits single-line Latin input and fills runs of bare numbers. It then walks the lines once,
 * trying keyword rules, fixed number groups, a set-digit state machine and straight/reverse rules
 * in a fixed order, and the first rule that sets handled wins the line. Standalone numbers and
 * digit strings are carried across lines in pendingNumbers and pendingSetDigits until a later line
 * supplies the amount. The raw items are merged per number and sorted by amount, and
 * groupByOriginalLine regroups the unmerged list by line group id for display.
 */
package com.valbetia.admin.parser

import com.valbetia.admin.ledger.AppState
import com.valbetia.admin.store.SellerPrefs
import com.valbetia.admin.store.TextReplacementStore

object CopyLogic {
    /**
     * Single-character strings "0" to "9", used as the free partner digit by the front and back
     * digit rules.
     */
    private val ALL_DIGITS = (0..9).map { it.toString() }
    private val EVEN_DIGITS = listOf("0", "2", "4", "6", "8")
    private val ODD_DIGITS = listOf("1", "3", "5", "7", "9")
    
    /**
     * Each of these four lists holds ten two-digit strings and is used unchanged by the fixed
     * group rules.
     */
    private val POWER_NUMBERS = listOf("05", "16", "27", "38", "49", "50", "61", "72", "83", "94")
    private val NAKHAT_NUMBERS = listOf("07", "18", "24", "35", "42", "53", "69", "70", "81", "96")
    private val NYI_NUMBERS = listOf("01", "12", "23", "34", "45", "56", "67", "78", "89", "90")
    private val KO_NUMBERS = listOf("10", "21", "32", "43", "54", "65", "76", "87", "98", "09")
    /**
     * Twenty entries; the fixed rule passes them through toSet, so each number is counted once per
     * line.
     */
    private val NYI_KO_NUMBERS = NYI_NUMBERS + KO_NUMBERS
    
    /**
     * Ten doubles, "00" to "99".
     */
    private val DOUBLES_NUMBERS: List<String> = ALL_DIGITS.map { it + it }
    /**
     * Five by five digits gives 25 numbers; buildSet keeps insertion order, so the list starts
     * "00", "02", "04".
     */
    private val SON_SON_NUMBERS: List<String> = buildSet {
        for (a in EVEN_DIGITS) for (b in EVEN_DIGITS) add(a + b)
    }.toList()
    private val MA_MA_NUMBERS: List<String> = buildSet {
        for (a in ODD_DIGITS) for (b in ODD_DIGITS) add(a + b)
    }.toList()
    private val SON_MA_NUMBERS: List<String> = buildSet {
        for (a in EVEN_DIGITS) for (b in ODD_DIGITS) add(a + b)
    }.toList()
    private val MA_SON_NUMBERS: List<String> = buildSet {
        for (a in ODD_DIGITS) for (b in EVEN_DIGITS) add(a + b)
    }.toList()
    /**
     * Only the five even doubles: 00, 22, 44, 66, 88.
     */
    private val SON_PUU_NUMBERS: List<String> = EVEN_DIGITS.map { it + it }

    /**
     * Its pattern text is spliced into several larger regexes inside non-capturing groups, so it
     * must stay a plain alternation with no anchors or capturing groups.
     */
    private val REVERSE_MARKERS = Regex("[Rr®]|\\(r\\)|အာ|@")

    // ========================================================================
    // HELPER FUNCTIONS
    // ========================================================================

    private fun convertBurmeseToArabic(text: String): String {
        // Each Myanmar digit maps to the ASCII digit at the same index, so the Myanmar zero sits
        // last to line up with "0"; for example "၁၂=၁၀၀" becomes "12=100".
        val burmese = "၁၂၃၄၅၆၇၈၉၀"
        val arabic = "1234567890"
        var result = text
        for (i in burmese.indices) {
            result = result.replace(burmese[i], arabic[i])
        }
        return result
    }
    
    /**
     * groupBy keeps first-seen order, and sortedByDescending is stable, so numbers with equal
     * totals stay in parse order. Each merged item keeps the first item's originalText. Example:
     * 12=100 and 12=50 become one 12 of 150.
     */
    private fun aggregateAndSort(items: List<ParsedItem>): List<ParsedItem> {
        // Aggregate items by number to merge duplicates
        return items
            .groupBy { it.number }
            .map { (number, group) ->
                ParsedItem(number, group.sumOf { it.amount }, group.first().originalText)
            }
            .sortedByDescending { it.amount }
    }

    // Simple string padding helper
    private fun pad2(n: String): String {
        // "5" becomes "05"; strings of two or more characters come back unchanged.
        return n.padStart(2, '0')
    }

    /**
     * Separators and letters are dropped and repeats collapse, so "1.2.2" gives {1, 2} in order of
     * first appearance.
     */
    private fun distinctDigits(s: String): Set<Char> {
        return s.filter { it.isDigit() }.toSet()
    }

    // Turns "@" into "=" on lines that carry both numbers and an amount
    private fun fallbackNormalize(input: String): String {
        return input.lines().joinToString("\n") { ln ->
            val line = ln.trim()
            if (line.contains('@')) {
                // Needs two two-digit groups joined only by separators, so "12.34@100" becomes
                // "12.34=100", while "12@100" stays as it is.
                val hasNums = Regex("\\d{2}(?:[.,\\s]|ဒဲ့)*\\d{2}").containsMatchIn(line)
                val hasAmt = Regex("\\d+").containsMatchIn(line)
                if (hasNums && hasAmt) line.replace('@', '=') else line
            } else {
                line
            }
        }
    }

    // Bare two-digit lines between two "NN=amount" lines take the amount of the first one
    private fun fillBareNumberRanges(text: String): String {
        val lines = text.lines().toMutableList()
        // Start and end lines of a run: two digits, one separator (=, - or r/R) and a digits-only
        // amount.
        val amtPattern = Regex("^(\\d{2})\\s*([=\\-]|[rR])\\s*(\\d+)$")
        val numbersWithAmount = mutableSetOf<String>()
        // First pass: numbers that already carry an amount of three or more digits on their own
        // line, such as "45=100" or "45 r 100", are never filled, so they do not gain a second
        // amount here.
        for (ln in lines) {
            val t = ln.trim()
            val m = Regex("^(\\d{2})\\s*[=\\-rR\\s].*\\d{3,}").find(t)
            if (m != null) {
                numbersWithAmount.add(m.groupValues[1])
            }
        }
        for (i in lines.indices) {
            val trimmed = lines[i].trim()
            val startMatch = amtPattern.matchEntire(trimmed) ?: continue
            val sep = startMatch.groupValues[2]
            val amt = startMatch.groupValues[3]
            val bareIndices = mutableListOf<Int>()
            var j = i + 1
            while (j < lines.size) {
                val next = lines[j].trim()
                // Blank and skippable lines inside a run do not end it.
                if (next.isEmpty() || shouldSkipLine(next)) {
                    j++
                    continue
                }
                // Any line that is not exactly two digits ends the run, and j is left pointing at
                // it.
                if (!Regex("^\\d{2}$").matches(next)) break
                if (next !in numbersWithAmount) {
                    bareIndices.add(j)
                }
                j++
            }
            // The run is filled only when the line that ended it also matches amtPattern. A run
            // that ends at the end of the text or at another kind of line stays bare. Example:
            // "12=100", "34", "56", "78=200" gives "34=100" and "56=100", and 78 keeps its own
            // 200.
            if (bareIndices.isNotEmpty() && j < lines.size) {
                val endTrimmed = lines[j].trim()
                val endMatch = amtPattern.matchEntire(endTrimmed)
                if (endMatch != null) {
                    for (bi in bareIndices) {
                        val bareNum = lines[bi].trim()
                        // The start line's separator is reused as captured, so after "12r100" a
                        // bare "34" becomes "34r100" and is later read as a reverse entry.
                        lines[bi] = bareNum + sep + amt
                    }
                }
            }
        }
        return lines.joinToString("\n")
    }

    private fun shouldSkipLine(line: String): Boolean {
        val trimmed = line.trim()
        if (trimmed.isEmpty()) return true
        // Divider lines made only of -, =, ~, _ or *.
        if (Regex("^[-=~_*]+$").matches(trimmed)) return true
        // A number followed by two or more asterisks, such as "500**".
        if (Regex("^\\d+\\*{2,}$").matches(trimmed)) return true
        if (Regex("^[Tt]otal\\s*[=:\\-]?\\s*\\d*$", RegexOption.IGNORE_CASE).matches(trimmed)) return true
        // "T" followed by whitespace and a number, such as "T - 500"; "T500" with no space is not
        // skipped here.
        if (Regex("^[Tt]\\s*[-=]?\\s+\\d+$").matches(trimmed)) return true
        val skipKeywords = listOf(
            "မနက်", "ညနေ", "ရက်စွဲ", "အချိန်", "စုစုပေါင်း", "ပေါင်း",
            "Total", "TOTAL", "total", "ညစာ", "နံနက်", "နေ့လည်"
        )
        for (keyword in skipKeywords) {
            // A keyword line is skipped unless it starts with two digits and has more digits
            // later, so an entry line that also holds a keyword still parses.
            if (trimmed.contains(keyword) && !Regex("^\\d{2}.*\\d+.*$").matches(trimmed)) {
                return true
            }
        }
        if (trimmed == "---") return true
        return false
    }
    
    /**
     * isSingleLineCheck only stops successfulLines from being filled; items and invalidLines are
     * produced as usual.
     */
    fun parse(text: String, isSingleLineCheck: Boolean = false): ParseResult {
        // 1. Replacement using store, then Myanmar digits to Arabic
        var processed = TextReplacementStore.applyRules(text)
        processed = convertBurmeseToArabic(processed).trim()

        // 2. A single Latin line with several amounts is split into one entry per amount
        val hasMyanmarChars = processed.any { it in '\u1000' until '\u10A0' }
        // The split applies only to text with no Myanmar characters, no newline and at least one
        // run of three or more digits.
        if (!hasMyanmarChars && !processed.contains('\n') && Regex("\\d{3,}").containsMatchIn(processed)) {
            // A split token is placed after each amount of three or more digits, together with any
            // following reverse marker or "/" and its digits. The pieces are then trimmed of dots,
            // dashes, equals signs and spaces. Example: "12=100r50 34=200" becomes the two lines
            // "12=100r50" and "34=200".
            processed = processed
                .replace(Regex("[\n\r]+"), " ")
                .replace(Regex("(\\d{3,}(?:(?:" + REVERSE_MARKERS.pattern + "|/)\\d+)?)")) { "${it.value}@@@" }
                .split("@@@")
                .map { it.trim().trim('.', '-', '=', ' ') }
                .filter { it.isNotEmpty() }
                .joinToString("\n")
        }
        // Runs after the split, so the lines it created can also form runs of bare numbers.
        processed = fillBareNumberRanges(processed)

        // Items in parse order; they are aggregated only at the end.
        val successfulItems = mutableListOf<ParsedItem>()
        val invalidLines = mutableListOf<String>()
        val successfulLines = mutableListOf<String>()
        // Two-digit lines waiting for a line that supplies their amount.
        val pendingNumbers = mutableListOf<String>()
        // A line of three or more digits waiting for a trigger line.
        var pendingSetDigits: String? = null
        // Raised once per non-skipped line, so all items from one line share an id;
        // groupByOriginalLine depends on this.
        var lineGroupId = 0L

        for (rawLine in processed.lines()) {
            val line = rawLine.trim()

            // Skipped lines take no group id and appear in neither result list.
            if (line.isEmpty() || shouldSkipLine(line)) continue

            lineGroupId++
            var handled = false

            // Helper to add items; amounts below 1 leave the line unhandled
            fun addGenerated(gen: Set<String>, amt: Int) {
                // An amount below 1 leaves handled false, so later rules and finally invalidLines
                // can take the line. Every generated item uses the whole line as its originalText.
                if (amt >= 1) {
                    for (num in gen) {
                        successfulItems.add(ParsedItem(pad2(num), amt, line, lineGroupId))
                    }
                    handled = true
                }
            }

            // Digits + "ခွေပူး": every pair of the digits, doubles included
            var m = Regex(
                "^([\\d.,/*\\s-]+)\\s*[\\-=.\\s]?\\s*(?:ခွေပူး|ခပူး)\\s*[\\-=.\\s]?\\s*(\\d+)$",
                RegexOption.IGNORE_CASE
            ).matchEntire(line)
            if (m != null) {
                // Example "123 ခွေပူး 100": digits {1, 2, 3} give nine numbers, 11 to 33, each at
                // 100.
                val digits = distinctDigits(m.groupValues[1])
                val amt = m.groupValues[2].toInt()
                val gen = buildSet {
                    for (a in digits) for (b in digits) add("$a$b")
                }
                addGenerated(gen, amt)
            }

            // Digits + "ခွေ": every pair of different digits
            if (!handled) {
                m = Regex(
                    "^([\\d.,/*\\s-]+)\\s*[\\-=.\\s]?\\s*(?:ခွေ)\\s*[\\-=.\\s]?\\s*(\\d+)$",
                    RegexOption.IGNORE_CASE
                ).matchEntire(line)
                if (m != null) {
                    // Example "123 ခွေ 100" gives six numbers: 12, 13, 21, 23, 31 and 32.
                    val digits = distinctDigits(m.groupValues[1])
                    val amt = m.groupValues[2].toInt()
                    val gen = buildSet {
                        for (a in digits) for (b in digits) if (a != b) add("$a$b")
                    }
                    addGenerated(gen, amt)
                }
            }

            // Left digits "ကပ်" right digits: both orders of every left/right pair
            if (!handled) {
                m = Regex(
                    "^([\\d.,/*\\s\\-_]+)[.,/*\\s\\-_=]*(?:အကပ်|ကပ်)[.,/*\\s\\-_=]*([\\d.,/*\\s\\-_]+)[.,/*\\s\\-_=]*(\\d+)$",
                    RegexOption.IGNORE_CASE
                ).matchEntire(line)
                if (m != null) {
                    // Example "12 ကပ် 34 100": left {1, 2} and right {3, 4} give 13, 31, 14, 41,
                    // 23, 32, 24 and 42. The greedy right group leaves only the last digits as the
                    // amount, so the right digits need a separator before the amount.
                    val left = distinctDigits(m.groupValues[1])
                    val right = distinctDigits(m.groupValues[2])
                    val amt = m.groupValues[3].toInt()
                    val gen = buildSet {
                        for (a in left) {
                            for (b in right) {
                                if (a != b) {
                                    add("$a$b")
                                    add("$b$a")
                                } else {
                                    add("$a$b")
                                }
                            }
                        }
                    }
                    addGenerated(gen, amt)
                }
            }

            // Front digit (ထိပ် / ရှေ့ / T)
            if (!handled) {
                m = Regex(
                    "^([\\d.,/*\\s\\-_]+)[.,/*\\s\\-_=]*(?:ထိပ်|ရှေ့|အရှေ့|T)[.,/*\\s\\-_=]*(\\d+)$",
                    RegexOption.IGNORE_CASE
                ).matchEntire(line)
                if (m != null) {
                    // The left group needs at least one digit or separator, so "5 T 100" gives 50
                    // to 59, and two target digits give twenty numbers. IGNORE_CASE lets "t" match
                    // as well.
                    val targets = distinctDigits(m.groupValues[1])
                    val amt = m.groupValues[2].toInt()
                    val gen = buildSet {
                        for (t in targets) for (d in ALL_DIGITS) add("$t$d")
                    }
                    addGenerated(gen, amt)
                }
            }

            // Back digit (နောက် / ပိတ်)
            if (!handled) {
                m = Regex(
                    "^([\\d.,/*\\s\\-_]+)[.,/*\\s\\-_=]*(?:နောက်|ပိတ်)[.,/*\\s\\-_=]*(\\d+)$",
                    RegexOption.IGNORE_CASE
                ).matchEntire(line)
                if (m != null) {
                    // Example "5 နောက် 100" gives 05, 15 and so on up to 95.
                    val targets = distinctDigits(m.groupValues[1])
                    val amt = m.groupValues[2].toInt()
                    val gen = buildSet {
                        for (t in targets) for (d in ALL_DIGITS) add(d + t)
                    }
                    addGenerated(gen, amt)
                }
            }

            // Breaks: numbers whose digit sum ends in the given digit
            if (!handled) {
                m = Regex(
                    "^([\\d.,/*\\s\\-_]+)[.,/*\\s\\-_=]*(?:ဘရိတ်|B|BK)[.,/*\\s\\-_=]*(\\d+)$",
                    RegexOption.IGNORE_CASE
                ).matchEntire(line)
                if (m != null) {
                    // Each break digit gives exactly ten numbers, one for each first digit.
                    // Example: break 3 gives 03, 12, 21 and 30 (sum 3) plus 49, 58, 67, 76, 85 and
                    // 94 (sum 13).
                    val breaks = distinctDigits(m.groupValues[1]).map { it.digitToInt() }
                    val amt = m.groupValues[2].toInt()
                    val gen = buildSet {
                        for (b in breaks) {
                            for (i in 0 until 100) {
                                val nStr = i.toString().padStart(2, '0')
                                val sum = nStr[0].digitToInt() + nStr[1].digitToInt()
                                if (sum % 10 == b) {
                                    add(nStr)
                                }
                            }
                        }
                    }
                    addGenerated(gen, amt)
                }
            }

            // Contains digit (အပါ / ပါ / P)
            if (!handled) {
                // Leading digits are required here, so "5 P 100" is handled by this rule, while "P
                // 100" alone reaches the fixed group rule below.
                m = Regex(
                    "^([\\d.,/*\\s\\-_]+)[.,/*\\s\\-_=]*(?:အပါ|ပါ|P)[.,/*\\s\\-_=]*(\\d+)$",
                    RegexOption.IGNORE_CASE
                ).matchEntire(line)
                if (m != null) {
                    val targets = distinctDigits(m.groupValues[1])
                    val amt = m.groupValues[2].toInt()
                    val gen = buildSet {
                        for (t in targets) {
                            // Example: target 5 gives nineteen numbers, 05 to 95 and 50 to 59, with
                            // 55 counted once. A number holding two targets is counted once too.
                            for (i in 0 until 100) {
                                val nStr = i.toString().padStart(2, '0')
                                if (nStr.contains(t)) {
                                    add(nStr)
                                }
                            }
                        }
                    }
                    addGenerated(gen, amt)
                }
            }

            // Odd/even digit attached in front and/or behind
            if (!handled) {
                m = Regex(
                    "^([\\d.,/*\\s\\-_]+)[.,/*\\s\\-_=]*(စုံရှေ့ကပ်|စုံနောက်ကပ်|စုံရှေ့နောက်|မရှေ့ကပ်|မနောက်ကပ်|မရှေ့နောက်|ရှေ့နောက်)[.,/*\\s\\-_=]*(\\d+)$",
                    RegexOption.IGNORE_CASE
                ).matchEntire(line)
                if (m != null) {
                    val keyword = m.groupValues[2]
                    val targets = distinctDigits(m.groupValues[1])
                    val amt = m.groupValues[3].toInt()
                    val gen = buildSet {
                        // attachFront puts the set digit before the target, and attachBack puts it
                        // after.
                        fun attachFront(aset: List<String>) {
                            for (t in targets) for (a in aset) add(a + t)
                        }

                        fun attachBack(aset: List<String>) {
                            for (t in targets) for (a in aset) add("$t$a")
                        }

                        when (keyword) {
                            "မရှေ့နောက်" -> {
                                // Example "5 မရှေ့နောက် 100": the front side gives 15, 35, 55, 75
                                // and 95, the back side adds 51, 53, 57 and 59, and 55 is kept
                                // once, for nine numbers.
                                attachFront(ODD_DIGITS)
                                attachBack(ODD_DIGITS)
                            }
                            "မရှေ့ကပ်" -> attachFront(ODD_DIGITS)
                            "မနောက်ကပ်" -> attachBack(ODD_DIGITS)
                            "ရှေ့နောက်" -> {
                                attachFront(ODD_DIGITS)
                                attachBack(ODD_DIGITS)
                            }
                            "စုံရှေ့နောက်" -> {
                                attachFront(EVEN_DIGITS)
                                attachBack(EVEN_DIGITS)
                            }
                            "စုံနောက်ကပ်" -> attachBack(EVEN_DIGITS)
                            "စုံရှေ့ကပ်" -> attachFront(EVEN_DIGITS)
                        }
                    }
                    addGenerated(gen, amt)
                }
            }

            // Fixed number groups (N=100)
            if (!handled) {
                // Each pattern is a keyword, an optional separator and an amount, with nothing
                // before the keyword. The list is built again for each line that reaches this
                // rule.
                val fixed = listOf(
                    Pair(Regex("^(?:နက္ခတ်|နက်ခတ်|နတ်ခက်|N)\\s*[\\-=.\\s]?\\s*(\\d+)$", RegexOption.IGNORE_CASE), NAKHAT_NUMBERS),
                    Pair(Regex("^(?:ညီကို|ကိုညီ)\\s*[\\-=.\\s]?\\s*(\\d+)$", RegexOption.IGNORE_CASE), NYI_KO_NUMBERS),
                    Pair(Regex("^(?:ညီ)\\s*[\\-=.\\s]?\\s*(\\d+)$", RegexOption.IGNORE_CASE), NYI_NUMBERS),
                    Pair(Regex("^(?:ကို)\\s*[\\-=.\\s]?\\s*(\\d+)$", RegexOption.IGNORE_CASE), KO_NUMBERS),
                    Pair(Regex("^(?:ပါဝါ|Power|P)\\s*[\\-=.\\s]?\\s*(\\d+)$", RegexOption.IGNORE_CASE), POWER_NUMBERS),
                    Pair(Regex("^(?:အပူးစုံ|အပူး|ပူစုံ|ပူး|ပူးစုံ)\\s*[\\-=.\\s]?\\s*(\\d+)$", RegexOption.IGNORE_CASE), DOUBLES_NUMBERS),
                    Pair(Regex("^(?:စုံစုံ)\\s*[\\-=.\\s]?\\s*(\\d+)$", RegexOption.IGNORE_CASE), SON_SON_NUMBERS),
                    Pair(Regex("^(?:မမ)\\s*[\\-=.\\s]?\\s*(\\d+)$", RegexOption.IGNORE_CASE), MA_MA_NUMBERS),
                    Pair(Regex("^(?:စုံမ)\\s*[\\-=.\\s]?\\s*(\\d+)$", RegexOption.IGNORE_CASE), SON_MA_NUMBERS),
                    Pair(Regex("^(?:မစုံ)\\s*[\\-=.\\s]?\\s*(\\d+)$", RegexOption.IGNORE_CASE), MA_SON_NUMBERS),
                    Pair(Regex("^(?:စုံပူး)\\s*[\\-=.\\s]?\\s*(\\d+)$", RegexOption.IGNORE_CASE), SON_PUU_NUMBERS),
                    Pair(Regex("^(?:မပူး)\\s*[\\-=.\\s]?\\s*(\\d+)$", RegexOption.IGNORE_CASE), ODD_DIGITS.map { it + it })
                )

                for ((rx, nums) in fixed) {
                    val fm = rx.matchEntire(line)
                    if (fm != null) {
                        val amt = fm.groupValues[1].toInt()
                        addGenerated(nums.toSet(), amt)
                    }
                    // The loop breaks only once a pattern has handled the line; a match with
                    // amount 0 goes on to the remaining patterns.
                    if (handled) break
                }
            }

            // --- SET MODE (State Machine) ---
            // 1. A line of 3+ digits is kept until its trigger line arrives
            if (!handled && pendingNumbers.isEmpty() && Regex("^\\d{3,}$").matches(line)) {
                pendingSetDigits = line
                handled = true
            }

            // 2. "ခွေပူး" trigger: every pair of the pending digits, doubles included
            if (!handled && pendingSetDigits != null) {
                m = Regex("^(?:ခွေပူး|ခပူး)\\s*(\\d+)$", RegexOption.IGNORE_CASE).matchEntire(line)
                if (m != null) {
                    val amt = m.groupValues[1].toInt()
                    // The pending line had its own group id and produced no items; these items
                    // take the trigger line's id. Each has its own "n=amt" label, so each becomes
                    // a separate display entry.
                    val digits = distinctDigits(pendingSetDigits)
                    val gen = buildSet {
                        for (a in digits) for (b in digits) add("$a$b")
                    }
                    for (n in gen) {
                        successfulItems.add(ParsedItem(pad2(n), amt, "$n=$amt", lineGroupId))
                    }
                    pendingSetDigits = null
                    handled = true
                }
            }

            // 3. "ခွေ" trigger: every pair of different pending digits
            if (!handled && pendingSetDigits != null) {
                m = Regex("^(?:ခွေ)\\s*(\\d+)$", RegexOption.IGNORE_CASE).matchEntire(line)
                if (m != null) {
                    val amt = m.groupValues[1].toInt()
                    // Example: pending "123" followed by "ခွေ 100" gives six numbers, each
                    // labelled like "12=100".
                    val digits = distinctDigits(pendingSetDigits)
                    val gen = buildSet {
                        for (a in digits) for (b in digits) if (a != b) add("$a$b")
                    }
                    for (n in gen) {
                        successfulItems.add(ParsedItem(pad2(n), amt, "$n=$amt", lineGroupId))
                    }
                    pendingSetDigits = null
                    handled = true
                }
            }

            // Number(s) with straight/reverse amounts: 00.12=100/250
            if (!handled && pendingNumbers.isEmpty()) {
                m = Regex(
                    "^((?:\\d{2}(?:[\\s.,\\-*=]|ဒဲ့)*)+?)\\s*(?:[\\s.,\\-=*]|ဒဲ့)*\\s*(\\d{3,})/(\\d+)$",
                    RegexOption.IGNORE_CASE
                ).matchEntire(line)
                if (m != null) {
                    // Example "12.34=100/250": 12 and 34 get 100, and 21 and 43 get 250. A double
                    // such as 11 gets both amounts, which merge to 350 after aggregation.
                    val numbers = Regex("\\d{2}").findAll(m.groupValues[1]).map { it.value }.toList()
                    val amt1 = m.groupValues[2].toInt()
                    val amt2 = m.groupValues[3].toInt()
                    for (n in numbers) {
                        val rev = n.reversed()
                        successfulItems.add(ParsedItem(pad2(n), amt1, line, lineGroupId))
                        successfulItems.add(ParsedItem(pad2(rev), amt2, line, lineGroupId))
                    }
                    handled = true
                }
            }

            // Number(s) with straight amount, reverse marker and reverse amount
            if (!handled && pendingNumbers.isEmpty()) {
                // The straight amount needs three or more digits. Example "12.34=100r50": 12 and
                // 34 get 100, and 21 and 43 get 50.
                m = Regex(
                    "^((?:\\d{2}(?:[\\s.,\\/\\-*=]|ဒဲ့)*)+?)\\s*(?:[\\s.,\\/\\-=*]|ဒဲ့)*\\s*(\\d{3,})\\s*(?:[\\s.,\\/\\-=*]|ဒဲ့)*((?:" +
                        REVERSE_MARKERS.pattern + "))\\s*(?:[\\s.,\\/\\-=*]|ဒဲ့)*(\\d+)$",
                    RegexOption.IGNORE_CASE
                ).matchEntire(line)
                if (m != null) {
                    val numbers = Regex("\\d{2}").findAll(m.groupValues[1]).map { it.value }.toList()
                    val amt1 = m.groupValues[2].toInt()
                    val amt2 = m.groupValues[4].toInt()
                    for (n in numbers) {
                        val rev = n.reversed()
                        successfulItems.add(ParsedItem(pad2(n), amt1, line, lineGroupId))
                        successfulItems.add(ParsedItem(pad2(rev), amt2, line, lineGroupId))
                    }
                    handled = true
                }
            }

            // Number(s) with optional reverse marker and one amount
            if (!handled && pendingNumbers.isEmpty()) {
                m = Regex(
                    "^((?:\\d{2}(?:[\\s.,\\/\\-*=]|ဒဲ့)*)+?)\\s*(?:[\\s.,\\/\\-=*]|ဒဲ့)*(" +
                        REVERSE_MARKERS.pattern + ")?\\s*(?:[\\s.,\\/\\-=*]|ဒဲ့)*(\\d+)$",
                    RegexOption.IGNORE_CASE
                ).matchEntire(line)
                if (m != null) {
                    val numbers = Regex("\\d{2}").findAll(m.groupValues[1]).map { it.value }.toList()
                    // A marker captured after the numbers is what turns on reverse output for this
                    // line.
                    val revMark = m.groupValues[2].isNotBlank() || REVERSE_MARKERS.containsMatchIn(m.groupValues[1])
                    val amt = m.groupValues[3].toInt()
                    // Requires AppState.appContext to be set before parse reaches this rule; it is
                    // read once per matching line.
                    val reverseHalve = SellerPrefs.isReverseEnabled(AppState.appContext!!)

                    for (n in numbers) {
                        val rev = n.reversed()
                        if (revMark) {
                            if (reverseHalve) {
                                // Amount is split between straight and reverse
                                val half = amt / 2
                                successfulItems.add(ParsedItem(pad2(n), half, line, lineGroupId))
                                successfulItems.add(ParsedItem(pad2(rev), half, line, lineGroupId))
                            } else {
                                successfulItems.add(ParsedItem(pad2(n), amt, line, lineGroupId))
                                successfulItems.add(ParsedItem(pad2(rev), amt, line, lineGroupId))
                            }
                        } else {
                            // Example "12.34=100" without a marker: 12 and 34 get 100 each.
                            successfulItems.add(ParsedItem(pad2(n), amt, line, lineGroupId))
                        }
                    }
                    pendingNumbers.clear()
                    handled = true
                }
            }

            // Standalone number: buffered for the next lines
            if (!handled) {
                // Only a line of exactly two digits is buffered; three or more digits were already
                // taken by set mode or by the rules above.
                val justNumber = Regex("^(\\d{2})$").matchEntire(line)
                if (justNumber != null) {
                    pendingNumbers.add(justNumber.groupValues[1])
                    handled = true
                }
            }

            // Last number with amount closes the buffered numbers
            if (!handled && pendingNumbers.isNotEmpty()) {
                // At most one separator is allowed. "34=100/250" does not match here because the
                // amount must be digits only, so it reaches the next rule.
                // An amount of 0 leaves the line to the bare-amount rule, so "500" closes the
                // buffered numbers at 500 rather than giving 50 an amount of 0.
                val withAmount = Regex("^(\\d{2})\\s*[.=\\-/*\\s/]?\\s*(\\d+)$", RegexOption.IGNORE_CASE).matchEntire(line)
                // Every buffered number takes the closing line's group id and a label of its own,
                // so each shows as a separate entry. Example: "12", "34", "56=100" gives 12, 34
                // and 56 at 100 each.
                if (withAmount != null && withAmount.groupValues[2].toInt() >= 1) {
                    val lastNumber = withAmount.groupValues[1]
                    val amt = withAmount.groupValues[2].toInt()
                    pendingNumbers.add(lastNumber)
                    for (n in pendingNumbers) {
                        successfulItems.add(ParsedItem(pad2(n), amt, "$n=$amt", lineGroupId))
                    }
                    pendingNumbers.clear()
                    handled = true
                }
            }

            // Last number with straight/reverse amounts: 00=100/250
            if (!handled && pendingNumbers.isNotEmpty()) {
                // Example: buffered 12, then "34=100/250", gives 12 and 34 at 100 and 21 and 43 at
                // 250.
                m = Regex("^(\\d{2})\\s*=\\s*(\\d+)/(\\d+)$").matchEntire(line)
                if (m != null) {
                    val lastNumber = m.groupValues[1]
                    val amt1 = m.groupValues[2].toInt()
                    val amt2 = m.groupValues[3].toInt()
                    pendingNumbers.add(lastNumber)
                    for (n in pendingNumbers) {
                        val nn = pad2(n)
                        val rev = nn.reversed()
                        successfulItems.add(ParsedItem(nn, amt1, "$nn=$amt1", lineGroupId))
                        successfulItems.add(ParsedItem(rev, amt2, "$rev=$amt2", lineGroupId))
                    }
                    pendingNumbers.clear()
                    handled = true
                }
            }

            // Last number with straight amount, reverse marker and reverse amount
            if (!handled && pendingNumbers.isNotEmpty()) {
                // Example: buffered 12, then "34=100r50", gives 12 and 34 at 100 and 21 and 43 at
                // 50.
                m = Regex(
                    "^(\\d{2})\\s*=\\s*(\\d+)\\s*(?:" + REVERSE_MARKERS.pattern + ")\\s*(\\d+)$",
                    RegexOption.IGNORE_CASE
                ).matchEntire(line)
                if (m != null) {
                    val lastNumber = m.groupValues[1]
                    val amt1 = m.groupValues[2].toInt()
                    val amt2 = m.groupValues[3].toInt()
                    pendingNumbers.add(lastNumber)
                    for (n in pendingNumbers) {
                        val nn = pad2(n)
                        val rev = nn.reversed()
                        successfulItems.add(ParsedItem(nn, amt1, "$nn=$amt1", lineGroupId))
                        successfulItems.add(ParsedItem(rev, amt2, "$rev=$amt2", lineGroupId))
                    }
                    pendingNumbers.clear()
                    handled = true
                }
            }

            // Last number with reverse marker and one amount
            if (!handled && pendingNumbers.isNotEmpty()) {
                val rx = Regex(
                    "^(\\d{2})\\s*[.=\\-/*\\s/]?\\s*(?:" + REVERSE_MARKERS.pattern + ")\\s*(\\d+)$",
                    RegexOption.IGNORE_CASE
                )
                m = rx.matchEntire(line)
                if (m != null) {
                    val lastNumber = m.groupValues[1]
                    val amt = m.groupValues[2].toInt()
                    pendingNumbers.add(lastNumber)
                    // Same halving setting as the single-line reverse rule, and it needs
                    // AppState.appContext to be set in the same way. Example: buffered 12, then
                    // "34r100" with halving on, gives 12, 21, 34 and 43 at 50 each.
                    val reverseHalve = SellerPrefs.isReverseEnabled(AppState.appContext!!)
                    for (n in pendingNumbers) {
                        val nn = pad2(n)
                        val rev = nn.reversed()
                        if (reverseHalve) {
                            val half = amt / 2
                            successfulItems.add(ParsedItem(nn, half, "$nn=$half", lineGroupId))
                            successfulItems.add(ParsedItem(rev, half, "$rev=$half", lineGroupId))
                        } else {
                            successfulItems.add(ParsedItem(nn, amt, "$nn=$amt", lineGroupId))
                            successfulItems.add(ParsedItem(rev, amt, "$rev=$amt", lineGroupId))
                        }
                    }
                    pendingNumbers.clear()
                    handled = true
                }
            }

            // Bare amount closes the buffered numbers
            if (!handled && pendingNumbers.isNotEmpty()) {
                // An optional leading "-" or "=" is allowed, so "-100" and "=100" both close the
                // buffer at 100.
                val justAmount = Regex("^[\\-=]?\\s*(\\d+)$").matchEntire(line)
                if (justAmount != null) {
                    val amt = justAmount.groupValues[1].toInt()
                    for (n in pendingNumbers) {
                        successfulItems.add(ParsedItem(pad2(n), amt, "$n=$amt", lineGroupId))
                    }
                    pendingNumbers.clear()
                    handled = true
                }
            }

            // A line counts as handled even when it only buffered a number or set digits and
            // produced no items yet.
            if (handled) {
                if (!isSingleLineCheck) {
                    successfulLines.add(line)
                }
            } else {
                invalidLines.add(line)
            }
        }

        // LAST: AGGREGATE AND SORT
        // Pass raw items for Receipt reconstruction
        val rawCopy = successfulItems.toList()
        val aggregated = aggregateAndSort(successfulItems)
        // Aggregation only merges amounts, so this equals the sum of the raw amounts.
        val total = aggregated.sumOf { it.amount }

        return ParseResult(aggregated, invalidLines, successfulLines, total, rawCopy)
    }

    // Consecutive raw items from the same line group and label form one entry
    fun groupByOriginalLine(rawItems: List<ParsedItem>): List<GroupedEntry> {
        val groups = mutableListOf<GroupedEntry>()
        var i = 0
        while (i < rawItems.size) {
            val gid = rawItems[i].groupId
            // Labels are normalized before comparing, so "12-100" and "12=100" within the same
            // group count as the same label.
            val line = normalizeDisplayLabel(rawItems[i].originalText)
            val batch = mutableListOf(i)
            var j = i + 1
            while (j < rawItems.size && rawItems[j].groupId == gid &&
                normalizeDisplayLabel(rawItems[j].originalText) == line
            ) {
                batch.add(j)
                j++
            }
            // Number and amount pairs keep their raw order, and reverse items stay next to their
            // straight items.
            val expanded = batch.map { rawItems[it].number to rawItems[it].amount }
            val total = expanded.sumOf { it.second }
            groups.add(GroupedEntry(line, total, expanded))
            i = j
        }
        return groups
    }

    private fun normalizeDisplayLabel(label: String): String {
        val trimmed = label.trim()
        // "12-100" or "12 . 100" becomes "12=100"; any other label is returned trimmed but
        // otherwise unchanged.
        val singleNumberWithAmount = Regex("^(\\d{2})\\s*[.\\-=]\\s*(\\d+)$").matchEntire(trimmed)
        if (singleNumberWithAmount != null) {
            return singleNumberWithAmount.groupValues[1] + "=" + singleNumberWithAmount.groupValues[2]
        }
        return trimmed
    }
}
