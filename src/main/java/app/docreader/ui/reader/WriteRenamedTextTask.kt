/*
 * Writes currentText to renamedDocument's URI through LibraryRepository.saveText and returns that
 * call's Boolean as the task result. A null appContext throws before any write.
 */
package app.docreader.ui.reader

import android.content.Context
import app.docreader.data.library.LibraryRepository
import app.docreader.data.reader.ReaderDocument
import kotlinx.coroutines.CoroutineScope

internal class WriteRenamedTextTask(
    private val appContext: Context?,
    private val renamedDocument: ReaderDocument,
    private val currentText: String
) : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: CoroutineScope): Boolean {
        return LibraryRepository.saveText(
            appContext!!,
            renamedDocument.uri,
            currentText
        )
    }
}
