package com.caldavia.catalog

import java.io.Closeable
import java.io.File
import java.io.InputStream
import java.util.zip.ZipFile

/**
 * أرشيف الكتالوج: ملف zip لموقع الكتالوج (الصفحات، search_index.js، nav_cats.js).
 * A file that is not a zip throws from the constructor.
 */
class AlbarknetArchive(val file: File) : Closeable {
    private val zip = ZipFile(file)

    data class EntryInfo(val name: String, val size: Long, val crc: Long)

    /** نص المدخل بترميز UTF-8، أو null إن لم يوجد. */
    fun readEntryText(name: String): String? =
        openEntry(name)?.use { String(it.readBytes(), Charsets.UTF_8) }

    fun openEntry(name: String): InputStream? {
        val e = zip.getEntry(name) ?: return null
        if (e.isDirectory) return null
        return zip.getInputStream(e)
    }

    /** الملفات فقط (دون المجلدات) مع الحجم و CRC-32 للمزامنة. */
    fun entryInfos(): List<EntryInfo> =
        zip.entries().asSequence()
            .filter { !it.isDirectory }
            .map { EntryInfo(it.name, it.size, it.crc) }
            .toList()

    override fun close() = zip.close()
}
