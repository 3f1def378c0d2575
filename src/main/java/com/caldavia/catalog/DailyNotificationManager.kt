/*
 * Schedules the app's notifications from a JSON array fetched over HTTP. Recurring daily entries
 * each become one alarm per slot, and one-time campaign entries are either shown at once or
 * deferred to the next morning. fetchAndApplyNow downloads the array and passes it to
 * applyAndSchedule, which stores the raw text, rebuilds every daily alarm from that stored copy,
 * and then filters the campaigns. A single preferences file holds the stored JSON, the number of
 * daily slots last scheduled, and a newline-separated list of campaign ids already handled. Every
 * alarm targets NotificationReceiver, and daily alarms and deferred campaigns use separate
 * request-code ranges so they never replace each other.
 */
package com.caldavia.catalog

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

object DailyNotificationManager {

    /**
     * Every notification built from this object goes to this channel id, which ensureChannel
     * creates on API 26 and above.
     */
    const val CHANNEL_ID = "barq_daily_alerts"
    /**
     * Source of the JSON array read by fetchAndApplyNow; caching is turned off, so each call
     * fetches it again.
     */
    const val NOTIFICATIONS_URL =
        "https://raw.githubusercontent.com/example-user/example-repo/main/notifications.json"

    /**
     * One preferences file holds the three keys below. Because KEY_SAVED_JSON is the only input
     * rescheduleAllSaved reads, daily alarms can be rebuilt without a network call.
     */
    private const val PREFS_NAME               = "caldavia_daily_notif_prefs"
    private const val KEY_SAVED_JSON           = "saved_notifications_json"
    private const val KEY_SLOT_COUNT           = "scheduled_slot_count"
    private const val KEY_SHOWN_CAMPAIGNS      = "shown_campaign_ids_v1"
    private const val WORK_NAME                = "barq_daily_notif_sync_work_v2"
    /**
     * Daily slot i uses request code 74,000 + i, so 16 slots span 74,000 to 74,015. Deferred
     * campaigns use 76,000 plus a 0..4,095 code, giving 76,000 to 80,095, so the two ranges never
     * meet.
     */
    private const val BASE_DAILY_REQ_CODE      = 74_000
    private const val BASE_CAMPAIGN_REQ_CODE   = 76_000
    /**
     * Caps how many campaign ids are remembered. Past 120, the oldest ids are dropped first, so a
     * very old campaign id that reappears would be processed again.
     */
    private const val MAX_SHOWN_CAMPAIGNS      = 120
    /**
     * Upper bound on parsed daily rules, and also the minimum number of slots that
     * rescheduleAllSaved tries to cancel.
     */
    private const val MAX_DAILY_SLOTS          = 16
    private const val MAX_CAMPAIGNS            = 12

    /**
     * One recurring daily notification. hour is 0..23 and minute is 0..59; parseDailyRules checks
     * both before building it.
     */
    data class DailyRule(
        val hour:     Int,
        val minute:   Int,
        val title:    String,
        val text:     String,
        val imageUrl: String,
        val action:   NotificationActionRouter.ActionPayload
    )

    /**
     * One-time notification. A maxVersion or minVersion of 0 means no bound, and an empty
     * expiresDate never expires, as processOneTimeCampaigns and isDateExpired treat them.
     */
    data class CampaignRule(
        val id:           String,
        val title:        String,
        val text:         String,
        val imageUrl:     String,
        val maxVersion:   Int,   // يظهر فقط على النسخ حتى هذا الرقم
        val minVersion:   Int,   // يظهر للنسخ من هذا رقم فما فوق
        val expiresDate:  String,// YYYY-MM-DD انتهاء الجدولة
        val urgent:       Boolean,
        val action:       NotificationActionRouter.ActionPayload
    )

    // ═══════════════════════════════════════════════════════════════
    //  Infrastructure
    // ═══════════════════════════════════════════════════════════════

