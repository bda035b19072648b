package app.docreader.data.reader

import android.net.Uri

/**
 * The kinds of file the library lists. ARCHIVE covers zip and the other archive formats whose
 * books are opened one at a time.
 */
enum class DocumentType {
    EPUB,
    PDF,
    FB2,
    TXT,
    ARCHIVE;

    companion object {
        /**
         * Multi-part suffixes such as ".tar.gz" are matched as a whole.
         */
        private val archiveSuffixes = listOf(
            ".tar.gz", ".tar.bz2", ".tar.xz", ".zip", ".7z", ".tar", ".tgz", ".tbz2", ".tbz", ".txz",
        )

        /** The type of a file by its name, or null when the app cannot open it. */
        fun fromFileName(fileName: String): DocumentType? {
            // Matching ignores case, so "BOOK.PDF" is PDF.
            val name = fileName.lowercase()
            return when {
                name.endsWith(".epub") -> EPUB
                name.endsWith(".pdf") -> PDF
                name.endsWith(".fb2") -> FB2
                name.endsWith(".txt") -> TXT
                // Single extensions are tried first, so "x.epub" is EPUB even though EPUB files
                // are zip archives.
                archiveSuffixes.any { name.endsWith(it) } -> ARCHIVE
                else -> null
            }
        }

        /** The type of a file by its MIME type, for names that carry no usable extension. */
        fun fromMimeType(mimeType: String?): DocumentType? = when (mimeType?.lowercase()) {
            "application/epub+zip" -> EPUB
            "application/pdf" -> PDF
            "application/x-fictionbook+xml", "application/x-fictionbook", "text/fb2+xml" -> FB2
            "text/plain" -> TXT
            "application/zip", "application/x-zip-compressed", "application/x-7z-compressed",
            "application/x-tar", "application/gzip", "application/x-gzip", "application/x-bzip2",
            "application/x-xz", "application/x-compressed-tar" -> ARCHIVE
            else -> null
        }

        /** The name without its book or archive extension ("Dune.epub" gives "Dune"). */
        fun titleOf(fileName: String): String {
            val name = fileName.lowercase()
            // Archive suffixes are tried first, so "Notes.tar.gz" gives "Notes", not "Notes.tar".
            val suffix = archiveSuffixes.firstOrNull { name.endsWith(it) }
                ?: listOf(".epub", ".pdf", ".fb2", ".txt").firstOrNull { name.endsWith(it) }
            // The original name is cut, so case is kept ("Dune.EPUB" gives "Dune"). A name that is
            // only the suffix, such as ".pdf", is returned whole rather than as an empty title.
            return if (suffix != null && fileName.length > suffix.length) fileName.dropLast(suffix.length) else fileName
        }
    }
}

/**
 * A document opened in a reader. [uri] is where its bytes are read; [uriString] is the identity
 * under which progress, bookmarks and recents are kept. They differ only for a book taken out of
 * an archive, whose uri points at the extracted copy.
 */
data class ReaderDocument(
    val uri: Uri,
    val title: String,
    val type: DocumentType,
    val uriString: String = uri.toString(),
)
