/*
 * Holds sixteen values fixed at construction and, each time it runs, forwards all of them in the
 * same order to MainActivity.checkSyncPlan. This lets the work be posted to a handler or executor
 * as a plain Runnable. Nothing is stored back or changed here.
 */
package com.caldavia.catalog

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Runnable that passes its captured values to [MainActivity.checkSyncPlan].
 */
class SyncPlanCheckTask(
    private val onlineBase: String,
    private val activity: MainActivity,
    private val archive: AlbarknetArchive?,
    private val dialog: BottomSheetDialog,
    private val checkingRow: View,
    private val summary: TextView,
    private val details: TextView,
    private val deleteLocal: TextView,
    private val downloadAll: Boolean,
    private val cancel: AtomicBoolean,
    private val primary: TextView,
    private val cancelBtn: TextView,
    private val progressBox: View,
    private val progressBar: ProgressBar,
    private val percent: TextView,
    private val fileStatus: TextView,
) : Runnable {
    /**
     * Each run makes one call with the same captured values, so running it twice repeats the call
     * with identical arguments.
     */
    override fun run() = MainActivity.checkSyncPlan(onlineBase, activity, archive, dialog, checkingRow, summary, details, deleteLocal, downloadAll, cancel, primary, cancelBtn, progressBox, progressBar, percent, fileStatus)
}
