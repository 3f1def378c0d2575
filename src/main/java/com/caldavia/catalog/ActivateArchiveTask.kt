/*
 * Forwards a display name, an optional archive, a Uri and two Boolean flags to
 * MainActivity.activateArchive whenever it runs.
 */
package com.caldavia.catalog

import android.net.Uri

/**
 * Runnable that passes its captured values to [MainActivity.activateArchive].
 */
class ActivateArchiveTask(
    private val activity: MainActivity,
    private val displayName: String,
    private val archive: AlbarknetArchive?,
    private val uri: Uri,
    private val silent: Boolean,
    private val openCatalogAfter: Boolean,
) : Runnable {
    override fun run() = MainActivity.activateArchive(activity, displayName, archive, uri, silent, openCatalogAfter)
}
