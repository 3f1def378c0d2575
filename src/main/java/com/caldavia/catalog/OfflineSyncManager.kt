/*
 * Offline sync of the catalog archive: compares the online catalog's file list (path, size,
 * CRC-32) with the archive's entries, downloads what differs into a temp folder and rewrites the
 * archive only when every download succeeded. A cancel or failure leaves the archive as it was.
 */
package com.caldavia.catalog

import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.jvm.internal.Ref

/**
 * Callers are expected to run buildPlan first and then pass its plan, with the same archive, to
 * runSync. Both do network and file I/O on the calling thread, and both report failures as
 * exceptions.
 */
object OfflineSyncManager {

    /**
     * One entry of the online files.json. path is the '/'-separated archive entry name, and size
     * and crc32 are compared against the archive's own entry info.
     */
    data class RemoteFile(val path: String, val size: Long, val crc32: Long)

    data class SyncPlan(
        val toDownload: List<RemoteFile>,
        val localOnly: List<String>,
        val totalBytes: Long,
        val remoteCount: Int,
    ) {
        /**
         * A plan counts as not up to date while local-only entries exist, even when runSync would
         * be told to keep them.
         */
        val isUpToDate: Boolean get() = toDownload.isEmpty() && localOnly.isEmpty()
    }

    /**
     * doneFiles is the zero-based index of the file now downloading (equal to totalFiles once
     * building starts), and doneBytes counts bytes of finished files, plus the current file's
     * bytes when sent through DownloadProgressReporter.
     */
    data class SyncProgress(
        val phase: String,
        val doneFiles: Int,
        val totalFiles: Int,
        val doneBytes: Long,
        val totalBytes: Long,
        val currentFile: String,
    )

    /**
     * Divides by 1024 per unit and keeps one decimal. For example, 1536 gives "1.5 KB", and
     * 5242880 gives 5120 KB, then "5.0 MB".
     */
    fun formatBytes(bytes: Long): String {
        if (bytes < 1024) return "$bytes B"
        val kb = bytes / 1024.0
        if (kb < 1024) return String.format("%.1f KB", kb)
        val mb = kb / 1024.0
        if (mb < 1024) return String.format("%.1f MB", mb)
        return String.format("%.1f GB", mb / 1024.0)
    }

    /** يقارن قائمة ملفات الكتالوج على الإنترنت بمحتوى الأرشيف (بلا أرشيف: كل الملفات للتحميل). */
    fun buildPlan(onlineBase: String, archive: AlbarknetArchive?): SyncPlan {
        // An HTTP error or a malformed list surfaces here as IOException, before anything is
        // compared.
        val remote = fetchFileList("$onlineBase/files.json")
        val local = archive?.entryInfos()?.associateBy { it.name } ?: emptyMap()
        val toDownload = remote.filter { r ->
            val l = local[r.path]
            // A file is fetched when it is missing locally or when its size or CRC differs. For
            // example, the same size with a different CRC still downloads.
            l == null || l.size != r.size || l.crc != r.crc32
        }
        val remotePaths = remote.mapTo(HashSet()) { it.path }
        // Archive entries the online list no longer names; runSync drops them only when
        // deleteLocalOnly is set.
        val localOnly = local.keys.filter { it !in remotePaths }
        return SyncPlan(toDownload, localOnly, toDownload.sumOf { it.size }, remote.size)
    }

