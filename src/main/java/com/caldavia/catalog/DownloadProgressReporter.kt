/*
 * Progress callback for one file. Each call reports the bytes of earlier files, read fresh from
 * the shared LongRef, plus this file's bytes, capped at the total. Example: 700 plus 400 with a
 * total of 1000 reports 1000.
 */
package com.caldavia.catalog

import kotlin.jvm.internal.Ref

internal class DownloadProgressReporter(
    private val onProgress: (OfflineSyncManager.SyncProgress) -> Unit,
    private val idx: Int,
    private val totalDlFiles: Int,
    private val completedDlBytes: Ref.LongRef,
    private val totalDlBytes: Long,
    private val displayShort: String
) : (Long) -> Unit {
    override fun invoke(downloadedBytes: Long) {
        onProgress(OfflineSyncManager.SyncProgress("جاري تحميل التحديثات...", idx, totalDlFiles,
            (completedDlBytes.element + downloadedBytes).coerceAtMost(totalDlBytes),
            totalDlBytes, displayShort))
    }
}
