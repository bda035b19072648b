/*
 * Deletes one library book by its URI string through LibraryRepository.deleteBook and returns its
 * Boolean result. The context must be non-null when invoked, or the !! throws.
 */
package app.docreader.ui.reader

import android.content.Context
import app.docreader.data.library.LibraryBookEntry
import app.docreader.data.library.LibraryRepository
import kotlinx.coroutines.CoroutineScope

internal class DeleteLibraryBookTask(
    private val appContext: Context?,
    private val book: LibraryBookEntry,
) : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: CoroutineScope): Boolean {
        return LibraryRepository.deleteBook(appContext!!, book.uriString)
    }
}
