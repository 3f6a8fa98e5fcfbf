/*
 * Wraps the keypad content in the default MaterialTheme and forwards all six arguments unchanged,
 * so KeypadContent still decides the mode and the id.
 */
package com.valbetia.admin

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
internal fun KeypadThemedContent(
    isAddToVoucher: Boolean,
    voucherCommissionId: String,
    commissionId: String,
    commissionName: String,
    voucherIndex: Int,
    activity: KeypadActivity,
) {
    MaterialTheme {
        KeypadContent(isAddToVoucher, voucherCommissionId, commissionId, commissionName, voucherIndex, activity)
    }
}
