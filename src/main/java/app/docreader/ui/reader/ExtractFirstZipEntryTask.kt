/*
 * Wraps opening the first entry of a zip book through ZipBookContainer as a suspend function value
 * that returns the extracted ReaderDocument.
 */
package app.docreader.ui.reader

import android.content.Context
import app.docreader.data.ZipBookContainer
import app.docreader.data.ZipBookEntry
import app.docreader.data.reader.ReaderDocument
import kotlinx.coroutines.CoroutineScope

internal class ExtractFirstZipEntryTask(
    private val appContext: Context?,
    private val zipEntries: List<ZipBookEntry>
) : suspend (CoroutineScope) -> ReaderDocument {
    override suspend fun invoke(scope: CoroutineScope): ReaderDocument {
        // Only the first entry is used; an empty list makes first() throw, and a null context
        // makes !! throw.
        return ZipBookContainer.extractEntry(appContext!!, zipEntries.first())
    }
}
