/*
 * Runs LiveTvActivity against the channel lists served by the server that setUp starts. It covers
 * category tabs, sub-group pills, search, favourites, and the three play paths: ExoPlayer, a web
 * page in the WebView and a YouTube embed. It also covers the kids lock, fullscreen and theme.
 * Channel rows are read by binding the RecyclerView adapter into fresh holders, and the player's
 * HTTP settings are read by reflection on private fields. tearDown takes any activity a test
 * opened through pause, stop and destroy.
 */
package com.caldavia.catalog

import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import stubs.StubServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LiveTvActivityTest {
    private lateinit var base: String
    private lateinit var ctl: ActivityController<LiveTvActivity>
    /**
     * The four channels of the first tab, in the order the list shows them.
     */
    private val manual = listOf("البرق الرياضية", "البرق الإخبارية", "قناة المدينة", "قناة متوقفة")

    @Before
    fun setUp() { base = StubServer.start() }

    @After
    fun tearDown() { if (::ctl.isInitialized) ctl.pause().stop().destroy() }

    private fun open(): LiveTvActivity {
        ctl = Robolectric.buildActivity(LiveTvActivity::class.java).setup()
        // The channel list fills in after opening, so open idles until the adapter reports rows.
        return ctl.get().also { a -> idleUntil { a.names().isNotEmpty() } }
    }

    private fun <T : View> LiveTvActivity.v(id: Int): T = findViewById(id)
    private fun LiveTvActivity.text(id: Int) = v<TextView>(id).text.toString()
    private fun LiveTvActivity.texts(id: Int) = v<ViewGroup>(id).let { g -> (0 until g.childCount).map { (g.getChildAt(it) as TextView).text.toString() } }
    /**
     * Finds the child of a row of TextViews by its label and clicks it. The label must match
     * exactly, including any count the tab shows.
     */
    private fun LiveTvActivity.click(rowId: Int, label: String) = v<ViewGroup>(rowId).getChildAt(texts(rowId).indexOf(label)).performClick()

    /** The adapter's rows, each bound to a fresh holder (the list's layout is not needed). */
    @Suppress("UNCHECKED_CAST")
    private fun LiveTvActivity.rows(): List<View> {
        val rv = v<RecyclerView>(R.id.channelsRecycler)
        val ad = rv.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // The adapter's item count drives the loop, so the result holds filtered rows only, and
        // every call rebinds them from the current state.
        return (0 until ad.itemCount).map { i -> ad.createViewHolder(rv, 0).also { ad.bindViewHolder(it, i) }.itemView }
    }
    private fun LiveTvActivity.names() = rows().map { it.findViewById<TextView>(R.id.chName).text.toString() }
    private fun LiveTvActivity.row(name: String) = rows().first { it.findViewById<TextView>(R.id.chName).text.toString() == name }
    private fun toast() = ShadowToast.getTextOfLatestToast()

    /**
     * Walks the class and then its superclasses until a declared field with that name is found,
     * makes it accessible and reads it. firstNotNullOf throws when no class in the chain declares
     * the field.
     */
    private fun field(o: Any, name: String): Any? = generateSequence<Class<*>>(o.javaClass) { it.superclass }
        .firstNotNullOf { c -> c.declaredFields.find { it.name == name } }.apply { isAccessible = true }.get(o)
    /** The HTTP factory the player was built with. */
    private fun httpOf(p: Player) = field(field(p, "mediaSourceFactory")!!, "dataSourceFactory") as DefaultHttpDataSource.Factory

    @Test
    fun opensWithStandInCategoriesChannelsAndMatches() {
        val a = open()
        // The favourites tab comes first, before the channel tabs. The first channel's subtitle
        // counts its two qualities, and two match cards are shown.
        assertEquals(listOf("❤️ المفضلة", "قنوات البرق", "قنوات عالمية", "رياضة عالمية"), a.texts(R.id.catTabsRow))
        assertEquals(manual, a.names())
        assertEquals("4 قناة متوفرة", a.text(R.id.liveSubtitleTv))
        assertEquals("اضغط للتشغيل • 2 جودات", a.rows()[0].findViewById<TextView>(R.id.chSub).text.toString())
        assertEquals(2, a.v<ViewGroup>(R.id.matchesRow).childCount)
        assertEquals(View.VISIBLE, a.v<View>(R.id.matchesScroll).visibility)
    }

    @Test
    fun playPathsExoPlayerWebPageAndYouTube() {
        val a = open()
        a.v<View>(R.id.btnLivePip).performClick()
        // Picture-in-picture is refused with a toast while nothing plays.
        assertEquals("شغّل قناة أولاً لتصغيرها في نافذة عائمة", toast())
        val matches = a.v<ViewGroup>(R.id.matchesRow)
        matches.getChildAt(1).performClick() // its channel is only in a playlist
        // The second match card names a channel that no loaded tab holds, so it ends in a
        // not-found toast with the channel's name.
        assertEquals("لم يتم العثور على القناة: Goal Sport 1", toast())

        // a match card jumps to its channel: ExoPlayer with the default UA, no referer, HLS MIME
        matches.getChildAt(0).performClick()
        val view = a.v<PlayerView>(R.id.exoPlayerView)
        var item = view.player!!.currentMediaItem!!.localConfiguration!!
        // The stream is handed over with the HLS MIME type set explicitly.
        assertEquals("$base/live/sport_hd.m3u8" to MimeTypes.APPLICATION_M3U8, item.uri.toString() to item.mimeType)
        assertTrue((field(httpOf(view.player!!), "userAgent") as String).startsWith("Mozilla/5.0 (Linux; Android 13)"))
        assertEquals("البرق الرياضية", a.text(R.id.liveTitleTv))
        assertEquals(listOf("HD", "سيرفر 3"), a.texts(R.id.serversRow))
        a.v<View>(R.id.btnFsQuality).performClick()
        // With a single quality, the fullscreen quality button only shows a toast.
        assertEquals("جودة واحدة فقط متاحة لهذه القناة", toast())
        // the second server: a new player with its own UA and referer
        a.click(R.id.serversRow, "سيرفر 3")
        item = view.player!!.currentMediaItem!!.localConfiguration!!
        assertEquals("$base/live/sport_alt.m3u8", item.uri.toString())
        val http = httpOf(view.player!!)
        // The second server has its own user agent and a Referer of the base URL with a trailing
        // slash, both set on the HTTP factory of a newly built player.
        assertEquals("StubPlayer/1.0", field(http, "userAgent"))
        assertEquals(mapOf("Referer" to "$base/"), (field(http, "defaultRequestProperties") as HttpDataSource.RequestProperties).snapshot)
        // The subtitle now names the chosen server next to the channel count.
        assertEquals("4 قناة • سيرفر 3", a.text(R.id.liveSubtitleTv))

        // youtube server: live id found on the stand-in's page, then an embed page
        a.row("البرق الإخبارية").performClick()
        // Switching to the YouTube channel leaves the PlayerView without a player.
        assertNull(view.player)
        val web = a.v<WebView>(R.id.liveWebView)
        idleUntil { shadowOf(web).lastLoadDataWithBaseURL != null }
        val page = shadowOf(web).lastLoadDataWithBaseURL
        // The embed HTML is loaded with a base URL on the app's own package name. The live video
        // id is taken from the channel's page, and the ampersand in the embed src is HTML-escaped.
        assertEquals("https://com.caldavia.catalog/", page.baseUrl)
        assertTrue(page.data.contains("src=\"https://www.youtube-nocookie.com/embed/LvNewsBarq1?autoplay=1&amp;rel=0"))
        // web server: the page with its referer
        a.click(R.id.serversRow, "صفحة البث")
        assertEquals("$base/live/player.html", shadowOf(web).lastLoadedUrl)
        // The web server's page is loaded with its Referer passed as an extra HTTP header, and the
        // WebView is shown.
        assertEquals(mapOf("Referer" to "$base/"), shadowOf(web).lastAdditionalHttpHeaders)
        assertEquals(View.VISIBLE, web.visibility)

        // a youtube channel that is not live ends on the error overlay
        a.row("قناة متوقفة").performClick()
        idleUntil { a.v<View>(R.id.playerErrorOverlay).visibility == View.VISIBLE }
        assertEquals("⚠️ هذه القناة لا تبث بثاً مباشراً حالياً", a.text(R.id.playerErrorText))
        // The failed YouTube channel also hides the WebView behind the error overlay.
        assertEquals(View.GONE, web.visibility)
    }

    @Test
    fun searchSubGroupPillsAndPlaylistTabs() {
        val a = open()
        // The pills count channels per group, with the first pill showing the total of 4.
        assertEquals(listOf("الكل (4)", "أخبار (1)", "رياضة (1)", "عام (2)"), a.texts(R.id.subGroupRow))
        val search = a.v<EditText>(R.id.liveSearchInput)
        // The query is trimmed before matching, and it matches group names as well as channel
        // names.
        search.setText(" الإخبارية ")
        assertEquals(listOf("البرق الإخبارية"), a.names())
        search.setText("رياضة") // matches the group
        assertEquals(listOf("البرق الرياضية"), a.names())
        search.setText("")
        a.click(R.id.subGroupRow, "عام (2)")
        // The pill keeps filtering after the search box is emptied.
        assertEquals(listOf("قناة المدينة", "قناة متوقفة"), a.names())
        search.setText("zzz")
        assertEquals(emptyList<String>(), a.names())
        // When the filter leaves nothing, the status text explains that no channel matches.
        assertEquals("لا توجد قناة مطابقة للبحث.", a.text(R.id.liveListStatus))

        // playlist tab: fetched in the background (search and pill reset), then kept in memory
        a.click(R.id.catTabsRow, "قنوات عالمية")
        // Opening a playlist tab first shows a loading status with the tab's name; the list fills
        // in later.
        assertEquals("⏳ جاري تحميل قنوات قنوات عالمية...", a.text(R.id.liveListStatus))
        idleUntil { a.names().isNotEmpty() }
        assertEquals(listOf("Al Medina News", "قناة الأطفال", "Planet Docs", "Goal Sport 1"), a.names())
        // A playlist builds its own pills from its groups, again led by the total.
        assertEquals(listOf("الكل (4)", "Arabic (1)", "عام (1)", "Documentary (1)", "Sports (1)"), a.texts(R.id.subGroupRow))
        a.click(R.id.catTabsRow, "رياضة عالمية")
        idleUntil { a.names().isNotEmpty() }
        assertEquals(listOf("Goal Sport 1"), a.names())
        // With only one group there is nothing to choose, so the pill row is hidden.
        assertEquals(View.GONE, a.v<View>(R.id.subGroupScroll).visibility)
        a.click(R.id.catTabsRow, "قنوات عالمية")
        // A tab loaded before is shown without idling, from memory.
        assertEquals(4, a.names().size) // at once, from memory
    }

    @Test
    fun favouritesTabShowsHeartedChannelsAndTheirRemoval() {
        val a = open()
        a.click(R.id.catTabsRow, "❤️ المفضلة")
        assertEquals(emptyList<String>(), a.names())
        val none = "❤️ لم تُضِف أي قناة إلى المفضلة بعد — اضغط على ♡ بجانب أي قناة لحفظها هنا"
        // The empty favourites tab shows a status that explains how to add a channel.
        assertEquals(none, a.text(R.id.liveListStatus))
        a.click(R.id.catTabsRow, "قنوات البرق")
        a.row("قناة المدينة").findViewById<View>(R.id.btnChFav).performClick()
        assertEquals("❤️ تمت إضافة «قناة المدينة» إلى المفضلة", toast())
        // The heart button text changes to the filled heart once the channel is a favourite.
        assertEquals("\u2764\uFE0F", a.row("قناة المدينة").findViewById<TextView>(R.id.btnChFav).text.toString())
        // The tab label now carries the favourites count, so the click helper needs the new label.
        a.click(R.id.catTabsRow, "❤️ المفضلة (1)")
        assertEquals(listOf("قناة المدينة"), a.names())
        a.row("قناة المدينة").findViewById<View>(R.id.btnChFav).performClick()
        // Un-hearting inside the favourites tab drops the row at once, and the tab label loses its
        // count.
        assertEquals(emptyList<String>(), a.names())
        assertEquals(none, a.text(R.id.liveListStatus))
        assertEquals("❤️ المفضلة", a.texts(R.id.catTabsRow)[0])
    }

    @Test
    fun kidsLockBlocksBackUntilLongPressOnUnlock() {
        val a = open()
        val overlay = a.v<View>(R.id.kidsLockOverlay)
        val unlock = a.v<View>(R.id.btnKidsUnlock)
        // locked outside fullscreen, the lock still covers the player after a PiP round trip
        a.v<View>(R.id.btnKidsLock).performClick()
        // Entering PiP hides the lock overlay, and leaving PiP shows it again together with the
        // unlock button.
        a.onPictureInPictureModeChanged(true, a.resources.configuration)
        assertEquals(View.GONE, overlay.visibility)
        a.onPictureInPictureModeChanged(false, a.resources.configuration)
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), listOf(overlay.visibility, unlock.visibility))
        // A long press unlocks, so fullscreen can be entered unlocked and the lock re-applied
        // there.
        unlock.performLongClick()
        a.v<View>(R.id.btnLiveFullscreen).performClick()
        a.v<View>(R.id.btnKidsLock).performClick()
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.GONE),
            listOf(overlay.visibility, unlock.visibility, a.v<View>(R.id.fsControlsBar).visibility))
        assertFalse(a.v<PlayerView>(R.id.exoPlayerView).useController)
        // While locked, back only shows a toast: the activity does not finish and fullscreen is
        // kept.
        a.onBackPressedDispatcher.onBackPressed()
        assertEquals("الشاشة مقفلة للأطفال — اضغط مطولاً على 🔒 لفتحها", toast())
        assertFalse(a.isFinishing)
        assertEquals(View.GONE, a.v<View>(R.id.liveTopBar).visibility)
        unlock.performClick() // a short tap only hints
        assertEquals("اضغط مطولاً على زر القفل لفتح الشاشة", toast())
        assertEquals(View.VISIBLE, overlay.visibility)
        unlock.performLongClick()
        // Only the long press clears the overlay.
        assertEquals(View.GONE, overlay.visibility)
        a.onBackPressedDispatcher.onBackPressed() // leaves fullscreen first
        // Unlocked, the first back leaves fullscreen and the second finishes the activity.
        assertEquals(View.VISIBLE, a.v<View>(R.id.liveTopBar).visibility)
        assertFalse(a.isFinishing)
        a.onBackPressedDispatcher.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test
    fun fullscreenHidesChromeAndWebPathShowsBarForAWhile() {
        val a = open()
        a.row("البرق الإخبارية").performClick() // plays in the WebView
        a.v<View>(R.id.btnLiveFullscreen).performClick()
        val container = a.v<View>(R.id.playerContainer)
        val bar = a.v<View>(R.id.fsControlsBar)
        // Fullscreen asks for sensor landscape, hides the top bar and browse area, and lets the
        // player container fill the height.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.requestedOrientation)
        assertEquals(listOf(View.GONE, View.GONE, View.VISIBLE), listOf(a.v<View>(R.id.liveTopBar).visibility,
            a.v<View>(R.id.liveBrowseArea).visibility, bar.visibility))
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, container.layoutParams.height)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3300))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        // The fullscreen bar for the web path hides by itself once the main looper has advanced
        // 3.8 seconds in total.
        assertEquals(View.GONE, bar.visibility)
        a.v<View>(R.id.btnExitFs).performClick()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, a.requestedOrientation)
        assertEquals(View.VISIBLE, a.v<View>(R.id.liveBrowseArea).visibility)
        // Leaving fullscreen restores the unspecified orientation and a container height of 230
        // dp, converted with the display density.
        assertEquals((230 * a.resources.displayMetrics.density).toInt(), container.layoutParams.height)
    }

    @Test
    fun themeIsReadAgainOnResume() {
        val a = open()
        val root = a.v<View>(R.id.liveRoot)
        assertEquals(0xFF07080B.toInt(), (root.background as ColorDrawable).color)
        // commit writes the theme to barq_catalog_prefs at once, so it is already stored when the
        // activity resumes.
        a.getSharedPreferences("barq_catalog_prefs", Context.MODE_PRIVATE).edit().putString("barq_theme_mode", "sun").commit()
        ctl.pause().resume()
        // On resume the root background, the idle tab text and the channel names all switch to the
        // light colours.
        assertEquals(0xFFF3F4F6.toInt(), (root.background as ColorDrawable).color)
        val idleTab = a.v<ViewGroup>(R.id.catTabsRow).getChildAt(2) as TextView
        assertEquals(0xFF334155.toInt(), idleTab.currentTextColor)
        assertEquals(0xFF0F172A.toInt(), a.rows()[1].findViewById<TextView>(R.id.chName).currentTextColor)
    }
}
