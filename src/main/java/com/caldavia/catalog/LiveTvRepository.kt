/*
 * Loads the Live TV catalogue from a remote channels.json and from M3U playlists, keeps a local
 * copy of each, and manages a favourites list stored in SharedPreferences. fetchChannelsConfig
 * gets the JSON text and hands it to parseChannelsJson, which builds categories that either list
 * channels directly or point to an M3U URL. fetchM3uChannels loads those playlists from a hashed
 * cache file or the network and passes them to parseM3u. Favourites are saved as JSON snapshots
 * keyed by the trimmed, lowercased channel name. resolveFavorites swaps each snapshot for the
 * current channel found in the config or in already loaded playlists.
 */
package com.caldavia.catalog

import android.content.Context

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

import org.json.JSONArray
import org.json.JSONObject

/**
 * [EN] Data acquisition layer for the Live TV module.
 * [AR] طبقة جلب بيانات قسم القنوات الحية.
 *
 * [EN] channels.json (manual categories) and M3U playlists are cached locally.
 * [AR] channels.json (التصنيفات اليدوية) وقوائم تشغيل M3U تُخزَّن محليًّا.
 */
object LiveTvRepository {

    /**
     * One playable source for a channel; referer and userAgent stay empty when the source gives
     * none.
     */
    data class StreamServer(
        val label: String,
        val url: String,
        val referer: String = "",
        val userAgent: String = "",
        val type: String = "auto"
    )

    /**
     * A channel shown in the UI; servers is never empty when built by the parsers in this object.
     */
    data class LiveChannel(
        val name: String,
        val servers: List<StreamServer>,
        val group: String = "",
        val logo: String = ""
    )

    /**
     * A category holds manual channels, an M3U URL, or both; filterGroups is only passed to
     * parseM3u for that URL.
     */
    data class LiveCategory(
        val name: String,
        val manualChannels: List<LiveChannel>,
        val m3uUrl: String = "",
        val filterGroups: List<String> = emptyList()
    )

    data class LiveMatch(
        val title: String,
        val time: String,
        val channelName: String
    )

    /**
     * The parsed result of channels.json; both lists are empty when nothing could be loaded or
     * parsed.
     */
    data class LiveTvConfig(
        val categories: List<LiveCategory>,
        val matches: List<LiveMatch>
    )

    const val CHANNELS_URL =
        "https://raw.githubusercontent.com/example-owner/example-packages/main/channels.json"

    private const val PREFS_NAME = "caldavia_livetv_prefs"
    /**
     * SharedPreferences key holding the last successful channels.json response body, read when the
     * network request fails.
     */
    private const val KEY_CHANNELS_CACHE = "channels_json_cache"

    /** Max age of the on-disk M3U cache before the playlist is fetched again. */
    private const val M3U_CACHE_MAX_AGE_MS = 4L * 60L * 60L * 1000L  // 4 hours
    /**
     * SharedPreferences key holding the favourites as a JSON array written by saveFavoritesList.
     */
    private const val KEY_FAV_CHANNELS = "favorite_live_channels_v1"

    // ── channels.json ─────────────────────────────────────────────────────────

