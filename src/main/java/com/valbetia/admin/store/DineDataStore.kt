package com.valbetia.admin.store

/**
 * The broker ("dine") accounts, kept the way CommissionDataStore keeps the commissions.
 */
object DineDataStore : CommissionListStore("dine_accounts")
