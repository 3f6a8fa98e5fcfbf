/*
 * Shows one saved voucher (a submission of a commission) as a list of number and amount rows, with
 * a total, commission and net amount worked out from the commission's rate. setupUI reads the
 * submission from CommissionStore by commission id and index. It builds the header, the action
 * icons and a fresh RecyclerView adapter. It runs again after every edit, delete, added item or
 * store change. The same figures can be copied as text, saved as a JPEG, sent to the system print
 * service, or drawn into a bitmap and streamed to a paired Bluetooth printer as ESC/POS raster
 * data on a background thread.
 */
package com.valbetia.admin

import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.print.PrintHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.card.MaterialCardView
import com.valbetia.admin.store.CommissionStore
import com.valbetia.admin.store.SalesTimeStore

import java.io.File
import java.io.OutputStream
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID

class VoucherDetailActivity : AppCompatActivity() {

    companion object {
        /**
         * Request code for the item-adding screen; onActivityResult reloads only when this code
         * comes back with RESULT_OK.
         */
        const val REQUEST_CODE_ADD_ITEMS = 1001
        /**
         * Extra keys for the commission id and submission index; this activity reads them and also
         * sends them to KeypadActivity.
         */
        const val EXTRA_VOUCHER_COMMISSION_ID = "commissionId"
        const val EXTRA_VOUCHER_INDEX = "submissionIndex"
        const val EXTRA_ADD_TO_VOUCHER = "add_to_voucher"
        const val EXTRA_RETURN_ITEMS = "return_items"
        /**
         * UUID named for the serial port profile, passed to createRfcommSocketToServiceRecord when
         * connecting to a printer.
         */
        private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
        /**
         * Request code that lets onRequestPermissionsResult tell the Bluetooth permission reply
         * apart from others.
         */
        private const val REQUEST_BT_PERMISSION = 2001
    }

    /**
     * Replaced by a new adapter object on each setupUI call, so it always reflects the latest
     * store snapshot.
     */
    private lateinit var adapter: RecyclerView.Adapter<VH>
    lateinit var commissionId: String
    /**
     * Position of the submission inside CommissionStore.getSubmissions(commissionId); -1 until
     * read from the intent, and onCreate stops early while it is negative.
     */
    var submissionIndex: Int = -1
    /**
     * Row labels to tint yellow; onResume compares this with the store's copy to decide whether to
     * rebuild.
     */
    var highlightedNumbers: Set<String> = emptySet()

