/*
 * Turns a click into a call to MainActivity.startSync with the captured activity, an Int, an
 * AtomicBoolean, the dialog, its text views, the progress bar and the sync plan.
 */
package com.caldavia.catalog

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Click listener that passes its captured values and the clicked view to [MainActivity.startSync].
 */
class StartSyncClickListener(
    private val activity: MainActivity,
    private val fileCount: Int,
    private val cancel: AtomicBoolean,
    private val dialog: BottomSheetDialog,
    private val summary: TextView,
    private val details: TextView,
    private val deleteLocal: TextView,
    private val progressBox: View,
    private val progressBar: ProgressBar,
    private val percent: TextView,
    private val fileStatus: TextView,
    private val plan: OfflineSyncManager.SyncPlan,
    private val primary: TextView,
    private val cancelBtn: TextView,
) : View.OnClickListener {
    /**
     * The clicked view v, which the listener API allows to be null, is appended after all captured
     * values, so startSync receives both the fixed state and the click source.
     */
    override fun onClick(v: View?) = MainActivity.startSync(activity, fileCount, cancel, dialog, summary, details, deleteLocal, progressBox, progressBar, percent, fileStatus, plan, primary, cancelBtn, v)
}
