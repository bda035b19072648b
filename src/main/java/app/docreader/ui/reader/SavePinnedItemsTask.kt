/*
 * Persists the set of pinned library item ids through ReaderStateStore.
 */
package app.docreader.ui.reader

import android.content.Context

import app.docreader.data.reader.ReaderStateStore

import kotlinx.coroutines.CoroutineScope

internal class SavePinnedItemsTask(
    private val appContext: Context?,
    private val updatedPinnedIds: Set<String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The set is written as given. appContext must be non-null.
        ReaderStateStore.savePinnedLibraryItemIds(appContext!!, updatedPinnedIds)
    }
}
