package com.valbetia.admin.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.Toast

/**
 * The left table as an HTML table: one row per number, then the total. The plain-text form has
 * one "number=amount" line per row and the total last.
 */
internal fun leftTableHtml(leftTableData: List<Pair<String, Int>>): String = buildString {
    append("<table border=\"1\" cellspacing=\"0\" cellpadding=\"4\">")
    append("<tr><th>ဂဏန်း</th><th>ပမာဏ</th></tr>")
    leftTableData.forEach { (n, a) -> append("<tr><td>$n</td><td align=\"right\">$a</td></tr>") }
    append("<tr><th>စုစုပေါင်း</th><th align=\"right\">${leftTableData.sumOf { it.second }}</th></tr>")
    append("</table>")
}

internal fun leftTableText(leftTableData: List<Pair<String, Int>>): String = buildString {
    leftTableData.forEach { (n, a) -> append("$n=$a").append('\n') }
    append("စုစုပေါင်း ${leftTableData.sumOf { it.second }}")
}

/** Copies the left table to the clipboard as HTML, with its plain-text form beside it. */
internal class LeftTableCopyAction(
    private val leftTableData: List<Pair<String, Int>>,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newHtmlText("left table", leftTableText(leftTableData), leftTableHtml(leftTableData)))
        Toast.makeText(context, "ကော်ပီယူပြီးပါပြီ", Toast.LENGTH_SHORT).show()
    }
}

/** Shares the left table as HTML through the system share sheet. */
internal class LeftTableShareAction(
    private val leftTableData: List<Pair<String, Int>>,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/html"
            putExtra(Intent.EXTRA_TEXT, leftTableText(leftTableData))
            putExtra(Intent.EXTRA_HTML_TEXT, leftTableHtml(leftTableData))
        }
        context.startActivity(Intent.createChooser(send, "HTML"))
    }
}
