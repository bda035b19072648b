/*
 * Persists the full list of library roots through ReaderStateStore.saveLibraryRoots.
 */
package app.docreader.ui.reader

import android.content.Context
import app.docreader.data.library.LibraryRoot
import app.docreader.data.reader.ReaderStateStore
import kotlinx.coroutines.CoroutineScope

internal class SaveLibraryRootsTask(
    private val appContext: Context?,
    private val updatedRoots: List<LibraryRoot>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The list is written exactly as passed in. appContext must be non-null.
        ReaderStateStore.saveLibraryRoots(appContext!!, updatedRoots)
    }
}