    fun fetchChannelsConfig(context: Context, forceRefresh: Boolean): Pair<LiveTvConfig, Boolean> {
        // The network is tried first on every call, whatever forceRefresh says; the cache is only
        // the fallback.
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        try {
            val conn = URL(System.getProperty("caldavia.url.channels", CHANNELS_URL)).openConnection() as HttpURLConnection
            conn.connectTimeout = 6000
            conn.readTimeout = 8000
            conn.useCaches = false
            val code = conn.responseCode
            if (code in 200..299) {
                val text = conn.inputStream.bufferedReader().use { it.readText() }
                // The raw text is cached before parsing, so the fallback keeps this response even
                // if it parses to nothing.
                prefs.edit().putString(KEY_CHANNELS_CACHE, text).apply()
                val cfg = parseChannelsJson(text)
                // The shared flag is set on both the network and the cache path, so it always
                // matches the config that is returned.
                AppSession.hasLiveChannels = cfg.categories.isNotEmpty()
                return cfg to true
            }
            conn.disconnect()
        } catch (_: Exception) {}
        // Reached on a non-2xx status or on any exception; the Boolean returned is false because
        // the data did not come fresh from the network.
        val cached = prefs.getString(KEY_CHANNELS_CACHE, null)
        if (!cached.isNullOrBlank()) {
            val cfg = parseChannelsJson(cached)
            AppSession.hasLiveChannels = cfg.categories.isNotEmpty()
            return cfg to false
        }
        // With no network and no cache, the caller gets an empty config instead of an error.
        return LiveTvConfig(emptyList(), emptyList()) to false
    }

    /**
     * Defensive parse of channels.json. Accepts either a top-level array of categories
     * or an object with "categories" and "matches".
     */
    fun parseChannelsJson(raw: String): LiveTvConfig {
        val jsonStr = raw.trim()
        // Blank input gives an empty config without going into the JSON parser.
        if (jsonStr.isEmpty()) return LiveTvConfig(emptyList(), emptyList())
        val categories = ArrayList<LiveCategory>()
        val matches    = ArrayList<LiveMatch>()
        try {
            val values: JSONArray
            // The first character decides the format; an array form has no "matches" section, so
            // matches stays empty.
            if (jsonStr.startsWith("[")) {
                // Top-level JSONArray of category objects.
                values = JSONArray(jsonStr)
            } else {
                val root = JSONObject(jsonStr)
                // Matches with no title are dropped; a missing channel or time becomes an empty
                // string.
                root.optJSONArray("matches")?.let { arr ->
                    for (i in 0 until arr.length()) {
                        val obj   = arr.optJSONObject(i) ?: continue
                        val title = obj.optString("title", "").trim()
                        val cname = obj.optString("channel", "").trim()
                        val time  = obj.optString("time", "").trim()
                        if (title.isNotEmpty()) matches += LiveMatch(title, time, cname)
                    }
                }
                // An object without a "categories" array gives no categories, but its matches are
                // still kept.
                values = root.optJSONArray("categories") ?: JSONArray()
            }

            // Everything is inside one try, so an exception keeps the categories and matches
            // collected before it and drops the rest.
            for (i in 0 until values.length()) {
                val catObj  = values.optJSONObject(i) ?: continue
                // "category" is read first and "name" is the fallback, so either key names the
                // category.
                val catName = catObj.optString("category", catObj.optString("name", "")).trim()
                if (catName.isEmpty()) continue

                val m3uUrl = catObj.optString("m3u_url", "").trim()
                val filterGroups = ArrayList<String>()
                catObj.optJSONArray("filter_groups")?.let { fg ->
                    for (k in 0 until fg.length()) {
                        val g = fg.optString(k, "").trim()
                        if (g.isNotEmpty()) filterGroups += g
                    }
                }

                val manualChannels = ArrayList<LiveChannel>()
                catObj.optJSONArray("channels")?.let { chArr ->
                    for (j in 0 until chArr.length()) {
                        val ch = chArr.optJSONObject(j) ?: continue
                        val name = ch.optString("name", "").trim()
                        if (name.isEmpty()) continue

                        val logo  = ch.optString("logo", "").trim()
                        val group = ch.optString("group", "").trim()
                        val servers = ArrayList<StreamServer>()

                        val sArr = ch.optJSONArray("servers")
                        // A non-empty "servers" array wins; the flat url/label/referer fields on
                        // the channel are read only when that array is missing or empty.
                        if (sArr != null && sArr.length() > 0) {
                            for (k in 0 until sArr.length()) {
                                val sv  = sArr.optJSONObject(k) ?: continue
                                val url = sv.optString("url", "").trim()
                                if (url.isEmpty()) continue
                                // The default label uses the array index k, so skipped entries
                                // without a URL still count; the third valid entry after one skip
                                // is labelled server 4.
                                servers += StreamServer(
                                    sv.optString("label", "سيرفر ${k + 1}").trim(),
                                    url,
                                    sv.optString("referer", "").trim(),
                                    sv.optString("user_agent", "").trim(),
                                    sv.optString("type", "auto").trim().lowercase()
                                )
                            }
                        } else {
                            // Single-URL form: the channel object itself holds the stream fields,
                            // and a fixed Arabic label is the default.
                            val singleUrl = ch.optString("url", "").trim()
                            if (singleUrl.isNotEmpty()) {
                                servers += StreamServer(
                                    ch.optString("label", "البث الرئيسي").trim(),
                                    singleUrl,
                                    ch.optString("referer", "").trim(),
                                    ch.optString("user_agent", "").trim(),
                                    ch.optString("type", "auto").trim().lowercase()
                                )
                            }
                        }
                        // Channels that ended up with no usable URL are left out.
                        if (servers.isNotEmpty()) {
                            manualChannels += LiveChannel(name, servers, group, logo)
                        }
                    }
                }

                // A category is kept when it has manual channels or a playlist to load; a name
                // alone is not enough.
                if (manualChannels.isNotEmpty() || m3uUrl.isNotEmpty()) {
                    categories += LiveCategory(catName, manualChannels, m3uUrl, filterGroups)
                }
            }
        } catch (_: Exception) {}
        return LiveTvConfig(categories, matches)
    }

