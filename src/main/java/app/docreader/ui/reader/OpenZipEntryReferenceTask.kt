/*
 * Turns a document whose URI string names a ZIP entry into an extracted reader document. It parses
 * the reference, lists the ZIP's supported entries, takes the first entry whose name matches
 * exactly and extracts it.
 */
package app.docreader.ui.reader

import android.content.Context
import android.net.Uri
import app.docreader.R
import app.docreader.data.ZipBookContainer
import app.docreader.data.parseZipBookUriString
import app.docreader.data.reader.ReaderDocument
import kotlinx.coroutines.CoroutineScope

internal class OpenZipEntryReferenceTask(
    private val initialDocument: ReaderDocument,
    private val appContext: Context
) : suspend (CoroutineScope) -> ReaderDocument {

    override suspend fun invoke(scope: CoroutineScope): ReaderDocument {
        // An unparsable reference and an unlisted entry both throw IllegalStateException with the
        // same localized message.
        val reference = parseZipBookUriString(initialDocument.uriString)
            ?: error(appContext.getString(R.string.zip_could_not_open_selected))
        val archiveUri = Uri.parse(reference.archiveUriString)
        val selectedEntry = ZipBookContainer.listSupportedEntries(appContext, archiveUri)
            .firstOrNull { entry -> entry.entryName == reference.entryName }
            ?: error(appContext.getString(R.string.zip_could_not_open_selected))

        return ZipBookContainer.extractEntry(appContext, selectedEntry)
    }
}
