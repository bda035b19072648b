/*
 * Saves three values in order: recents, library added-at times and note document ids. A throw in
 * one write skips the rest.
 */
package app.docreader.ui.reader

import android.content.Context
import app.docreader.data.reader.ReaderStateStore
import app.docreader.data.reader.RecentDocument
import app.docreader.data.reader.RecentDocumentStore
import kotlinx.coroutines.CoroutineScope

internal class SaveCreatedNoteStateTask(
    private val appContext: Context?,
    private val updatedRecents: List<RecentDocument>,
    private val updatedAddedAt: Map<String, Long>,
    private val updatedNoteDocumentIds: Set<String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Only this call needs !!. Because appContext is a private val, Kotlin smart-casts it to
        // non-null for the next two calls.
        RecentDocumentStore.save(appContext!!, updatedRecents)
        ReaderStateStore.saveLibraryAddedAt(appContext, updatedAddedAt)
        ReaderStateStore.saveNoteDocumentIds(appContext, updatedNoteDocumentIds)
    }
}
