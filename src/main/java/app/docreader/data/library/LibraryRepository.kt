/*
 * Maps the library's name-based folder paths onto the document ids that a storage provider uses.
 * findFolderId walks a relative path down from the tree's root document with one children query
 * per segment, and listing, creating, renaming and deleting all start from the id it finds. Every
 * row comes from the same four-column projection, which children and queryRow read by position.
 * Most changing calls wrap their work in runCatching and report failure as false or null, while
 * loadFolder and readText throw FileNotFoundException. decodeText turns the raw bytes of a file
 * into text.
 */
package app.docreader.data.library

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import app.docreader.data.reader.DocumentType
import app.docreader.data.reader.ReaderDocument
import app.docreader.data.reader.TextDocumentContent
import java.io.FileNotFoundException
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.nio.charset.Charset

/**
 * The library's folders and books, read and changed through the documents provider that serves
 * each chosen tree (DocumentsContract over the content resolver). Folders are addressed by a root
 * and a relative path of display names.
 */
object LibraryRepository {
    /**
     * One provider row. Its columns are read by index in the order of the projection below, so the
     * two have to change together.
     */
    internal data class DocumentRow(val documentId: String, val name: String, val mimeType: String, val lastModified: Long) {
        val isFolder: Boolean get() = mimeType == Document.MIME_TYPE_DIR
    }

    private val projection = arrayOf(
        Document.COLUMN_DOCUMENT_ID,
        Document.COLUMN_DISPLAY_NAME,
        Document.COLUMN_MIME_TYPE,
        Document.COLUMN_LAST_MODIFIED,
    )

    /**
     * Keeps access to a picked tree across restarts and names it; null when the tree can't be read.
     */
    fun resolveRoot(context: Context, treeUri: Uri): LibraryRoot? {
        // A failure to persist the grant is ignored; the root is still returned if it can be
        // queried now.
        runCatching {
            context.contentResolver.takePersistableUriPermission(
                treeUri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
            )
        }
        // getTreeDocumentId throws for a uri that is not a tree uri, which turns into null here.
        val treeId = runCatching { DocumentsContract.getTreeDocumentId(treeUri) }.getOrNull() ?: return null
        val row = runCatching { queryRow(context, DocumentsContract.buildDocumentUriUsingTree(treeUri, treeId)) }.getOrNull()
            ?: return null
        return LibraryRoot(treeUri.toString(), row.name)
    }

