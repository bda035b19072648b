/*
 * Writes a set of reader state that was computed before the task runs: recents, bookmarks, note
 * document ids, book-note links and last-note sections, each through its own store call. The task
 * computes nothing and ignores its scope.
 */
package app.docreader.ui.reader

import android.content.Context
import app.docreader.data.BookNoteLink
import app.docreader.data.reader.ReaderStateStore
import app.docreader.data.reader.ReadingBookmark
import app.docreader.data.reader.RecentDocument
import app.docreader.data.reader.RecentDocumentStore
import kotlinx.coroutines.CoroutineScope

internal class SaveRenamedDocumentStateTask(
    private val appContext: Context?,
    private val updatedRecents: List<RecentDocument>,
    private val updatedBookmarks: List<ReadingBookmark>,
    private val updatedNoteDocumentIds: Set<String>,
    private val updatedBookNoteLinks: Map<String, BookNoteLink>,
    private val updatedLastNoteSections: Map<String, String>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The calls run one after another with no rollback. A null appContext throws before
        // anything is written, and a throw partway leaves the earlier saves in place.
        RecentDocumentStore.save(appContext!!, updatedRecents)
        ReaderStateStore.saveBookmarks(appContext!!, updatedBookmarks)
        ReaderStateStore.saveNoteDocumentIds(appContext!!, updatedNoteDocumentIds)
        ReaderStateStore.saveBookNoteLinks(appContext!!, updatedBookNoteLinks)
        ReaderStateStore.saveLastNoteSections(appContext!!, updatedLastNoteSections)
    }
}
