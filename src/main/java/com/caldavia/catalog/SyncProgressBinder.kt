/*
 * Converts each sync progress report into a percentage and text, then posts the view updates to
 * the UI thread, so it can be called from any thread as a plain function.
 */
package com.caldavia.catalog

import android.widget.ProgressBar
import android.widget.TextView

internal class SyncProgressBinder(
    private val activity: MainActivity,
    private val txtSummary: TextView,
    private val progressBar: ProgressBar,
    private val txtPercent: TextView,
    private val txtFileStatus: TextView
) : ((OfflineSyncManager.SyncProgress) -> Unit) {
    override fun invoke(p: OfflineSyncManager.SyncProgress) {
        // Bytes take priority over files: 30 of 120 bytes gives 25, and with no totals at all the
        // result is 100.
        val pct = when {
            p.totalBytes > 0 -> ((p.doneBytes * 100) / p.totalBytes).toInt().coerceIn(0, 100)
            p.totalFiles > 0 -> ((p.doneFiles * 100) / p.totalFiles).coerceIn(0, 100)
            else -> 100
        }
        activity.runOnUiThread {
            // Skips updates that arrive after the activity has started closing.
            if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
            txtSummary.text = p.phase
            progressBar.progress = pct
            txtPercent.text = "$pct%"
            val bytesTxt = if (p.totalBytes > 0) "${OfflineSyncManager.formatBytes(p.doneBytes)} / ${OfflineSyncManager.formatBytes(p.totalBytes)}" else ""
            txtFileStatus.text = "${p.doneFiles}/${p.totalFiles} ملف • $bytesTxt"
        }
    }
}
