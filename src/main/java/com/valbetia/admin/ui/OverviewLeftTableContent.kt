/*
 * Renders the summary footer for the left table, working out the totals, commission, payout and
 * result straight from the stake list and the rates in appState.settings on every recomposition.
 * The stakes are summed, commission is taken off as a whole-number percentage, and the stake on
 * the winning number is multiplied by the compensation rate. The after-commission amount and the
 * payout are then compared to pick a profit or loss label and colour. Two buttons below pass the
 * same list and context to the copy and share actions.
 */
package com.valbetia.admin.ui

import android.content.Context
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valbetia.admin.ledger.AppState
import kotlin.math.abs

/**
 * Each pair's first value is matched against winningNumber by exact string equality, and its
 * second value is treated as the stake amount.
 */
@Composable
internal fun OverviewLeftTableContent(
    leftTableData: List<Pair<String, Int>>,
    appState: AppState,
    winningNumber: String,
    context: Context
) {
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        val totalAmountL = leftTableData.sumOf { it.second }
        val commissionRateL = appState.settings.commissionRate
        // The integer division truncates, so a total of 1234 at rate 10 gives 12340 / 100 = 123
        // commission and 1111 after commission.
        val commissionAmountL = (totalAmountL * commissionRateL) / 100
        val afterCommissionL = totalAmountL - commissionAmountL

        val hasWinningL = winningNumber.isNotBlank()
        val winningStakeL = if (hasWinningL) {
            // find returns only the first pair with a matching key, so any later duplicates are
            // ignored. A number with no stake pays 0.
            leftTableData.find { it.first == winningNumber }?.second ?: 0
        } else 0
        // Payout owed on the stake of the winning number
        val payoutAmountL = (winningStakeL * appState.settings.compensationRate).toInt()

        // These vals are declared without values so that each branch below assigns all three
        // exactly once.
        val plLabelL: String
        val profitLossL: Int
        val plColorL: Color

        // With no winning number nothing is paid out, so the after-commission amount is kept as
        // profit. For an empty list this is 0.
        if (!hasWinningL) {
            profitLossL = afterCommissionL
            plLabelL = "အမြတ်"
            plColorL = Color(0xFF2E7D32)
        } else if (afterCommissionL > payoutAmountL) {
            profitLossL = afterCommissionL - payoutAmountL
            plLabelL = "အမြတ်"
            plColorL = Color(0xFF2E7D32)
        } else {
            profitLossL = payoutAmountL - afterCommissionL
            plLabelL = "အရှုံး"
            plColorL = Color(0xFFD32F2F)
        }

        FooterRow(label = "စုစုပေါင်း", amount = totalAmountL.toString())
        // This row shows the amount left after commission, not the commission itself.
        FooterRow(label = "ကော်နုတ်", amount = afterCommissionL.toString())

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .border(1.dp, Color.Black)
                .padding(horizontal = 8.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            Text(
                text = plLabelL,
                modifier = Modifier.weight(1f),
                color = plColorL,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold
            )
            // The label and colour carry the direction, so only the size is shown.
            Text(
                text = abs(profitLossL).toString(),
                modifier = Modifier.weight(1f),
                color = plColorL,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.End
            )
        }

        // Together with the row's top padding, this puts a 16 dp gap between the result row and
        // the buttons.
        Spacer(modifier = Modifier.height(8.dp))

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // LeftTableCopyAction is called during composition, and its result is used as the
            // click handler. Both buttons have weight 1f, so they split the width evenly.
            Button(
                onClick = LeftTableCopyAction(leftTableData, context),
                modifier = Modifier.weight(1f),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF1E88E5)),
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp),
                content = { Text("HTML ကော်ပီ") }
            )
            Button(
                onClick = LeftTableShareAction(leftTableData, context),
                modifier = Modifier.weight(1f),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF26A69A)),
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp),
                content = { Text("HTML မျှဝေ") }
            )
        }
    }
}
