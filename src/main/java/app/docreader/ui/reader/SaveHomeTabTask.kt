/*
 * Saves the chosen home tab name and, for one tab only, also asks the view model to clean up
 * orphaned entries.
 */
package app.docreader.ui.reader

import android.content.Context

import app.docreader.data.reader.ReaderStateStore

import kotlinx.coroutines.CoroutineScope

internal class SaveHomeTabTask(
    private val appContext: Context?,
    private val tabName: String,
    private val viewModel: ReaderViewModel,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        ReaderStateStore.saveHomeTabName(appContext!!, tabName)
        // Cleanup runs only for the exact, case-sensitive string "Reading", and only after the tab
        // name is saved.
        if (tabName == "Reading") {
            viewModel.cleanupOrphanedEntries(appContext!!)
        }
    }
}
