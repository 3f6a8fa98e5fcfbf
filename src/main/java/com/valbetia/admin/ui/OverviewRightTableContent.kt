/*
 * Renders the footer of an overview table: a subtotal row, then two buttons side by side. The
 * subtotal adds up the integer half of every row pair. The first button's click handler is an
 * OverviewSubmitAction built from the row data, commission accounts, context and the submit picker
 * flag. The second button's handler is an OverviewRecordsAction that gets no row data. The two
 * MutableState flags come from the caller and reach the actions by reference, so the caller and
 * the actions share them.
 */
package com.valbetia.admin.ui

import android.content.Context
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
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.valbetia.admin.Commission

/**
 * All inputs are fixed at construction, and invoke draws them, so a caller renders this inside a
 * composition as OverviewRightTableContent(...)().
 */
internal class OverviewRightTableContent(
    private val rightTableData: List<Pair<String, Int>>,
    private val commissionAccounts: List<Commission>,
    private val context: Context,
    private val showCommissionPickerForSubmit: MutableState<Boolean>,
    private val showCommissionPickerForRecords: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        Column {
            // An empty list gives 0; for example, [("a", 10), ("b", 25)] gives 35.
            val subtotal = rightTableData.sumOf { it.second }
            FooterRow("စုစုပေါင်း", subtotal.toString())

            Spacer(Modifier.height(8.dp))

            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The action object is passed directly as onClick, so it has to be usable as a ()
                // -> Unit. It is rebuilt on each recomposition, so it always sees the current row
                // data.
                Button(
                    onClick = OverviewSubmitAction(
                        rightTableData = rightTableData,
                        commissionAccounts = commissionAccounts,
                        context = context,
                        showCommissionPickerForSubmit = showCommissionPickerForSubmit
                    ),
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF66BB6A)),
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp)
                ) { Text("2D ပို့မည်") }

                // Both buttons use weight(1f), so they split the row width equally.
                Button(
                    onClick = OverviewRecordsAction(
                        commissionAccounts = commissionAccounts,
                        context = context,
                        showCommissionPickerForRecords = showCommissionPickerForRecords
                    ),
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFFEE58)),
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp)
                ) { Text("မှတ်တမ်း") }
            }
        }
    }
}
