/*
 * Saves the given bookmark list through ReaderStateStore as a suspending task that ignores its
 * scope. A null appContext throws before anything is written.
 */
package app.docreader.ui.reader

import android.content.Context

import app.docreader.data.reader.ReaderStateStore
import app.docreader.data.reader.ReadingBookmark

import kotlinx.coroutines.CoroutineScope

internal class SaveToggledBookmarksTask(
    private val appContext: Context?,
    private val updatedBookmarks: List<ReadingBookmark>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        ReaderStateStore.saveBookmarks(appContext!!, updatedBookmarks)
    }
}
