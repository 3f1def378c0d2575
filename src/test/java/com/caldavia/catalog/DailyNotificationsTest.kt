/*
 * Tests DailyNotificationManager's scheduling and posting against Robolectric's AlarmManager and
 * NotificationManager shadows. Daily rules use alarm request codes 74000 plus the rule's index and
 * notification ids 8200 plus that index. Run-once campaigns use 76000 plus a 12-bit hash of their
 * id for deferred alarms, and 8500 plus that hash for notifications. Tests move the default time
 * zone so the local clock reads a chosen hour, and tearDown restores the default zone. The daily
 * rules come from the notifications.json served by the server that setUp starts.
 */
package com.caldavia.catalog

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import androidx.work.impl.StartStopToken
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.model.WorkGenerationalId
import java.net.URL
import java.util.Calendar
import java.util.SimpleTimeZone
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class DailyNotificationsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * These are getters, so each read goes back to the current system service's shadow.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val nm get() = app.getSystemService(NotificationManager::class.java)
    private val notes get() = shadowOf(nm)

    private lateinit var base: String

    @Before
    fun setUp() {
        base = StubServer.start()
    }

    @After
    fun tearDown() = TimeZone.setDefault(null)

    /** Moves the default zone so that the local clock reads [hour]:xx now (the code reads Calendar.getInstance()). */
    private fun localHour(hour: Int) {
        // The offset is the wanted hour minus the current UTC hour, folded into -11..12 so it is a
        // valid zone offset. Worked examples: UTC 22 and wanted 12 gives -10; UTC 1 and wanted 14
        // gives 13, folded to -11. Minutes stay equal to the UTC minutes.
        var off = hour - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY)
        if (off > 12) off -= 24 else if (off < -11) off += 24
        TimeZone.setDefault(SimpleTimeZone(off * 3_600_000, "T$off"))
    }

    /** hh:mm on today's date plus [days], local time. */
    private fun at(hour: Int, minute: Int, days: Int = 0) = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, minute); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        // The calendar is read in the default zone, so this follows any zone localHour set. Adding
        // days happens after the time of day is fixed.
        add(Calendar.DAY_OF_YEAR, days)
    }.timeInMillis

    /**
     * Finds the one scheduled alarm whose PendingIntent carries that request code. It returns null
     * both when there is no match and when two alarms share the code.
     */
    private fun alarm(code: Int) = alarms.scheduledAlarms.singleOrNull { shadowOf(it.operation).requestCode == code }
    private fun codes() = alarms.scheduledAlarms.map { shadowOf(it.operation).requestCode }.sorted()
    private fun PendingIntent.intent(): Intent = shadowOf(this).savedIntent
    /**
     * Holds the class name of the style the notification was built with, for example the
     * BigTextStyle name.
     */
    private fun Notification.template() = extras.getString(Notification.EXTRA_TEMPLATE)

    /**
     * Builds one rule object. extra is pasted in as raw JSON fields after text.
     */
    private fun rule(time: String, text: String = "t", extra: String = "") = """{"time":"$time","text":"$text"$extra}"""

    @Test
    fun workerFetchesStandInSchedulesDailyAlarmsAndFiredAlarmPostsAndBooksNextDay() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // At local noon, morning rules have already passed today while evening rules have not, so
        // the schedule mixes today and tomorrow.
        localHour(12)
        // a slot left from an older, longer list
        DailyNotificationManager.scheduleNextOccurrence(app, 15, 6, 0, "old", "old", "", NotificationActionRouter.ActionPayload(), false)
        // A slot whose index is past the real list. The wait below expects the codes under 76000
        // to be exactly 74000 up to the list size, so this stale slot must be cancelled by the
        // sync.
        assertEquals(listOf(74_015), codes())

        // the periodic work is enqueued; WorkManager runs it (as it would once a network is up)
        startAppProcess()
        DailyNotificationManager.startPeriodicBackgroundSync(app)
        val wm = WorkManagerImpl.getInstance(app)
        // The work is looked up by its unique name, and single() fails if none or more than one
        // was enqueued.
        val work = wm.getWorkInfosForUniqueWork("barq_daily_notif_sync_work_v2").get().single()
        // Starting the work by its generational id runs it without waiting for its constraints.
        wm.startWork(StartStopToken(WorkGenerationalId(work.id.toString(), 0)))
        // The expected values are derived from the same JSON the worker downloads, parsed by the
        // app's own parser.
        val rules = DailyNotificationManager.parseDailyRules(URL("$base/notifications.json").readText())
        idleUntil { codes().filter { it < 76_000 } == rules.indices.map { 74_000 + it } }
        val now = System.currentTimeMillis()
        for ((i, r) in rules.withIndex()) {
            val a = alarm(74_000 + i)!!
            assertEquals(ShadowAlarmManager.WINDOW_EXACT, a.windowLengthMs)
            // A rule fires today only if its time is more than 15 seconds ahead, otherwise
            // tomorrow. Worked example at noon: 20:30 is today and 7:30 is tomorrow. Every alarm
            // must also use an exact window.
            assertEquals(if (at(r.hour, r.minute) > now + 15_000) at(r.hour, r.minute) else at(r.hour, r.minute, 1), a.triggerAtTime)
        }

        // firing: the notification (big picture when its image loads, else big text) opens its deep link,
        // and the slot is booked for tomorrow (20:30 was still ahead today)
        for ((slot, style) in listOf(0 to "BigPictureStyle", 1 to "BigTextStyle")) {
            val r = rules[slot]
            alarms.fireAlarm(alarm(74_000 + slot)!!)
            // Posting happens off the alarm broadcast, so the test idles until notification 8200
            // plus the slot exists.
            idleUntil { notes.getNotification(8200 + slot) != null }
            val n = notes.getNotification(8200 + slot)
            assertEquals("android.app.Notification\$$style", n.template())
            assertEquals(r.title, n.extras.getString(Notification.EXTRA_TITLE))
            val tap = n.contentIntent.intent()
            assertEquals(MainActivity::class.java.name, tap.component!!.className)
            // The tap opens MainActivity, carrying the rule's action payload as extras that
            // extractPayload reads back.
            assertEquals(r.action, NotificationActionRouter.extractPayload(tap))
            // After firing, the same slot is booked again for the same time on the next day.
            assertEquals(at(r.hour, r.minute, 1), alarm(74_000 + slot)!!.triggerAtTime)
        }
        assertEquals("catalog", rules[1].action.screen)
    }

    @Test
    fun campaignsHonourVersionExpiryQuietHoursAndAreShownOnce() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val json = """[
            {"once":true,"id":"ok","text":"عرض","min_version":700,"max_version":800,"expires":"2999-12-31","screen":"packages"},
            {"once":true,"id":"urgent","text":"عاجل","urgent":true},
            {"once":true,"id":"too_new","text":"x","max_version":722},
            {"once":true,"id":"too_old","text":"x","min_version":724},
            {"once":true,"id":"expired","text":"x","expires":"2000-01-01"}]"""
        // This takes the low 12 bits of the id's hashCode, giving 0..4095. Campaign alarm codes
        // therefore stay in 76000..80095, above the daily range, which is what the filter below
        // 76000 in the first test relies on.
        fun code(id: String) = id.hashCode() and 0xFFF
        // Local 2:00 falls inside quiet hours. The version bounds leave ok in range, while too_new
        // and too_old fall out by app version and expired falls out by date.
        localHour(2)
        DailyNotificationManager.applyAndSchedule(app, json)
        // at night only the urgent one shows; the other waits for 9:00; the rest never come
        assertEquals(listOf(code("urgent") + 8500), nm.activeNotifications.map { it.id })
        val deferred = alarm(76_000 + code("ok"))!!
        assertEquals(listOf(76_000 + code("ok")), codes())
        // A deferred campaign waits for 9:00 on the same day, which at 2:00 is still ahead.
        assertEquals(at(9, 0), deferred.triggerAtTime)
        alarms.fireAlarm(deferred)
        idleUntil { notes.getNotification(code("ok") + 8500) != null }
        assertEquals("packages", NotificationActionRouter.extractPayload(notes.getNotification(code("ok") + 8500).contentIntent.intent())!!.screen)

        // by day, the same payload again: everything was handled once already
        localHour(12)
        nm.cancelAll()
        // The same JSON again at noon posts nothing and books no alarm, because each once-id is
        // remembered after it was handled, whether it was shown or dropped.
        DailyNotificationManager.applyAndSchedule(app, json)
        assertEquals(0, notes.size())
        assertEquals(emptyList<Int>(), codes())
    }

    @Test
    fun bootReschedulesFromSavedJsonWithoutNetwork() {
        // Without a server call, applyAndSchedule saves the JSON and books the two rules. Every
        // alarm is then cancelled, so only the boot broadcast can bring them back.
        DailyNotificationManager.applyAndSchedule(app, "[${rule("7:30")},${rule("21:05", "b")}]")
        alarms.scheduledAlarms.toList().forEach { app.getSystemService(AlarmManager::class.java).cancel(it.operation) }
        assertEquals(emptyList<Int>(), codes())
        // The boot receiver rebuilds the alarms from the saved JSON, since no network or worker is
        // involved here.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idleUntil { codes().size == 2 }
        assertEquals(listOf(74_000, 74_001), codes())
        // without the exact-alarm grant the alarms are inexact
        assertEquals(ShadowAlarmManager.WINDOW_HEURISTIC, alarm(74_001)!!.windowLengthMs)
        // The trigger time is read back in the local zone, and the rule's 21:05 keeps hour 21.
        assertEquals(21, Calendar.getInstance().apply { timeInMillis = alarm(74_001)!!.triggerAtTime }.get(Calendar.HOUR_OF_DAY))
        // a fired alarm without POST_NOTIFICATIONS posts nothing but still books the next day
        alarms.fireAlarm(alarm(74_000)!!)
        idleUntil { true }
        assertEquals(0, notes.size())
        // The rule still moves to 7:30 on the next day even though no notification was posted.
        assertEquals(at(7, 30, 1), alarm(74_000)!!.triggerAtTime)
    }

    @Test
    fun parseRules() {
        // The daily parser keeps a time only as H:MM, after trimming and within range, and it
        // needs non-empty text. Rules marked once, and rules with no time, are not daily rules. Of
        // these ten entries, only 7:30, 07:05 and 10:15 remain, in input order.
        val daily = DailyNotificationManager.parseDailyRules(
            "[${rule("7:30")},${rule(" 07:05 ")},${rule("25:00")},${rule("7")},${rule("7:60")},${rule("ab:cd")}," +
                "${rule("8:00", "")},${rule("9:00", "once", ""","once":true""")},${rule("", "no time")}," +
                """{"time":"10:15","text":" x ","title":" T ","image":"http://i","screen":"reels","filter":"f","sub_cat_id":" s "}]"""
        )
        assertEquals(listOf(7 to 30, 7 to 5, 10 to 15), daily.map { it.hour to it.minute })
        // A rule with no title gets the default title.
        assertEquals("استراحة البرق ⚡", daily[0].title)
        // Title, text and sub_cat_id are trimmed, while the image URL is kept as given.
        assertEquals(listOf("T", "x", "http://i"), daily[2].let { listOf(it.title, it.text, it.imageUrl) })
        assertEquals(NotificationActionRouter.ActionPayload(screen = "reels", filter = "f", subCatId = "s"), daily[2].action)
        // The campaign parser takes entries that are once or have no time, and drops the timed
        // daily rule.
        val camps = DailyNotificationManager.parseCampaignRules("[${rule("9:00", "once", ""","once":true""")},${rule("", "no time")},${rule("7:30")}]")
        assertEquals(listOf("once", "no time"), camps.map { it.text })
        // A campaign without an id gets one derived from the hash. Here the empty-time rule with
        // text "no time" gives camp_ plus the hashCode of "|no time".
        assertEquals("camp_${"|no time".hashCode()}", camps[1].id)
        // caps: 16 daily rules, 12 campaigns; bad JSON gives nothing
        val many = (0 until 20).joinToString(",", "[", "]") { rule("1:$it") + "," + rule("", "c$it") }
        // The list holds 20 timed and 20 untimed rules. The daily parser stops at 16 and the
        // campaign parser at 12.
        assertEquals(16, DailyNotificationManager.parseDailyRules(many).size)
        assertEquals(12, DailyNotificationManager.parseCampaignRules(many).size)
        assertEquals(emptyList<Any>(), DailyNotificationManager.parseDailyRules("{not json"))
    }
}
