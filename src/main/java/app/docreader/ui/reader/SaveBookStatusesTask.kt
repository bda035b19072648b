/*
 * Persists the whole map of book statuses, keyed by String, through
 * ReaderStateStore.saveBookStatuses.
 */
package app.docreader.ui.reader

import android.content.Context

import app.docreader.data.BookStatus
import app.docreader.data.reader.ReaderStateStore

import kotlinx.coroutines.CoroutineScope

internal class SaveBookStatusesTask(
    private val appContext: Context?,
    private val updatedStatuses: Map<String, BookStatus>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The task passes on the map it was given without reading or merging anything itself.
        ReaderStateStore.saveBookStatuses(appContext!!, updatedStatuses)
    }
}
