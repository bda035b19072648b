/*
 * Writes a recents list prepared by the caller to RecentDocumentStore, exactly as given.
 */
package app.docreader.ui.reader

import android.content.Context
import app.docreader.data.reader.RecentDocument
import app.docreader.data.reader.RecentDocumentStore
import kotlinx.coroutines.CoroutineScope

internal class SaveBookNoteRecentsTask(
    private val appContext: Context?,
    private val updatedRecents: List<RecentDocument>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // appContext must be non-null, as !! throws otherwise.
        RecentDocumentStore.save(appContext!!, updatedRecents)
    }
}
