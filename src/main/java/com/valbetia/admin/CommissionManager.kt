package com.valbetia.admin

import android.app.AlertDialog
import android.content.Context
import android.widget.Toast
import com.valbetia.admin.store.BrokerStore
import com.valbetia.admin.store.DineDataStore

/**
 * Moves a broker record from one broker account to another.
 */
object CommissionManager {

    /**
     * Finds the broker record of [date], [timeOfDay] and [timestamp] and asks which other broker
     * account it belongs to. The chosen account gets the record's numbers as a new record at its
     * own rate and multiplier, and the record is removed from its old broker.
     */
    fun startChangeFlow(ctx: Context, date: String, timeOfDay: String, timestamp: String) {
        val accounts = DineDataStore.load()
        val names = (accounts.map { it.name } + BrokerStore.getBrokers()).distinct()
        var owner = ""
        var recIndex = -1
        for (name in names) {
            val i = BrokerStore.getBrokerRecords(name).indexOfFirst {
                it.date == date && it.timeOfDay == timeOfDay && it.timestamp == timestamp
            }
            if (i >= 0) {
                owner = name
                recIndex = i
                break
            }
        }
        val rec = BrokerStore.getRecord(owner, recIndex) ?: return
        val targets = accounts.filter { it.name != owner }
        if (targets.isEmpty()) {
            Toast.makeText(ctx, "ပြောင်းရန် ဒိုင် မရှိပါ", Toast.LENGTH_SHORT).show()
            return
        }
        AlertDialog.Builder(ctx)
            .setTitle("ဒိုင် ရွေးပါ")
            .setItems(targets.map { it.name }.toTypedArray()) { _, which ->
                val target = targets[which]
                BrokerStore.addSubmission(
                    target.name, rec.date, rec.timeOfDay, rec.items,
                    target.commissionRate, target.multiplierPercent
                )
                BrokerStore.deleteRecord(owner, recIndex)
                Toast.makeText(ctx, "${target.name} သို့ ပြောင်းပြီးပါပြီ", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("မလုပ်ပါ", null)
            .show()
    }
}
