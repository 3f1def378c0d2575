/*
 * Keeps process-wide catalog session state in one singleton: the catalog index, the TMDB key, the
 * active catalog origin, a live-channels flag, pending cart operations and added reel item IDs.
 * loadFromArchive fills the index first and then scans archive entries for the key, storing it
 * through extractTmdbKeyFromText.
 */
package com.caldavia.catalog

import java.util.Collections
import java.util.concurrent.CopyOnWriteArrayList

/** حالة الجلسة المشتركة في الذاكرة. */
object AppSession {
    val indexStore = CatalogIndexStore()

    @Volatile
    var tmdbApiKey: String = ""

    /** أصل روابط الكتالوج النشط. */
    @Volatile
    var activeCatalogBaseUrl: String = MainActivity.LOCAL_BASE

    @Volatile
    var hasLiveChannels: Boolean = true

    /** عمليات السلة المعلّقة: مفتاح التخزين، معرّف العنصر، وهل هي إضافة أم إزالة. */
    data class CartOp(val lsKey: String, val itemId: String, val add: Boolean)
    /**
     * A copy-on-write list, so code iterating it sees a stable snapshot while other threads append
     * operations.
     */
    val pendingCartOps = CopyOnWriteArrayList<CartOp>()

    /** معرّفات العناصر التي أُضيفت إلى الريلز. */
    val addedReelsItemIds: MutableSet<String> =
        Collections.synchronizedSet(HashSet<String>())

    /**
     * Group 1 captures the quoted value after the tmdb_api_key key, allowing spaces around the
     * colon; for example "tmdb_api_key" : "abc" yields abc.
     */
    private val TMDB_KEY_RE = Regex("\"tmdb_api_key\"\\s*:\\s*\"([^\"]+)\"")

    /** يستخرج مفتاح TMDB من نص ويحفظه إن وُجد. */
    fun extractTmdbKeyFromText(text: String?): Boolean {
        if (text.isNullOrBlank()) return false
        /**
         * The key is stored only when the captured value is non-blank after trimming; otherwise
         * the previous key stays.
         */
        val found = TMDB_KEY_RE.find(text)?.groupValues?.getOrNull(1)?.trim().orEmpty()
        if (found.isNotEmpty()) {
            tmdbApiKey = found
            return true
        }
        return false
    }

    fun loadFromArchive(archive: AlbarknetArchive) {
        indexStore.loadFromArchive(archive)
        // نحاول استخراج مفتاح TMDB من الصفحة الرئيسية، ثم من search_index.js
        if (!extractTmdbKeyFromText(archive.readEntryText(MainActivity.MAIN_PAGE))) {
            extractTmdbKeyFromText(archive.readEntryText("search_index.js"))
        }
    }
}