    fun ensureChannel(context: Context) {
        /**
         * Channels exist only from API 26. Below that the method does nothing, because no channel
         * is needed.
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm      = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val channel = NotificationChannel(
                CHANNEL_ID,
                "إشعارات استراحة البرق",
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description = "تنبيهات يومية وعروض وتحديثات استراحة البرق"
                enableVibration(true)
            }
            // Creating a channel whose id already exists does not fail, so this can run before
            // every scheduling pass.
            nm.createNotificationChannel(channel)
        }
    }

    /**
     * جدولة مزامنة دورية
     */
    fun startPeriodicBackgroundSync(context: Context) {
        // Any failure while building or enqueuing the work is swallowed. Sync is then left
        // unscheduled, and the caller sees no error.
        try {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            // NotificationSyncWorker repeats every three hours and runs only while a network
            // connection is available.
            val work = PeriodicWorkRequest.Builder(NotificationSyncWorker::class.java, 3, TimeUnit.HOURS)
                .setConstraints(constraints)
                .build()
            // KEEP leaves an already enqueued work under WORK_NAME untouched, so calling this on
            // every start does not reset its three-hour timer.
            WorkManager.getInstance(context.applicationContext).enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                work
            )
        } catch (_: Exception) {}
    }

    /**
     * Returns true only when the status is 2xx and the body was read and applied. Timeouts, I/O
     * errors and any exception thrown while applying all return false. The call blocks, so on the
     * main thread the network exception is caught and false comes back.
     */
    fun fetchAndApplyNow(context: Context): Boolean {
        return try {
            val conn = URL(System.getProperty("caldavia.url.notifications", NOTIFICATIONS_URL)).openConnection() as HttpURLConnection
            // Six seconds each for connecting and for reading bound how long the calling thread
            // can wait.
            conn.connectTimeout = 6000
            conn.readTimeout    = 6000
            conn.useCaches      = false
            // A non-2xx status returns before anything is stored, so the last saved payload keeps
            // driving the alarms.
            if (conn.responseCode !in 200..299) { conn.disconnect(); return false }
            val raw = conn.inputStream.bufferedReader().use { it.readText() }.also { conn.disconnect() }
            applyAndSchedule(context.applicationContext, raw)
            true
        } catch (_: Exception) {
            false
        }
    }

    // ═══════════════════════════════════════════════════════════════
    //  Parse helpers
    // ═══════════════════════════════════════════════════════════════

    private fun parseActionPayload(obj: JSONObject): NotificationActionRouter.ActionPayload {
        // Every routing field defaults to an empty string when absent and is trimmed, so receivers
        // can test for emptiness instead of null.
        return NotificationActionRouter.ActionPayload(
            url         = obj.optString("url",        "").trim(),
            screen      = obj.optString("screen",     "").trim(),
            catId       = obj.optString("cat_id",     "").trim(),
            searchQuery = obj.optString("search_query","").trim(),
            filter      = obj.optString("filter",     "").trim(),
            subCatId    = obj.optString("sub_cat_id", "")
                             .trim()
        )
    }

