/*
 * Exercises LiveTvRepository's live-TV data path under Robolectric. Channel config is fetched from
 * the stub server, falls back to a copy kept in prefs, and then falls back to an empty config that
 * LiveTvActivity reports as offline. The tests also cover JSON and M3U parsing, the M3U file cache
 * in cacheDir, and favourites that are saved to prefs and refreshed from newer channel lists. All
 * tests share the application context and the `empty` config. They change SharedPreferences, cache
 * files and one system property, so the test that repoints the channels URL puts it back in a
 * finally block.
 */
package com.caldavia.catalog

import android.content.Context
import android.widget.TextView
import com.caldavia.catalog.LiveTvRepository.LiveCategory
import com.caldavia.catalog.LiveTvRepository.LiveChannel
import com.caldavia.catalog.LiveTvRepository.LiveMatch
import com.caldavia.catalog.LiveTvRepository.LiveTvConfig
import com.caldavia.catalog.LiveTvRepository.StreamServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.StubServer
import java.io.File
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class LiveTvRepositoryTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    /**
     * Holds no categories and no matches. Fetch and parse return this when nothing usable is
     * found, and it is compared by data-class equality.
     */
    private val empty = LiveTvConfig(emptyList(), emptyList())

    @Test
    fun channelsFromStandInThenPrefsCacheThenOfflineMessage() {
        val base = StubServer.start()
        // Read after the server starts so the finally block can restore it once the test has
        // repointed the channels URL.
        val url = System.getProperty("caldavia.url.channels")
        try {
            // Reset first, so the assertion below proves that a successful online fetch sets the
            // flag itself.
            AppSession.hasLiveChannels = false
            // The result pairs the config with whether it came fresh from the network; the false
            // argument asks for no forced refresh.
            val (cfg, online) = LiveTvRepository.fetchChannelsConfig(ctx, false)
            assertTrue(online && AppSession.hasLiveChannels)
            assertEquals(listOf("قنوات البرق", "قنوات عالمية", "رياضة عالمية"), cfg.categories.map { it.name })
            assertEquals(LiveMatch("النسور × الصقور", "21:00", "البرق الرياضية"), cfg.matches[0])
            val manual = cfg.categories[0].manualChannels
            // the server without a URL is skipped but still counts in the default label's number
            assertEquals(listOf(StreamServer("HD", "$base/live/sport_hd.m3u8"),
                StreamServer("سيرفر 3", "$base/live/sport_alt.m3u8", "$base/", "StubPlayer/1.0")), manual[0].servers)
            assertEquals(listOf(StreamServer("البث الرئيسي", "$base/live/madina.m3u8", "$base/portal/")), manual[2].servers)
            assertEquals("youtube", manual[1].servers[0].type)
            // A playlist category has no manual channels, only an M3U URL and a filter list.
            assertEquals(LiveCategory("رياضة عالمية", emptyList(), "$base/live/playlist.m3u", listOf("sport")), cfg.categories[2])

            // stand-in down: the last good response kept in prefs, flagged as not fresh
            System.setProperty("caldavia.url.channels", "http://127.0.0.1:1/channels.json")
            // A forced refresh against a port where nothing listens returns the prefs copy, which
            // equals the first result, with online set to false.
            assertEquals(cfg to false, LiveTvRepository.fetchChannelsConfig(ctx, true))
            // no cache either: empty config, and the screen says it could not fetch
            ctx.getSharedPreferences("caldavia_livetv_prefs", Context.MODE_PRIVATE).edit().clear().commit()
            // Clearing the repository's prefs removes that copy, so the same fetch now yields the
            // empty config.
            assertEquals(empty to false, LiveTvRepository.fetchChannelsConfig(ctx, true))
            val c = Robolectric.buildActivity(LiveTvActivity::class.java).setup()
            val status = c.get().findViewById<TextView>(R.id.liveListStatus)
            // Waits for the status line to show the offline message, which starts with the antenna
            // emoji.
            idleUntil { status.text.startsWith("📡") }
            assertEquals("📡 تعذّر جلب القنوات — تأكد من اتصالك بالإنترنت ثم اضغط ↻", status.text.toString())
            // Runs the activity through to destroy so it does not stay alive into later tests.
            c.pause().stop().destroy()
        } finally {
            // Restored even when an assertion fails, because system properties outlive the test.
            System.setProperty("caldavia.url.channels", url)
        }
    }

    @Test
    fun parseChannelsJsonBothFormsAndSkips() {
        // Array form. Category A keeps only X, because the channel with an empty name and the one
        // whose only server has an empty URL are dropped. X's name and URL are trimmed and its
        // type is lowercased. The category with an empty name, the one with neither channels nor
        // m3u_url, and the string "junk" are all skipped. Blank filter entries are dropped and the
        // others are trimmed.
        val arr = LiveTvRepository.parseChannelsJson("""[
            {"name":"A","channels":[{"name":" X ","url":" http://x/1 ","type":"WEB"},{"name":"","url":"http://x/2"},
              {"name":"NoUrl","servers":[{"url":""}]}]},
            {"category":"","m3u_url":"http://x/p.m3u"}, {"category":"Bare"}, "junk",
            {"category":"P","m3u_url":"http://x/p.m3u","filter_groups":[" news ",""]}]""")
        assertEquals(LiveTvConfig(listOf(
            LiveCategory("A", listOf(LiveChannel("X", listOf(StreamServer("البث الرئيسي", "http://x/1", type = "web"))))),
            LiveCategory("P", emptyList(), "http://x/p.m3u", listOf("news"))), emptyList()), arr)
        // object form: matches without a title are dropped; no "categories" keeps the matches
        assertEquals(LiveTvConfig(emptyList(), listOf(LiveMatch("T", "", ""))),
            LiveTvRepository.parseChannelsJson("""{"matches":[{"title":" T "},{"channel":"c"}]}"""))
        // Blank text and malformed JSON both yield the empty config rather than throwing.
        assertEquals(empty, LiveTvRepository.parseChannelsJson("  "))
        assertEquals(empty, LiveTvRepository.parseChannelsJson("{broken"))
    }

    @Test
    fun parseM3uMergesLabelsFiltersAndSortsArabicFirst() {
        // The five World News entries differ in tags, letter case and repeated URLs. The list also
        // holds a stray URL with no EXTINF line, a channel whose first URL is rtmp, an entry with
        // no name, and a group with a regional keyword.
        val raw = """#EXTM3U
            #EXTINF:-1 group-title="News;HD" tvg-logo="http://l/n.png",World News [HD] (720p)
            #EXTVLCOPT:http-user-agent=UA1
            #EXTVLCOPT:http-referrer=http://ref/
            http://s/n720.m3u8
            #EXTINF:-1 group-title="Other",World News (1080p)
            http://s/n1080.m3u8
            #EXTINF:-1,World News
            http://s/n720.m3u8
            #EXTINF:-1,World News
            http://s/n3.m3u8
            #EXTINF:-1,world news
            http://s/n4.m3u8
            #EXTINF:-1,World News
            http://s/n5.m3u8
            http://s/orphan.m3u8
            #EXTINF:-1,Zeta
            rtmp://s/z
            http://s/z.m3u8
            #EXTINF:-1 group-title="Movies",
            http://s/m.m3u8
            #EXTINF:-1 group-title="MENA Kids",Sport Kids
            http://s/k.m3u8"""
        // An empty filter list keeps every channel.
        val all = LiveTvRepository.parseM3u(raw, emptyList())
        // Arabic by group keyword, by Arabic name, by the default group "عام"; then the rest
        assertEquals(listOf("Sport Kids", "قناة بث مباشر", "Zeta", "World News"), all.map { it.name })
        // one channel per name without tags; duplicate URL dropped; at most 4 servers; first entry's meta
        assertEquals(LiveChannel("World News", listOf(StreamServer("720p", "http://s/n720.m3u8", "http://ref/", "UA1"),
            StreamServer("1080p", "http://s/n1080.m3u8"), StreamServer("سيرفر 3", "http://s/n3.m3u8"),
            StreamServer("سيرفر 4", "http://s/n4.m3u8")), "News", "http://l/n.png"), all[3])
        // Zeta has no group-title, so it gets the default group, and its http URL comes first
        // ahead of the rtmp one.
        assertEquals(listOf("عام" to "http://s/z.m3u8"), all.filter { it.name == "Zeta" }.map { it.group to it.servers[0].url })
        // filters: substring of a group token or of the name, any case
        assertEquals(listOf("Sport Kids"), LiveTvRepository.parseM3u(raw, listOf("SPORT")).map { it.name })
        // "hd" matches only the HD token in the first World News entry's group, so only that
        // entry's 720p server survives. The other entries share the name World News, which has no
        // "hd" in it.
        assertEquals(listOf(listOf("720p")), LiveTvRepository.parseM3u(raw, listOf("hd")).map { c -> c.servers.map { it.label } })
    }

    @Test
    fun m3uDiskCacheFreshStaleForcedAndDownFallback() {
        val base = StubServer.start()
        val url = "$base/live/playlist.m3u"
        // Maps each result to channel names so every step compares one plain list.
        fun fetch(u: String, force: Boolean) = LiveTvRepository.fetchM3uChannels(ctx, u, emptyList(), force).map { it.name }
        val names = fetch(url, false)
        assertEquals(listOf("Al Medina News", "قناة الأطفال", "Planet Docs", "Goal Sport 1"), names)
        // After the first fetch there is exactly one m3u_ file. Later steps overwrite it to tell a
        // cache read from a network read.
        val file = ctx.cacheDir.listFiles()!!.single { it.name.startsWith("m3u_") }
        val cached = "#EXTINF:-1,Cached\nhttp://c/1.m3u8"
        file.writeText(cached)
        // The file is fresh and the fetch is not forced, so the cached text is served without a
        // download.
        assertEquals(listOf("Cached"), fetch(url, false))
        // A forced fetch ignores the cache and brings back the server's playlist.
        assertEquals(names, fetch(url, true))
        file.writeText(cached)
        // Backdated five hours, which this test shows is old enough for a non-forced fetch to go
        // back to the network.
        file.setLastModified(System.currentTimeMillis() - 5 * 3600_000L)
        assertEquals(names, fetch(url, false))
        // unreachable: nothing, until a copy is on disk
        val down = "http://127.0.0.1:1/playlist.m3u"
        // The URL is unreachable and no copy is on disk, so the result is an empty list rather
        // than an exception.
        assertTrue(fetch(down, true).isEmpty())
        // Rebuilds the cache file name: "m3u_", then the first 12 lowercase hex digits of the
        // URL's MD5, then ".txt".
        val md5 = MessageDigest.getInstance("MD5").digest(down.toByteArray()).joinToString("") { "%02x".format(it) }
        File(ctx.cacheDir, "m3u_${md5.take(12)}.txt").writeText(cached)
        // Even when forced, a failed download falls back to the copy on disk.
        assertEquals(listOf("Cached"), fetch(down, true))
    }

    @Test
    fun favouritesRoundTripAndResolveAgainstFreshChannels() {
        // With nothing saved, resolving yields an empty list.
        assertTrue(LiveTvRepository.resolveFavorites(ctx, empty, emptyMap()).isEmpty())
        val a = LiveChannel("Sport One", listOf(StreamServer("HD", "http://a/1", "http://r/", "UA")), "رياضة", "http://l")
        val b = LiveChannel("Docs", listOf(StreamServer("x", "http://b/1")))
        // Returns true when the channel is added.
        assertTrue(LiveTvRepository.toggleFavoriteChannel(ctx, a))
        assertTrue(LiveTvRepository.toggleFavoriteChannel(ctx, b))
        // b was toggled last and comes first, so the newest favourite is listed first.
        assertEquals(listOf(b, a), LiveTvRepository.loadSavedFavorites(ctx))
        // Keys are lowercased names, which is how favourites match across letter case.
        assertEquals(setOf("sport one", "docs"), LiveTvRepository.getFavoriteKeySet(ctx))

        // manual channels win over playlist ones; fresh servers replace the snapshots and are saved
        val freshA = a.copy(name = "SPORT ONE", servers = listOf(StreamServer("new", "http://a/2")))
        val m3uB = b.copy(servers = listOf(StreamServer("m", "http://b/2")))
        val cfg = LiveTvConfig(listOf(LiveCategory("c", listOf(freshA))), emptyList())
        val m3u = mapOf("k" to listOf(a.copy(name = "sport one"), m3uB))
        // freshA, a manual channel, replaces a's snapshot even though a playlist copy with the
        // same name exists. b is matched to its playlist copy by name. The saved order is kept.
        assertEquals(listOf(m3uB, freshA), LiveTvRepository.resolveFavorites(ctx, cfg, m3u))
        // resolveFavorites wrote the refreshed list back to prefs.
        assertEquals(listOf(m3uB, freshA), LiveTvRepository.loadSavedFavorites(ctx))
        // gone upstream: the saved snapshot stays
        assertEquals(listOf(m3uB, freshA), LiveTvRepository.resolveFavorites(ctx, empty, emptyMap()))
        // a's key matches the saved "SPORT ONE" by lowercase name, so toggling removes it and
        // returns false.
        assertFalse(LiveTvRepository.toggleFavoriteChannel(ctx, a))
        assertEquals(listOf("Docs"), LiveTvRepository.loadSavedFavorites(ctx).map { it.name })
    }
}
