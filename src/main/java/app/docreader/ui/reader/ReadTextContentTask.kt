/*
 * Reads the content of a text-like document on a coroutine through the library repository. It
 * needs a non-null context.
 */
package app.docreader.ui.reader

import android.content.Context
import app.docreader.data.library.LibraryRepository
import app.docreader.data.reader.ReaderDocument
import app.docreader.data.reader.TextDocumentContent
import kotlinx.coroutines.CoroutineScope

internal class ReadTextContentTask(
    private val appContext: Context?,
    private val document: ReaderDocument
) : suspend (CoroutineScope) -> TextDocumentContent {
    override suspend fun invoke(scope: CoroutineScope): TextDocumentContent =
        LibraryRepository.readTextLikeDocumentContent(appContext!!, document)
}
