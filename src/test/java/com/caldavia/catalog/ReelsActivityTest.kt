package com.caldavia.catalog

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class ReelsActivityTest {
    private val catalogDir = File("stubs/data/catalog")

    @Before
    fun loadSampleCatalog() {
        stubs.StubServer.start()
        val zip = File.createTempFile("reels", ".zip").apply { deleteOnExit() }
        ZipOutputStream(zip.outputStream()).use { z ->
            catalogDir.walkTopDown().filter { it.isFile }.forEach {
                z.putNextEntry(ZipEntry(it.relativeTo(catalogDir).invariantSeparatorsPath))
                z.write(it.readBytes())
                z.closeEntry()
            }
        }
        AppSession.loadFromArchive(AlbarknetArchive(zip))
        AppSession.pendingCartOps.clear()
        AppSession.addedReelsItemIds.clear()
    }

    /** Runs the main looper (clock included, so layout frames run) until [done] holds. */
    private fun pump(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done()) return
            assertTrue("condition not reached", System.currentTimeMillis() < end)
            Thread.sleep(15)
        }
    }

    private fun launch(mode: String, subCat: String = ""): ReelsActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), ReelsActivity::class.java)
            .putExtra(ReelsActivity.EXTRA_FILTER_MODE, mode)
            .putExtra(ReelsActivity.EXTRA_SUB_CAT_ID, subCat)
        val a = Robolectric.buildActivity(ReelsActivity::class.java, intent).setup().get()
        pump { holder(a, 0) != null }
        return a
    }

    private fun pager(a: ReelsActivity) = a.findViewById<ViewPager2>(R.id.reelsPager)

    private fun holder(a: ReelsActivity, pos: Int) =
        (pager(a).getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(pos) as ReelsActivity.ReelsAdapter.VH?

    private fun player(h: ReelsActivity.ReelsAdapter.VH) = h.videoSlot.getChildAt(0) as WebView?

    private fun loadedPage(h: ReelsActivity.ReelsAdapter.VH) =
        player(h)?.let { shadowOf(it).lastLoadDataWithBaseURL?.data }.orEmpty()

    @Test
    fun filterExtrasPickTheCategoryItemsAndPills() {
        val series = launch("series")
        assertEquals(4, pager(series).adapter!!.itemCount)
        assertEquals("Ocean Station", holder(series, 0)!!.titleTv.text.toString())
        // three mode pills plus the one series category
        assertEquals(4, series.findViewById<LinearLayout>(R.id.reelsFilterRow).childCount)

        val arabic = launch("", "arabic")
        assertEquals(2, pager(arabic).adapter!!.itemCount)
        assertEquals("أفلام عربية", holder(arabic, 0)!!.catBadge.text.toString())
    }

    @Test
    fun pageGetsTmdbInfoAndTrailer_swipeUpPlaysTheNextCleanedTitle() {
        val a = launch("movies")
        val first = holder(a, 0)!!
        pump { loadedPage(first).contains("videoId:'SiLnTHrb001'") }
        assertEquals("ميناء هادئ يخفي سراً قديماً.", first.overviewTv.text.toString())
        assertEquals("⭐ 7.4", first.ratingBadge.text.toString())
        assertEquals("فيلم • 2019", first.metaBadge.text.toString())
        assertEquals("دراما • إثارة", first.genresLine.text.toString())
        assertEquals(View.GONE, first.errorBadge.visibility)

        // an upward fling on the page's touch surface goes to the next reel
        val v = first.touchOverlay
        val t0 = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN to 600f, MotionEvent.ACTION_MOVE to 450f, MotionEvent.ACTION_MOVE to 300f,
            MotionEvent.ACTION_UP to 150f).forEachIndexed { i, (action, y) ->
            v.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + i * 16L, action, 100f, y, 0))
        }
        assertEquals(1, pager(a).currentItem)

        // "K.I.N.G الجزء الثاني [HD]" is searched as "KING 2"; the player moves into its page
        pump { holder(a, 1)?.let { loadedPage(it).contains("videoId:'KiNg2TrlR02'") } == true }
        val second = holder(a, 1)!!
        assertEquals(View.GONE, second.errorBadge.visibility)
        second.btnOpenYt.performClick()
        val yt = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, yt.action)
        assertEquals("https://www.youtube.com/watch?v=KiNg2TrlR02", yt.dataString)
    }

    @Test
    fun bridgeTimeDrivesTheLabelAndSeekReleaseSeeksThePlayer() {
        val a = launch("movies")
        val h = holder(a, 0)!!
        pump { loadedPage(h).contains("SiLnTHrb001") }
        val bridge = shadowOf(player(h)!!).getJavascriptInterface("ReelBridge") as ReelsActivity.ReelJsBridge
        bridge.onTime(65.0, 3725.0)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("1:05 / 1:02:05", h.timeTv.text.toString())
        assertEquals(17, h.seekBar.progress)

        val listener = shadowOf(h.seekBar).onSeekBarChangeListener
        listener.onStartTrackingTouch(h.seekBar)
        h.seekBar.progress = 500
        listener.onProgressChanged(h.seekBar, 500, true)
        bridge.onTime(70.0, 3725.0) // ignored while the user drags
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("31:02 / 1:02:05", h.timeTv.text.toString())
        listener.onStopTrackingTouch(h.seekBar)
        assertEquals("try{player.seekTo(1862.50,true);}catch(e){}", shadowOf(player(h)!!).lastEvaluatedJavascript)
    }

    @Test
    fun withoutKeyThePageShowsTheErrorBadgeAndStaysUsable() {
        AppSession.tmdbApiKey = ""
        val a = launch("", "series")
        val h = holder(a, 0)!!
        pump { h.errorBadge.visibility == View.VISIBLE }
        assertTrue(h.errorBadge.text.contains("TMDB"))

        h.btnAddCart.performClick()
        h.btnAddCart.performClick()
        assertEquals(listOf(AppSession.CartOp("barq_cart_series1", "s1", true)), AppSession.pendingCartOps.toList())
        assertTrue(AppSession.addedReelsItemIds.contains("s1"))
        assertEquals("✓ في السلة", h.btnAddCart.text.toString())

        h.btnOpenDetails.performClick()
        val details = shadowOf(a).nextStartedActivity
        assertEquals(NotificationActionRouter.ACTION_HANDLE_NOTIFICATION, details.action)
        assertEquals("catalog", details.getStringExtra(NotificationActionRouter.EXTRA_NOTIF_SCREEN))
        assertEquals("series", details.getStringExtra(NotificationActionRouter.EXTRA_NOTIF_CAT_ID))
        assertEquals("Ocean Station", details.getStringExtra(NotificationActionRouter.EXTRA_NOTIF_SEARCH_QUERY))
    }
}
