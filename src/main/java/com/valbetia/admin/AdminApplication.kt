package com.valbetia.admin

import android.app.Application
import com.valbetia.admin.ledger.AppState
import com.valbetia.admin.store.CommissionDataStore

/**
 * Gives the stores their context and loads the saved commissions, so every screen sees them
 * whichever activity starts first.
 */
class AdminApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        AppState.appContext = applicationContext
        CommissionActivity.staticCommissionList.clear()
        CommissionActivity.staticCommissionList.addAll(CommissionDataStore.load())
    }
}
