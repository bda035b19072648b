package app.docreader.data

import android.content.Context
import android.net.Uri
import app.docreader.data.reader.ReaderDocument
import org.apache.commons.compress.archivers.ArchiveEntry
import org.apache.commons.compress.archivers.ArchiveInputStream
import org.apache.commons.compress.archivers.ArchiveStreamFactory
import org.apache.commons.compress.archivers.sevenz.SevenZFile
import org.apache.commons.compress.compressors.CompressorException
import org.apache.commons.compress.compressors.CompressorStreamFactory
import java.io.BufferedInputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream

/**
 * Reads only "archive-book" strings; zip books go through parseZipBookUriString.
 */
fun parseArchiveBookUriString(uriString: String): ArchiveBookReference? = parseBookUriString(ARCHIVE_BOOK_SCHEME, uriString)

/**
 * Books inside the archives other than zip: 7z (LZMA, LZMA2 and their filters through XZ for
 * Java) and tar, plain or compressed with gzip, bzip2 or xz. The format is told by the content.
 */
object ArchiveBookContainer {
    private val sevenZipSignature = byteArrayOf(0x37, 0x7A, 0xBC.toByte(), 0xAF.toByte(), 0x27, 0x1C)

    /** The books of an archive, sorted by entry name. */
    fun listSupportedEntries(context: Context, archiveUri: Uri): List<ZipBookEntry> {
        val entries = mutableListOf<ZipBookEntry>()
        readEntries(context, archiveUri) { name, _ ->
            archiveBookEntry(ARCHIVE_BOOK_SCHEME, archiveUri, name)?.let { entries += it }
            // Returning false keeps the walk going, so every entry is listed.
            false
        }
        return entries.sortedBy { it.entryName }
    }

    fun extractEntry(context: Context, entry: ZipBookEntry): ReaderDocument {
        var document: ReaderDocument? = null
        readEntries(context, Uri.parse(entry.archiveUriString)) { name, data ->
            if (name == entry.entryName) document = extractToCache(context, entry, data())
            // Stops at the first entry with the name once it is extracted.
            document != null
        }
        // Reached when no file entry has that name.
        return document ?: throw FileNotFoundException(entry.entryName)
    }

    /**
     * Visits the file entries of an archive until [visit] returns true; `data` opens the entry's
     * bytes. A 7z archive needs random access, so it is read from a copy in the cache.
     */
    private fun readEntries(context: Context, archiveUri: Uri, visit: (String, () -> InputStream) -> Boolean) {
        openArchiveStream(context, archiveUri).use { input ->
            input.mark(sevenZipSignature.size)
            val head = ByteArray(sevenZipSignature.size)
            // A short read, as with a file under six bytes, means the archive is not 7z.
            val headLength = input.read(head)
            input.reset()
            if (headLength == head.size && head.contentEquals(sevenZipSignature)) {
                // The copy lives in the extraction folder, where cleanup also removes it if
                // deleting below fails.
                val copy = File.createTempFile("archive-", ".7z", AreadaCacheManager.extractionDir(context))
                try {
                    copy.outputStream().use { input.copyTo(it) }
                    SevenZFile.builder().setFile(copy).get().use { sevenZ ->
                        for (entry in sevenZ.entries) {
                            if (entry.isDirectory) continue
                            if (visit(entry.name) { sevenZ.getInputStream(entry) }) return
                        }
                    }
                } finally {
                    // Runs even when a visit throws; books extracted during the visit are separate
                    // files and stay.
                    copy.delete()
                }
                return
            }
            val uncompressed = try {
                // The factory detects gzip, bzip2 or xz from the stream; a plain tar throws
                // CompressorException and is read as it is.
                BufferedInputStream(CompressorStreamFactory().createCompressorInputStream(input))
            } catch (notCompressed: CompressorException) {
                input
            }
            ArchiveStreamFactory().createArchiveInputStream<ArchiveInputStream<out ArchiveEntry>>(uncompressed).use { archive ->
                while (true) {
                    val entry = archive.nextEntry ?: break
                    // Entries whose data the library can't read are skipped instead of failing the
                    // whole archive.
                    if (entry.isDirectory || !archive.canReadEntryData(entry)) continue
                    // The archive stream gives the current entry's bytes and is only valid during
                    // this visit.
                    if (visit(entry.name) { archive }) return
                }
            }
        }
    }
}
