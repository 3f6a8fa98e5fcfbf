/*
 * Draws the header of a weekly broker summary: a fixed title over the commission name on the left,
 * and an info button with a week picker on the right. The caller owns the week selection and the
 * menu's open flag as MutableState; this code reads both and writes them from click handlers, so
 * changes go back through those shared objects. The info button passes the given rows and total to
 * showBrokerWeeklySummaryInfoDialog. Each week appears as a range from its start date to four days
 * later.
 */
package com.valbetia.admin

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * weeklyData and totalProfit are only passed on to the dialog. An empty availableWeeks list still
 * opens a menu, but the menu has no items.
 */
@Composable
internal fun BrokerWeeklySummaryScreenContent(
    commissionName: String,
    selectedWeekStart: MutableState<LocalDate>,
    weeklyData: List<BrokerWeeklyRowData>,
    totalProfit: Int,
    context: Context,
    weekDropdownExpanded: MutableState<Boolean>,
    availableWeeks: List<LocalDate>,
) {
    // SpaceBetween puts the title column at the left edge and the controls at the right edge.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Left side: Title + Commission name
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "အပတ်ချုပ်",
                color = Color.White,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
            Text(
                text = commissionName,
                color = Color.White.copy(alpha = 0.8f),
                fontSize = 12.sp,
            )
        }

        // Right side: info button + week dropdown
        val endOfWeek = selectedWeekStart.value.plusDays(4)
        // The pattern has no zero padding, so the 3rd day of month 6 prints as "3.6." followed by
        // the four-digit year.
        val datePattern = DateTimeFormatter.ofPattern("d.M.yyyy")
        // The range covers five calendar days, counting both ends. plusDays moves into the next
        // month or year when needed, so a start on the 29th of a 30-day month ends on the 3rd of
        // the next month.
        val dateLabel =
            selectedWeekStart.value.format(datePattern) +
                " - " +
                endOfWeek.format(datePattern)

        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The lambda captures the weeklyData and totalProfit from the latest composition, so
            // the dialog shows the rows that were on screen when it was tapped.
            IconButton(
                onClick = {
                    showBrokerWeeklySummaryInfoDialog(
                        context = context,
                        brokerName = commissionName,
                        days = weeklyData,
                        totalProfit = totalProfit,
                    )
                },
            ) {
                Icon(
                    imageVector = Icons.Filled.Info,
                    contentDescription = null,
                    tint = Color.White,
                )
            }
            // Wrapping the label and the menu in one Box anchors the DropdownMenu to the label, so
            // the menu opens at the label's position.
            Box(
                modifier = Modifier.padding(end = 8.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // clickable comes before background and padding, so the tap area covers the whole
                // padded pill and not just the text.
                Row(
                    modifier =
                        Modifier
                            .clickable { weekDropdownExpanded.value = true }
                            .background(
                                Color.White.copy(alpha = 0.2f),
                                MaterialTheme.shapes.small,
                            ).padding(horizontal = 8.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = dateLabel,
                        color = Color.White,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Spacer(modifier = Modifier.width(4.dp))
                    Icon(
                        imageVector = Icons.Filled.ArrowDropDown,
                        contentDescription = "Select Week",
                        tint = Color.White,
                    )
                }
                // Only weekDropdownExpanded controls whether the menu is visible. A tap outside
                // the menu or the back gesture calls onDismissRequest, which closes it.
                DropdownMenu(
                    expanded = weekDropdownExpanded.value,
                    onDismissRequest = { weekDropdownExpanded.value = false },
                ) {
                    // Items follow the order of availableWeeks. Duplicate dates would give
                    // duplicate rows, and all of them would show the check mark when selected.
                    availableWeeks.forEach { weekStart ->
                        val end = weekStart.plusDays(4)
                        // This uses the same format as the header label, so the chosen item reads
                        // the same as the text shown after the pick.
                        val lbl =
                            "${weekStart.format(datePattern)} - ${end.format(datePattern)}"
                        // Picking an item writes the new week start first and then closes the
                        // menu, both through the caller's state.
                        DropdownMenuItem(
                            text = { Text(lbl) },
                            onClick = {
                                selectedWeekStart.value = weekStart
                                weekDropdownExpanded.value = false
                            },
                            leadingIcon =
                                if (weekStart == selectedWeekStart.value) {
                                    {
                                        // The check mark appears only on the item whose date
                                        // equals the current selection. LocalDate compares by
                                        // value, so a separately built but equal date also
                                        // matches.
                                        Icon(
                                            Icons.Filled.Check,
                                            contentDescription = null,
                                            modifier = Modifier.size(18.dp),
                                        )
                                    }
                                } else {
                                    null
                                },
                        )
                    }
                }
            }
        }
    }
}
