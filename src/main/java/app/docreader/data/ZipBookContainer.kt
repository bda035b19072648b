/*
 * Describes books stored inside archives and holds the helpers that both archive containers share.
 * Entry names are filtered down to supported book types. Each book gets a uri string built from a
 * scheme plus query parameters for the archive uri and the entry name. Extraction streams an entry
 * into a cache folder of its own. ZipBookContainer reads zips sequentially with
 * ZipArchiveInputStream and scans from the start on every listing or extraction.
 * ArchiveBookContainer uses archiveBookEntry and extractToCache in the same way for its formats.
 */
package app.docreader.data

import android.content.Context
import android.net.Uri
import app.docreader.data.reader.DocumentType
import app.docreader.data.reader.ReaderDocument
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream
import java.io.BufferedInputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream
import java.security.MessageDigest

/**
 * A book inside an archive. [uriString] names it for recents, progress and bookmarks and parses
 * back with [parseZipBookUriString] or [parseArchiveBookUriString].
 */
data class ZipBookEntry(
    val archiveUriString: String,
    val entryName: String,
    val title: String,
    val type: DocumentType,
    val uriString: String,
)

/** The archive and entry named by a book uri string. */
data class ArchiveBookReference(
    val archiveUriString: String,
    val entryName: String,
)

/**
 * The scheme tells which container a book uri string belongs to, so a resolver can try each parser
 * in turn and only the matching one succeeds.
 */
internal const val ZIP_BOOK_SCHEME = "zip-book"
internal const val ARCHIVE_BOOK_SCHEME = "archive-book"

fun parseZipBookUriString(uriString: String): ArchiveBookReference? = parseBookUriString(ZIP_BOOK_SCHEME, uriString)

internal fun buildBookUriString(scheme: String, archiveUriString: String, entryName: String): String =
    Uri.Builder().scheme(scheme).authority("entry")
        .appendQueryParameter("archive", archiveUriString)
        .appendQueryParameter("entry", entryName)
        .build().toString()

internal fun parseBookUriString(scheme: String, uriString: String): ArchiveBookReference? {
    val uri = Uri.parse(uriString)
    // An opaque uri has no readable query, and getQueryParameter throws on one, so it is rejected
    // before the parameters are read.
    if (uri.scheme != scheme || uri.isOpaque) return null
    val archive = uri.getQueryParameter("archive")?.takeIf { it.isNotEmpty() } ?: return null
    val entry = uri.getQueryParameter("entry")?.takeIf { it.isNotEmpty() } ?: return null
    return ArchiveBookReference(archive, entry)
}

/** The book type of an archive entry, or null for folders, nested archives and other files. */
internal fun archiveEntryType(entryName: String): DocumentType? {
    val baseName = entryName.substringAfterLast('/')
    // Folder entries, dot-files and anything under the __MACOSX/ folder are skipped. Nested
    // archives are excluded below, so only books lying directly in the archive are listed.
    if (entryName.endsWith("/") || baseName.startsWith(".") || entryName.startsWith("__MACOSX/")) return null
    return DocumentType.fromFileName(baseName)?.takeIf { it != DocumentType.ARCHIVE }
}

internal fun archiveBookEntry(scheme: String, archiveUri: Uri, entryName: String): ZipBookEntry? {
    val type = archiveEntryType(entryName) ?: return null
    return ZipBookEntry(
        archiveUriString = archiveUri.toString(),
        entryName = entryName,
        title = DocumentType.titleOf(entryName.substringAfterLast('/')),
        type = type,
        uriString = buildBookUriString(scheme, archiveUri.toString(), entryName),
    )
}

/**
 * Copies an entry into its own folder of the extraction cache and returns it as a document that
 * keeps the entry's uri string.
 */
internal fun extractToCache(context: Context, entry: ZipBookEntry, data: InputStream): ReaderDocument {
    // The key is the first 20 hex characters of a SHA-1 over the archive uri and the entry name.
    // The same entry therefore always lands in the same folder, and same-named files from other
    // archives or paths get different folders.
    val key = MessageDigest.getInstance("SHA-1")
        .digest("${entry.archiveUriString}\n${entry.entryName}".toByteArray())
        .joinToString("") { "%02x".format(it) }
        .take(20)
    val dir = File(AreadaCacheManager.extractionDir(context), key).apply { mkdirs() }
    val target = File(dir, entry.entryName.substringAfterLast('/'))
    // Copying into a .part file first means an interrupted copy never leaves a truncated file
    // under the book's own name.
    val partial = File(dir, target.name + ".part")
    partial.outputStream().use { data.copyTo(it) }
    // The rename can fail when a copy from an earlier extraction already exists. In that case the
    // old file is deleted and the rename is retried once; a second failure throws.
    if (!partial.renameTo(target)) {
        target.delete()
        if (!partial.renameTo(target)) throw FileNotFoundException(target.path)
    }
    // The document opens the cached file but keeps the entry's uri string, so recents, progress
    // and bookmarks stay tied to the archive entry.
    return ReaderDocument(Uri.fromFile(target), entry.title, entry.type, entry.uriString)
}

internal fun openArchiveStream(context: Context, uri: Uri): InputStream =
    context.contentResolver.openInputStream(uri)?.let { BufferedInputStream(it) } ?: throw FileNotFoundException(uri.toString())

object ZipBookContainer {
    /** Whether the document starts like a zip archive. */
    fun isZip(context: Context, uri: Uri): Boolean = runCatching {
        openArchiveStream(context, uri).use { stream ->
            val head = ByteArray(4)
            // Compares the first four bytes with the zip local file header signature. A short read
            // counts as not a zip, and any failure to open gives false through getOrDefault.
            stream.read(head) == 4 && head.contentEquals(byteArrayOf(0x50, 0x4B, 0x03, 0x04))
        }
    }.getOrDefault(false)

    /** The books of a zip, sorted by entry name. */
    fun listSupportedEntries(context: Context, archiveUri: Uri): List<ZipBookEntry> =
        ZipArchiveInputStream(openArchiveStream(context, archiveUri)).use { zip ->
            generateSequence { zip.nextEntry }
                .filterNot { it.isDirectory }
                .mapNotNull { archiveBookEntry(ZIP_BOOK_SCHEME, archiveUri, it.name) }
                .toList()
        }.sortedBy { it.entryName }

    fun extractEntry(context: Context, entry: ZipBookEntry): ReaderDocument =
        ZipArchiveInputStream(openArchiveStream(context, Uri.parse(entry.archiveUriString))).use { zip ->
            generateSequence { zip.nextEntry }.firstOrNull { it.name == entry.entryName }
                ?: throw FileNotFoundException(entry.entryName)
            // After the search, the stream is positioned at the matching entry, so extractToCache
            // copies only that entry's bytes. Every call scans the archive again from its start.
            extractToCache(context, entry, zip)
        }
}
