/*
 * Builds an in-memory category list, an id lookup map and a searchable title list from JavaScript
 * text that assigns one JSON value, and answers ranked title searches over them. Categories are
 * JSON objects carrying a files array, and search items are positional JSON arrays; all three
 * loaders parse these two shapes the same way. Each loader builds fresh lists locally and only
 * then assigns the volatile properties, so readers and search work on whatever collections were
 * last published. normalize is applied to titles when items are stored and to every query, so
 * matching compares text folded the same way.
 */
package com.caldavia.catalog

import org.json.JSONArray
import org.json.JSONObject

/**
 * Category navigation + client-side search over the Albarknet archive index.
 */
class CatalogIndexStore {

    /**
     * Categories in source order; every entry has at least one file, because the loaders drop
     * categories whose files array yields nothing.
     */
    @Volatile
    var categories: List<NavCategory> = emptyList()
        private set

    /**
     * Lookup by category id, rebuilt together with categories; with duplicate ids the later
     * category wins, as associateBy keeps the last one.
     */
    @Volatile
    var categoryMap: Map<String, NavCategory> = emptyMap()
        private set

    /**
     * Search rows in index order; search keeps this order within each ranking tier.
     */
    @Volatile
    var items: List<SearchItem> = emptyList()
        private set

    /**
     * One file of a category; label falls back to the category name when the file object has none.
     */
    data class CatFile(val label: String, val fname: String)

    /**
     * Full category definitions with file layout. Tries [search_index.js] parsed fields first
     * (cats/items), then falls back to [nav_cats.js] if cats are missing.
     */
    fun loadFromArchive(archive: AlbarknetArchive) {
        /**
         * Unlike the two text loaders, this always replaces all three properties, even with empty
         * lists, so an archive without a usable index clears the store.
         */
        val cats = ArrayList<NavCategory>()
        val rows = ArrayList<SearchItem>()
        var catsJson: JSONArray? = null

        val searchTxt = archive.readEntryText("search_index.js")
        if (!searchTxt.isNullOrBlank()) {
            // The text is a JS assignment, and everything after the first '=' is treated as JSON;
            // for example "var idx = {...};" becomes "{...}" after trimming whitespace and
            // trailing semicolons.
            val eq = searchTxt.indexOf('=')
            if (eq >= 0) {
                val json = searchTxt.substring(eq + 1).trim().trimEnd(';')
                try {
                    val root = JSONObject(json)
                    // A missing "cats" key leaves catsJson null and triggers the nav_cats.js
                    // fallback; an empty "cats" array is non-null, so no fallback happens and no
                    // categories load.
                    catsJson = root.optJSONArray("cats")
                    val itemsArr = root.optJSONArray("items")
                    if (itemsArr != null) {
                        for (i in 0 until itemsArr.length()) {
                            val fields = itemsArr.optJSONArray(i) ?: continue
                            // Rows are positional: [catId, id, title, sizeMb, partIdx, count,
                            // seasons]. The first five slots must exist, while count defaults to 0
                            // and seasons to null when absent.
                            if (fields.length() < 5) continue
                            val catId = fields.optString(0, "")
                            val id = fields.optString(1, "")
                            val title = fields.optString(2, "")
                            if (catId.isEmpty() || id.isEmpty() || title.isEmpty()) continue
                            val sizeMb = fields.optInt(3, 0)
                            val part = fields.optInt(4, 0)
                            val count = fields.optInt(5, 0)
                            val season = fields.optJSONArray(6)
                            // An item counts as complex when it has a non-empty seasons array or a
                            // count above 1; for example a row ending "…, 700, 0, 3]" gives
                            // isComplex true.
                            val isSeason = season != null && season.length() > 0
                            rows.add(
                                SearchItem(
                                    catId = catId,
                                    id = id,
                                    title = title,
                                    normTitle = normalize(title),
                                    sizeMb = sizeMb,
                                    partIdx = part,
                                    isComplex = isSeason || count > 1,
                                ),
                            )
                        }
                    }
                } catch (_: Exception) {
                    // ignore malformed index
                }
            }
        }

        /**
         * The fallback file must hold a top-level JSON array of category objects.
         */
        if (catsJson == null) {
            val navTxt = archive.readEntryText("nav_cats.js")
            if (!navTxt.isNullOrBlank()) {
                val eq = navTxt.indexOf('=')
                if (eq >= 0) {
                    val json = navTxt.substring(eq + 1).trim().trimEnd(';')
                    try {
                        catsJson = JSONArray(json)
                    } catch (_: Exception) {
                        // A malformed nav file leaves catsJson null, so categories end up empty.
                        catsJson = null
                    }
                }
            }
        }

        if (catsJson != null) {
                for (i in 0 until catsJson.length()) {
                    val c = catsJson.optJSONObject(i) ?: continue
                    val catId = c.optString("id", "")
                    val catName = c.optString("name", "")
                    // Categories without both an id and a name are skipped, as are files without
                    // an fname.
                    if (catId.isEmpty() || catName.isEmpty()) continue
                    val filesArr = c.optJSONArray("files")
                    val files = ArrayList<CatFile>()
                    if (filesArr != null) {
                        for (j in 0 until filesArr.length()) {
                            val f = filesArr.optJSONObject(j) ?: continue
                            val fname = f.optString("fname", "")
                            if (fname.isEmpty()) continue
                            files.add(
                                CatFile(
                                    label = f.optString("label", catName),
                                    fname = fname,
                                ),
                            )
                        }
                    }
                    if (files.isEmpty()) continue
                    cats.add(
                        NavCategory(
                            id = catId,
                            name = catName,
                            type = c.optString("type", "movies"),
                            isSeries = c.optBoolean("is_series", false),
                            icon = c.optString("icon", ""),
                            folder = c.optString("folder", catName),
                            total = c.optInt("total", 0),
                            files = files,
                        ),
                    )
                }
        }

        /**
         * All three are assigned even when empty, overwriting any earlier load.
         */
        categories = cats
        categoryMap = cats.associateBy { it.id }
        items = rows
    }

