package com.caldavia.catalog

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class CatalogIndexStoreTest {
    @get:Rule val tmp = TemporaryFolder()

    private val cats = """[{"id":"m1","name":"أفلام","files":[{"label":"أفلام","fname":"m1.html"}]},
        {"id":"s2","name":"مسلسلات","is_series":true,"files":[{"fname":"s2a.html"},{"fname":"s2b.html"}]},
        {"id":"x","name":"بلا ملفات","files":[]}]"""
    private val items = """[["m1","1","الرحلة الأخيرة",700,0,1],["m1","2","رحلة",2048,0,1],
        ["s2","3","بيت الرحلة",0,1,3],["m1","4","الأخيرة في الرحلة",0,0,1,[1]],["m1","5","",1,0],["m1","6","قصير"]]"""

    private fun archive(vararg entries: Pair<String, String>): AlbarknetArchive {
        val f = File(tmp.root, "a${entries.size}.zip")
        ZipOutputStream(f.outputStream()).use { z ->
            for ((n, t) in entries) { z.putNextEntry(ZipEntry(n)); z.write(t.toByteArray()); z.closeEntry() }
        }
        return AlbarknetArchive(f)
    }

    @Test
    fun normalizeAndFormatSize() {
        assertEquals("مدرسه الامل الي", CatalogIndexStore.normalize("  مَدْرَسَة   الأَمـــل\tإلى "))
        assertEquals("سوال مسيول اخر ايمان", CatalogIndexStore.normalize("سؤال مسئول آخر إيمان"))
        assertEquals("the matrix", CatalogIndexStore.normalize("The  MATRIX"))
        assertEquals("الرحمن", CatalogIndexStore.normalize("الرحم\u0670ن"))
        assertEquals("", CatalogIndexStore.formatSize(0))
        assertEquals("", CatalogIndexStore.formatSize(-3))
        assertEquals("700", CatalogIndexStore.formatSize(700))
        assertEquals("1.0 GB", CatalogIndexStore.formatSize(1024))
        assertEquals("1.5 GB", CatalogIndexStore.formatSize(1536))
    }

    @Test
    fun loadFromArchiveUsesSearchIndexCatsElseNavCats() {
        val store = CatalogIndexStore()
        val nav = "var NAV_CATS = [{\"id\":\"n\",\"name\":\"تنقل\",\"files\":[{\"fname\":\"n.html\"}]}];"
        archive("search_index.js" to "var SEARCH_INDEX = {\"cats\":$cats,\"items\":$items};", "nav_cats.js" to nav).use {
            store.loadFromArchive(it)
        }
        assertEquals(listOf("m1", "s2"), store.categories.map { it.id })
        assertEquals(setOf("m1", "s2"), store.categoryMap.keys)
        assertEquals(listOf("1", "2", "3", "4"), store.items.map { it.id })
        assertEquals(listOf(false, false, true, true), store.items.map { it.isComplex })
        assertEquals("الرحله الاخيره", store.items[0].normTitle)
        assertEquals(true, store.categoryMap["s2"]!!.isSeries)
        assertEquals("s2b.html", store.categoryMap["s2"]!!.files[1].fname)

        archive("search_index.js" to "var SEARCH_INDEX = {\"items\":$items};", "nav_cats.js" to nav).use {
            store.loadFromArchive(it)
        }
        assertEquals(listOf("n"), store.categories.map { it.id })
        assertEquals(4, store.items.size)
    }

    @Test
    fun loadFromJsTexts() {
        val store = CatalogIndexStore()
        assertFalse(store.loadFromSearchIndexJs(""))
        assertFalse(store.loadFromSearchIndexJs("{\"items\":[]}"))
        assertFalse(store.loadFromSearchIndexJs("var S = {broken;"))
        assertTrue(store.loadFromSearchIndexJs("var SEARCH_INDEX = {\"cats\":$cats,\"items\":$items};"))
        assertEquals(2, store.categories.size)
        assertEquals(4, store.items.size)

        assertFalse(store.loadNavCategoriesFromJs("var NAV = [{\"id\":\"z\",\"name\":\"بلا\"}];"))
        assertFalse(store.loadNavCategoriesFromJs("var NAV = [oops;"))
        assertTrue(store.loadNavCategoriesFromJs("var NAV = [{\"id\":\"z\",\"name\":\"زد\",\"files\":[{\"fname\":\"z.html\"}]}];"))
        assertEquals(listOf("z"), store.categories.map { it.id })
        assertEquals(4, store.items.size)
    }

    @Test
    fun searchOrderLimitAndCartKey() {
        val store = CatalogIndexStore()
        store.loadFromSearchIndexJs("var SEARCH_INDEX = {\"cats\":$cats,\"items\":$items};")
        // starts ("رحلة"), contains, then all words in any order
        assertEquals(listOf("2", "1", "3", "4"), store.search("رِحْلَة").map { it.id })
        assertEquals(listOf("1", "4"), store.search("الأخيرة  الرحلة").map { it.id })
        assertEquals(listOf("2", "1"), store.search("رحله", limit = 2).map { it.id })
        assertTrue(store.search("ر").isEmpty())
        assertTrue(store.search("غير موجود").isEmpty())

        assertEquals("barq_cart_m1", store.categoryMap["m1"]!!.cartStorageKey(0))
        assertEquals("barq_cart_s22", store.categoryMap["s2"]!!.cartStorageKey(1))
    }
}
