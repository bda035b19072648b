/*
 * Records the opened document in the recents list, saves that list and returns it so the caller
 * can use the same list.
 */
package app.docreader.ui.reader

import android.content.Context
import app.docreader.data.reader.ReaderDocument
import app.docreader.data.reader.RecentDocument
import app.docreader.data.reader.RecentDocumentStore
import app.docreader.data.reader.RecentReadingActions
import kotlinx.coroutines.CoroutineScope

internal class RecordRecentOpenTask(
    private val model: ReaderViewModel,
    private val document: ReaderDocument,
    private val appContext: Context?
) : suspend (CoroutineScope) -> List<RecentDocument> {
    override suspend fun invoke(scope: CoroutineScope): List<RecentDocument> {
        // The list is built from the recents held in current UI state.
        val updated = RecentReadingActions.updatedForOpen(model._uiState.value.recents, document)
        // The save happens before the return, so if it throws the caller gets no list.
        RecentDocumentStore.save(appContext!!, updated)
        return updated
    }
}
