package app.docreader.data.library

import app.docreader.data.reader.DocumentType

/**
 * A folder tree chosen with the system folder picker.
 */
data class LibraryRoot(
    val treeUriString: String,
    val name: String,
)

/**
 * A subfolder; [id] is its document uri string and [relativePath] its path of names below the
 * root ("" is the root itself).
 */
data class LibraryFolderEntry(
    val id: String,
    val name: String,
    val relativePath: String,
    val pinned: Boolean = false,
    val lastModified: Long = 0L,
)

/**
 * A supported file; [uriString] is its document uri and serves as its id.
 */
data class LibraryBookEntry(
    val uriString: String,
    val title: String,
    val fileName: String,
    val type: DocumentType,
    val pinned: Boolean = false,
    val lastModified: Long = 0L,
)

/**
 * pathSegments holds the names in currentRelativePath and is empty at the root.
 */
data class LibraryFolderState(
    val currentRelativePath: String,
    val pathSegments: List<String>,
    val folders: List<LibraryFolderEntry>,
    val books: List<LibraryBookEntry>,
)

/**
 * The folder of a root that holds a given document.
 */
data class LibraryBookLocation(
    val root: LibraryRoot,
    val relativePath: String,
)

enum class LibrarySortMode { NAME, RECENTLY_OPENED, DATE_ADDED, READING_PROGRESS, FILE_TYPE }

/**
 * ALL is the only filter with no document type.
 */
enum class LibraryFileFilter(val documentType: DocumentType?) {
    ALL(null),
    EPUB(DocumentType.EPUB),
    PDF(DocumentType.PDF),
    FB2(DocumentType.FB2),
    TXT(DocumentType.TXT),
    ARCHIVE(DocumentType.ARCHIVE),
}

/**
 * The roots as the folder picker lists them: each tree once, by name.
 */
fun rootPickerEntries(roots: List<LibraryRoot>): List<LibraryRoot> =
    roots.distinctBy { it.treeUriString }.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.name })

/**
 * Both functions take one List on the JVM; the separate JVM name keeps their signatures from
 * clashing.
 */
@JvmName("rootPickerEntriesOf")
fun List<LibraryRoot>.rootPickerEntries(): List<LibraryRoot> = rootPickerEntries(this)

/** Whether two listings show the same folders, in the same order and with the same pins. */
fun sameLibraryFolders(a: List<LibraryFolderEntry>, b: List<LibraryFolderEntry>): Boolean = a == b

/** Whether two listings show the same books, in the same order and with the same pins. */
fun sameLibraryBooks(a: List<LibraryBookEntry>, b: List<LibraryBookEntry>): Boolean = a == b
