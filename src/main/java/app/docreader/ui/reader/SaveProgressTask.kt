/*
 * Persists reading progress on every run, and the recents list only when completed is true. Both
 * come from one RecentProgressState.
 */
package app.docreader.ui.reader

import android.content.Context

import app.docreader.data.reader.ReaderStateStore
import app.docreader.data.reader.RecentDocumentStore
import app.docreader.data.reader.RecentProgressState

import kotlinx.coroutines.CoroutineScope

internal class SaveProgressTask(
    private val completed: Boolean,
    private val appContext: Context?,
    private val updatedState: RecentProgressState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Recents are only written once the document has been finished.
        if (completed) {
            RecentDocumentStore.save(appContext!!, updatedState.recents)
        }
        // Progress is saved whatever completed is, and after any recents write. A throw from the
        // recents save skips it.
        ReaderStateStore.saveProgress(appContext!!, updatedState.progressByUri)
    }
}