    /**
     * Replace in-memory catalog from [search_index.js] text (same format as parsed at load).
     */
    fun loadFromSearchIndexJs(searchJs: String): Boolean {
        // Returns true only if at least one category or item was parsed; blank text or text
        // without '=' returns false without changing state.
        if (searchJs.isBlank()) return false
        val eq = searchJs.indexOf('=')
        if (eq < 0) return false
        val json = searchJs.substring(eq + 1).trim().trimEnd(';')
        return try {
            val root = JSONObject(json)
            val cats = ArrayList<NavCategory>()
            val rows = ArrayList<SearchItem>()
            // Categories come only from this text; nav_cats.js is not consulted here.
            val catsArr = root.optJSONArray("cats")
            if (catsArr != null) {
                for (i in 0 until catsArr.length()) {
                    val c = catsArr.optJSONObject(i) ?: continue
                    val catId = c.optString("id", "")
                    val catName = c.optString("name", "")
                    if (catId.isEmpty() || catName.isEmpty()) continue
                    val filesArr = c.optJSONArray("files")
                    val files = ArrayList<CatFile>()
                    if (filesArr != null) {
                        for (j in 0 until filesArr.length()) {
                            val f = filesArr.optJSONObject(j) ?: continue
                            val fname = f.optString("fname", "")
                            if (fname.isEmpty()) continue
                            files.add(
                                CatFile(
                                    label = f.optString("label", catName),
                                    fname = fname,
                                ),
                            )
                        }
                    }
                    if (files.isEmpty()) continue
                    cats.add(
                        NavCategory(
                            id = catId,
                            name = catName,
                            type = c.optString("type", "movies"),
                            isSeries = c.optBoolean("is_series", false),
                            icon = c.optString("icon", ""),
                            folder = c.optString("folder", catName),
                            total = c.optInt("total", 0),
                            files = files,
                        ),
                    )
                }
            }
            val itemsArr = root.optJSONArray("items")
            if (itemsArr != null) {
                for (i in 0 until itemsArr.length()) {
                    val fields = itemsArr.optJSONArray(i) ?: continue
                    if (fields.length() < 5) continue
                    val catId = fields.optString(0, "")
                    val id = fields.optString(1, "")
                    val title = fields.optString(2, "")
                    if (catId.isEmpty() || id.isEmpty() || title.isEmpty()) continue
                    val sizeMb = fields.optInt(3, 0)
                    val part = fields.optInt(4, 0)
                    val count = fields.optInt(5, 0)
                    val season = fields.optJSONArray(6)
                    val isSeason = season != null && season.length() > 0
                    rows.add(
                        SearchItem(
                            catId = catId,
                            id = id,
                            title = title,
                            normTitle = normalize(title),
                            sizeMb = sizeMb,
                            partIdx = part,
                            isComplex = isSeason || count > 1,
                        ),
                    )
                }
            }
            // Each part is replaced only when non-empty, so an index holding only items keeps the
            // previously loaded categories, and the reverse.
            if (cats.isNotEmpty()) {
                categories = cats
                categoryMap = cats.associateBy { it.id }
            }
            if (rows.isNotEmpty()) {
                items = rows
            }
            rows.isNotEmpty() || cats.isNotEmpty()
        } catch (_: Exception) {
            // Invalid JSON throws from the JSONObject constructor before any assignment, so the
            // store stays unchanged.
            false
        }
    }

