/*
 * Persists six updated values through two stores: recents, reading progress, bookmarks, note
 * document ids, book-note links and last note sections. Each value arrives already computed. The
 * task runs on the caller's dispatcher without switching context. The writes are sequential and
 * not batched.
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

internal class SaveDeletedBookStateTask(
    private val appContext: Context?,
    private val updatedRecents: List<RecentDocument>,
    private val updatedProgress: Map<String, ReadingProgress>,
    private val updatedBookmarks: List<ReadingBookmark>,
    private val updatedNoteDocumentIds: Set<String>,
    private val updatedBookNoteLinks: Map<String, BookNoteLink>,
    private val updatedLastNoteSections: Map<String, String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The !! here smart-casts appContext for the later calls. If any write throws, the values
        // after it stay as they were on disk.
        RecentDocumentStore.save(appContext!!, updatedRecents)
        ReaderStateStore.saveProgress(appContext, updatedProgress)
        ReaderStateStore.saveBookmarks(appContext, updatedBookmarks)
        ReaderStateStore.saveNoteDocumentIds(appContext, updatedNoteDocumentIds)
        ReaderStateStore.saveBookNoteLinks(appContext, updatedBookNoteLinks)
        ReaderStateStore.saveLastNoteSections(appContext, updatedLastNoteSections)
    }
}
