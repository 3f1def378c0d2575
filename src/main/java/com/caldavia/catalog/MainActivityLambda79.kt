/*
 * Turns a click into a call to MainActivity.lambdaBody79 with the captured activity, an Int, an
 * AtomicBoolean, the dialog, its text views, the progress bar and the sync plan.
 */
package com.caldavia.catalog

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Click listener that passes its captured values and the clicked view to [MainActivity.lambdaBody79].
 */
class MainActivityLambda79(
    private val activity: MainActivity,
    private val value: Int,
    private val atomicFlag: AtomicBoolean,
    private val dialog: BottomSheetDialog,
    private val textView1: TextView,
    private val textView2: TextView,
    private val textView3: TextView,
    private val view: View,
    private val progressBar: ProgressBar,
    private val textView4: TextView,
    private val textView5: TextView,
    private val plan: OfflineSyncManager.SyncPlan,
    private val textView6: TextView,
    private val textView7: TextView,
) : View.OnClickListener {
    /**
     * The clicked view v, which the listener API allows to be null, is appended after all captured
     * values, so lambdaBody79 receives both the fixed state and the click source.
     */
    override fun onClick(v: View?) = MainActivity.lambdaBody79(activity, value, atomicFlag, dialog, textView1, textView2, textView3, view, progressBar, textView4, textView5, plan, textView6, textView7, v)
}