    /**
     * Replace category list only from [nav_cats.js] text (does not touch search index items).
     */
    fun loadNavCategoriesFromJs(navJs: String): Boolean {
        if (navJs.isBlank()) return false
        val eq = navJs.indexOf('=')
        if (eq < 0) return false
        val json = navJs.substring(eq + 1).trim().trimEnd(';')
        return try {
            // Expects a top-level array; an object here throws and the method returns false.
            val arr = JSONArray(json)
            val cats = ArrayList<NavCategory>()
            for (i in 0 until arr.length()) {
                val c = arr.optJSONObject(i) ?: continue
                val catId = c.optString("id", "")
                val catName = c.optString("name", "")
                if (catId.isEmpty() || catName.isEmpty()) continue
                val filesArr = c.optJSONArray("files")
                val files = ArrayList<CatFile>()
                if (filesArr != null) {
                    for (j in 0 until filesArr.length()) {
                        val f = filesArr.optJSONObject(j) ?: continue
                        val fname = f.optString("fname", "")
                        if (fname.isEmpty()) continue
                        files.add(
                            CatFile(
                                label = f.optString("label", catName),
                                fname = fname,
                            ),
                        )
                    }
                }
                if (files.isEmpty()) continue
                cats.add(
                    NavCategory(
                        id = catId,
                        name = catName,
                        type = c.optString("type", "movies"),
                        isSeries = c.optBoolean("is_series", false),
                        icon = c.optString("icon", ""),
                        folder = c.optString("folder", catName),
                        total = c.optInt("total", 0),
                        files = files,
                    ),
                )
            }
            // An empty result leaves the current categories and map in place.
            if (cats.isNotEmpty()) {
                categories = cats
                categoryMap = cats.associateBy { it.id }
                true
            } else {
                false
            }
        } catch (_: Exception) {
            false
        }
    }

    /**
     * A navigable category; type defaults to "movies", folder to the name, and total to 0 when
     * absent.
     */
    data class NavCategory(
        val id: String,
        val name: String,
        val type: String,
        val isSeries: Boolean,
        val icon: String,
        val folder: String,
        val total: Int,
        val files: List<CatFile>,
    ) {
        /** Cart key; multi-file categories get a 1-based part suffix. */
        fun cartStorageKey(partIdx: Int): String =
            if (files.size > 1) "barq_cart_${id}${partIdx + 1}" else "barq_cart_$id"
    }

    /**
     * normTitle is normalize(title), computed once at load so search never re-normalizes titles.
     */
    data class SearchItem(
        val catId: String,
        val id: String,
        val title: String,
        val normTitle: String,
        val sizeMb: Int,
        val partIdx: Int,
        val isComplex: Boolean,
    )

    /**
     * Ranks matches in three tiers, each in index order: titles starting with the whole query,
     * titles containing it elsewhere, then titles containing every query word in any order. Each
     * item lands in at most one tier.
     */
    fun search(rawQuery: String, limit: Int = 50): List<SearchItem> {
        val q = normalize(rawQuery)
        /**
         * Queries shorter than two characters after normalization return nothing; " a " normalizes
         * to "a" and is rejected.
         */
        if (q.length < 2) return emptyList()
        val words = q.split(" ").filter { it.isNotEmpty() }
        if (words.isEmpty()) return emptyList()

        val starts = ArrayList<SearchItem>()
        val contains = ArrayList<SearchItem>()
        val allWords = ArrayList<SearchItem>()
        for (item in items) {
            val t = item.normTitle
            if (t.startsWith(q)) {
                starts.add(item)
                // Scanning stops once the first tier alone fills the limit, since later matches
                // could not appear in the output anyway.
                if (starts.size >= limit) break
            } else if (t.contains(q)) {
                contains.add(item)
            } else if (words.size > 1 && words.all { t.contains(it) }) {
                allWords.add(item)
            }
        }
        /**
         * Fills the output from the tiers in order until limit is reached; for example with limit
         * 5, three prefix hits and four contains hits yield the three plus the first two contains
         * hits.
         */
        val out = ArrayList<SearchItem>(limit)
        out.addAll(starts.take(limit))
        if (out.size < limit) out.addAll(contains.take(limit - out.size))
        if (out.size < limit) out.addAll(allWords.take(limit - out.size))
        return out
    }

    companion object {
        /**
         * Characters matched here are deleted outright, not replaced with spaces.
         */
        private val DIACRITICS = Regex("[\u064B-\u065F\u0670\u0640]")
        private val MULTI_SPACE = Regex("\\s+")

        /**
         * Lowercases, trims, deletes DIACRITICS matches, folds several letter variants onto one
         * letter each, then collapses whitespace runs to one space and trims again; "  Foo   Bar "
         * becomes "foo bar".
         */
        fun normalize(s: String): String {
            return s.lowercase()
                .trim()
                .replace(DIACRITICS, "")
                .replace('\u0623', '\u0627')
                .replace('\u0625', '\u0627')
                .replace('\u0622', '\u0627')
                .replace('\u0629', '\u0647')
                .replace('\u0649', '\u064A')
                .replace('\u0624', '\u0648')
                .replace('\u0626', '\u064A')
                .replace(MULTI_SPACE, " ")
                .trim()
        }

        /**
         * Non-positive sizes give an empty string; values under 1024 return the bare number with
         * no unit, and larger ones are shown in GB with one decimal using the default locale, so
         * 1536 gives "1.5 GB".
         */
        fun formatSize(mb: Int): String {
            if (mb <= 0) return ""
            return if (mb >= 1024) String.format("%.1f GB", mb / 1024.0) else "$mb"
        }
    }
}
