/*
 * Looks up where a book sits in the library from its URI string, as a suspend function value that
 * returns a location or null.
 */
package app.docreader.ui.reader

import android.content.Context
import app.docreader.data.library.LibraryBookLocation
import app.docreader.data.library.LibraryRepository
import kotlinx.coroutines.CoroutineScope

internal class FindBookLocationTask(
    private val appContext: Context?,
    private val stateBeforeUpdate: ReaderUiState,
    private val bookLocationUriString: String
) : suspend (CoroutineScope) -> LibraryBookLocation? {
    override suspend fun invoke(scope: CoroutineScope): LibraryBookLocation? {
        // The roots come from the state snapshot given at construction, so roots added after that
        // are not searched.
        return LibraryRepository.findBookLocation(
            appContext!!,
            stateBeforeUpdate.libraryRoots,
            bookLocationUriString
        )
    }
}
