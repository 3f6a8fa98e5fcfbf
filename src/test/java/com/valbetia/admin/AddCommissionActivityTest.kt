/*
 * Tests the screen that adds or edits a commission, run under Robolectric. Each test seeds two
 * places: the in-memory list `CommissionActivity.staticCommissionList` and the persisted
 * `CommissionDataStore`. It then launches `AddCommissionActivity`, with an edit id extra or
 * without one, fills its `EditText` fields and presses save. Both places are checked afterwards,
 * because saving changes the store and the static list.
 */
package com.valbetia.admin

import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.valbetia.admin.store.CommissionDataStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AddCommissionActivityTest {

    @Before
    fun clear() {
        // The static list and the store are cleared together so that no commission from an earlier
        // test changes the shown id or the saved list.
        CommissionActivity.staticCommissionList.clear()
        CommissionDataStore.save(emptyList())
    }

    /**
     * Runs the activity through `setup()` (create, start, resume). The `editCommissionId` extra is
     * added only when `editId` is non-null, so a plain `start()` opens the screen in add mode.
     */
    private fun start(editId: String? = null) = Robolectric.buildActivity(
        AddCommissionActivity::class.java,
        Intent(ApplicationProvider.getApplicationContext(), AddCommissionActivity::class.java)
            .apply { editId?.let { putExtra("editCommissionId", it) } }
    ).setup().get()

    /**
     * Extension that sets the text of the `EditText` with the given id, so each field is filled in
     * one short line.
     */
    private fun AddCommissionActivity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    @Test
    fun addSavesCommissionAndEmptyNameIsRefused() {
        CommissionActivity.staticCommissionList.add(Commission("c0", "First"))
        val activity = start()
        // With one commission already in the list, add mode shows the id "2", one past the list's
        // size.
        assertEquals("2", activity.findViewById<TextView>(R.id.tvId).text.toString())

        // Saving with an empty name shows a toast, adds nothing to the list and leaves the
        // activity open.
        activity.findViewById<Button>(R.id.btnSave).performClick()
        assertEquals("အမည် ဖြည့်ပေးပါ", ShadowToast.getTextOfLatestToast())
        assertEquals(1, CommissionActivity.staticCommissionList.size)
        assertTrue(!activity.isFinishing)

        // The name is padded with spaces so the test can check that it is stored trimmed, as
        // "Aung".
        activity.type(R.id.etName, " Aung ")
        activity.type(R.id.etCommission, "10")
        activity.type(R.id.etMultiplier, "85")
        activity.type(R.id.etBreakLimit, "5000")
        activity.findViewById<Button>(R.id.btnSave).performClick()
        // Lets work queued on the main looper run before the finishing state and the store are
        // checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
        val saved = CommissionDataStore.load().last()
        assertEquals(listOf("Aung", "10", "85", "5000"), listOf(saved.name, saved.commissionRate, saved.multiplierPercent, saved.breakLimit))
        // The new commission is also appended to the static list, equal to the one read back from
        // the store.
        assertEquals(saved, CommissionActivity.staticCommissionList.last())
    }

    @Test
    fun editShowsValuesAndReplacesInPlace() {
        // The same two commissions go into the static list and the store, so both sources agree
        // before edit mode opens on "b".
        CommissionActivity.staticCommissionList.addAll(listOf(Commission("a", "A"), Commission("b", "B", commissionRate = "7", breakLimit = "900", multiplierPercent = "80")))
        CommissionDataStore.save(CommissionActivity.staticCommissionList)
        val activity = start("b")
        // In edit mode the shown id is the record's position counted from one: "b" is second, so
        // "2".
        assertEquals("2", activity.findViewById<TextView>(R.id.tvId).text.toString())
        assertEquals("7", activity.findViewById<EditText>(R.id.etCommission).text.toString())
        assertEquals("900", activity.findViewById<EditText>(R.id.etBreakLimit).text.toString())

        activity.type(R.id.etName, "Bo")
        activity.findViewById<Button>(R.id.btnSave).performClick()
        // Editing replaces the record in place: the order stays A then Bo, and the commission id
        // stays "b".
        assertEquals(listOf("A", "Bo"), CommissionDataStore.load().map { it.name })
        assertEquals("b", CommissionActivity.staticCommissionList[1].commissionId)

        // An edit id that matches no commission leaves the form empty, and the back icon still
        // finishes the activity.
        val unknown = start("zzz")
        assertEquals("", unknown.findViewById<EditText>(R.id.etName).text.toString())
        unknown.findViewById<ImageView>(R.id.ivBack).performClick()
        assertTrue(unknown.isFinishing)
    }
}
