/*
 * Outside add-to-voucher mode, or with a negative index or an empty voucher id, the callback does
 * nothing and the keypad stays open.
 */
package com.valbetia.admin

import android.app.Activity
import com.valbetia.admin.keypad.UiEntry
import com.valbetia.admin.store.CommissionStore

// Adds the entered numbers to an existing voucher submission, then closes the keypad with RESULT_OK.
internal fun keypadSubmitHandler(
    isAddToVoucher: Boolean,
    voucherIndex: Int,
    voucherCommissionId: String,
    activity: KeypadActivity,
): (List<UiEntry>) -> Unit = { entries ->
            if (isAddToVoucher && voucherIndex >= 0 && voucherCommissionId.isNotEmpty()) {
                // Each entry becomes a label-amount pair. Only entries with expanded items go into
                // the label-keyed map, and if two entries share a label, the map keeps the later
                // entry's items.
                CommissionStore.addEntriesToSubmission(
                    voucherCommissionId,
                    voucherIndex,                 // << index, not id
                    entries.map { e -> e.numLabel to e.amount },
                    entries
                        .filter { it.expandedItems.isNotEmpty() }
                        .associate { it.numLabel to it.expandedItems },
                    activity
                )
                // The result is set before finish so the caller receives RESULT_OK.
                activity.setResult(Activity.RESULT_OK)
                activity.finish()
            }
        }