    /**
     * Lists one folder: its subfolders and its supported books, each sorted by name. Throws when
     * the folder can't be reached.
     */
    fun loadFolder(context: Context, root: LibraryRoot, relativePath: String): LibraryFolderState {
        val treeUri = Uri.parse(root.treeUriString)
        // Empty segments are dropped, so "", "/" and "a//b/" resolve to the root, the root and
        // a/b.
        val segments = pathSegments(relativePath)
        val folderId = findFolderId(context, treeUri, segments)
            ?: throw FileNotFoundException("No folder $relativePath in ${root.name}")
        // Names starting with a dot are hidden from both the folder list and the book list.
        val rows = children(context, treeUri, folderId).filterNot { it.name.startsWith(".") }
        // The state reports the normalized path, for example "a/b" for "/a//b", so callers see one
        // spelling per folder.
        val path = segments.joinToString("/")
        return LibraryFolderState(
            currentRelativePath = path,
            pathSegments = segments,
            folders = rows.filter { it.isFolder }.map { folderEntry(treeUri, it, path) }.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.name }),
            books = rows.mapNotNull { bookEntry(treeUri, it) }.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.fileName }),
        )
    }

    /**
     * Creates an empty text note; the provider makes the name unique. Null when it can't be made.
     */
    fun createTextNote(context: Context, root: LibraryRoot, relativePath: String, title: String = "Note"): LibraryBookEntry? =
        runCatching {
            val treeUri = Uri.parse(root.treeUriString)
            // A return inside runCatching leaves the whole function, so a missing folder gives
            // null just as any thrown failure does.
            val folderId = findFolderId(context, treeUri, pathSegments(relativePath)) ?: return null
            val created = DocumentsContract.createDocument(
                context.contentResolver,
                DocumentsContract.buildDocumentUriUsingTree(treeUri, folderId),
                "text/plain",
                "${title.trim().ifEmpty { "Note" }}.txt",
            ) ?: return null
            // The created document is queried back, so the entry carries the name the provider
            // actually chose.
            bookEntry(treeUri, queryRow(context, created))
        }.getOrNull()

    fun readText(context: Context, uri: Uri): String {
        val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            ?: throw FileNotFoundException(uri.toString())
        return decodeText(bytes)
    }

    /** Writes the text as UTF-8 over the whole document. */
    fun saveText(context: Context, uri: Uri, text: String): Boolean = runCatching {
        // The "wt" mode truncates the document, so a shorter text leaves no tail of the old
        // content behind.
        val stream = context.contentResolver.openOutputStream(uri, "wt") ?: return false
        stream.use { it.write(text.toByteArray(Charsets.UTF_8)) }
        true
    }.getOrDefault(false)

    fun readTextLikeDocumentContent(context: Context, document: ReaderDocument): TextDocumentContent =
        TextDocumentContent(readText(context, document.uri))

    /** Gives the book a new title and keeps its extension; false when the name is taken or the rename fails. */
    fun renameBook(context: Context, root: LibraryRoot, relativePath: String, book: LibraryBookEntry, newTitle: String): Boolean =
        renameFile(context, root, relativePath, Uri.parse(book.uriString), book.fileName, newTitle) != null

    fun renameFolder(context: Context, root: LibraryRoot, relativePath: String, newName: String): Boolean = runCatching {
        val cleanName = newName.trim()
        val segments = pathSegments(relativePath)
        // Renaming the root itself (no segments) or a name containing a slash is refused.
        if (cleanName.isEmpty() || cleanName.contains('/') || segments.isEmpty()) return false
        val treeUri = Uri.parse(root.treeUriString)
        val parentId = findFolderId(context, treeUri, segments.dropLast(1)) ?: return false
        val siblings = children(context, treeUri, parentId)
        val folder = siblings.firstOrNull { it.isFolder && it.name == segments.last() } ?: return false
        // Any other sibling, file or folder, whose name matches the new name ignoring case blocks
        // the rename. The folder itself is excluded, so a change of case alone is allowed.
        if (siblings.any { it.documentId != folder.documentId && it.name.equals(cleanName, ignoreCase = true) }) return false
        DocumentsContract.renameDocument(
            context.contentResolver,
            DocumentsContract.buildDocumentUriUsingTree(treeUri, folder.documentId),
            cleanName,
        ) != null
    }.getOrDefault(false)

    /**
     * Renames a note and returns it under its new uri, or null when that fails. The note is looked
     * for in the roots; the given folder serves when it lies in none of them.
     */
    fun renameTextDocument(
        context: Context,
        roots: List<LibraryRoot>,
        currentRoot: LibraryRoot,
        currentRelativePath: String?,
        document: ReaderDocument,
        newTitle: String,
    ): ReaderDocument? {
        // The current root is searched first, then all roots. When the note lies in none of them,
        // the caller's folder is used instead, and without one the result is null.
        val location = findBookLocation(context, listOf(currentRoot) + roots, document.uriString)
            ?: currentRelativePath?.let { LibraryBookLocation(currentRoot, it) }
            ?: return null
        // The stored file name is queried so that renameFile can keep the part after the title.
        val fileName = runCatching { queryRow(context, document.uri).name }.getOrNull() ?: return null
        val renamed = renameFile(context, location.root, location.relativePath, document.uri, fileName, newTitle) ?: return null
        // The new uri from the provider is used because a rename may change the document's id.
        return ReaderDocument(renamed, newTitle.trim(), document.type)
    }

    fun deleteBook(context: Context, uriString: String): Boolean =
        runCatching { DocumentsContract.deleteDocument(context.contentResolver, Uri.parse(uriString)) }.getOrDefault(false)

    /** Deletes a folder with everything in it; the root itself is never deleted. */
    fun deleteFolder(context: Context, root: LibraryRoot, relativePath: String): Boolean = runCatching {
        val segments = pathSegments(relativePath)
        // No segments means the root, which is never deleted.
        if (segments.isEmpty()) return false
        val treeUri = Uri.parse(root.treeUriString)
        val folderId = findFolderId(context, treeUri, segments) ?: return false
        DocumentsContract.deleteDocument(context.contentResolver, DocumentsContract.buildDocumentUriUsingTree(treeUri, folderId))
    }.getOrDefault(false)

    /**
     * The root and folder that hold a document, asked of each root's provider; null when the
     * document lies in none of the roots.
     */
    fun findBookLocation(context: Context, roots: List<LibraryRoot>, bookUriString: String): LibraryBookLocation? {
        val bookUri = Uri.parse(bookUriString)
        // A uri that is not a document uri makes getDocumentId throw, giving null.
        val documentId = runCatching { DocumentsContract.getDocumentId(bookUri) }.getOrNull() ?: return null
        for (root in roots) {
            val treeUri = Uri.parse(root.treeUriString)
            // Only roots served by the same provider authority can hold the document.
            if (treeUri.authority != bookUri.authority) continue
            val path = runCatching {
                // The path lists document ids from the tree's root down to the document itself. A
                // throw, for example for a document outside this tree, skips to the next root.
                DocumentsContract.findDocumentPath(
                    context.contentResolver,
                    DocumentsContract.buildDocumentUriUsingTree(treeUri, documentId),
                )
            }.getOrNull()?.path ?: continue
            if (path.size < 2) continue
            // The first id is the root and the last is the book, so only the ids between them are
            // named. For example, [root, A, B, book] gives "A/B", and [root, book] gives "".
            val names = path.subList(1, path.size - 1).map {
                queryRow(context, DocumentsContract.buildDocumentUriUsingTree(treeUri, it)).name
            }
            return LibraryBookLocation(root, names.joinToString("/"))
        }
        return null
    }

    internal fun children(context: Context, treeUri: Uri, parentId: String): List<DocumentRow> {
        val childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, parentId)
        // A missing cursor throws. Null names and mime types become empty strings, so a row
        // without a mime type counts as a file.
        val cursor = context.contentResolver.query(childrenUri, projection, null as Bundle?, null)
            ?: throw FileNotFoundException(childrenUri.toString())
        return cursor.use {
            buildList {
                while (it.moveToNext()) add(DocumentRow(it.getString(0), it.getString(1).orEmpty(), it.getString(2).orEmpty(), it.getLong(3)))
            }
        }
    }

    internal fun folderEntry(treeUri: Uri, row: DocumentRow, parentPath: String) = LibraryFolderEntry(
        id = DocumentsContract.buildDocumentUriUsingTree(treeUri, row.documentId).toString(),
        name = row.name,
        relativePath = if (parentPath.isEmpty()) row.name else "$parentPath/${row.name}",
        lastModified = row.lastModified,
    )

    internal fun bookEntry(treeUri: Uri, row: DocumentRow): LibraryBookEntry? {
        if (row.isFolder) return null
        // Folders and rows for which DocumentType.fromFileName gives null are left out.
        val type = DocumentType.fromFileName(row.name) ?: return null
        return LibraryBookEntry(
            uriString = DocumentsContract.buildDocumentUriUsingTree(treeUri, row.documentId).toString(),
            title = DocumentType.titleOf(row.name),
            fileName = row.name,
            type = type,
            lastModified = row.lastModified,
        )
    }

    private fun renameFile(
        context: Context,
        root: LibraryRoot,
        relativePath: String,
        uri: Uri,
        fileName: String,
        newTitle: String,
    ): Uri? = runCatching {
        val cleanTitle = newTitle.trim()
        if (cleanTitle.isEmpty() || cleanTitle.contains('/')) return null
        // Whatever follows the title that titleOf derives from the old name is appended unchanged.
        // If titleOf gives "Old" for "Old.epub", renaming to "New" yields "New.epub".
        val newName = cleanTitle + fileName.substring(DocumentType.titleOf(fileName).length)
        // An unchanged name returns the current uri without calling the provider.
        if (newName == fileName) return uri
        val treeUri = Uri.parse(root.treeUriString)
        val folderId = findFolderId(context, treeUri, pathSegments(relativePath)) ?: return null
        val documentId = DocumentsContract.getDocumentId(uri)
        // Another entry in the same folder with the same name, ignoring case, blocks the rename;
        // the file itself is excluded.
        if (children(context, treeUri, folderId).any { it.documentId != documentId && it.name.equals(newName, ignoreCase = true) }) {
            return null
        }
        // renameDocument returns the document's uri after the rename, which may differ from the
        // old one.
        DocumentsContract.renameDocument(context.contentResolver, uri, newName)
    }.getOrNull()

    private fun findFolderId(context: Context, treeUri: Uri, segments: List<String>): String? {
        var folderId = DocumentsContract.getTreeDocumentId(treeUri)
        for (segment in segments) {
            // Names are matched exactly, and when a folder holds duplicates the first one listed
            // wins. Each level costs one provider query.
            folderId = children(context, treeUri, folderId).firstOrNull { it.isFolder && it.name == segment }?.documentId
                ?: return null
        }
        return folderId
    }

    private fun queryRow(context: Context, documentUri: Uri): DocumentRow {
        val cursor = context.contentResolver.query(documentUri, projection, null as Bundle?, null)
            ?: throw FileNotFoundException(documentUri.toString())
        return cursor.use {
            // An empty cursor means the document no longer exists.
            if (!it.moveToFirst()) throw FileNotFoundException(documentUri.toString())
            DocumentRow(it.getString(0), it.getString(1).orEmpty(), it.getString(2).orEmpty(), it.getLong(3))
        }
    }

    private fun pathSegments(relativePath: String): List<String> = relativePath.split('/').filter { it.isNotEmpty() }
}

