/*
 * Lists commission accounts as full-width text buttons under a fixed header and passes the tapped
 * account to onSelect. As a ColumnScope extension it must be called inside a Column, such as a
 * dialog card. It holds no state, so whatever follows a pick, including closing the picker, is
 * left to the caller.
 */
package com.valbetia.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.valbetia.admin.Commission

/** Card content of the commission account picker dialog. */
@Composable
internal fun ColumnScope.CommissionAccountPickerContent(
    accounts: List<Commission>,
    onSelect: (Commission) -> Unit
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The title band spans the full width with its text centred, and its vertical padding, not
        // a fixed height, sets how tall it is.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color(0xFF1A237E))
                .padding(vertical = 14.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                "ဒိုင် ရွေးပါ",
                color = Color.White,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold
            )
        }
        // Height stays between 120 and 320 dp: an empty or short list still takes 120 dp, and a
        // longer one scrolls inside 320 dp rather than growing the card.
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 120.dp, max = 320.dp)
        ) {
            // Each account is its own lazy item that holds its button and any divider below it.
            accounts.forEachIndexed { index, account ->
                item {
                    // A zero corner radius gives square row edges, and the tap target spans the
                    // whole row width.
                    TextButton(
                        onClick = { onSelect(account) },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(0.dp),
                        colors = ButtonDefaults.textButtonColors(
                            contentColor = Color(0xFF1976D2)
                        )
                    ) {
                        Text(
                            account.name,
                            style = MaterialTheme.typography.titleMedium
                        )
                    }
                    // Dividers appear only between rows: with three accounts lastIndex is 2, so
                    // items 0 and 1 get one and item 2 does not.
                    if (index < accounts.lastIndex) {
                        HorizontalDivider(
                            color = PosLightBorder,
                            thickness = 1.dp,
                            modifier = Modifier.padding(horizontal = 16.dp)
                        )
                    }
                }
            }
        }
    }
}
