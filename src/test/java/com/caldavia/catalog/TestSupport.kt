package com.caldavia.catalog

import android.os.Looper
import androidx.startup.InitializationProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * What Android does when the app's process starts and Robolectric does not: create the manifest's
 * androidx.startup provider (which initialises WorkManager). The library singletons of an earlier
 * test's application are dropped first.
 */
fun startAppProcess() {
    for ((cls, fields) in listOf(
        "androidx.work.impl.WorkManagerImpl" to listOf("sDelegatedInstance", "sDefaultInstance"),
        "androidx.startup.AppInitializer" to listOf("sInstance"),
    )) {
        for (f in fields) Class.forName(cls).getDeclaredField(f).apply { isAccessible = true }.set(null, null)
    }
    Robolectric.setupContentProvider(InitializationProvider::class.java, "com.caldavia.catalog.androidx-startup")
}

/** Runs the main looper until [done] holds, for work that background threads post back (bounded). */
fun idleUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        if (System.currentTimeMillis() > end) throw AssertionError("condition not reached in $timeoutMs ms")
        Thread.sleep(20)
    }
}

fun writeZip(file: File, entries: Map<String, String>): File {
    ZipOutputStream(file.outputStream()).use { z ->
        for ((name, text) in entries) {
            z.putNextEntry(ZipEntry(name))
            z.write(text.toByteArray())
            z.closeEntry()
        }
    }
    return file
}

/** A small made-up catalog: two categories (one in two parts), four items, a TMDB key on the main page. */
val sampleCatalog = mapOf(
    "الرئيسية.html" to "<html><script>var CFG = {\"tmdb_api_key\": \"key-123\"};</script></html>",
    "search_index.js" to """var SEARCH_INDEX = {"cats":[
        {"id":"m1","name":"أفلام","type":"movies","is_series":false,"folder":"أفلام أجنبية","total":3,"files":[{"label":"أفلام","fname":"list.html"}]},
        {"id":"s1","name":"مسلسلات","type":"series","is_series":true,"folder":"series","total":1,"files":[{"label":"ج1","fname":"p1.html"},{"label":"ج2","fname":"p2.html"}]}],
      "items":[["m1","101","Star Road",1500,0,1,[]],["m1","102","Road Star",700,0,1,[]],["m1","103","The Night Road",0,0,1,[]],["s1","201","Star Tales",900,1,2,[1]]]};""",
    "أفلام أجنبية/list.html" to "<html>list</html>",
)