    /**
     * Kept in a field so onDestroy can remove the same lambda object that onCreate registered; a
     * new lambda would not match.
     */
    private val dataChangeListener = { setupUI() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_voucher_detail)
        // A missing commission id ends onCreate before the UI is built or the listener is
        // registered.
        commissionId = intent.getStringExtra(EXTRA_VOUCHER_COMMISSION_ID) ?: return
        submissionIndex = intent.getIntExtra(EXTRA_VOUCHER_INDEX, -1)
        if (submissionIndex < 0) return
        setupUI()
        // The listener is registered only after the first setupUI, so store changes rebuild a
        // screen that already exists.
        CommissionStore.addDataChangeListener(dataChangeListener)
    }

    override fun onDestroy() {
        super.onDestroy()
        CommissionStore.removeDataChangeListener(dataChangeListener)
    }

    /**
     * Rebuilds the whole screen from the current store data. If the index no longer points at a
     * submission, it returns quietly and leaves the old views as they were.
     */
    private fun setupUI() {
        val subs = CommissionStore.getSubmissions(commissionId)
        val sub = subs.getOrNull(submissionIndex) ?: return
        highlightedNumbers = sub.highlightedNumbers

        val comm = CommissionActivity.staticCommissionList.find { it.commissionId == commissionId }
        // A missing commission or a non-numeric rate gives 0, so the commission is 0 and the net
        // equals the total.
        val commissionRate: Long = comm?.commissionRate?.toLongOrNull() ?: 0L
        val totalAmount: Long = sub.items.sumOf { it.second }.toLong()
        // Long integer math truncates toward zero: total 10000 at rate "15" gives 1500 commission
        // and 8500 net; total 999 at rate 10 gives 99.
        val commissionAmount: Long = totalAmount * commissionRate / 100
        val netAmount: Long = totalAmount - commissionAmount
        val time12h = to12h(sub.timestamp)
        val salesTime = SalesTimeStore.getSalesTimes(this).find { it.id == sub.timeOfDay }
        val timeOfDayMm = salesTime?.name ?: ""
        // ISO date of today, compared as a string with sub.date, so the match only works when
        // sub.date uses the same yyyy-MM-dd form.
        val todayDate = LocalDate.now().format(DateTimeFormatter.ISO_LOCAL_DATE)
        val isToday = sub.date == todayDate
        val todayLabel = if (isToday) "" else ""
        // Turns an ISO date into day.month.year; any text that fails to parse is shown unchanged.
        val voucherDate = try {
            val d = LocalDate.parse(sub.date)
            d.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))
        } catch (_: Exception) {
            sub.date
        }

        // ── Summary card header ────────────────────────────────────────
        val tvName = findViewById<TextView>(R.id.tvHeaderName)
        // Commission name, or "-" when the commission is not in
        // CommissionActivity.staticCommissionList, followed by the 12-hour time when it is known.
        tvName.text = buildString {
            append("")
            append(comm?.name ?: "-")
            if (time12h.isNotEmpty()) append("   ${time12h}")
        }
        val tvDate = findViewById<TextView>(R.id.tvHeaderDate)
        tvDate.text = "$voucherDate ( $todayLabel$timeOfDayMm )"

        // ── Action icons ────────────────────────────────────────────────
        val ivAddToVoucher = findViewById<ImageView>(R.id.ivAddToVoucher)
        // Opens the keypad in add mode with this voucher's id and index; the result comes back
        // through onActivityResult.
        ivAddToVoucher.setOnClickListener {
            val intent = Intent(this, KeypadActivity::class.java).apply {
                putExtra(EXTRA_ADD_TO_VOUCHER, true)
                putExtra(EXTRA_VOUCHER_COMMISSION_ID, commissionId)
                putExtra(EXTRA_VOUCHER_INDEX, submissionIndex)
            }
            startActivityForResult(intent, REQUEST_CODE_ADD_ITEMS)
        }
        val ivPrintVoucher = findViewById<ImageView>(R.id.ivPrintVoucher)
        ivPrintVoucher.setOnClickListener { showBluetoothPrintDialog() }
        val ivCopyVoucher = findViewById<ImageView>(R.id.ivCopyVoucher)
        // Copies a plain-text voucher to the clipboard: header lines, one line per item, then the
        // total, commission and net lines.
        ivCopyVoucher.setOnClickListener {
            val sb = StringBuilder()
            sb.append(buildString {
                append("")
                append(comm?.name ?: "-")
                if (time12h.isNotEmpty()) append("   $time12h")
            })
            sb.append("\n")
            sb.append("$voucherDate ( $todayLabel$timeOfDayMm )")
            sb.append("\n\n")
            // Labelled items keep their stored order; otherwise raw items are listed with the
            // largest amount first.
            val items = if (sub.labelItems.isNotEmpty()) sub.labelItems else sub.items.sortedByDescending { it.second }
            for ((label, amount) in items) {
                sb.append("$label    $amount")
                sb.append("\n")
            }
            sb.append("")
            sb.append("\u1005\u102f\u1005\u102f\u1015\u1031\u102b\u1004\u103a\u1038 ${totalAmount}")
            sb.append("\n")
            sb.append("\u1000\u1031\u102c\u103a\u1019\u101b\u103e\u1004\u103a\u1001 $commissionAmount")
            sb.append("\n")
            sb.append("\u1000\u103b\u1014\u103a\u1004\u103d\u1031 $netAmount")
            val text = sb.toString()
            val clip = ClipData.newPlainText("voucher", text)
            (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(clip)

            Toast.makeText(this, "\u1000\u1031\u102c\u103a\u1015\u102e\u101a\u1030\u1015\u102e\u1038\u1015\u102b\u1015\u102e \u104b", Toast.LENGTH_SHORT).show()
        }

        // Long press offers image saving and system printing; returning true consumes the press,
        // so the normal click copy does not also run.
        ivCopyVoucher.setOnLongClickListener { anchor ->
            val popup = PopupMenu(this, anchor)
            popup.menu.add("Save Photo")
            popup.menu.add("Print")
            popup.setOnMenuItemClickListener { item ->
                    when (item.title) {
                        "Save Photo" -> saveVoucherAsImage()
                        "Print" -> printVoucher()
                        else -> return@setOnMenuItemClickListener false
                    }
                    true
                }
            popup.show()
            true
        }

        // ── RecyclerView ────────────────────────────────────────────────
        val rv = findViewById<RecyclerView>(R.id.rvDetail)
        rv.layoutManager = LinearLayoutManager(this)

        // Build displayable items list
        val itemsMutable: MutableList<Pair<String, Int>> = (
                if (sub.labelItems.isNotEmpty()) sub.labelItems
            else sub.items.sortedByDescending { it.second }).toMutableList()

        // Expanded map for tap detail
        val expandedMap: Map<String, List<Pair<String, Int>>> = sub.expandedMap

        // Named reference to the activity, because inside the adapter object `this` refers to the
        // adapter.
        val activity = this

        // Adapter over itemsMutable, which is captured from this setupUI call. Later store changes
        // reach the list only through another setupUI.
        adapter = object : RecyclerView.Adapter<VH>() {

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
                val v = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_number_row, parent, false)
                return VH(v)
            }

            override fun getItemCount() = itemsMutable.size

            override fun onBindViewHolder(holder: VH, position: Int) {
                // Each row is a label and amount pair, using the same ordering rule as the copied
                // text.
                val (num, amt) = itemsMutable[position]
                holder.num.text = num
                holder.amount.text = amt.toString()

                // Check if row is highlighted
                if (activity.highlightedNumbers.contains(num)) {
                    // Same yellow tint used for highlighted rows in the saved image; other rows
                    // are reset to transparent because recycled holders keep their old background.
                    holder.itemView.setBackgroundColor(Color.parseColor("#FFF59D"))
                } else {
                    holder.itemView.setBackgroundColor(Color.TRANSPARENT)
                }

                // ── Tap: expanded numbers ──────────────────────────────
                holder.itemView.setOnClickListener {
                    // Tapping shows details only for labels that have a non-empty entry in the
                    // submission's expandedMap; other taps do nothing.
                    val expanded = expandedMap[num] ?: return@setOnClickListener
                    if (expanded.isEmpty()) return@setOnClickListener

                    // Sum of the expanded parts, shown under the list. For parts 100 and 250 it is
                    // 350.
                    val expandedTotal = expanded.sumOf { it.second }
                    val details = StringBuilder()
                    expanded.forEach { (n, a) -> details.append("$n = $a").append("\n") }
                    details.append("\n"); details.append("------------").append("\n")
                    details.append("\u1005\u102f\u1005\u102f\u1015\u1031\u102b\u1004\u103a\u1038   = $expandedTotal")

                    AlertDialog.Builder(activity)
                        .setTitle(num)
                        .setMessage(details.toString())
                        .setPositiveButton("OK", null)
                        .show()
                }

                // ── Long-press: Edit / Delete ────────────────────────────
                holder.itemView.setOnLongClickListener { v ->
                    val popup = PopupMenu(activity, v)
                    popup.menu.add("Edit")
                    popup.menu.add("Delete")
                    // Edit changes only the label; Delete removes the row by its label through the
                    // store and then rebuilds the screen. A store failure shows a toast instead.
                    popup.setOnMenuItemClickListener { menuItem ->
                        when (menuItem.title) {
                            "Edit" -> showEditDialog(num, amt)
                            "Delete" -> {
                                try {
                                    CommissionStore.deleteSubmissionItem(commissionId, submissionIndex, num, activity)
                                    reloadAndRefresh()
                                } catch (_: Throwable) {
                                    Toast.makeText(activity, "\u1016\u103b\u1000\u103a\u1019\u100a\u103a \u1019\u1021\u1031\u102c\u1004\u103a\u1019\u103c\u1004\u103a\u1015\u102b", Toast.LENGTH_SHORT).show()
                                }
                            }
                            else -> return@setOnMenuItemClickListener false
                        }
                        true
                    }
                    popup.show()
                    true
                }
            }
        }

        // Attaching a new adapter redraws every row and resets the list's scroll position.
        rv.adapter = adapter

        // ── Total ────────────────────────────────────────────────────────
        findViewById<TextView>(R.id.tvTotal).text = totalAmount.toString()
    }

    // ── Edit dialog ────────────────────────────────────────────────────────────

    fun showEditDialog(oldLabel: String, oldAmount: Int) {
        // Dialog with an editable label and the amount shown as grey read-only text, so a save can
        // rename a row but not change its amount.
        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 16, 32, 0)
        }
        val etLabel = EditText(this).apply {
            hint = ""
            setText(oldLabel)
        }
        val tvAmt = TextView(this).apply {
            text = oldAmount.toString()
            textSize = 16f
            setPadding(0, 16, 0, 16)
            setTextColor(Color.GRAY)
        }
        container.addView(etLabel)
        container.addView(tvAmt)

        AlertDialog.Builder(this)
            .setTitle("")
            .setView(container)
            .setPositiveButton("Save") { dialog, _ ->
                val newLabel = etLabel.text.toString().trim()
                // A blank or whitespace-only label is rejected with a toast; the dialog still
                // closes without saving.
                if (newLabel.isEmpty()) {
                    Toast.makeText(this, "", Toast.LENGTH_SHORT).show()
                } else {
                    try {
                        // Renames oldLabel to newLabel inside this submission, then reloads; a
                        // failure shows a toast and leaves the screen as it was.
                        CommissionStore.updateSubmissionLabel(commissionId, submissionIndex, oldLabel, newLabel, this)
                        reloadAndRefresh()
                    } catch (_: Throwable) {
                        Toast.makeText(this, "\u1015\u103c\u1004\u103a\u1019\u100a\u103a \u1019\u1021\u1031\u102c\u1004\u103a\u1019\u103c\u1004\u103a\u1015\u102b", Toast.LENGTH_SHORT).show()
                    }
                }
                dialog.dismiss()
            }
            .setNegativeButton("Cancel") { d, _ -> d.dismiss() }
            .show()
    }

    /**
     * Re-reads the submission after a change. If it has gone from the store, the activity
     * finishes; otherwise the whole UI is rebuilt.
     */
    fun reloadAndRefresh() {
        val updated = CommissionStore.getSubmissions(commissionId).getOrNull(submissionIndex)
        if (updated == null) {
            Toast.makeText(this, "", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        // setupUI sets this field again from the same submission, so the two assignments always
        // agree.
        highlightedNumbers = updated.highlightedNumbers
        setupUI()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled keypad result leaves the screen untouched.
        if (requestCode == REQUEST_CODE_ADD_ITEMS && resultCode == Activity.RESULT_OK) {
            reloadAndRefresh()
        }
    }

    override fun onResume() {
        super.onResume()
        // Reload when the highlighted numbers changed meanwhile
        val subs = CommissionStore.getSubmissions(commissionId)
        val updated = subs.getOrNull(submissionIndex) ?: return
        // Rebuilds only when the stored highlight set differs from the one on screen. The first
        // resume after onCreate normally finds them equal.
        if (updated.highlightedNumbers != highlightedNumbers) {
            reloadAndRefresh()
        }
    }

    /**
     * Inflates a separate voucher layout off-screen, fills it with the submission's rows and
     * totals, and saves it as a JPEG in Pictures/Vouchers. Any failure shows a toast with the
     * exception message.
     */
    private fun saveVoucherAsImage() {
        try {
            val view = LayoutInflater.from(this).inflate(R.layout.voucher_image_layout, null)
            val sub = CommissionStore.getSubmissions(commissionId).getOrNull(submissionIndex) ?: return
            val comm = CommissionActivity.staticCommissionList.find { it.commissionId == commissionId }
            val commissionRate = comm?.commissionRate?.toLongOrNull() ?: 0L
            val totalAmount = sub.items.sumOf { it.second }.toLong()
            val commissionAmount = totalAmount * commissionRate / 100
            val netAmount = totalAmount - commissionAmount

            // Unlike the screen and printer, raw items here are sorted by label text ascending,
            // and the sort is lexical, so "10" comes before "9".
            val sortedItems = if (sub.labelItems.isNotEmpty()) sub.labelItems else sub.items.sortedBy { it.first }

            // Voucher numbers are one-based: index 0 is shown as 1.
            view.findViewById<TextView>(R.id.tvVoucherNo).text = "${submissionIndex + 1}"
            view.findViewById<TextView>(R.id.tvVoucherName).text = "" + (comm?.name ?: "-")
            val st = SalesTimeStore.getSalesTimes(this).find { it.id == sub.timeOfDay }
            val tl = st?.name ?: ""
            view.findViewById<TextView>(R.id.tvVoucherDate).text = "DATE: ${formatDate(sub.date)} ( $tl )"

            val container = view.findViewById<LinearLayout>(R.id.llEntriesContainer)
            val nf = NumberFormat.getNumberInstance(Locale.US)
            sortedItems.forEachIndexed { index, (number, amount) ->
                val row = LinearLayout(this).apply {
                    orientation = LinearLayout.HORIZONTAL
                    layoutParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                    // Highlighted rows get the same yellow background as on screen.
                    if (highlightedNumbers.contains(number)) {
                        setBackgroundColor(Color.parseColor("#FFF59D"))
                    }
                }

                // Column weights 0.5, 1 and 1.5 split each row into one sixth for the row number,
                // one third for the label and one half for the amount.
                val no = TextView(this).apply {
                    text = "${index + 1}"
                    setStyle(this, R.style.VoucherTableCell)
                    textAlignment = View.TEXT_ALIGNMENT_CENTER
                    layoutParams = LinearLayout.LayoutParams(
                            0,
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            0.5f
                    )
                }
                val num = TextView(this).apply {
                    text = number
                    setStyle(this, R.style.VoucherTableCell)
                    textAlignment = View.TEXT_ALIGNMENT_CENTER
                    layoutParams = LinearLayout.LayoutParams(
                            0,
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            1f
                    )
                }
                val amt = TextView(this).apply {
                    // US number format adds thousands commas, so 12500 becomes 12,500.
                    text = nf.format(amount)
                    setStyle(this, R.style.VoucherTableCell)
                    textAlignment = View.TEXT_ALIGNMENT_TEXT_END
                    layoutParams = LinearLayout.LayoutParams(
                            0,
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            1.5f
                    )
                }

                row.addView(no)
                row.addView(num)
                row.addView(amt)
                container.addView(row)
            }

            view.findViewById<TextView>(R.id.tvVoucherTotal).text = "\u1005\u102f\u1005\u102f\u1015\u1031\u102b\u1004\u103a\u1038 = ${nf.format(totalAmount)}"
            view.findViewById<TextView>(R.id.tvVoucherCommission).text = "\u1000\u1031\u102c\u103a\u1019\u101b\u103e\u1004\u103a\u1001 = ${nf.format(commissionAmount)}"
            view.findViewById<TextView>(R.id.tvVoucherNet).text = "\u1000\u1031\u102c\u103a\u1014\u102f\u1010\u103a\u1015\u102e\u1038 = ${nf.format(netAmount)}"

            // The view has no parent, so it is measured at an exact 1080-pixel width with
            // unlimited height and laid out by hand. Without this its width and height would be 0
            // and createBitmap would fail.
            val w = 1080
            view.measure(
                    View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            )
            view.layout(0, 0, view.measuredWidth, view.measuredHeight)

            // Only valid after the layout call above, which gives the view its size.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            view.draw(canvas)

            // The millisecond timestamp in the name keeps repeated saves from reusing the same
            // file name.
            val filename = "voucher_${System.currentTimeMillis()}.jpg"
            // From Android Q onward the image is inserted through MediaStore with a relative path.
            // Older versions write straight into the public Pictures directory.
            val fos: OutputStream? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val values = android.content.ContentValues().apply {
                    put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, filename)
                    put(android.provider.MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
                    put(android.provider.MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/Vouchers")
                }
                // A null insert result or a null stream leaves fos null, which reaches the throw
                // below and then the error toast.
                contentResolver.insert(
                        android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        values
                )?.let { uri -> contentResolver.openOutputStream(uri) }
            } else {
                val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                val vouchersDir = File(dir, "Vouchers")
                if (!vouchersDir.exists()) vouchersDir.mkdirs()
                java.io.FileOutputStream(File(vouchersDir, filename))
            }

            // use closes the stream after compressing at JPEG quality 100, even if compression
            // throws.
            fos?.use {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it)
                Toast.makeText(this, "", Toast.LENGTH_SHORT).show()
            } ?: throw Exception("OutputStream is null")
        } catch (e: Throwable) {
            e.printStackTrace()
            Toast.makeText(this, "\u101e\u102d\u1019\u103a\u1038\u1006\u100a\u103a\u1038\u1019\u103e\u102f\u1019\u1021\u1031\u102c\u1004\u103a\u1019\u103c\u1004\u103a\u1015\u102b: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Row holder for a number and its amount
     */
    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val num: TextView = v.findViewById(R.id.tvNum)
        val amount: TextView = v.findViewById(R.id.tvAmount)
    }


    /**
     * Below Android S there is no runtime BLUETOOTH_CONNECT permission, so the check passes.
     */
    private fun hasBtPermission(): Boolean =
            Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                    ContextCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED

    /**
     * On older versions this does nothing, but hasBtPermission already returns true there.
     */
    private fun requestBtPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.BLUETOOTH_CONNECT), REQUEST_BT_PERMISSION)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only a granted first result reopens the dialog; a denial ends with no message.
        if (requestCode == REQUEST_BT_PERMISSION && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            showBluetoothPrintDialog() // permission granted → dialog ပြန်ဖွင့်
        }
    }

    @SuppressLint("MissingPermission")
    private fun getPairedDevices(): List<BluetoothDevice> {
        // A missing Bluetooth service, no adapter, or Bluetooth turned off all give an empty list,
        // which the dialog shows as no printer.
        val btManager = getSystemService(BLUETOOTH_SERVICE) as? BluetoothManager ?: return emptyList()
        val btAdapter = btManager.adapter ?: return emptyList()
        if (!btAdapter.isEnabled) return emptyList()

        // Only bonded (paired) devices are offered; no discovery is done.
        return btAdapter.bondedDevices?.toList() ?: emptyList()
    }

    /**
     * Asks for permission if needed, then builds a dialog with printer, paper width and column
     * count choices.
     */
    private fun showBluetoothPrintDialog() {
        if (!hasBtPermission()) {
            requestBtPermission()
            return
        }
        val pairedDevices = getPairedDevices()
        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 32, 48, 16)
        }

        // Printer selector
        container.addView(TextView(this).apply {
            text = "\u1015\u101b\u1004\u103a\u1010\u102c \u101b\u103d\u1031\u1038\u1001\u103b\u101a\u103a\u1015\u102b"
            textSize = 16f
            setTextColor(Color.parseColor("#424242"))
        })
        val printerSpinner = Spinner(this)
        // With no paired devices the spinner shows a single disabled message entry, and the Print
        // button is left off below.
        if (pairedDevices.isEmpty()) {
            val emptyAdapter = ArrayAdapter(
                this,
                android.R.layout.simple_spinner_item,
                listOf("\u1015\u101b\u1004\u103a\u1010\u102c \u1019\u1010\u103d\u1031\u1037\u1015\u102b")
            ).apply {
                setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            }
            printerSpinner.adapter = emptyAdapter
            printerSpinner.isEnabled = false
        } else {
            // Devices without a name show their address. The names keep pairedDevices' order, so a
            // spinner position indexes the same device.
            val deviceNames = pairedDevices.map { it.name ?: it.address }
            val deviceAdapter = ArrayAdapter(
                this,
                android.R.layout.simple_spinner_item,
                deviceNames
            ).apply {
                setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            }
            printerSpinner.adapter = deviceAdapter
        }
        container.addView(printerSpinner)

        // Paper size selector
        container.addView(TextView(this).apply {
            text = "\n\u1005\u1000\u1039\u1000\u1030 \u1021\u101b\u103d\u101a\u103a\u1021\u1005\u102c\u1038"
            textSize = 16f
            setTextColor(Color.parseColor("#424242"))
        })
        val paperSpinner = Spinner(this)
        val paperSizes = listOf("58mm", "80mm")
        val paperAdapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_item,
            paperSizes
        ).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }
        paperSpinner.adapter = paperAdapter
        container.addView(paperSpinner)

        // Column layout selector
        container.addView(TextView(this).apply {
            text = "\n\u1000\u1031\u102c\u103a\u101c\u1036 \u101b\u103d\u1031\u1038\u1001\u103b\u101a\u103a\u1015\u102b"
            textSize = 16f
            setTextColor(Color.parseColor("#424242"))
        })
        val radioGroup = RadioGroup(this).apply { orientation = RadioGroup.HORIZONTAL }
        val rb1 = RadioButton(this).apply { text = "Column 1"; id = View.generateViewId(); isChecked = true }
        val rb2 = RadioButton(this).apply { text = "Column 2"; id = View.generateViewId() }
        radioGroup.addView(rb1)
        radioGroup.addView(rb2)
        container.addView(radioGroup)

        val dialogBuilder = AlertDialog.Builder(this)
            .setTitle("\u1015\u101b\u1004\u103a\u1010\u102c\u1016\u103c\u1004\u1037\u103a \u1011\u102f\u1010\u103a\u1019\u100a\u103a")
            .setView(container)
            .setNegativeButton("Cancel", null)

        // The positive button exists only when a device can be selected, so the index lookup below
        // always finds a device.
        if (pairedDevices.isNotEmpty()) {
            dialogBuilder.setPositiveButton("Print \u1011\u102f\u1010\u103a\u1019\u100a\u103a") { _, _ ->
                val device = pairedDevices[printerSpinner.selectedItemPosition]
                // Spinner position 0 (58mm) maps to 384 dots per line and position 1 (80mm) to
                // 576.
                val paperWidthDots = if (paperSpinner.selectedItemPosition == 0) 384 else 576
                val columns = if (radioGroup.checkedRadioButtonId == rb1.id) 1 else 2
                printViaBluetooth(device, paperWidthDots, columns)
            }
        }
        dialogBuilder.show()
    }

    @SuppressLint("MissingPermission")
    private fun printViaBluetooth(device: BluetoothDevice, paperWidthDots: Int, columns: Int) {
        // Re-reads the submission at print time, so the printout reflects the store as it is now.
        val subs = CommissionStore.getSubmissions(commissionId)
        val sub = subs.getOrNull(submissionIndex) ?: return
        val comm = CommissionActivity.staticCommissionList.find { it.commissionId == commissionId }
        val totalAmount = sub.items.sumOf { it.second }.toLong()
        val time12h = to12h(sub.timestamp)
        val salesTime = SalesTimeStore.getSalesTimes(this).find { it.id == sub.timeOfDay }
        val timeOfDayMm = salesTime?.name ?: ""
        val voucherDate = try {
            LocalDate.parse(sub.date).format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))
        } catch (_: Exception) { sub.date }
        val sortedItems = if (sub.labelItems.isNotEmpty()) sub.labelItems
                          else sub.items.sortedByDescending { it.second }

        // The bitmap is built on the calling UI thread. Only the socket work moves to the
        // background thread.
        val bitmap = renderPrintBitmap(
            name = comm?.name ?: "-",
            voucherNo = submissionIndex + 1,
            date = "$voucherDate $time12h",
            items = sortedItems,
            total = totalAmount,
            columns = columns,
            widthPx = paperWidthDots
        )

        // connect and the writes block, so they run off the main thread; results reach the user
        // through runOnUiThread.
        Thread {
            var socket: BluetoothSocket? = null
            try {
                socket = device.createRfcommSocketToServiceRecord(SPP_UUID)
                // A connection failure throws into the catch below, which reports the message in a
                // long toast.
                socket!!.connect()
                val os = socket.outputStream
                sendBitmapAsEscPos(os, bitmap)
                // ESC d 4: print and feed four lines so the slip clears the tear bar
                os.write(byteArrayOf(0x1B, 0x64, 0x04))
                os.flush()
                runOnUiThread { Toast.makeText(this, "Print \u1011\u102f\u1010\u103a\u1015\u103c\u102e\u1038\u1015\u102b\u1015\u103c\u102e", Toast.LENGTH_SHORT).show() }
            } catch (e: Throwable) {
                e.printStackTrace()
                runOnUiThread { Toast.makeText(this, "Print \u1019\u1021\u1031\u102c\u1004\u103a\u1019\u103c\u1004\u103a\u1015\u102b: ${e.message}", Toast.LENGTH_LONG).show() }
            } finally {
                // The socket is closed in every case, and errors during close are ignored.
                try { socket?.close() } catch (_: Throwable) {}
            }
        }.start()
    }

    /** Render name, items, total into a bitmap for ESC/POS printing */
    private fun renderPrintBitmap(
        name: String,
        voucherNo: Int,
        date: String,
        items: List<Pair<String, Int>>,
        total: Long,
        columns: Int,
        widthPx: Int
    ): Bitmap {
        // Narrow 384-dot paper gets 24-pixel text and wider paper 28-pixel text. Line height is
        // 1.5 times that: 36 or 42 pixels.
        val textSizePx  = if (widthPx <= 384) 24f else 28f
        val lineHeightPx = (textSizePx * 1.5f).toInt()
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK; textSize = textSizePx; typeface = Typeface.DEFAULT
        }
        val boldPaint = Paint(paint).apply { typeface = Typeface.DEFAULT_BOLD }

        // Dash count comes from width over text size times 1.1: 384 / 24 * 1.1 = 17.6 gives 17
        // dashes, and 576 / 28 * 1.1 gives 22.
        val divider = "-".repeat((widthPx / textSizePx * 1.1f).toInt())
        val rows = mutableListOf<Triple<String, String?, Paint>>() // text, rightText?, paint
        rows += Triple("Name : $name", null, boldPaint)
        rows += Triple("Voucher No : $voucherNo", null, paint)
        rows += Triple("Date : $date", null, paint)
        rows += Triple(divider, null, paint)

        // In two-column mode items are paired in order. Five items give three rows, and the last
        // row has no right text.
        if (columns == 1) {
            for ((label, amount) in items) rows += Triple("$label    $amount", null, paint)
        } else {
            var i = 0
            while (i < items.size) {
                val l = "${items[i].first}    ${items[i].second}"
                val r = if (i + 1 < items.size) "${items[i + 1].first}    ${items[i + 1].second}" else null
                rows += Triple(l, r, paint)
                i += 2
            }
        }

        rows += Triple(divider, null, paint)
        rows += Triple("Total = $total", null, boldPaint)

        // Height allows two extra lines plus 20 pixels. With 1 column and 5 items there are 11
        // rows, so 36 * 13 = 468 and the bitmap is 488 pixels tall.
        val totalH = lineHeightPx * (rows.size + 2)
        val bmp = Bitmap.createBitmap(widthPx, totalH + 20, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        canvas.drawColor(Color.WHITE)
        val margin = 8f
        // drawText takes y as the text baseline, so the first line starts one full line height
        // down.
        var y = lineHeightPx.toFloat()
        for ((left, right, p) in rows) {
            canvas.drawText(left, margin, y, p)
            if (right != null) {
                // The right column starts 8 pixels past the middle, at x = 200 on 384-dot paper.
                val halfW = widthPx / 2f
                canvas.drawText(right, halfW + margin, y, p)
            }
            y += lineHeightPx
        }
        return bmp
    }

    /** Convert Bitmap to 1-bit raster rows and send them in strips */
    private fun sendBitmapAsEscPos(os: OutputStream, src: Bitmap) {
        val w = src.width
        val h = src.height
        // One bit per dot, rounded up to whole bytes: 384 dots give 48 bytes and 385 would give
        // 49.
        val bytesPerLine = (w + 7) / 8

        // ESC @: initialise the printer
        os.write(byteArrayOf(0x1B, 0x40))
        os.flush()

        // The image is sent in bands of at most 256 rows; a 600-row image goes as 256, 256 and 88
        // rows.
        val stripH = 256  // maximum rows per strip
        var y = 0
        while (y < h) {
            // Each band header carries its own height as low and high bytes, so the last band can
            // be shorter.
            val thisH = minOf(stripH, h - y)
            // GS v 0 m xL xH yL yH: raster bit image, normal scale, width in bytes and height in dots
            os.write(byteArrayOf(
                0x1D, 0x76, 0x30, 0x00,
                (bytesPerLine and 0xFF).toByte(), ((bytesPerLine shr 8) and 0xFF).toByte(),
                (thisH and 0xFF).toByte(), ((thisH shr 8) and 0xFF).toByte()
            ))
            // A new zeroed buffer per row means unset bits stay white.
            for (row in y until y + thisH) {
                val buf = ByteArray(bytesPerLine)
                for (col in 0 until w) {
                    val pixel = src.getPixel(col, row)
                    // Weighted brightness of the pixel; anything darker than 128 out of 255 prints
                    // as a black dot.
                    val luma = Color.red(pixel) * 0.299 + Color.green(pixel) * 0.587 + Color.blue(pixel) * 0.114
                    if (luma < 128) {
                        // The leftmost pixel of each byte is its highest bit: column 10 sets byte
                        // 1 with mask 0x20.
                        buf[col / 8] = (buf[col / 8].toInt() or (0x80 shr (col % 8))).toByte()
                    }
                }
                os.write(buf)
            }
            os.flush()
            y += thisH
        }
    }

    /** Applies a text appearance style (size, colour, face) to a table cell */
    private fun setStyle(view: TextView, style: Int) {
        view.setTextAppearance(style)
    }

    /**
     * Prints a snapshot of the on-screen card through the system print service, scaled to fit the
     * page. If the card has no size yet, createBitmap throws and a toast is shown.
     */
    private fun printVoucher() {
        try {
            val view = findViewById<MaterialCardView>(R.id.cardRoot)
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            view.draw(canvas)
            val helper = PrintHelper(this)
            helper.scaleMode = PrintHelper.SCALE_MODE_FIT
            helper.printBitmap("Voucher", bitmap)
        } catch (_: Throwable) {
            Toast.makeText(this, "Print \u1019\u1021\u1031\u102c\u1004\u103a\u1019\u103c\u1004\u103a\u1015\u102b", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Turns year-month-day text into day-Mon-year, using the month number as an index into English
     * abbreviations: month part 03 gives Mar. Anything that fails to split or parse comes back
     * unchanged.
     */
    private fun formatDate(date: String): String {
        return try {
            val parts = date.split("-")
            val m = listOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")[parts[1].toInt() - 1]
            "${parts[2]}-$m-${parts[0]}"
        } catch (_: Exception) {
            date
        }
    }

    /**
     * Timestamp → 12-hour time text; empty when blank or unparsable
     */
    private fun to12h(ts: String): String {
        // Blank input skips parsing and gives an empty string, which the header treats as no time.
        if (ts.isBlank()) return ""
        return try {
            // Reads 24-hour clock text and writes US-style 12-hour text, so "14:05:00" becomes
            // "02:05 PM". Text that does not parse gives an empty string.
            val inFmt = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
            val outFmt = SimpleDateFormat("hh:mm a", Locale.US)
            val date = inFmt.parse(ts)!!
            outFmt.format(date)
        } catch (_: Exception) {
            ""
        }
    }
}
