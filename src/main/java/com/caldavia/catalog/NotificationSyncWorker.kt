/*
 * Runs DailyNotificationManager.fetchAndApplyNow synchronously on WorkManager's worker thread and
 * always reports success, so WorkManager never retries it.
 */
package com.caldavia.catalog

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

class NotificationSyncWorker(
    appContext: Context,
    params: WorkerParameters
) : Worker(appContext, params) {

    override fun doWork(): Result {
        DailyNotificationManager.fetchAndApplyNow(applicationContext)
        return Result.success()
    }
}
