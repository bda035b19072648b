/*
 * Deletes the open reader document through LibraryRepository.deleteBook, using its URI string, and
 * returns its result. The context must be set when invoked, or the !! throws.
 */
package app.docreader.ui.reader

import android.content.Context

import app.docreader.data.library.LibraryRepository
import app.docreader.data.reader.ReaderDocument

import kotlinx.coroutines.CoroutineScope

internal class DeleteTextDocumentTask(
    private val appContext: Context?,
    private val document: ReaderDocument
) : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: CoroutineScope): Boolean =
        LibraryRepository.deleteBook(appContext!!, document.uriString)
}
