/*
 * Persists four values in order: recents, reading progress, bookmarks and book statuses.
 */
package app.docreader.ui.reader

import android.content.Context
import app.docreader.data.BookStatus
import app.docreader.data.reader.ReaderStateStore
import app.docreader.data.reader.ReadingBookmark
import app.docreader.data.reader.ReadingProgress
import app.docreader.data.reader.RecentDocument
import app.docreader.data.reader.RecentDocumentStore
import kotlinx.coroutines.CoroutineScope

/**
 * appContext has a non-nullable type here, so no !! is needed and Kotlin callers cannot pass null.
 */
internal class SaveOpenedDocumentStateTask(
    private val appContext: Context,
    private val updatedRecents: List<RecentDocument>,
    private val updatedProgress: Map<String, ReadingProgress>,
    private val updatedBookmarks: List<ReadingBookmark>,
    private val updatedBookStatuses: Map<String, BookStatus>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // The writes run sequentially on the caller's dispatcher. A throw in any one skips the
        // writes that follow.
        RecentDocumentStore.save(appContext, updatedRecents)
        ReaderStateStore.saveProgress(appContext, updatedProgress)
        ReaderStateStore.saveBookmarks(appContext, updatedBookmarks)
        ReaderStateStore.saveBookStatuses(appContext, updatedBookStatuses)
    }
}
