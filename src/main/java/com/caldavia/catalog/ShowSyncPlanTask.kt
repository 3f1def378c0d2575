/*
 * Captures the activity, a bottom sheet dialog, an OfflineSyncManager.SyncPlan, several views, two
 * flags and a progress bar, and hands them unchanged to MainActivity.showSyncPlan when run. The
 * AtomicBoolean is the shared object itself, so any change made to it there is seen by every other
 * holder of it.
 */
package com.caldavia.catalog

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Runnable that passes its captured values to [MainActivity.showSyncPlan].
 */
class ShowSyncPlanTask(
    private val activity: MainActivity,
    private val dialog: BottomSheetDialog,
    private val plan: OfflineSyncManager.SyncPlan,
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
     * Arguments are passed in exactly the constructor's order.
     */
    override fun run() = MainActivity.showSyncPlan(activity, dialog, plan, checkingRow, summary, details, deleteLocal, downloadAll, cancel, primary, cancelBtn, progressBox, progressBar, percent, fileStatus)
}