    fun runSync(
        onlineBase: String,
        plan: SyncPlan,
        archive: AlbarknetArchive?,
        target: File,
        deleteLocalOnly: Boolean,
        cancel: AtomicBoolean,
        onProgress: (SyncProgress) -> Unit,
    ): AlbarknetArchive {
        // The absolute form guarantees a parent folder even for a bare file name. The temp files
        // live next to the target so the final move stays on one file system.
        val dir = target.absoluteFile.parentFile
        dir.mkdirs()
        // Downloads go to hidden, dot-prefixed siblings of the target; any leftovers from an
        // earlier run are wiped just below.
        val tmpDir = File(dir, ".${target.name}.parts")
        val tmpZip = File(dir, ".${target.name}.new")
        tmpDir.deleteRecursively()
        tmpDir.mkdirs()
        try {
            val total = plan.toDownload.size
            // A mutable long holder, so the running total of finished bytes is shared with each
            // file's DownloadProgressReporter.
            val completed = Ref.LongRef()
            val downloaded = LinkedHashMap<String, File>()
            for ((idx, rf) in plan.toDownload.withIndex()) {
                // Cancel is checked before each file; the exception skips straight to the finally
                // block, which leaves the target untouched.
                if (cancel.get()) throw CancellationException()
                val displayShort = rf.path.substringAfterLast('/')
                onProgress(SyncProgress("جاري تحميل التحديثات...", idx, total, completed.element, plan.totalBytes, displayShort))
                // Temp files are named by index, so remote paths with folders or odd characters
                // never become local paths.
                val out = File(tmpDir, idx.toString())
                // Each path segment goes through urlEncodeSegment on its own and is rejoined with
                // '/', so the separators themselves are never encoded.
                val url = onlineBase + "/" + rf.path.split('/').joinToString("/") { urlEncodeSegment(it) }
                // Only a finished file's byte count is added to the total; the reporter shows
                // progress within the current file.
                completed.element += download(url, out, cancel,
                    DownloadProgressReporter(onProgress, idx, total, completed, plan.totalBytes, displayShort))
                downloaded[rf.path] = out
            }
            // Catches a cancel raised after the last download returned, before the old archive is
            // touched.
            if (cancel.get()) throw CancellationException()

            onProgress(SyncProgress("جاري بناء الأرشيف...", total, total, completed.element, plan.totalBytes, ""))
            val dropped = if (deleteLocalOnly) plan.localOnly.toHashSet() else emptySet()
            // The new archive is written to tmpZip first; the target is replaced only after this
            // block closes without error.
            ZipOutputStream(tmpZip.outputStream().buffered()).use { zos ->
                if (archive != null) {
                    for (e in archive.entryInfos()) {
                        // Entries that were re-downloaded or marked for dropping are skipped, so
                        // each name appears once in the new archive.
                        if (e.name in downloaded || e.name in dropped) continue
                        zos.putNextEntry(ZipEntry(e.name))
                        archive.openEntry(e.name)?.use { it.copyTo(zos) }
                        zos.closeEntry()
                    }
                }
                // Downloaded files follow the kept entries, in download order, because
                // LinkedHashMap keeps insertion order.
                for ((path, f) in downloaded) {
                    zos.putNextEntry(ZipEntry(path))
                    f.inputStream().use { it.copyTo(zos) }
                    zos.closeEntry()
                }
            }

            // The old archive is closed before its file is replaced. After this call the caller
            // must use only the returned archive.
            archive?.close()
            // ATOMIC_MOVE makes the target switch from the old content to the new in one step.
            Files.move(tmpZip.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
            onProgress(SyncProgress("اكتمل التحديث", total, total, plan.totalBytes, plan.totalBytes, ""))
            return AlbarknetArchive(target)
        } finally {
            // On success tmpZip has already been moved away, so this delete finds nothing. On
            // failure or cancel it removes the partial archive.
            tmpZip.delete()
            tmpDir.deleteRecursively()
        }
    }

    /**
     * Reading responseCode performs the request, so a non-2xx answer fails here with the URL in
     * the message, and the connection is closed.
     */
    private fun open(url: String): HttpURLConnection {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 15000
        conn.readTimeout = 30000
        val code = conn.responseCode
        if (code !in 200..299) {
            conn.disconnect()
            throw IOException("HTTP $code: $url")
        }
        return conn
    }

    /**
     * Expects an object whose "files" array holds objects with path, size and crc32. A missing key
     * throws JSONException.
     */
    private fun fetchFileList(url: String): List<RemoteFile> {
        val conn = open(url)
        val text = try {
            conn.inputStream.use { String(it.readBytes(), Charsets.UTF_8) }
        } finally {
            conn.disconnect()
        }
        try {
            val arr = JSONObject(text).getJSONArray("files")
            return (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                RemoteFile(o.getString("path"), o.getLong("size"), o.getLong("crc32"))
            }
        } catch (e: JSONException) {
            // JSON errors are rewrapped, so callers only need to handle IOException from both
            // network and parsing.
            throw IOException("قائمة ملفات غير صالحة", e)
        }
    }

    /** يحمّل ملفًا إلى [out] ويعيد عدد البايتات. */
    private fun download(url: String, out: File, cancel: AtomicBoolean, onBytes: (Long) -> Unit): Long {
        // Copies in 64 KiB chunks and checks cancel before each read. onBytes gets the cumulative
        // count for this file only, not the overall total.
        val conn = open(url)
        try {
            var done = 0L
            conn.inputStream.use { input ->
                out.outputStream().use { os ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        if (cancel.get()) throw CancellationException()
                        val n = input.read(buf)
                        if (n < 0) break
                        os.write(buf, 0, n)
                        done += n
                        onBytes(done)
                    }
                }
            }
            // The returned count is what was actually read from the stream, which is what runSync
            // adds to its total.
            return done
        } finally {
            conn.disconnect()
        }
    }
}
