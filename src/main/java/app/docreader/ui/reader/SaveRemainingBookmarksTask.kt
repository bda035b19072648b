/*
 * Persists the remaining list of reading bookmarks through ReaderStateStore.saveBookmarks.
 */
package app.docreader.ui.reader

import android.content.Context
import app.docreader.data.reader.ReaderStateStore
import app.docreader.data.reader.ReadingBookmark
import kotlinx.coroutines.CoroutineScope

internal class SaveRemainingBookmarksTask(
    private val appContext: Context?,
    private val updatedBookmarks: List<ReadingBookmark>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The whole list replaces what is saved. appContext must be non-null.
        ReaderStateStore.saveBookmarks(appContext!!, updatedBookmarks)
    }
}
