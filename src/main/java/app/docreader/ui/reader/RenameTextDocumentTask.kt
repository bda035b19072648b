/*
 * Renames a text note through LibraryRepository.renameTextDocument and returns the renamed
 * ReaderDocument.
 */
package app.docreader.ui.reader

import android.content.Context
import app.docreader.data.library.LibraryRepository
import app.docreader.data.library.LibraryRoot
import app.docreader.data.reader.ReaderDocument
import kotlinx.coroutines.CoroutineScope

internal class RenameTextDocumentTask(
    private val appContext: Context?,
    private val roots: List<LibraryRoot>,
    private val currentRoot: LibraryRoot,
    private val currentRelativePath: String?,
    private val document: ReaderDocument,
    private val newTitle: String
) : suspend (CoroutineScope) -> ReaderDocument {
    override suspend fun invoke(scope: CoroutineScope): ReaderDocument {
        // currentRelativePath may be null and is passed on as is. A null result becomes an
        // IllegalStateException carrying the user-facing message, so callers handle failure in one
        // way only.
        return LibraryRepository.renameTextDocument(
            appContext!!,
            roots,
            currentRoot,
            currentRelativePath,
            document,
            newTitle
        ) ?: error("Unable to rename that note.")
    }
}