    // ── M3U playlist fetch & parse ────────────────────────────────────────────

    /**
     * Returns the channels of an M3U playlist. Unless [forceRefresh] is set, a disk copy
     * younger than M3U_CACHE_MAX_AGE_MS is used; otherwise the playlist is fetched from
     * the network and written to disk. The disk copy is read as a fallback only when the
     * request throws.
     */
    fun fetchM3uChannels(
        context: Context,
        m3uUrl: String,
        filterGroups: List<String>,
        forceRefresh: Boolean
    ): List<LiveChannel> {
        var raw: String? = null
        // The cache file name depends only on the URL hash, so each playlist URL has one file
        // under cacheDir.
        val safeName = "m3u_${md5Hex(m3uUrl)}.txt"
        val cacheFile = File(context.cacheDir, safeName)

        if (!forceRefresh && cacheFile.isFile) {
            val age = System.currentTimeMillis() - cacheFile.lastModified()
            // 4 hours is 14,400,000 ms; a file modified 3 hours ago (10,800,000 ms) is used, and
            // one 5 hours old causes a fetch.
            if (age in 0..M3U_CACHE_MAX_AGE_MS) {
                // A failed read leaves raw null, so the code falls through to the network fetch.
                raw = try { cacheFile.readText(Charsets.UTF_8) } catch (_: Exception) { null }
            }
        }

        // Reached when forceRefresh is set, when the cache is stale or missing, or when reading it
        // failed.
        if (raw == null) {
            try {
                val url  = URL(m3uUrl)
                val conn = url.openConnection() as HttpURLConnection
                conn.connectTimeout = 9000
                conn.readTimeout    = 15000
                conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Android) CaldaViaCatalog/7.0")
                val code = conn.responseCode
                if (code in 200..299) {
                    val text = conn.inputStream.bufferedReader().use { it.readText() }
                    try {
                        // A failed write is ignored; the text just fetched is still parsed and
                        // returned.
                        cacheFile.writeText(text, Charsets.UTF_8)
                    } catch (_: Exception) {}
                    raw = text
                }
                conn.disconnect()
            } catch (_: Exception) {
                // Network failure: fall back to whatever copy is on disk.
                if (cacheFile.isFile) {
                    raw = try { cacheFile.readText(Charsets.UTF_8) } catch (_: Exception) { null }
                }
            }
        }

