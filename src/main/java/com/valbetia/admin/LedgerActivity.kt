package com.valbetia.admin

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.valbetia.admin.ledger.AppState

// Creates a new AppState on every call; nothing is kept across recompositions.
@Composable
fun rememberAppState(): AppState {
    return AppState()
}

@Composable
@Preview(showBackground = true)
fun PreviewLedger() {
    // The preview renders the ledger inside MaterialTheme so it shows with theme styling.
    MaterialTheme { LedgerActivityOnCreate() }
}