    /** يُحلّل الإشعارات اليومية المتكررة (يتجاهل once:true) */
    fun parseDailyRules(rawJson: String?): List<DailyRule> {
        // Null or blank input gives an empty list. A body that is not a JSON array also ends in
        // the catch below with whatever was parsed so far, which is nothing.
        if (rawJson.isNullOrBlank()) return emptyList()
        val parsed = mutableListOf<DailyRule>()
        try {
            val arr = JSONArray(rawJson.trim())
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                // Entries flagged once belong to parseCampaignRules and never become daily alarms.
                if (obj.optBoolean("once", false)) continue   // الإعلانات المؤقتة تُعالج بـ processOneTimeCampaigns
                val timeText = obj.optString("time", "").trim()
                val text     = obj.optString("text", "").trim()
                if (timeText.isEmpty() || text.isEmpty()) continue
                // Time is hour and minute split on a colon. For example, "7:30" gives hour 7 and
                // minute 30, "25:00" fails the range check below, and "7" has too few parts and is
                // skipped.
                val parts = timeText.split(":")
                if (parts.size < 2) continue
                val hour   = parts[0].trim().toIntOrNull() ?: continue
                val minute = parts[1].trim().toIntOrNull() ?: continue
                if (hour !in 0..23 || minute !in 0..59) continue
                val title  = obj.optString("title", "").trim().ifEmpty { "استراحة البرق ⚡" }
                val image  = obj.optString("image", "").trim()
                parsed.add(DailyRule(hour, minute, title, text, image, parseActionPayload(obj)))
                // Stops at 16 rules, so slot indexes stay inside the range that rescheduleAllSaved
                // cancels.
                if (parsed.size >= MAX_DAILY_SLOTS) break
            }
        } catch (_: Exception) {}
        return parsed
    }

    /** يُحلّل حملة «مرة واحدة» (once:true) */
    fun parseCampaignRules(rawJson: String?): List<CampaignRule> {
        if (rawJson.isNullOrBlank()) return emptyList()
        val parsed = mutableListOf<CampaignRule>()
        try {
            val arr = JSONArray(rawJson.trim())
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                val timeText = obj.optString("time", "").trim()
                // An entry counts as a campaign when it is flagged once or has no time. A
                // time-less entry is therefore skipped by parseDailyRules and picked up here
                // instead.
                if (obj.optBoolean("once", false) || timeText.isEmpty()) {
                    val text = obj.optString("text", "").trim()
                    if (text.isEmpty()) continue

                    val title = obj.optString("title", "").trim().ifEmpty { "استراحة البرق ⚡" }
                    // Without an explicit id, one is derived from the hash of title and text. The
                    // same content fetched again maps to the same id and is not shown twice.
                    val id    = obj.optString("id",    "").trim().ifEmpty { "camp_${(obj.optString("title", "") + "|" + text).hashCode()}" }
                    val image = obj.optString("image", "").trim()
                    parsed.add(
                        CampaignRule(
                            id          = id,
                            title       = title,
                            text        = text,
                            imageUrl    = image,
                            maxVersion  = obj.optInt("max_version", 0),
                            minVersion  = obj.optInt("min_version", 0),
                            expiresDate = obj.optString("expires",  "").trim(),
                            urgent      = obj.optBoolean("urgent",  false),
                            action      = parseActionPayload(obj)
                        )
                    )
                    // At most 12 campaigns are taken from one payload; later entries are ignored.
                    if (parsed.size >= MAX_CAMPAIGNS) break
                }
            }
        } catch (_: Exception) {}
        return parsed
    }

    // ═══════════════════════════════════════════════════════════════
    //  Scheduling engine
    // ═══════════════════════════════════════════════════════════════

    fun applyAndSchedule(context: Context, rawJson: String) {
        val ctx = context.applicationContext
        // Saving must come first, because rescheduleAllSaved reads the JSON back from preferences
        // rather than taking it as an argument. apply() updates the in-memory copy at once, so
        // that read already sees the new text.
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putString(KEY_SAVED_JSON, rawJson).apply()
        rescheduleAllSaved(ctx)
        // Campaigns are handled after the daily alarms and are parsed from the raw text directly.
        processOneTimeCampaigns(ctx, rawJson)
    }

    /**
     * Rebuilds all daily alarms from the stored JSON alone, so it needs no network and gives the
     * same result each time for the same stored payload.
     */
    fun rescheduleAllSaved(context: Context) {
        val ctx = context.applicationContext
        ensureChannel(ctx)
        val prefs         = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val oldCount      = prefs.getInt(KEY_SLOT_COUNT, 0)
        val alarmManager  = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        // إلغاء جميع المنبّهات القديمة
        for (slot in 0 until oldCount.coerceAtLeast(MAX_DAILY_SLOTS)) {
            // Cancels slots up to the larger of the stored count and 16. FLAG_NO_CREATE returns
            // only intents that already exist. PendingIntent matching ignores extras, so the empty
            // title and zero time passed here still find the live alarm.
            buildDailyPendingIntent(ctx, slot, "", "", "", 0, 0,
                NotificationActionRouter.ActionPayload(),
                PendingIntent.FLAG_NO_CREATE)?.let {
                alarmManager.cancel(it)
                it.cancel()
            }
        }

        val rules = parseDailyRules(prefs.getString(KEY_SAVED_JSON, null))
        // The new count is stored before scheduling so the next pass knows how many slots to
        // cancel.
        prefs.edit().putInt(KEY_SLOT_COUNT, rules.size).apply()
        // Slot i takes rule i, so reordering the JSON moves a rule to a different request code.
        // The cancel pass above clears any alarm left in an unused slot.
        for ((i, r) in rules.withIndex()) {
            scheduleNextOccurrence(ctx, i, r.hour, r.minute,
                r.title, r.text, r.imageUrl, r.action, forceTomorrow = false)
        }
    }

    // ═══════════════════════════════════════════════════════════════
    //  Smart Campaign Engine — حملات ذكية بشروط متعددة
    // ═══════════════════════════════════════════════════════════════

    /** يحصل على رقم إصدار التطبيق الحالي */
    private fun getAppVersionCode(context: Context): Int = try {
        // Reads the installed version code; from API 28 the long code is truncated to Int. Any
        // lookup failure returns a fixed fallback instead of throwing.
        @Suppress("DEPRECATION")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.packageManager.getPackageInfo(
                context.packageName, PackageManager.PackageInfoFlags.of(0))
                .let { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) it.longVersionCode.toInt()
                      else it.versionCode }
        } else {
            context.packageManager.getPackageInfo(context.packageName, 0).let {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) it.longVersionCode.toInt()
                else it.versionCode
            }
        }
    } catch (_: Exception) { 723 }

    /** يتحقق من انتهاء صلاحية الحملة (YYYY-MM-DD) */
    private fun isDateExpired(expiresDate: String): Boolean {
        // Empty or malformed dates count as not expired, which leaves the campaign eligible.
        if (expiresDate.isEmpty()) return false
        val parts = expiresDate.split("-")
        if (parts.size < 3) return false
        val expY = parts[0].trim().toIntOrNull() ?: return false
        val expM = parts[1].trim().toIntOrNull() ?: return false
        val expD = parts[2].trim().toIntOrNull() ?: return false
        val today = java.util.Calendar.getInstance()
        // Dates compare as the integer Y*10000 + M*100 + D, and Calendar months start at 0, hence
        // the +1. For example, month 3 day 7 contributes 307. The expiry day itself is still
        // valid; only a later day counts as expired.
        val todayInt = today.get(java.util.Calendar.YEAR) * 10000 +
                       (today.get(java.util.Calendar.MONTH) + 1) * 100 +
                       today.get(java.util.Calendar.DAY_OF_MONTH)
        return todayInt > (expY * 10000 + expM * 100 + expD)
    }

    /**
     * Ids are stored as one newline-separated string. Blank entries are dropped, and a missing key
     * yields an empty list.
     */
    private fun getShownCampaignIds(context: Context): MutableList<String> {
        val raw = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_SHOWN_CAMPAIGNS, "").orEmpty()
        return raw.split("\n").map { it.trim() }.filter { it.isNotEmpty() }.toMutableList()
    }

    private fun markCampaignShown(context: Context, campaignId: String) {
        val list = getShownCampaignIds(context)
        if (campaignId in list) return
        list.add(campaignId)
        // Oldest ids sit at the front, so trimming from index 0 keeps the 120 most recent.
        while (list.size > MAX_SHOWN_CAMPAIGNS) list.removeAt(0)
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putString(KEY_SHOWN_CAMPAIGNS, list.joinToString("\n")).apply()
    }

    private fun processOneTimeCampaigns(context: Context, rawJson: String) {
        ensureChannel(context)
        val campaigns = parseCampaignRules(rawJson)
        if (campaigns.isEmpty()) return
        val appVersion = getAppVersionCode(context)
        val shown      = getShownCampaignIds(context)
        // Quiet hours run from 23:00 through 07:59 local time, since 8..22 covers hours 8 through
        // 22 inclusive.
        val nowHour    = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY)
        val quiet      = nowHour !in 8..22

        for (camp in campaigns) {
            //سرد على الشروط — لو لم تتحقق → يشيلها بدون خطأ
            if (camp.id in shown)                                      continue  // شُرع بالعرض من قبل
            // A version bound of 0 turns that check off. For example, minVersion 50 skips the
            // campaign on version 49 and allows it on 50.
            if (camp.maxVersion > 0 && appVersion > camp.maxVersion)   continue  // إصدار أحدث من الإلغاء
            if (camp.minVersion > 0 && appVersion < camp.minVersion)   continue  // إصدار أقدم من العرض
            if (isDateExpired(camp.expiresDate))                       continue  // انتهت الصلاحية

            // وعد بالعرض
            markCampaignShown(context, camp.id)

            // The campaign has just been marked shown, before either path runs, so later fetches
            // never repeat it even when it was only deferred. Urgent campaigns ignore quiet hours.
            if (!quiet || camp.urgent) {
                // The notification id is the low 12 bits of the id hash plus 8,500, giving 8,500
                // to 12,595. The request code is the same bits plus 9,500, giving 9,500 to 13,595.
                NotificationReceiver.dispatchNotificationNow(
                    context,
                    (camp.id.hashCode() and 0xFFF) + 8500,
                    (camp.id.hashCode() and 0xFFF) + 9500,
                    camp.title,
                    camp.text,
                    camp.imageUrl,
                    camp.action
                )
            } else {
                // الحملة غير العاجلة في الليل → تأجيل لـ 9 صباحاً
                scheduleDeferredCampaignAtMorning(context, camp)
            }
        }
    }

    /** يُعيد جدولة الحملة غير العاجلة المؤجلة ليلاً عند 9:00 صباحاً القادم */
    private fun scheduleDeferredCampaignAtMorning(
        context: Context,
        camp: CampaignRule
    ) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val now          = java.util.Calendar.getInstance()
        val target       = java.util.Calendar.getInstance().apply {
            set(java.util.Calendar.HOUR_OF_DAY, 9)
            set(java.util.Calendar.MINUTE,      0)
            set(java.util.Calendar.SECOND,      0)
            set(java.util.Calendar.MILLISECOND, 0)
        }
        // If 9:00 today has already passed, the target moves to tomorrow. At 23:30 it lands on the
        // next morning; at 02:00 it lands at 9:00 the same day.
        if (target.timeInMillis <= now.timeInMillis) target.add(java.util.Calendar.DAY_OF_YEAR, 1)

        // Using the same 12-bit code as immediate dispatch keeps notif_id and req_code the same
        // whichever path the campaign takes.
        val code  = camp.id.hashCode() and 0xFFF
        val intent = Intent(context, NotificationReceiver::class.java).apply {
            putExtra("is_campaign", true)
            putExtra("notif_id",    code + 8500)
            putExtra("req_code",    code + 9500)
            putExtra("title",       camp.title)
            putExtra("text",        camp.text)
            putExtra("image",       camp.imageUrl)
            putExtra("url",         camp.action.url)
            putExtra("screen",      camp.action.screen)
            putExtra("cat_id",      camp.action.catId)
            putExtra("search_query",camp.action.searchQuery)
            putExtra("filter",      camp.action.filter)
            putExtra("sub_cat_id",  camp.action.subCatId)
        }
        // FLAG_UPDATE_CURRENT replaces the extras of a pending alarm with the same code instead of
        // creating a second one.
        val pi = PendingIntent.getBroadcast(
            context, BASE_CAMPAIGN_REQ_CODE + code, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        ) ?: return
        try {
            // This is an inexact alarm, so the broadcast may arrive after 9:00. A failure here is
            // swallowed after the campaign was already marked shown.
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, target.timeInMillis, pi)
        } catch (_: Exception) {}
    }

    /**
     * Schedules the slot for its next hour:minute. forceTomorrow always pushes the alarm one day
     * ahead. Otherwise today is used, unless that time is no more than 15 seconds from now.
     */
    fun scheduleNextOccurrence(
        context:       Context,
        slotIndex:     Int,
        hour:          Int,
        minute:        Int,
        title:         String,
        text:          String,
        imageUrl:      String,
        action:        NotificationActionRouter.ActionPayload,
        forceTomorrow: Boolean
    ) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val now          = java.util.Calendar.getInstance()
        val target       = java.util.Calendar.getInstance().apply {
            set(java.util.Calendar.HOUR_OF_DAY, hour)
            set(java.util.Calendar.MINUTE,      minute)
            set(java.util.Calendar.SECOND,      0)
            set(java.util.Calendar.MILLISECOND, 0)
        }
        val sameMinuteGrace = 15_000L
        // For example, at 08:59:50 a 09:00 target is only 10 seconds away, within the 15-second
        // grace. It therefore moves to tomorrow instead of firing almost at once.
        if (forceTomorrow || target.timeInMillis <= (now.timeInMillis + sameMinuteGrace)) {
            target.add(java.util.Calendar.DAY_OF_YEAR, 1)
        }

        // Reuses the slot's request code, so FLAG_UPDATE_CURRENT replaces that slot's previous
        // alarm rather than adding another.
        val pi = buildDailyPendingIntent(context, slotIndex, title, text, imageUrl,
            hour, minute, action, PendingIntent.FLAG_UPDATE_CURRENT) ?: return

        try {
            // From API 31, exact alarms need permission. Without it an inexact alarm is set, and a
            // SecurityException from the exact call falls back the same way.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                !alarmManager.canScheduleExactAlarms()) {
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, target.timeInMillis, pi)
            } else {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, target.timeInMillis, pi)
            }
        } catch (_: SecurityException) {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, target.timeInMillis, pi)
        } catch (_: Exception) {}
    }

    /**
     * Builds the broadcast for daily slot slotIndex with request code 74,000 + slotIndex. With
     * FLAG_NO_CREATE it returns null when none exists, which is how the cancel pass finds live
     * alarms.
     */
    private fun buildDailyPendingIntent(
        context:   Context,
        slotIndex: Int,
        title:     String,
        text:      String,
        imageUrl:  String,
        hour:      Int,
        minute:    Int,
        action:    NotificationActionRouter.ActionPayload,
        baseFlags: Int
    ): PendingIntent? {
        val intent = Intent(context, NotificationReceiver::class.java).apply {
            putExtra("is_campaign", false)
            putExtra("slot",        slotIndex)
            putExtra("title",       title)
            putExtra("text",        text)
            putExtra("image",       imageUrl)
            putExtra("hour",        hour)
            putExtra("minute",      minute)
            putExtra("url",         action.url)
            putExtra("screen",      action.screen)
            putExtra("cat_id",      action.catId)
            putExtra("search_query",action.searchQuery)
            putExtra("filter",      action.filter)
            putExtra("sub_cat_id",  action.subCatId)
        }
        // FLAG_IMMUTABLE is always added, because PendingIntents must declare their mutability
        // from API 31.
        return PendingIntent.getBroadcast(
            context, BASE_DAILY_REQ_CODE + slotIndex, intent,
            baseFlags or PendingIntent.FLAG_IMMUTABLE
        )
    }
}
