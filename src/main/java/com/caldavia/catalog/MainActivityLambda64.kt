/*
 * Captures the activity, a bottom sheet dialog, an OfflineSyncManager.SyncPlan, several views, two
 * flags and a progress bar, and hands them unchanged to MainActivity.lambdaBody64 when run. The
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
 * Runnable that passes its captured values to [MainActivity.lambdaBody64].
 */
class MainActivityLambda64(
    private val activity: MainActivity,
    private val dialog: BottomSheetDialog,
    private val plan: OfflineSyncManager.SyncPlan,
    private val view1: View,
    private val textView1: TextView,
    private val textView2: TextView,
    private val textView3: TextView,
    private val flag: Boolean,
    private val atomicFlag: AtomicBoolean,
    private val textView4: TextView,
    private val textView5: TextView,
    private val view2: View,
    private val progressBar: ProgressBar,
    private val textView6: TextView,
    private val textView7: TextView,
) : Runnable {
    /**
     * Arguments are passed in exactly the constructor's order.
     */
    override fun run() = MainActivity.lambdaBody64(activity, dialog, plan, view1, textView1, textView2, textView3, flag, atomicFlag, textView4, textView5, view2, progressBar, textView6, textView7)
}
