/*
 * Lets the user add a new commission entry or edit an existing one, working directly on the shared
 * CommissionActivity.staticCommissionList. onCreate picks the mode from the editCommissionId
 * extra, fills the form when editing, and wires the save button. Saving either appends a new entry
 * or replaces the matching one. It then passes the whole list to CommissionDataStore.save and
 * closes the screen.
 */
package com.valbetia.admin

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.valbetia.admin.store.CommissionDataStore
import java.util.UUID

class AddCommissionActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_commission)

        // --- Bind Views ---
        val ivBack: ImageView = findViewById(R.id.ivBack)
        val tvId: TextView = findViewById(R.id.tvId)
        val etName: EditText = findViewById(R.id.etName)
        val etCommission: EditText = findViewById(R.id.etCommission)
        val etMultiplier: EditText = findViewById(R.id.etMultiplier)
        val etBreakLimit: EditText = findViewById(R.id.etBreakLimit)
        val btnCancel: Button = findViewById(R.id.btnCancel)
        val btnSave: Button = findViewById(R.id.btnSave)

        // --- Back / Cancel ---
        ivBack.setOnClickListener { onBackPressedDispatcher.onBackPressed() }
        btnCancel.setOnClickListener { finish() }

        // --- Edit Mode Setup ---
        val editId = intent.getStringExtra("editCommissionId")
        // A null or blank id means add mode; an id with no matching entry leaves the form empty
        // and shows no number.
        if (!editId.isNullOrBlank()) {
            val found = CommissionActivity.staticCommissionList.find { it.commissionId == editId }
            found?.let { item ->
                val index = CommissionActivity.staticCommissionList.indexOf(item)
                // The shown number is the entry's 1-based position in the list, so the third entry
                // shows 3; it is not the stored commissionId.
                tvId.text = (index + 1).toString()
                etName.setText(item.name)
                etCommission.setText(item.commissionRate)
                etMultiplier.setText(item.multiplierPercent)
                etBreakLimit.setText(item.breakLimit)
            }
        } else {
            // New commission: next sequential display ID
            val nextId = CommissionActivity.staticCommissionList.size + 1
            tvId.text = nextId.toString()
        }

        // --- Save Button ---
        btnSave.setOnClickListener {
            val name = etName.text.toString().trim()
            val commission = etCommission.text.toString().trim()
            val multiplier = etMultiplier.text.toString().trim()
            val breakLimit = etBreakLimit.text.toString().trim()

            // Only the name is required; rate, multiplier and break limit are kept as trimmed text
            // and may be empty.
            if (name.isEmpty()) {
                Toast.makeText(this, "အမည် ဖြည့်ပေးပါ", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // The mode is read from the intent again here instead of reusing editId, and gives the
            // same answer because the extra does not change.
            val editIdNow = intent.getStringExtra("editCommissionId")
            if (editIdNow.isNullOrBlank()) {
                // New commission: assign new UUID
                val newId = UUID.randomUUID().toString()
                val newAgent = Commission(
                    commissionId = newId,
                    name = name,
                    imageUri = "",
                    commissionRate = commission,
                    breakLimit = breakLimit,
                    multiplierPercent = multiplier
                )
                CommissionActivity.staticCommissionList.add(newAgent)

                // Ensure persistence for new commission
                CommissionDataStore.save(CommissionActivity.staticCommissionList)

                Toast.makeText(this, "ကော်မရှင် သိမ်းဆည်းပြီးပါပြီ", Toast.LENGTH_SHORT).show()
                finish()
                return@setOnClickListener
            }else {
                // Edit existing commission
                val found = CommissionActivity.staticCommissionList.find { it.commissionId == editIdNow }
                found?.let { item ->
                    val updated = item.copy(
                        name = name,
                        commissionRate = commission,
                        breakLimit = breakLimit,
                        multiplierPercent = multiplier
                    )
                    val index = CommissionActivity.staticCommissionList.indexOf(item)
                    // The entry is written back at its own position, so display numbers stay
                    // stable; when no entry matches the id, this block is skipped, the list is
                    // unchanged and nothing is saved.
                    if (index >= 0) {
                        CommissionActivity.staticCommissionList[index] = updated
                    }
                    // Ensure persistence for updated commission
                    CommissionDataStore.save(CommissionActivity.staticCommissionList)
                }

                Toast.makeText(this, "ကော်မရှင် ပြင်ဆင်ပြီး", Toast.LENGTH_SHORT).show()
                finish()
                return@setOnClickListener
            }

        }
    }
}