/**
 * Decodes a text file: a byte order mark decides, else UTF-8, else Windows-1252 for older files.
 */
internal fun decodeText(bytes: ByteArray): String = when {
    // Each byte order mark is stripped before decoding: three bytes for UTF-8, two for either
    // UTF-16 order.
    bytes.startsWith(0xEF, 0xBB, 0xBF) -> String(bytes, 3, bytes.size - 3, Charsets.UTF_8)
    bytes.startsWith(0xFF, 0xFE) -> String(bytes, 2, bytes.size - 2, Charsets.UTF_16LE)
    bytes.startsWith(0xFE, 0xFF) -> String(bytes, 2, bytes.size - 2, Charsets.UTF_16BE)
    else -> runCatching {
        // The strict decoder reports malformed or unmappable input instead of replacing it. The
        // resulting exception makes getOrElse decode the bytes as Windows-1252 instead.
        Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes))
            .toString()
    }.getOrElse { String(bytes, Charset.forName("windows-1252")) }
}

/**
 * The prefix is given as Ints so that hex literals above 0x7F can be written. toByte wraps each
 * one to the signed byte stored in the array, so 0xEF compares as -17.
 */
private fun ByteArray.startsWith(vararg prefix: Int): Boolean =
    size >= prefix.size && prefix.indices.all { this[it] == prefix[it].toByte() }
