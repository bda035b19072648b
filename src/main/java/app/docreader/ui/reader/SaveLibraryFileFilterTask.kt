/*
 * Persists the selected LibraryFileFilter through ReaderStateStore.saveLibraryFileFilter.
 */
package app.docreader.ui.reader

import android.content.Context

import app.docreader.data.library.LibraryFileFilter
import app.docreader.data.reader.ReaderStateStore

import kotlinx.coroutines.CoroutineScope

internal class SaveLibraryFileFilterTask(
    private val appContext: Context?,
    private val filter: LibraryFileFilter,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // appContext must be non-null, as !! throws otherwise. The filter is stored unchanged.
        ReaderStateStore.saveLibraryFileFilter(appContext!!, filter)
    }
}
