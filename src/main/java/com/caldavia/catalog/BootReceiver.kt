/*
 * A broadcast receiver that ignores the intent and passes the application context to
 * DailyNotificationManager to restore saved schedules.
 */
package com.caldavia.catalog

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** يُعيد جدولة كل الإشعارات اليومية المحفوظة. */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        DailyNotificationManager.rescheduleAllSaved(context.applicationContext)
    }
}