        // Blank text, whether fetched or cached, gives an empty list instead of parsing.
        return if (raw.isNullOrBlank()) emptyList() else parseM3u(raw, filterGroups)
    }

    // Compiled once — avoid recompiling inside parse loops / cleaning helpers.
    private val GROUP_RE = Regex("""group-title="([^"]*)"""", RegexOption.IGNORE_CASE)
    private val LOGO_RE  = Regex("""tvg-logo="([^"]*)"""", RegexOption.IGNORE_CASE)
    private val ARABIC_CHARS_RE = Regex("[\\u0600-\\u06FF]")
    /**
     * Removes bracketed tags with the whitespace before them, e.g. "News [HD]" becomes "News".
     */
    private val BRACKET_TAG_RE  = Regex("""\s*\[[^\]]*]""")
    /**
     * Removes a quality suffix such as " (720p)" or " (1080p)"; this is used to build the grouping
     * key.
     */
    private val QUALITY_TAG_RE  = Regex("""\s*\(\d{3,4}p\)""", RegexOption.IGNORE_CASE)
    /**
     * Captures the quality text such as "720p" from the name, to use as a server label.
     */
    private val QUALITY_CAP_RE  = Regex("""\((\d{3,4}p)\)""", RegexOption.IGNORE_CASE)

    /**
     * Matched against the lowercased group only, not the name, at the start of a word; "arab"
     * also matches "arabic" and "arabia", while "oman" does not match "romance".
     */
    private val ARAB_KEYWORDS = setOf(
        "arabic", "arab", "arabia", "egypt", "saudi", "uae", "emirates", "qatar",
        "kuwait", "jordan", "lebanon", "syria", "iraq", "morocco", "algeria",
        "tunisia", "yemen", "oman", "bahrain", "palestine", "sudan", "libya",
        "mauritania", "middle east", "mena"
    )
    private val ARAB_KEYWORDS_RE = Regex("(?<![a-z])(" + ARAB_KEYWORDS.joinToString("|") + ")")

    /**
     * True if the group/channel text looks Arabic (script blocks or common Arab markers).
     */
    fun isArabicGroupOrName(group: String, name: String): Boolean {
        if (ARABIC_CHARS_RE.containsMatchIn(group) || ARABIC_CHARS_RE.containsMatchIn(name)) {
            return true
        }
        val g = group.lowercase()
        // Only the group is checked for keywords, while Arabic script is checked in both group and
        // name.
        return ARAB_KEYWORDS_RE.containsMatchIn(g)
    }

    /**
     * Parses standard M3U / M3U8. Groups streams by normalised channel name,
     * collecting up to MAX_SERVERS unique URLs as fallback servers.
     */
    fun parseM3u(raw: String, filterGroups: List<String>): List<LiveChannel> {
        // Duplicate URLs and any URL past this count for a key are dropped.
        val MAX_SERVERS = 4

        // Insertion order keeps the first-seen order of keys, though the result is sorted
        // afterwards.
        val channelMap  = LinkedHashMap<String, MutableList<StreamServer>>()
        // Maps key to (group, logo), taken from the first entry accepted for that key.
        val channelMeta = HashMap<String, Pair<String, String>>()
        // Display name per key; a key without an entry here is skipped when the result is built.
        val cleanNames  = HashMap<String, String>()

        // State from the latest #EXTINF and #EXTVLCOPT lines, used by the next URL line and then
        // reset.
        var pendingRaw   = ""
        var pendingGroup = ""
        var pendingLogo  = ""
        var pendingRef   = ""
        var pendingUA    = ""

        // Pre-lowercase filter groups once — not per-line.
        val filterGroupsLower = filterGroups
            .map { it.lowercase() }
            .filter { it.isNotEmpty() }

        for (line in raw.lineSequence()) {
            val trimmed = line.trim()
            if (trimmed.isEmpty()) continue

            if (trimmed.startsWith("#EXTINF", ignoreCase = true)) {
                pendingGroup = GROUP_RE.find(trimmed)?.groupValues?.getOrNull(1)?.trim() ?: ""
                pendingLogo  = LOGO_RE.find(trimmed)?.groupValues?.getOrNull(1)?.trim() ?: ""
                // The title is the text after the last comma; with no comma or nothing after it, a
                // fixed Arabic placeholder name is used.
                val comma = trimmed.lastIndexOf(',')
                pendingRaw   = if (comma >= 0 && comma + 1 < trimmed.length) trimmed.substring(comma + 1).trim() else "قناة بث مباشر"
                // Referer and user agent are cleared on each #EXTINF, so options from one entry
                // never carry over to the next.
                pendingRef   = ""
                pendingUA    = ""
                continue
            }
            if (trimmed.startsWith("#EXTVLCOPT:http-user-agent=", ignoreCase = true)) {
                // Only option lines placed after the #EXTINF are kept, because a later #EXTINF
                // clears them.
                pendingUA = trimmed.substringAfter('=').trim(); continue
            }
            if (trimmed.startsWith("#EXTVLCOPT:http-referrer=", ignoreCase = true)) {
                pendingRef = trimmed.substringAfter('=').trim(); continue
            }

            // Any other directive or comment line is ignored without changing the pending state.
            if (trimmed.startsWith("#")) continue
            // Non-HTTP lines, such as bare paths or other schemes, are skipped and keep the
            // pending state, so a later HTTP line still takes the metadata.
            if (!trimmed.startsWith("http://", ignoreCase = true) &&
                !trimmed.startsWith("https://", ignoreCase = true)) {
                continue
            }

            // A URL with no #EXTINF before it has an empty pendingRaw and is dropped.
            if (pendingRaw.isNotEmpty()) {
                // Split+lowercase each group token once.
                val gLower = pendingGroup.split(';')
                    .map { it.trim().lowercase() }
                    .filter { it.isNotEmpty() }

                val name      = pendingRaw
                val nameLower = name.lowercase()

                // Filters match as substrings, case-insensitive, against each ';' token, the whole
                // group, or the name; e.g. filter "sport" passes group-title "Sports;HD" or a name
                // like "Sport 24".
                val passes = filterGroupsLower.isEmpty() ||
                             filterGroupsLower.any { fg ->
                    gLower.any { it.contains(fg) } ||
                    pendingGroup.lowercase().contains(fg) ||
                    nameLower.contains(fg)
                }

                if (passes) {
                    // "News One [HD] (720p)" becomes "News One (720p)"; if the name was only tags,
                    // the original is kept.
                    val cleanName = BRACKET_TAG_RE.replace(name, "").trim()
                        .ifEmpty { name }
                    // Continuing the example, the key is "news one", so "News One (480p)" merges
                    // into the same channel as another server.
                    val key  = QUALITY_TAG_RE.replace(cleanName, "").trim().lowercase()

                    val serversList = channelMap.getOrPut(key) { mutableListOf() }
                    if (serversList.none { it.url == trimmed } && serversList.size < MAX_SERVERS) {
                        // Label: keep original (480p)/(720p) from name, else server number.
                        val qualityOverride = QUALITY_CAP_RE.find(name)?.groupValues?.getOrNull(1)
                        // The 720p entry is labelled "720p"; an entry with no quality suffix is
                        // labelled by its position, with an Arabic "main stream" label for the
                        // first.
                        val label = if (qualityOverride != null) {
                            qualityOverride
                        } else {
                            val n = serversList.size + 1
                            (if (n == 1) "البث الرئيسي" else "سيرفر $n")
                        }
                        serversList.add(
                            StreamServer(
                                label        = label,
                                url          = trimmed,
                                referer      = pendingRef,
                                userAgent    = pendingUA,
                                type         = "auto"
                            )
                        )
                    }

                    // The name and metadata are stored once per key, from the first accepted
                    // entry, so later duplicates cannot change group or logo.
                    if (channelMap.containsKey(key) && !cleanNames.containsKey(key)) {
                        cleanNames[key] = QUALITY_TAG_RE.replace(cleanName, "").trim()
                            .ifEmpty { cleanName }
                        // Only the first ';' token becomes the group, and an empty group is shown
                        // as a fixed Arabic "general" label.
                        val grp = pendingGroup.substringBefore(';').trim().ifEmpty { "عام" }
                        channelMeta[key] = grp to pendingLogo
                    }
                }
            }
            // Reset after every HTTP line, whether it was accepted or not, so each URL uses only
            // its own metadata.
            pendingRaw = ""; pendingGroup = ""; pendingLogo = ""; pendingRef = ""; pendingUA = ""
        }

        val result = ArrayList<LiveChannel>(channelMap.size)
        for ((key, servers) in channelMap) {
            // Every key in channelMap gets a cleanNames entry on the same pass, so this skip never
            // drops a channel.
            val cleanName = cleanNames[key] ?: continue
            val (group, logo) = channelMeta[key] ?: ("عام" to "")
            result += LiveChannel(cleanName, servers, group, logo)
        }
        // Arabic / MENA-relevant groups first, then by group and name.
        result.sortWith(
            compareBy<LiveChannel> { !isArabicGroupOrName(it.group, it.name) }
                .thenBy { it.group.lowercase() }
                .thenBy { it.name.lowercase() }
        )
        return result
    }

    // ── Favorites (normalized by lowercased name) ─────────────────────────────

    private fun normFavKey(name: String): String = name.trim().lowercase()

    /** Saved favorites only (no network). Returns empty when none saved. */
    fun loadSavedFavorites(context: Context): ArrayList<LiveChannel> {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Nothing saved yet gives an empty list; malformed JSON also gives an empty list because
        // of the catch below.
        val raw   = prefs.getString(KEY_FAV_CHANNELS, null) ?: return ArrayList()
        val list  = ArrayList<LiveChannel>()
        try {
            val arr = JSONArray(raw)
            for (i in 0 until arr.length()) {
                val obj  = arr.optJSONObject(i) ?: continue
                val name = obj.optString("name", "").trim()
                if (name.isEmpty()) continue
                val group = obj.optString("group", "").trim()
                val logo  = obj.optString("logo",  "").trim()
                val servers = ArrayList<StreamServer>()
                obj.optJSONArray("servers")?.let { sa ->
                    for (k in 0 until sa.length()) {
                        val sv = sa.optJSONObject(k) ?: continue
                        val url = sv.optString("url", "").trim()
                        if (url.isEmpty()) continue
                        // Missing labels get the fixed main-stream label here, unlike
                        // parseChannelsJson, which numbers them.
                        servers += StreamServer(
                            sv.optString("label", "البث الرئيسي").trim(),
                            url,
                            sv.optString("referer", "").trim(),
                            sv.optString("user_agent", "").trim(),
                            sv.optString("type", "auto").trim().lowercase()
                        )
                    }
                }
                // Snapshots with no usable server are dropped on load and then disappear from
                // storage at the next save.
                if (servers.isNotEmpty()) list += LiveChannel(name, servers, group, logo)
            }
        } catch (_: Exception) {}
        return list
    }

    /**
     * Rewrites the whole list each time; order is kept, so the newest-first order from
     * toggleFavoriteChannel survives.
     */
    private fun saveFavoritesList(context: Context, list: List<LiveChannel>) {
        val out = JSONArray()
        for (ch in list) {
            val o = JSONObject()
            o.put("name", ch.name)
            o.put("group", ch.group)
            o.put("logo", ch.logo)
            val sv = JSONArray()
            for (s in ch.servers) {
                val x = JSONObject()
                x.put("label", s.label)
                x.put("url", s.url)
                // Empty referer and user agent are left out; on load, optString's empty default
                // gives them back unchanged.
                if (s.referer.isNotEmpty()) x.put("referer", s.referer)
                if (s.userAgent.isNotEmpty()) x.put("user_agent", s.userAgent)
                x.put("type", s.type)
                sv.put(x)
            }
            o.put("servers", sv)
            out.put(o)
        }
        // apply() writes in the background; a load right after this call gets the new value from
        // the in-memory SharedPreferences.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_FAV_CHANNELS, out.toString())
            .apply()
    }

    /** Lowercased names of all favorited channels. */
    fun getFavoriteKeySet(context: Context): Set<String> =
        loadSavedFavorites(context).mapTo(HashSet()) { normFavKey(it.name) }

    /**
     * Toggle favorite; inserts at head of list (newest first).
     * @return true if the channel is now favorited, false if removed.
     */
    fun toggleFavoriteChannel(context: Context, channel: LiveChannel): Boolean {
        // Load, change, save of the whole list; two calls at the same time could each save over
        // the other's change.
        val list = loadSavedFavorites(context)
        val key  = normFavKey(channel.name)
        // Matching is by normalised name only, so two channels with the same name in different
        // categories count as one favourite.
        val idx  = list.indexOfFirst { normFavKey(it.name) == key }
        if (idx >= 0) {
            list.removeAt(idx)
            saveFavoritesList(context, list)
            return false
        }
        // The full channel, with its current servers, is stored as the snapshot.
        list.add(0, channel)
        saveFavoritesList(context, list)
        return true
    }

    /**
     * Builds display entries: favorites that still resolve to a live channel (so stream
     * refreshes update URLs/servers), plus saved favorites that no longer appear upstream
     * (so entries never “disappear” — channel kept, servers stay from last save).
     */
    fun resolveFavorites(
        context: Context,
        cfg: LiveTvConfig,
        m3uCache: Map<String, List<LiveChannel>>
    ): List<LiveChannel> {
        val saved = loadSavedFavorites(context)
        if (saved.isEmpty()) return emptyList()

        // Manual channels go in first and the first match for a name wins, so a manual channel
        // beats a playlist channel with the same name.
        val lookup = HashMap<String, LiveChannel>()
        for (cat in cfg.categories) {
            for (ch in cat.manualChannels) {
                val key = normFavKey(ch.name)
                if (!lookup.containsKey(key)) lookup[key] = ch
            }
        }
        // Only playlists already in m3uCache are searched; nothing is fetched here.
        for (list in m3uCache.values) {
            for (ch in list) {
                val key = normFavKey(ch.name)
                if (!lookup.containsKey(key)) lookup[key] = ch
            }
        }

        val out = ArrayList<LiveChannel>(saved.size)
        var persistedChanges = false
        for (snap in saved) {
            val fresh = lookup[normFavKey(snap.name)]
            if (fresh != null) {
                out += fresh
                // Data-class equality compares each server's label, URL, referer, user agent and
                // type, so any change marks the list for saving.
                if (fresh.servers != snap.servers) persistedChanges = true
                continue
            }
            // Not in today's playlist — keep the favorite visible using the last saved snapshot.
            out += snap
        }
        // Saving out, not saved, writes the fresh servers and name casing back while keeping the
        // favourites in their order; unchanged lists are not rewritten.
        if (persistedChanges) saveFavoritesList(context, out)
        return out
    }

    /**
     * Turns any URL into a short hex string for the cache file name, so URL characters never reach
     * the file system.
     */
    private fun md5Hex(s: String): String {
        val md   = MessageDigest.getInstance("MD5")
        val hash = md.digest(s.toByteArray())
        // Each byte gives two hex digits, so take(12) keeps the first 6 bytes of the digest.
        return hash.joinToString("") { "%02x".format(it) }.take(12)
    }
}
