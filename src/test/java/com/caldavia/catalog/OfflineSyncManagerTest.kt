/*
 * Tests OfflineSyncManager's incremental catalog download. buildPlan compares the server's file
 * list with an existing archive, and runSync writes a new archive at target while reporting
 * progress and honouring a cancel flag. The first test goes from no archive to a full one, then
 * syncs only a changed file and either keeps or deletes a file that was removed on the server. The
 * second test shows that cancelling, a missing file or a bad file list leave the old archive and
 * its folder as they were. editableCatalog points the server at a temporary copy of the catalog,
 * and tearDown points it back.
 */
package com.caldavia.catalog

import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubServer
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

@RunWith(RobolectricTestRunner::class)
class OfflineSyncManagerTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var base: String
    private lateinit var origDir: File
    private lateinit var target: File

    @Before
    fun setUp() {
        base = StubServer.start() + "/catalog"
        origDir = StubServer.catalogDir
        // Each test gets a fresh temp folder, so the folder listing checks see only the archive.
        target = File(tmp.newFolder("store"), "catalog.zip")
    }

    @After
    fun tearDown() {
        StubServer.catalogDir = origDir
    }

    /**
     * Wraps runSync with defaults: files present only locally are deleted, the cancel flag is
     * never set, and progress is ignored.
     */
    private fun sync(plan: OfflineSyncManager.SyncPlan, old: AlbarknetArchive?, deleteLocalOnly: Boolean = true,
                     cancel: AtomicBoolean = AtomicBoolean(), onProgress: (OfflineSyncManager.SyncProgress) -> Unit = {}) =
        OfflineSyncManager.runSync(base, plan, old, target, deleteLocalOnly, cancel, onProgress)

    /** The stand-in then serves a copy of its catalog that the test may change. */
    private fun editableCatalog(): File =
        tmp.newFolder("online").also { origDir.copyRecursively(it); StubServer.catalogDir = it }

    @Test
    fun downloadOfflineThenSyncOnlyChangedFiles() {
        // With no old archive, every remote file is planned for download.
        val full = OfflineSyncManager.buildPlan(base, null)
        assertTrue(full.remoteCount > 2)
        assertEquals(full.remoteCount, full.toDownload.size)
        assertEquals(full.toDownload.sumOf { it.size }, full.totalBytes)
        val progress = ArrayList<OfflineSyncManager.SyncProgress>()
        val first = sync(full, null) { progress.add(it) }
        // The final report has done counts and done bytes equal to the totals, and its last field
        // is empty.
        assertEquals(OfflineSyncManager.SyncProgress("اكتمل التحديث", full.remoteCount, full.remoteCount,
            full.totalBytes, full.totalBytes, ""), progress.last())
        // At least one report arrives partway through, so progress is not only reported at the
        // end.
        assertTrue(progress.any { it.doneBytes in 1 until full.totalBytes })
        // Cleared so the next assertion proves that loadFromArchive read the key from the archive.
        AppSession.tmdbApiKey = ""
        AppSession.loadFromArchive(first)
        assertTrue(AppSession.tmdbApiKey.isNotEmpty())
        assertTrue(AppSession.indexStore.categories.isNotEmpty())
        // Planning again against the new archive finds nothing to do.
        assertTrue(OfflineSyncManager.buildPlan(base, first).isUpToDate)

        val online = editableCatalog()
        File(online, "الرئيسية.html").appendText("<!-- تحديث -->")
        File(online, "nav_cats.js").delete()
        val plan = OfflineSyncManager.buildPlan(base, first)
        // Only the edited file is downloaded. The file deleted on the server shows up as
        // localOnly.
        assertEquals(listOf("الرئيسية.html"), plan.toDownload.map { it.path })
        assertEquals(listOf("nav_cats.js"), plan.localOnly)

        // With deleteLocalOnly set to false, nav_cats.js stays in the result, which is a new
        // archive object.
        val kept = sync(plan, first, deleteLocalOnly = false)
        assertNotSame(first, kept)
        assertTrue(kept.readEntryText("الرئيسية.html")!!.endsWith("<!-- تحديث -->"))
        assertNotNull(kept.readEntryText("nav_cats.js"))
        val rest = OfflineSyncManager.buildPlan(base, kept)
        // The kept file is still listed as local-only, with nothing to download.
        assertEquals(0 to listOf("nav_cats.js"), rest.toDownload.size to rest.localOnly)

        // This pass prunes, so the file that exists only locally disappears.
        val pruned = sync(rest, kept, deleteLocalOnly = true)
        assertNull(pruned.readEntryText("nav_cats.js"))
        assertTrue(OfflineSyncManager.buildPlan(base, pruned).isUpToDate)
        pruned.close()
    }

    @Test
    fun cancelOrFailedDownloadKeepsOldArchive() {
        val old = sync(OfflineSyncManager.buildPlan(base, null), null)
        // Snapshot of the archive bytes, used to prove that failed runs leave them unchanged.
        val bytes = target.readBytes()
        fun assertUntouched() {
            assertArrayEquals(bytes, target.readBytes())
            assertNotNull(old.readEntryText("الرئيسية.html"))
            // The folder holds only the archive, so no partial file survives a failed run.
            assertEquals(listOf(target.name), target.parentFile!!.list()!!.toList())
        }

        val online = editableCatalog()
        File(online, "الرئيسية.html").appendText("x")
        File(online, "search_index.js").appendText("\n")
        val plan = OfflineSyncManager.buildPlan(base, old)
        assertEquals(2, plan.toDownload.size)
        val cancel = AtomicBoolean()
        assertThrows(CancellationException::class.java) {
            // Cancels as soon as the first of the two files is done, and runSync throws
            // CancellationException.
            sync(plan, old, cancel = cancel) { if (it.doneFiles == 1) cancel.set(true) }
        }
        assertUntouched()

        // A path the server does not have. Its size is added to totalBytes as well, so the plan
        // stays consistent.
        val missing = OfflineSyncManager.RemoteFile("لا يوجد/ملف.html", 10, 1)
        val broken = plan.copy(toDownload = plan.toDownload + missing, totalBytes = plan.totalBytes + 10)
        assertThrows(IOException::class.java) { sync(broken, old) }
        assertUntouched()

        File(online, "bad").mkdirs()
        // A files.json that is not JSON makes buildPlan throw IOException, and so does a path that
        // does not exist.
        File(online, "bad/files.json").writeText("<html>not a list</html>")
        assertThrows(IOException::class.java) { OfflineSyncManager.buildPlan("$base/bad", old) }
        assertThrows(IOException::class.java) { OfflineSyncManager.buildPlan("$base/nowhere", old) }
        old.close()
    }

    @Test
    fun formatBytesUnits() {
        // Worked values: 1536 / 1024 = 1.5 KB, 3355443 / 1048576 ≈ 3.2 MB, and one decimal place
        // is shown above bytes.
        assertEquals("512 B", OfflineSyncManager.formatBytes(512))
        assertEquals("1.5 KB", OfflineSyncManager.formatBytes(1536))
        assertEquals("3.2 MB", OfflineSyncManager.formatBytes(3355443))
        assertEquals("1.1 GB", OfflineSyncManager.formatBytes(1181116006))
    }
}
