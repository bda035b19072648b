/*
 * Writes the six values held after a document is discarded: recents, progress, bookmarks, note
 * document ids, book-note links and last note sections. Each is saved exactly as passed in. No
 * context switch happens here, so the caller chooses the dispatcher.
 */
package app.docreader.ui.reader

import android.content.Context

import app.docreader.data.BookNoteLink
import app.docreader.data.reader.ReaderStateStore
import app.docreader.data.reader.ReadingBookmark
import app.docreader.data.reader.ReadingProgress
import app.docreader.data.reader.RecentDocument
import app.docreader.data.reader.RecentDocumentStore

import kotlinx.coroutines.CoroutineScope

internal class SaveDiscardedDocumentStateTask(
    private val appContext: Context?,
    private val updatedRecents: List<RecentDocument>,
    private val updatedProgress: Map<String, ReadingProgress>,
    private val updatedBookmarks: List<ReadingBookmark>,
    private val updatedNoteDocumentIds: Set<String>,
    private val updatedBookNoteLinks: Map<String, BookNoteLink>,
    private val updatedLastNoteSections: Map<String, String>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The writes go in a fixed order, recents first. Once this first !! succeeds, the later
        // ones cannot fail for a null context, but an exception from any store call skips the
        // writes after it.
        RecentDocumentStore.save(appContext!!, updatedRecents)
        ReaderStateStore.saveProgress(appContext!!, updatedProgress)
        ReaderStateStore.saveBookmarks(appContext!!, updatedBookmarks)
        ReaderStateStore.saveNoteDocumentIds(appContext!!, updatedNoteDocumentIds)
        ReaderStateStore.saveBookNoteLinks(appContext!!, updatedBookNoteLinks)
        ReaderStateStore.saveLastNoteSections(appContext!!, updatedLastNoteSections)
    }
}
