package app.docreader.data

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import app.docreader.R
import app.docreader.data.reader.DocumentType
import app.docreader.data.reader.ReaderDocument
import java.io.File

/**
 * Names and types a document given by uri: a content uri (picker, library, other apps), a file
 * uri, or the uri string of a book inside an archive.
 */
object DocumentResolver {
    /**
     * Throws IllegalArgumentException with the "not supported" message for a file the app can't
     * open.
     */
    fun resolve(context: Context, uri: Uri): ReaderDocument {
        val uriString = uri.toString()
        // A book inside an archive takes its name from the entry, without asking any provider.
        val reference = parseZipBookUriString(uriString) ?: parseArchiveBookUriString(uriString)
        val fileName = when {
            reference != null -> reference.entryName.substringAfterLast('/')
            // A file uri has no provider to ask, so its name comes from the path.
            uri.scheme == ContentResolver.SCHEME_FILE -> File(uri.path.orEmpty()).name
            else -> queryDisplayName(context, uri) ?: uri.lastPathSegment?.substringAfterLast('/')
        }.orEmpty()
        val type = DocumentType.fromFileName(fileName)
            ?: if (reference == null && uri.scheme == ContentResolver.SCHEME_CONTENT) DocumentType.fromMimeType(context.contentResolver.getType(uri)) else null
        requireNotNull(type) { context.getString(R.string.unsupported_file_type) }
        return ReaderDocument(uri, DocumentType.titleOf(fileName), type)
    }

    /**
     * Any provider failure gives null, and the uri's last segment is used instead.
     */
    private fun queryDisplayName(context: Context, uri: Uri): String? = runCatching {
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null as Bundle?, null)?.use {
            if (it.moveToFirst()) it.getString(0) else null
        }
    }.getOrNull()
}
