package com.valbetia.admin.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.valbetia.admin.Commission

/**
 * Opens the broker picker for sending the right table. With nothing left to send, or no broker
 * account to send to, it only says so.
 */
internal class OverviewSubmitAction(
    private val rightTableData: List<Pair<String, Int>>,
    private val commissionAccounts: List<Commission>,
    private val context: Context,
    private val showCommissionPickerForSubmit: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        when {
            rightTableData.isEmpty() -> Toast.makeText(context, "ပို့ရန် မရှိပါ", Toast.LENGTH_SHORT).show()
            commissionAccounts.isEmpty() -> Toast.makeText(context, "ဒိုင် မရှိပါ", Toast.LENGTH_SHORT).show()
            else -> showCommissionPickerForSubmit.value = true
        }
    }
}

/** Opens the broker picker whose choice shows that broker's records. */
internal class OverviewRecordsAction(
    private val commissionAccounts: List<Commission>,
    private val context: Context,
    private val showCommissionPickerForRecords: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        if (commissionAccounts.isEmpty()) {
            Toast.makeText(context, "ဒိုင် မရှိပါ", Toast.LENGTH_SHORT).show()
        } else {
            showCommissionPickerForRecords.value = true
        }
    }
}
