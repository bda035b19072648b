/*
 * Writes the recents list and the per-URI progress map of one RecentProgressState to their stores,
 * in that order, as a suspending task that ignores its scope argument.
 */
package app.docreader.ui.reader

import android.content.Context
import app.docreader.data.reader.ReaderStateStore
import app.docreader.data.reader.RecentDocumentStore
import app.docreader.data.reader.RecentProgressState
import kotlinx.coroutines.CoroutineScope

internal class SaveRemainingRecentsTask(
    private val appContext: Context?,
    private val updatedState: RecentProgressState
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        RecentDocumentStore.save(appContext!!, updatedState.recents)
        // A null appContext throws at the recents save, so neither value is written; a failure
        // here leaves the recents already saved.
        ReaderStateStore.saveProgress(appContext!!, updatedState.progressByUri)
    }
}
