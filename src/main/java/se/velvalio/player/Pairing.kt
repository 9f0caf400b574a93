package se.velvalio.player

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import io.nayuki.qrcodegen.QrCode

/**
 * Phone pairing: shows a dialog with the web-remote QR code, PIN and address, and remembers
 * once a phone has opened the web remote.
 */
object Pairing {

    /** Preference key set once a phone has opened the web remote. */
    const val PAIRED = "phone_paired"

    private val scanned: MutableList<() -> Unit> = mutableListOf()
    private val main = Handler(Looper.getMainLooper())

    /** The currently open pairing dialog, or null. Cleared on dismiss. */
    var openDialog: AlertDialog? = null
        private set

    /** Called when a phone opens the web remote. Marks the phone paired and notifies the scan
     *  listeners on the main thread. */
    fun onScanned(context: Context) {
        // apply() writes to disk in the background, but isPaired sees the new value at once.
        context.getSharedPreferences("prefs", Context.MODE_PRIVATE)
            .edit().putBoolean(PAIRED, true).apply()
        // Iterates a copy because a listener can dismiss its dialog, whose dismiss listener
        // removes it from the list mid-loop.
        main.post { scanned.toList().forEach { it() } }
    }

    /** True once a phone has opened the remote at least once on this device. */
    fun isPaired(context: Context) =
        context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getBoolean(PAIRED, false)

    /** Registers a scan listener; returns whether it was added. */
    fun addScanListener(l: () -> Unit) = scanned.add(l)
    fun removeScanListener(l: () -> Unit) = scanned.remove(l)

    /** The web-remote address (ip:port) for this device, or null if no network. */
    fun address(activity: Activity): String? {
        val ip = RemoteServer.localIp(activity) ?: return null
        return "$ip:${RemoteServer.port}"
    }

    /** The web-remote URL with the shared PIN. */
    fun webRemoteUrl(address: String) = "http://$address/?pin=${RemoteServer.pin}"

    /** Encodes `text` into a black-on-white QR bitmap, one pixel per module, with a 2-module
     *  quiet zone. */
    fun qrBitmap(text: String): Bitmap {
        val qr = QrCode.encodeText(text, QrCode.Ecc.MEDIUM)
        val border = 2
        // A 21-module QR code becomes a 25 x 25 bitmap with the 2-module border on each side.
        val total = qr.size + border * 2
        val pixels = IntArray(total * total) { Color.WHITE }
        for (y in 0 until qr.size)
            for (x in 0 until qr.size)
                // Row-major index shifted by the border. Module (0,0) lands at pixel 2 * 25 + 2 =
                // 52 in a 25-wide bitmap.
                if (qr.getModule(x, y)) pixels[(y + border) * total + (x + border)] = Color.BLACK
        return Bitmap.createBitmap(pixels, total, total, Bitmap.Config.ARGB_8888)
    }

    /**
     * Shows the pairing dialog: the web-remote QR code, the PIN and the address, or a
     * no-network message. Closes itself with a toast when a phone opens the remote.
     */
    fun showDialog(activity: Activity): AlertDialog {
        val density = activity.resources.displayMetrics.density
        val addr = address(activity)
        val box = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding((24 * density).toInt(), 0, (24 * density).toInt(), 0)
        }
        if (addr == null) {
            box.addView(styledText(activity, activity.getString(R.string.pair_no_network), 18f))
        } else {
            // QR is built from the URL; the text below shows the PIN and address as a fallback.
            val url = webRemoteUrl(addr)

            val qr = ImageView(activity)
            // Filtering off keeps module edges sharp when the small bitmap is scaled up to 200dp,
            // rather than blurring them.
            qr.setImageDrawable(BitmapDrawable(activity.resources, qrBitmap(url)).apply { isFilterBitmap = false })
            val qrSize = (200 * density).toInt()
            box.addView(qr, LinearLayout.LayoutParams(qrSize, qrSize))
            box.addView(styledText(activity, activity.getString(R.string.pair_qr_web), 14f, Color.parseColor("#BBBBBB")).apply {
                setPadding(0, (8 * density).toInt(), 0, 0)
            })
            box.addView(styledText(activity, activity.getString(R.string.pair_dialog_code, RemoteServer.pin), 22f).apply {
                // If the font cannot be loaded, the PIN keeps the default typeface.
                try { typeface = activity.resources.getFont(R.font.jetbrainsmono) } catch (e: Exception) {}
            })
            box.addView(styledText(activity, activity.getString(R.string.pair_address, addr), 13f, Color.parseColor("#888888")))
        }

        val dialog = AlertDialog.Builder(activity)
            .setTitle(R.string.pair_dialog_title)
            .setView(box)
            .setPositiveButton(R.string.close, null)
            .create()
        // On a scan close + celebrate; the listener is removed again when the dialog is dismissed.
        lateinit var onScan: () -> Unit
        onScan = {
            if (dialog.isShowing && !activity.isFinishing) {
                dialog.dismiss()
                Toast.makeText(activity, R.string.pair_connected, Toast.LENGTH_SHORT).show()
            }
        }
        // Registered before show() so a scan arriving meanwhile still closes the dialog.
        scanned += onScan
        dialog.setOnDismissListener {
            scanned.remove(onScan)
            // A newer dialog may already be in openDialog; only this dialog's own entry is
            // cleared.
            if (openDialog === dialog) openDialog = null
        }
        dialog.show()
        // getButton only returns the button once show() has run. Focusing Close gives remote or
        // D-pad users a starting point.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.requestFocus()
        openDialog = dialog
        return dialog
    }

    private fun styledText(activity: Activity, text: String, sizeSp: Float, color: Int = Color.WHITE) =
        TextView(activity).apply {
            this.text = text; textSize = sizeSp; setTextColor(color); gravity = Gravity.CENTER
        }
}
