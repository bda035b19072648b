package app.docreader.data.library

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import app.docreader.data.reader.DocumentType

/**
 * One folder or book of the search index. [relativePath] is the folder that holds it and
 * [ancestorFolderIds] the ids of the folders above it, nearest last (the root has no id).
 */
data class LibrarySearchEntry(
    val root: LibraryRoot,
    val relativePath: String,
    val ancestorFolderIds: List<String>,
    val folder: LibraryFolderEntry? = null,
    val book: LibraryBookEntry? = null,
) {
    val name: String get() = folder?.name ?: book?.title.orEmpty()
}

/**
 * Walks every folder of every root and lists its subfolders and supported books. A root that
 * can't be read is left out; the others are still indexed.
 */
fun buildSearchIndex(context: Context, roots: List<LibraryRoot>): List<LibrarySearchEntry> {
    val index = mutableListOf<LibrarySearchEntry>()
    for (root in roots) {
        val treeUri = Uri.parse(root.treeUriString)
        // A root whose tree uri has no document id is skipped; the other roots are still indexed.
        val rootId = runCatching { DocumentsContract.getTreeDocumentId(treeUri) }.getOrNull() ?: continue
        // Breadth-first queue of (document id, relative path, ancestor folder ids). The root
        // starts with an empty path and no ancestors.
        val pending = ArrayDeque(listOf(Triple(rootId, "", emptyList<String>())))
        while (pending.isNotEmpty()) {
            val (folderId, path, ancestors) = pending.removeFirst()
            // A folder that can't be listed is skipped, but entries already added for it and its
            // siblings stay in the index.
            val rows = runCatching { LibraryRepository.children(context, treeUri, folderId) }.getOrNull() ?: continue
            // Names starting with "." are hidden; a hidden folder's contents are never visited.
            for (row in rows.filterNot { it.name.startsWith(".") }) {
                if (row.isFolder) {
                    val folder = LibraryRepository.folderEntry(treeUri, row, path)
                    index += LibrarySearchEntry(root, path, ancestors, folder = folder)
                    // Children of this folder get its path and its id appended, nearest last.
                    pending.addLast(Triple(row.documentId, folder.relativePath, ancestors + folder.id))
                } else {
                    // A null entry means the file is not a supported book.
                    val book = LibraryRepository.bookEntry(treeUri, row) ?: continue
                    index += LibrarySearchEntry(root, path, ancestors, book = book)
                }
            }
        }
    }
    return index
}

/**
 * For each folder of the index, the types of the books anywhere below it.
 */
fun folderDocumentTypesById(index: List<LibrarySearchEntry>): Map<String, Set<DocumentType>> {
    val types = mutableMapOf<String, MutableSet<DocumentType>>()
    for (entry in index) {
        val book = entry.book ?: continue
        // Every ancestor gets the book's type. Folders with no books below them are absent from
        // the map, not mapped to an empty set.
        entry.ancestorFolderIds.forEach { types.getOrPut(it) { mutableSetOf() } += book.type }
    }
    return types
}
