/*
 * Lists the supported book entries of the archive at the initial document's URI through
 * ArchiveBookContainer. A null appContext throws before the listing starts.
 */
package app.docreader.ui.reader

import android.content.Context
import app.docreader.data.ArchiveBookContainer
import app.docreader.data.ZipBookEntry
import app.docreader.data.reader.ReaderDocument
import kotlinx.coroutines.CoroutineScope

internal class ListArchiveEntriesTask(
    private val appContext: Context?,
    private val initialDocument: ReaderDocument
) : suspend (CoroutineScope) -> List<ZipBookEntry> {
    override suspend fun invoke(scope: CoroutineScope): List<ZipBookEntry> {
        return ArchiveBookContainer.listSupportedEntries(appContext!!, initialDocument.uri)
    }
}
