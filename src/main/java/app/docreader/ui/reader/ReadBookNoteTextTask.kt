/*
 * Reads a note document's text on a coroutine through the library repository, from the note's URI.
 */
package app.docreader.ui.reader

import android.content.Context
import app.docreader.data.library.LibraryRepository
import app.docreader.data.reader.ReaderDocument
import kotlinx.coroutines.CoroutineScope

internal class ReadBookNoteTextTask(
    private val appContext: Context?,
    private val noteDocument: ReaderDocument
) : suspend (CoroutineScope) -> String {
    override suspend fun invoke(scope: CoroutineScope): String {
        // Throws on a null appContext.
        return LibraryRepository.readText(appContext!!, noteDocument.uri)
    }
}
