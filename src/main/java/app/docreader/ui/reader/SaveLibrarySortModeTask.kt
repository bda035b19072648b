/*
 * Persists the chosen LibrarySortMode through ReaderStateStore.saveLibrarySortMode.
 */
package app.docreader.ui.reader

import android.content.Context

import app.docreader.data.library.LibrarySortMode
import app.docreader.data.reader.ReaderStateStore

import kotlinx.coroutines.CoroutineScope

internal class SaveLibrarySortModeTask(
    private val appContext: Context?,
    private val sortMode: LibrarySortMode,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // appContext must be non-null, as !! throws otherwise. The mode is stored unchanged.
        ReaderStateStore.saveLibrarySortMode(appContext!!, sortMode)
    }
}
