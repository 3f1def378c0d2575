/*
 * Wraps a nullable String, a sync plan, a possibly null AlbarknetArchive, an AtomicBoolean and a
 * set of dialog views as a Runnable whose only job is to call MainActivity.runSync with them.
 */
package com.caldavia.catalog

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Runnable that passes its captured values to [MainActivity.runSync].
 */
class RunSyncTask(
    private val activity: MainActivity,
    private val archivePath: String?,
    private val plan: OfflineSyncManager.SyncPlan,
    private val archive: AlbarknetArchive?,
    private val cancel: AtomicBoolean,
    private val summary: TextView,
    private val progressBar: ProgressBar,
    private val percent: TextView,
    private val fileStatus: TextView,
    private val dialog: BottomSheetDialog,
    private val progressBox: View,
    private val details: TextView,
    private val primary: TextView,
    private val cancelBtn: TextView,
) : Runnable {
    /**
     * Nulls in archivePath or archive pass through as they are; this class does no checking of its own.
     */
    override fun run() = MainActivity.runSync(activity, archivePath, plan, archive, cancel, summary, progressBar, percent, fileStatus, dialog, progressBox, details, primary, cancelBtn)
}
