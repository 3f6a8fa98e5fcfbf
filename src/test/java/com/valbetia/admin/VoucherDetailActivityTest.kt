/*
 * Exercises VoucherDetailActivity for one stored voucher of commission "c1" (rate 10) whose two
 * labels expand to three numbers. The tests drive the screen through clicks, long clicks and popup
 * menu picks, and read the RecyclerView rows, dialogs, the clipboard and CommissionStore. The add
 * flow is checked by catching the keypad intent, writing the added entry to the store directly and
 * then delivering RESULT_OK. Saving a photo and Bluetooth printing are checked against
 * Robolectric's content resolver and Bluetooth shadows, down to the first bytes sent to the
 * printer socket.
 */
package com.valbetia.admin

import android.Manifest
import android.app.Activity
import android.app.Application
import android.bluetooth.BluetoothManager
import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.valbetia.admin.store.CommissionStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class VoucherDetailActivityTest {
    private lateinit var app: Application

    @Before
    fun setUp() {
        app = ApplicationProvider.getApplicationContext()
        CommissionActivity.staticCommissionList.clear()
        CommissionActivity.staticCommissionList.add(Commission("c1", "Aung", commissionRate = "10"))
        CommissionStore.clearAll(app)
        // "12R500" expands to 12 and 21 at 500 each, so the two labels come to 1000 and 200.
        CommissionStore.addSubmission("c1", "2026-12-17", "morning", listOf("12" to 500, "21" to 500, "34" to 200),
            labelItems = listOf("12R500" to 1000, "34" to 200), expandedMap = mapOf("12R500" to listOf("12" to 500, "21" to 500)))
        // Runs anything queued on the main looper before a test launches the screen.
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * submissionIndex 0 selects the single voucher seeded in setUp.
     */
    private fun start(): VoucherDetailActivity = Robolectric.buildActivity(VoucherDetailActivity::class.java,
        Intent(app, VoucherDetailActivity::class.java).putExtra("commissionId", "c1").putExtra("submissionIndex", 0)
    ).setup().get()

    /**
     * Uses the child index, which matches the row position only while every row is laid out.
     */
    private fun row(a: Activity, i: Int): View = a.findViewById<RecyclerView>(R.id.rvDetail).getChildAt(i)

    private fun rows(a: Activity): List<String> = (0 until a.findViewById<RecyclerView>(R.id.rvDetail).childCount).map {
        row(a, it).findViewById<TextView>(R.id.tvNum).text.toString() + " " + row(a, it).findViewById<TextView>(R.id.tvAmount).text
    }

    /**
     * Calls the latest popup's listener directly; first throws if no item has that title.
     */
    private fun pick(title: String) {
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        val item = (0 until popup.menu.size()).map { popup.menu.getItem(it) }.first { it.title == title }
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(item)
        idle()
    }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * The view comes before its descendants, so find lists views in depth-first order.
     */
    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    private inline fun <reified T : View> find(v: View): List<T> = views(v).filterIsInstance<T>()

    /**
     * Expects exactly one EditText in the edit dialog, or single throws.
     */
    private fun editRow(a: Activity, i: Int, label: String) {
        row(a, i).performLongClick()
        pick("Edit")
        find<EditText>(dialog().window!!.decorView).single().setText(label)
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun voucherShowsRowsCopiesExpandsEditsAddsAndDeletes() {
        val a = start()
        // The name is followed by the voucher's stored time on a 12-hour clock
        val name = a.findViewById<TextView>(R.id.tvHeaderName).text.toString()
        // The name is followed by three spaces and an hh:mm time with AM or PM.
        assertTrue(name, name.matches(Regex("Aung   \\d\\d:\\d\\d [AP]M")))
        assertEquals("17.12.2026 ( မနက် )", a.findViewById<TextView>(R.id.tvHeaderDate).text.toString())
        assertEquals(listOf("12R500 1000", "34 200"), rows(a))
        // 1000 from the expanded label plus 200.
        assertEquals("1200", a.findViewById<TextView>(R.id.tvTotal).text.toString())

        a.findViewById<ImageView>(R.id.ivCopyVoucher).performClick()
        val copied = (app.getSystemService(ClipboardManager::class.java)).primaryClip!!.getItemAt(0).text.toString()
        // Copied lines are the header name, the date line, a blank line, then each label and
        // amount separated by four spaces.
        assertTrue(copied, copied.startsWith("$name\n17.12.2026 ( မနက် )\n\n12R500    1000\n34    200\n"))
        // The commission of 120 is 10 percent of 1200, and 1080 is what is left.
        assertTrue(copied, copied.endsWith(" 1200\nကော်မရှင်ခ 120\nကျန်ငွေ 1080"))

        // Tapping a row shows the pairs its label expanded into.
        row(a, 0).performClick()
        val message = dialog().findViewById<TextView>(android.R.id.message)!!.text.toString()
        assertTrue(message, message.startsWith("12 = 500\n21 = 500\n"))

        // The add icon opens the keypad in add mode; its result refreshes the rows, added ones highlighted
        a.findViewById<ImageView>(R.id.ivAddToVoucher).performClick()
        val keypad = shadowOf(a).nextStartedActivityForResult
        assertEquals(KeypadActivity::class.java.name, keypad.intent.component!!.className)
        assertTrue(keypad.intent.getBooleanExtra(VoucherDetailActivity.EXTRA_ADD_TO_VOUCHER, false))
        assertEquals(0, keypad.intent.getIntExtra(VoucherDetailActivity.EXTRA_VOUCHER_INDEX, -1))
        // The keypad never runs here, so the test writes its entry to the store before sending the
        // result.
        CommissionStore.addEntriesToSubmission("c1", 0, listOf("56" to 300), emptyMap(), app)
        shadowOf(a).receiveResult(keypad.intent, Activity.RESULT_OK, null)
        idle()
        assertEquals(listOf("12R500 1000", "34 200", "56 300"), rows(a))
        // The row added through the keypad carries the highlight background.
        assertEquals(Color.parseColor("#FFF59D"), (row(a, 2).background as ColorDrawable).color)

        // Edit: an empty label is refused, a new one replaces the row
        editRow(a, 1, "")
        assertEquals(listOf("12R500 1000", "34 200", "56 300"), rows(a))
        editRow(a, 1, "43=250")
        assertEquals(listOf("12R500 1000", "43=250 250", "56 300"), rows(a))
        // 1000 + 250 + 300: the edited row now counts 250 in place of 200.
        assertEquals(1550, CommissionStore.getSubmissions("c1")[0].total)

        // Delete: rows go one by one, the last one takes the voucher and closes the screen
        for (left in listOf(2, 1)) {
            row(a, 0).performLongClick()
            pick("Delete")
            assertEquals(left, rows(a).size)
        }
        // Deleting the last row removes the whole voucher from the store.
        row(a, 0).performLongClick()
        pick("Delete")
        assertEquals(0, CommissionStore.getSubmissions("c1").size)
        assertTrue(a.isFinishing)
    }

    @Test
    fun savePhotoAndBluetoothPrintDialog() {
        val a = start()
        val resolver = shadowOf(a.contentResolver)
        // The shadow resolver hands out the id after this one
        resolver.setNextDatabaseIdForInserts(0)
        val jpeg = ByteArrayOutputStream()
        resolver.registerOutputStream(Uri.parse("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/1"), jpeg)
        a.findViewById<ImageView>(R.id.ivCopyVoucher).performLongClick()
        pick("Save Photo")
        assertEquals("Pictures/Vouchers", resolver.insertStatements.last().contentValues.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        // FF D8 is the start-of-image marker that begins every JPEG.
        assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), jpeg.toByteArray().take(2))

        // No bonded printer: a disabled list and no Print button
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        a.findViewById<ImageView>(R.id.ivPrintVoucher).performClick()
        // With no bonded devices, the printer list is disabled.
        assertFalse(find<Spinner>(dialog().window!!.decorView).first().isEnabled)
        assertEquals(View.GONE, dialog().getButton(DialogInterface.BUTTON_POSITIVE).visibility)
        dialog().dismiss()

        // A bonded printer gets the voucher as an ESC/POS raster image over the serial-port socket
        val device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
        shadowOf(device).setName("MiniPrinter")
        val adapter = app.getSystemService(BluetoothManager::class.java).adapter
        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter).setBondedDevices(setOf(device))
        a.findViewById<ImageView>(R.id.ivPrintVoucher).performClick()
        val printers = find<Spinner>(dialog().window!!.decorView).first()
        // The bonded printer's name is selected by default.
        assertEquals("MiniPrinter", printers.selectedItem)
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // Opening a socket with the same UUID gives the shadow whose sink holds what the screen
        // wrote.
        val sink = DataInputStream(shadowOf(device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))).outputStreamSink)
        val head = ByteArray(8).also { sink.readFully(it) }
        // ESC @, then GS v 0 with 48 bytes (384 dots) a row
        assertEquals(listOf(0x1B, 0x40, 0x1D, 0x76, 0x30, 0x00, 48, 0), head.map { it.toInt() })
        // Drains the rest of the stream on a daemon thread, which does not keep the JVM alive, so
        // the test can end without waiting for it.
        Thread { sink.readBytes() }.apply { isDaemon = true }.start()
    }
}
