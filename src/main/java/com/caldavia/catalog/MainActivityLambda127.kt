/*
 * Holds sixteen values fixed at construction and, each time it runs, forwards all of them in the
 * same order to MainActivity.lambdaBody127. This lets the work be posted to a handler or executor
 * as a plain Runnable. Nothing is stored back or changed here.
 */
package com.caldavia.catalog

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Runnable that passes its captured values to [MainActivity.lambdaBody127].
 */
class MainActivityLambda127(
    private val value: String,
    private val activity: MainActivity,
    private val archive: AlbarknetArchive?,
    private val dialog: BottomSheetDialog,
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
     * Each run makes one call with the same captured values, so running it twice repeats the call
     * with identical arguments.
     */
    override fun run() = MainActivity.lambdaBody127(value, activity, archive, dialog, view1, textView1, textView2, textView3, flag, atomicFlag, textView4, textView5, view2, progressBar, textView6, textView7)
}
