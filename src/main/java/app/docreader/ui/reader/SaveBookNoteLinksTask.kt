/*
 * Persists three pieces of note state through ReaderStateStore: library added-at times, note
 * document ids and book-note links.
 */
package app.docreader.ui.reader

import android.content.Context
import app.docreader.data.BookNoteLink
import app.docreader.data.reader.ReaderStateStore
import kotlinx.coroutines.CoroutineScope

internal class SaveBookNoteLinksTask(
    private val appContext: Context?,
    private val updatedAddedAt: Map<String, Long>,
    private val updatedNoteDocumentIds: Set<String>,
    private val updatedBookNoteLinks: Map<String, BookNoteLink>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The writes run one after another in this order. If one throws, the later ones are not
        // attempted.
        ReaderStateStore.saveLibraryAddedAt(appContext!!, updatedAddedAt)
        ReaderStateStore.saveNoteDocumentIds(appContext!!, updatedNoteDocumentIds)
        ReaderStateStore.saveBookNoteLinks(appContext!!, updatedBookNoteLinks)
    }
}
