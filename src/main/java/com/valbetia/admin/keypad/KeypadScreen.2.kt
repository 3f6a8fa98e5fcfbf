package com.valbetia.admin.keypad

/**
 * Label string ထဲက နောက်ဆုံး oldAmount (စာသား) ကို newAmount ဖြင့် ပြန်ရေး
 * amount နေရာ တည်ရှိရာ ရှေ့ prefix (keyword, reverse sep...) တွေ မပျက်
 */
private fun replaceAmountInLabel(label: String, oldAmount: Int, newAmount: Int): String {
    val oldStr = oldAmount.toString()
    val newStr = newAmount.toString()
    // Last match, so the trailing amount changes: "12 100R200" with 200→300 gives "12 100R300". No
    // match leaves the label unchanged.
    val idx = label.lastIndexOf(oldStr)
    return if (idx >= 0) {
        label.substring(0, idx) + newStr + label.substring(idx + oldStr.length)
    } else {
        label
    }
}

/**
 * selectedKeyword + amount + reverse format တွေကို တစ်ခါထဲ တည်ဆောက်ပေးတဲ့ label
 */
private fun buildKeywordLabel(
    numberInput: String,
    selectedKeyword: String?,
    amount: Int,
    reverseAmount: Int,
    isReverse: Boolean,
    useSlash: Boolean
): String {
    // Reverse part appears only when positive: 100 and 50 give "100/50" or "100R50".
    val amtStr = if (reverseAmount > 0) {
        "$amount${if (useSlash) "/" else "R"}$reverseAmount"
    } else {
        "$amount"
    }
    return when {
        selectedKeyword != null -> {
            val needsNumber = selectedKeyword in setOf(
                "ထိပ်", "နောက်", "စုံရှေ့ကပ်", "စုံနောက်ကပ်", "စုံရှေ့နောက်", "မရှေ့ကပ်", "မနောက်ကပ်", "မရှေ့နောက်", "ဘရိတ်", "အပါ", "အကပ်", "ခွေ", "ခွေပူး"
            )
            val prefix = if (needsNumber && numberInput.isNotEmpty()) "$numberInput " else ""
            "$prefix$selectedKeyword $amtStr"
        }
        // isReverse applies only here; a selected keyword ignores it.
        numberInput.length == 2 -> {
            if (isReverse) "$numberInput R $amtStr" else "$numberInput $amtStr"
        }
        else -> "$numberInput $amtStr"
    }
}
