package com.valbetia.admin

import android.app.Activity
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.tooling.preview.Preview
import com.valbetia.admin.keypad.KeypadScreen
import com.valbetia.admin.ledger.AppState
import com.valbetia.admin.store.CommissionStore

/**
 * The ledger keypad for the commission the launcher passes (commissionId); its committed list
 * becomes that commission's voucher.
 */
class LedgerActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { MaterialTheme { LedgerContent() } }
    }
}

/**
 * The ledger keypad of the hosting activity's commission. Close finishes the activity, and each
 * commit stores the list as a voucher of that commission for the date and sales time it carries.
 */
@Composable
fun LedgerContent() {
    val activity = LocalContext.current as? Activity
    val commissionId = activity?.intent?.getStringExtra("commissionId") ?: ""
    KeypadScreen(
        rememberAppState(),
        onClose = { activity?.finish() },
        onCommitSubmission = { items, total, date, timeOfDay ->
            CommissionStore.addSubmission(commissionId, items, total, date, timeOfDay)
        }
    )
}

// The AppState is created once per composition and kept across recompositions.
@Composable
fun rememberAppState(): AppState {
    return remember { AppState() }
}

@Composable
@Preview(showBackground = true)
fun PreviewLedger() {
    // The preview renders the ledger inside MaterialTheme so it shows with theme styling.
    MaterialTheme { LedgerContent() }
}
