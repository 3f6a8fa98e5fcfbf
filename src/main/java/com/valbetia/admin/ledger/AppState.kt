package com.valbetia.admin.ledger

import android.content.Context

/**
 * The app-wide state the screens read: the application context the stores use, and the ledger
 * settings with their plain defaults.
 */
class AppState {
    companion object {
        var appContext: Context? = null
    }

    data class Settings(val commissionRate: Int = 0, val compensationRate: Double = 80.0)

    var settings = Settings()
    var sellerName: String = ""
    var selectedClassCodes: Set<String> = emptySet()
}
