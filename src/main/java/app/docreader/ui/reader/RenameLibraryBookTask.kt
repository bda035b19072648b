/*
 * Renames a library book through LibraryRepository.renameBook and returns its Boolean result
 * unchanged. The task holds only its constructor arguments.
 */
package app.docreader.ui.reader

import android.content.Context
import app.docreader.data.library.LibraryBookEntry
import app.docreader.data.library.LibraryRepository
import app.docreader.data.library.LibraryRoot
import kotlinx.coroutines.CoroutineScope

internal class RenameLibraryBookTask(
    private val appContext: Context?,
    private val root: LibraryRoot,
    private val relativePath: String,
    private val book: LibraryBookEntry,
    private val newTitle: String
) : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: CoroutineScope): Boolean {
        // The book is given together with its root and relativePath. appContext must be non-null,
        // as !! throws otherwise.
        return LibraryRepository.renameBook(
            appContext!!,
            root,
            relativePath,
            book,
            newTitle
        )
    }
}
