/*
 * Drives MainActivity under Robolectric. A start shows the portal home screen, creates the daily
 * notification channel and enqueues one unique sync work item. Back moves from a screen to HOME
 * and then finishes the activity. Every deep-link screen built by NotificationActionRouter is
 * reached both on create and through onNewIntent. Further tests cover the theme preference that
 * LiveTvActivity also reads and a check that resource ids match the R class. The stub server
 * starts before each test so screens that load from the network get responses.
 */
package com.caldavia.catalog

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import androidx.work.WorkManager
import com.google.android.material.bottomsheet.BottomSheetDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        StubServer.start()
    }

    @Test
    fun startShowsPortalCreatesChannelAndEnqueuesSync() {
        startAppProcess()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(MainActivity.Screen.HOME, activity.currentScreen)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.portalView).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.catalogContainer).visibility)
        val nm = ctx.getSystemService(NotificationManager::class.java)
        assertNotNull(nm.getNotificationChannel(DailyNotificationManager.CHANNEL_ID))
        // Looked up by its unique name. A size of exactly one means startup enqueued the work
        // once.
        val work = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("barq_daily_notif_sync_work_v2").get()
        assertEquals(1, work.size)
        // back on a screen returns HOME, back on HOME finishes
        activity.findViewById<View>(R.id.cardOpenPackages).performClick()
        assertEquals(MainActivity.Screen.PACKAGES, activity.currentScreen)
        // Back on a screen other than HOME returns to HOME instead of finishing.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(MainActivity.Screen.HOME, activity.currentScreen)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    /**
     * Builds the same launch intent a notification action produces. Fields that a case does not
     * use stay as empty strings.
     */
    private fun link(screen: String = "", url: String = "", catId: String = "", query: String = "", filter: String = "") =
        NotificationActionRouter.buildLaunchIntent(
            ctx, NotificationActionRouter.ActionPayload(url = url, screen = screen, catId = catId, searchQuery = query, filter = filter)
        )

    /** Each deep link, cold (onCreate) and warm (onNewIntent), lands on its screen or activity. */
    @Test
    fun deepLinksReachTheirScreensColdAndWarm() {
        // Each pair holds an intent and the check the activity must pass after handling it.
        val cases: List<Pair<Intent, (MainActivity) -> Unit>> = listOf(
            link("catalog", query = "Star") to { a ->
                assertEquals(MainActivity.Screen.CATALOG, a.currentScreen)
                // The catalog page name is percent-encoded and the search text is passed as the q
                // parameter.
                assertEquals("${a.normalizedOnlineBaseUrl}/%D8%A7%D9%84%D8%B1%D8%A6%D9%8A%D8%B3%D9%8A%D8%A9.html?q=Star",
                    shadowOf(a.catalogWebView).lastLoadedUrl)
            },
            link("reels", filter = "movies") to { a ->
                val next = shadowOf(a).nextStartedActivity
                assertEquals(ReelsActivity::class.java.name, next.component!!.className)
                assertEquals("movies", next.getStringExtra(ReelsActivity.EXTRA_FILTER_MODE))
            },
            link("wifi") to { a -> assertEquals(MainActivity.Screen.NETWORK, a.currentScreen) },
            link("packages") to { a -> assertEquals(MainActivity.Screen.PACKAGES, a.currentScreen) },
            link("app_update") to { _ -> assertEquals("جاري التحقق من التحديث المتوفر...", ShadowToast.getTextOfLatestToast()) },
            link("sync") to { _ -> assertTrue(ShadowDialog.getShownDialogs().any { it.findViewById<TextView>(R.id.txtSyncTitle) != null }) },
            link("tv") to { a -> assertEquals(LiveTvActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className) },
            link(url = "https://example.org/offer") to { a ->
                val next = shadowOf(a).nextStartedActivity
                assertEquals(Intent.ACTION_VIEW, next.action)
                assertEquals("https://example.org/offer", next.dataString)
            },
            link("no-such-screen") to { a -> assertEquals(MainActivity.Screen.HOME, a.currentScreen) },
        )
        for ((intent, check) in cases) {
            // Cleared so a dialog from an earlier case cannot satisfy the sync check.
            ShadowDialog.reset()
            val cold = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
            check(cold)
            // The warm case builds an activity with no intent, then delivers the link through
            // newIntent.
            val warm = Robolectric.buildActivity(MainActivity::class.java).setup()
            // Reset again after the warm activity's own startup, so only dialogs shown by
            // newIntent count.
            ShadowDialog.reset()
            warm.newIntent(intent)
            check(warm.get())
        }
    }

    @Test
    fun themeToggleIsReadByLiveTv() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The click writes the mode into the prefs file that LiveTvActivity reads at start.
        activity.findViewById<View>(R.id.btnPortalThemeToggle).performClick()
        val prefs = ctx.getSharedPreferences("barq_catalog_prefs", Context.MODE_PRIVATE)
        assertEquals("sun", prefs.getString("barq_theme_mode", null))
        val live = Robolectric.buildActivity(LiveTvActivity::class.java).setup().get()
        // isSunTheme is private, so it is read through reflection.
        val field = LiveTvActivity::class.java.getDeclaredField("isSunTheme").apply { isAccessible = true }
        assertEquals(true, field.get(live))
        // A second click switches the stored mode back.
        activity.findViewById<View>(R.id.btnPortalThemeToggle).performClick()
        assertEquals("dark", prefs.getString("barq_theme_mode", null))
    }

    /** Every resource res/ defines under an R.java name has exactly R.java's id. */
    @Test
    fun resourceIdsMatchTheShippedRJava() {
        var checked = 0
        for (type in R::class.java.declaredClasses) {
            for (f in type.fields) {
                // Style names hold dots in resources but underscores as Java fields, so they are
                // converted back before the lookup.
                val name = if (type.simpleName == "style") f.name.replace('_', '.') else f.name
                val id = ctx.resources.getIdentifier(name, type.simpleName, ctx.packageName)
                // getIdentifier returns 0 when a field has no matching resource, and such fields
                // are skipped rather than failed.
                if (id == 0) continue
                assertEquals("${type.simpleName}/$name", f.getInt(null), id)
                checked++
            }
        }
        // Guards against the loop passing while checking nothing, for example if every lookup
        // returned 0.
        assertTrue(checked > 300)
    }
}
