/*
 * Forwards a String, an optional archive, a Uri and two Boolean flags to MainActivity.lambdaBody96
 * whenever it runs.
 */
package com.caldavia.catalog

import android.net.Uri

/**
 * Runnable that passes its captured values to [MainActivity.lambdaBody96].
 */
class MainActivityLambda96(
    private val activity: MainActivity,
    private val value: String,
    private val archive: AlbarknetArchive?,
    private val uri: Uri,
    private val flag1: Boolean,
    private val flag2: Boolean,
) : Runnable {
    override fun run() = MainActivity.lambdaBody96(activity, value, archive, uri, flag1, flag2)
}
