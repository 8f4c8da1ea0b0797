/*
 * Holds views and byte counts for a download progress dialog; updateProgress turns a byte count
 * into percentage and megabyte text, so totalBytes must be set first.
 */
package su.quaretec.proxyutility.ui

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.google.android.material.button.MaterialButton

class DialogDownloadProgress {
    var progressBar: ProgressBar? = null
    var percentText: TextView? = null
    var sizeText: TextView? = null
    var statusTextView: TextView? = null
    var cancelButton: MaterialButton? = null
    var onCancel: View.OnClickListener? = null
    var totalBytes: Long = 0L
    var dialog: AlertDialog? = null
    var downloadedBytes: Long = 0L
    var statusText: String? = null

    fun updateProgress(downloadedBytes: Long) {
        // Negative counts are ignored and leave the stored count and views unchanged.
        if (downloadedBytes < 0) return
        this.downloadedBytes = downloadedBytes
        val downloaded = downloadedBytes.toDouble()
        // For example, 2,500,000 of 10,000,000 bytes gives 25.0, so the bar is set to 25.
        val percentage = (100 * downloaded / totalBytes).toFloat()
        progressBar?.progress = percentage.toInt()

        percentText?.text = String.format("%.1f", percentage) + "%"
        // Megabytes use a decimal 1,000,000, so that example shows 2.50/10.00 Mb.
        sizeText?.text = String.format("%.2f", (downloaded / 1000000.0).toFloat()) + "/" + String.format(
            "%.2f",
            (totalBytes / 1000000.0).toFloat()
        ) + " Mb"
    }
}
