/*
 * Builds the keypad screen with a commission id chosen by mode, a back action that finishes the
 * activity, and the voucher submit handler.
 */
package com.valbetia.admin

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.valbetia.admin.keypad.KeypadScreen

@Composable
internal fun KeypadContent(
    isAddToVoucher: Boolean,
    voucherCommissionId: String,
    commissionId: String,
    commissionName: String,
    voucherIndex: Int,
    activity: KeypadActivity,
) {
    // When adding to a voucher, the voucher's commission id is used instead of commissionId.
    val id = if (isAddToVoucher) voucherCommissionId else commissionId
    val onBack = remember(activity) { { activity.finish() } }
    // Keyed on every value the handler captures, so it is rebuilt whenever any of them changes.
    val onSubmit = remember(isAddToVoucher, voucherIndex, voucherCommissionId, activity) {
        keypadSubmitHandler(isAddToVoucher, voucherIndex, voucherCommissionId, activity)
    }
    KeypadScreen(
        id,
        commissionName,
        isAddToVoucher,
        voucherIndex,
        onBack,
        onSubmit
    )
}
