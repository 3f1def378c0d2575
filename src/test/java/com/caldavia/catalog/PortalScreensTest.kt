/*
 * Covers three portal screens of MainActivity. The Wi-Fi screen requests a network through
 * ConnectivityManager, binds the process to it and loads the portal URL, then unbinds and
 * unregisters on leaving. The first of available, unavailable or timeout decides the outcome, and
 * later callbacks are ignored. The packages screen shows one card per package from the server,
 * offers an app update sheet, and falls back to a cached copy when the server is down. The offline
 * sync sheet plans and downloads the catalog, then reports that it is up to date.
 */
package com.caldavia.catalog

import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.google.android.material.bottomsheet.BottomSheetDialog
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetwork
import stubs.StubServer
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PortalScreensTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private lateinit var packagesUrl: String

    @Before
    fun setUp() {
        StubServer.start()
        // Saved so tearDown can restore it after the packages test repoints it.
        packagesUrl = System.getProperty("caldavia.url.packages")!!
    }

    @After
    fun tearDown() {
        System.setProperty("caldavia.url.packages", packagesUrl)
    }

    @Test
    fun wifiPortalBindsLoadsTimesOutAndUnbinds() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val cm = ctx.getSystemService(ConnectivityManager::class.java)
        a.findViewById<View>(R.id.cardOpenNetwork).performClick()
        assertEquals(MainActivity.Screen.NETWORK, a.currentScreen)
        // Opening the screen registered exactly one network request callback.
        val cb = shadowOf(cm).networkCallbacks.single()
        val network = ShadowNetwork.newInstance(7)
        cb.onAvailable(network)
        cb.onUnavailable() // only the first result acts
        // The callback's effects run on the main looper, so it is idled before checking.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(network, cm.boundNetworkForProcess)
        assertEquals(System.getProperty("caldavia.url.portal"), shadowOf(a.networkWebView).lastLoadedUrl)
        assertEquals(View.GONE, a.findViewById<View>(R.id.networkOfflineBox).visibility)

        // leaving the screen unbinds and unregisters; a late result loads nothing
        a.onBackPressedDispatcher.onBackPressed()
        // Going back to HOME unbinds the process and removes the callback.
        assertNull(cm.boundNetworkForProcess)
        assertTrue(shadowOf(cm).networkCallbacks.isEmpty())
        // A marker URL: if a late callback loaded the portal, lastLoadedUrl would change.
        a.networkWebView.loadUrl("about:blank")
        // Retry registers a new request, and leaving before its result arrives must discard that
        // result.
        a.findViewById<View>(R.id.btnRetryNetwork).performClick()
        val late = shadowOf(cm).networkCallbacks.single()
        a.onBackPressedDispatcher.onBackPressed()
        late.onAvailable(network)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("about:blank", shadowOf(a.networkWebView).lastLoadedUrl)

        // unavailable: the offline box with its message, the timeout then does nothing
        a.findViewById<View>(R.id.cardOpenNetwork).performClick()
        shadowOf(cm).networkCallbacks.single().onUnavailable()
        // Ten seconds runs past the timeout, and the box must still show the unavailable message,
        // not the timeout one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.networkOfflineBox).visibility)
        assertTrue(a.findViewById<TextView>(R.id.txtNetOfflineDesc).text.startsWith("الواي فاي غير متصل"))

        // timeout: offline with the timeout message, a later result is ignored
        a.findViewById<View>(R.id.btnNetReload).performClick()
        val slow = shadowOf(cm).networkCallbacks.single()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertTrue(a.findViewById<TextView>(R.id.txtNetOfflineDesc).text.startsWith("انتهت مهلة"))
        slow.onAvailable(network)
        shadowOf(Looper.getMainLooper()).idle()
        // A result that arrives after the timeout loads nothing, so the marker URL stays.
        assertEquals("about:blank", shadowOf(a.networkWebView).lastLoadedUrl)
    }

    @Test
    fun packagesShowCardsOfferUpdateAndFallBackToCache() {
        // The expected cards come from the stub's data file, read relative to the working
        // directory.
        val expected = JSONObject(File("stubs/data/packages.json").readText()).getJSONArray("packages")
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        a.findViewById<View>(R.id.cardOpenPackages).performClick()
        val cards = a.findViewById<LinearLayout>(R.id.pkgCardsContainer)
        idleUntil { cards.childCount > 0 }
        assertEquals(expected.length(), cards.childCount)
        // The first child of each card is its title view.
        assertEquals(expected.getJSONObject(0).getString("title"), ((cards.getChildAt(0) as LinearLayout).getChildAt(0) as TextView).text.toString())
        assertEquals(1f, cards.getChildAt(0).alpha, 0f)
        // the stand-in's update (724) is newer than the installed 723 and not snoozed: the sheet is offered
        assertEquals(724, a.availableAppUpdate!!.versionCode)
        val sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        assertTrue(sheet.isShowing && sheet.findViewById<View>(R.id.btnAppUpdateNow) != null)
        sheet.findViewById<View>(R.id.btnAppUpdateLater)!!.performClick()

        // the stand-in is down: a fresh sync is reused, a forced one falls back to the cached copy
        System.setProperty("caldavia.url.packages", "http://127.0.0.1:1/packages.json")
        var done = 0
        // Not forced and a sync has just run, so the callback fires once straight away without a
        // request.
        a.syncRemotePackagesIfNeeded(false) { done++ }
        assertEquals(1, done)
        // Forced, so the request fails and the cached packages are shown again with the same card
        // count.
        a.syncRemotePackagesIfNeeded(true) { done++ }
        idleUntil { done == 2 }
        assertEquals(expected.length(), cards.childCount)
        assertTrue(ShadowDialog.getLatestDialog() === sheet) // snoozed: no new sheet
    }

    @Test
    fun offlineSyncSheetDownloadsTheCatalogThenReportsUpToDate() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        a.findViewById<View>(R.id.drawerPortalSyncOffline).performClick()
        var sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        val summary = sheet.findViewById<TextView>(R.id.txtSyncSummary)!!
        // The summary becomes visible once the plan has been built.
        idleUntil { summary.visibility == View.VISIBLE }
        assertEquals("تحميل الكتالوج كاملاً", summary.text.toString())
        // The plan stays on the activity until the primary button starts the download.
        assertTrue(a.pendingUpdatePlan!!.toDownload.isNotEmpty())
        sheet.findViewById<View>(R.id.btnSyncPrimary)!!.performClick()
        idleUntil { summary.text.toString() == "اكتمل تحديث الكتالوج ✓" }
        assertEquals("100%", sheet.findViewById<TextView>(R.id.txtSyncPercent)!!.text.toString())
        // Cleared after a successful sync, and the new archive is loaded into AppSession.
        assertNull(a.pendingUpdatePlan)
        assertTrue(a.activeArchive != null && AppSession.indexStore.items.isNotEmpty())
        sheet.findViewById<View>(R.id.btnSyncPrimary)!!.performClick()

        // Reopening the sheet plans against the new archive and finds nothing to download.
        a.findViewById<View>(R.id.drawerPortalSyncOffline).performClick()
        sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        val again = sheet.findViewById<TextView>(R.id.txtSyncSummary)!!
        idleUntil { again.visibility == View.VISIBLE }
        assertEquals("الكتالوج محدّث ✓", again.text.toString())
    }
}
