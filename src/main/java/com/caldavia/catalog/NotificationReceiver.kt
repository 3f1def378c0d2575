/*
 * Receives scheduled alarm broadcasts for daily slots and for campaigns, and shows the
 * notification they describe. onReceive reads the title, text, image and tap-action fields from
 * the intent extras and works out the notification id and request code. For a daily slot it first
 * books the next occurrence. It then hands off to dispatchNotificationNow, with goAsync keeping
 * the broadcast open. dispatchNotificationNow makes sure the channel exists and checks the
 * permission. It then posts plain text at once, or downloads the image on one shared background
 * thread before posting. Every exit calls the completion callback, which finishes the pending
 * broadcast.
 */
package com.caldavia.catalog

import android.Manifest
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/** يعرض الإشعار عند انطلاق الجدولة، ويجدول الموعد التالي للإشعارات اليومية. */
class NotificationReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val isCampaign = intent.getBooleanExtra("is_campaign", false)
        val slot = intent.getIntExtra("slot", 0)
        // A missing or blank title falls back to a fixed default. Text has no fallback, and empty
        // text later suppresses the notification.
        val title = intent.getStringExtra("title")?.trim().orEmpty().ifEmpty { "استراحة البرق ⚡" }
        val text = intent.getStringExtra("text")?.trim().orEmpty()
        val imageUrl = intent.getStringExtra("image")?.trim().orEmpty()
        val hour = intent.getIntExtra("hour", -1)
        val minute = intent.getIntExtra("minute", -1)
        val action = NotificationActionRouter.ActionPayload(
            url = intent.getStringExtra("url").orEmpty().trim(),
            screen = intent.getStringExtra("screen").orEmpty().trim(),
            catId = intent.getStringExtra("cat_id").orEmpty().trim(),
            searchQuery = intent.getStringExtra("search_query").orEmpty().trim(),
            filter = intent.getStringExtra("filter").orEmpty().trim(),
            subCatId = intent.getStringExtra("sub_cat_id").orEmpty().trim()
        )
        val notifId: Int
        val reqCode: Int
        // Campaigns carry their own ids, defaulting to 8500 and 9500. Daily slots derive theirs
        // from the slot: slot 3 gives notification id 8203 and request code 9103, so each slot
        // replaces only its own notification and PendingIntent.
        if (isCampaign) {
            notifId = intent.getIntExtra("notif_id", 8500)
            reqCode = intent.getIntExtra("req_code", 9500)
        } else {
            notifId = slot + 8200
            reqCode = slot + 9100
        }
        // Rescheduling runs only for daily broadcasts that have a valid time and non-empty text.
        // It runs before posting, so the next alarm is set even if this display is skipped. A
        // missing extra reads as -1 and skips it.
        if (!isCampaign && hour in 0..23 && minute in 0..59 && text.isNotEmpty()) {
            DailyNotificationManager.scheduleNextOccurrence(
                context.applicationContext,
                slot,
                hour,
                minute,
                title,
                text,
                imageUrl,
                action,
                forceTomorrow = true
            )
        }
        // Returning here happens before goAsync, so no pending result is left open.
        if (text.isEmpty()) return
        // goAsync keeps the broadcast alive after onReceive returns while the image may still be
        // downloading. The callback below ends it.
        val pending = goAsync()
        dispatchNotificationNow(
            context,
            notifId = notifId,
            reqCode = reqCode,
            title = title,
            text = text,
            imageUrl = imageUrl,
            action = action
        ) {
            // Any exception from finish is discarded so it cannot escape the executor thread or
            // this call.
            try {
                pending.finish()
            } catch (_: Exception) {
            }
        }
    }

    companion object {
        /**
         * A single thread serves all image downloads, so concurrent notifications are fetched and
         * posted one at a time, in submission order.
         */
        private val imgExecutor = Executors.newSingleThreadExecutor()

        /** يؤكّد القناة والأذونات، ويجلب الصورة إن وُجدت، أو يرسل إشعاراً نصياً. [onComplete] يُسمّى عند الانتهاء أو الإلغاء. */
        fun dispatchNotificationNow(
            context: Context,
            notifId: Int,
            reqCode: Int,
            title: String,
            text: String,
            imageUrl: String,
            action: NotificationActionRouter.ActionPayload,
            onComplete: (() -> Unit)? = null
        ) {
            val appCtx = context.applicationContext
            // Blank text still calls onComplete, so a caller's goAsync is always finished.
            if (text.isBlank()) {
                onComplete?.invoke()
                return
            }
            DailyNotificationManager.ensureChannel(appCtx)
            // From Android 13, posting needs the runtime POST_NOTIFICATIONS permission. Without it
            // the call completes without posting.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(appCtx, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
            ) {
                onComplete?.invoke()
                return
            }
            // Only http or https URLs, matched case-insensitively, trigger a download. An empty
            // value or any other scheme posts text only.
            val httpImage = imageUrl.startsWith("http://", true) || imageUrl.startsWith("https://", true)
            if (!httpImage) {
                postSystemNotification(appCtx, notifId, reqCode, title, text, null, action)
                onComplete?.invoke()
                return
            }
            imgExecutor.execute {
                val bmp = downloadNotificationBitmap(imageUrl)
                postSystemNotification(appCtx, notifId, reqCode, title, text, bmp, action)
                onComplete?.invoke()
            }
        }

        /**
         * Returns null on a non-2xx response, an undecodable body or any exception, so the caller
         * falls back to the text style.
         */
        private fun downloadNotificationBitmap(urlStr: String): Bitmap? {
            return try {
                val conn = URL(urlStr).openConnection() as HttpURLConnection
                conn.connectTimeout = 5000
                conn.readTimeout = 5000
                conn.instanceFollowRedirects = true
                val code = conn.responseCode
                if (code !in 200..299) { conn.disconnect(); return null }
                val bytes = conn.inputStream.use { it.readBytes() }.also { conn.disconnect() }
                // This first pass reads only the dimensions, without allocating pixels.
                val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
                val maxW = 900
                val maxH = 540
                // The sample size doubles until the image fits 900 by 540. For 3000 by 2000, a
                // sample of 2 still gives 1500 wide, so 4 is used, giving 750 by 500. If the
                // bounds pass fails, the dimensions are -1 and the sample stays 1.
                var sample = 1
                while (opts.outWidth / sample > maxW || opts.outHeight / sample > maxH) {
                    sample *= 2
                }
                BitmapFactory.decodeByteArray(
                    bytes, 0, bytes.size,
                    BitmapFactory.Options().apply { inSampleSize = sample }
                )
            } catch (_: Exception) {
                null
            }
        }

        private fun postSystemNotification(
            appCtx: Context,
            notifId: Int,
            reqCode: Int,
            title: String,
            text: String,
            bigBitmap: Bitmap?,
            action: NotificationActionRouter.ActionPayload
        ) {
            // The request code keeps PendingIntents apart. FLAG_UPDATE_CURRENT replaces the extras
            // of an existing one with the same code, so a tap opens the latest action.
            val pi = PendingIntent.getActivity(
                appCtx,
                reqCode,
                NotificationActionRouter.buildLaunchIntent(appCtx, action),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // The default is applied again because callers other than onReceive may pass a blank
            // title.
            val ttl = title.ifBlank { "استراحة البرق ⚡" }
            val builder = NotificationCompat.Builder(appCtx, DailyNotificationManager.CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_barq)
                .setColor(0xFFFFE234.toInt())
                .setContentTitle(ttl)
                .setContentText(text)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .setContentIntent(pi)

            // With a bitmap, the expanded view shows the picture, hides the large icon and puts
            // the text in the summary. Otherwise BigTextStyle lets long text expand.
            if (bigBitmap != null) {
                builder.setStyle(
                    NotificationCompat.BigPictureStyle()
                        .bigPicture(bigBitmap)
                        .bigLargeIcon(null as Bitmap?)
                        .setBigContentTitle(ttl)
                        .setSummaryText(text)
                )
            } else {
                builder.setStyle(NotificationCompat.BigTextStyle().bigText(text))
            }

            // A SecurityException at post time is ignored, so execution still reaches onComplete.
            try {
                NotificationManagerCompat.from(appCtx).notify(notifId, builder.build())
            } catch (_: SecurityException) {
            }
        }
    }
}
