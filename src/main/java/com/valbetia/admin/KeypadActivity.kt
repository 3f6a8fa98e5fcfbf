package com.valbetia.admin

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

/**
 * The keypad. Opened from the launcher with commissionId and commissionName it keys a ticket;
 * opened from a voucher's add image (VoucherDetailActivity.EXTRA_ADD_TO_VOUCHER) it adds the keyed
 * entries to that voucher.
 */
class KeypadActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val isAddToVoucher = intent.getBooleanExtra(VoucherDetailActivity.EXTRA_ADD_TO_VOUCHER, false)
        val voucherCommissionId = intent.getStringExtra(VoucherDetailActivity.EXTRA_VOUCHER_COMMISSION_ID) ?: ""
        val voucherIndex = intent.getIntExtra(VoucherDetailActivity.EXTRA_VOUCHER_INDEX, -1)
        val commissionId = intent.getStringExtra("commissionId") ?: ""
        val commissionName = intent.getStringExtra("commissionName") ?: ""
        setContent {
            KeypadThemedContent(isAddToVoucher, voucherCommissionId, commissionId, commissionName, voucherIndex, this)
        }
    }
}
