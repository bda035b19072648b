/*
 * Saves the given bookmark list through ReaderStateStore exactly as ordered. The suspending task
 * ignores its scope argument, and its context is non-null, so it needs no !! check.
 */
package app.docreader.ui.reader

import android.content.Context
import app.docreader.data.reader.ReaderStateStore
import app.docreader.data.reader.ReadingBookmark
import kotlinx.coroutines.CoroutineScope

internal class SaveReorderedBookmarksTask(
    private val appContext: Context,
    private val updatedBookmarks: List<ReadingBookmark>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        ReaderStateStore.saveBookmarks(appContext, updatedBookmarks)
    }
}
