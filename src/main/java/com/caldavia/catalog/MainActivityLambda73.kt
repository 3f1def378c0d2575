/*
 * Wraps a nullable String, a sync plan, a possibly null AlbarknetArchive, an AtomicBoolean and a
 * set of dialog views as a Runnable whose only job is to call MainActivity.lambdaBody73 with them.
 */
package com.caldavia.catalog

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Runnable that passes its captured values to [MainActivity.lambdaBody73].
 */
class MainActivityLambda73(
    private val activity: MainActivity,
    private val value: String?,
    private val plan: OfflineSyncManager.SyncPlan,
    private val archive: AlbarknetArchive?,
    private val atomicFlag: AtomicBoolean,
    private val textView1: TextView,
    private val progressBar: ProgressBar,
    private val textView2: TextView,
    private val textView3: TextView,
    private val dialog: BottomSheetDialog,
    private val view: View,
    private val textView4: TextView,
    private val textView5: TextView,
    private val textView6: TextView,
) : Runnable {
    /**
     * Nulls in value or archive pass through as they are; this class does no checking of its own.
     */
    override fun run() = MainActivity.lambdaBody73(activity, value, plan, archive, atomicFlag, textView1, progressBar, textView2, textView3, dialog, view, textView4, textView5, textView6)
}
