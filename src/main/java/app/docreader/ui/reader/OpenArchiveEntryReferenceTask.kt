/*
 * Turns a document whose URI string names an archive entry into an extracted reader document. It
 * parses the reference, lists the archive's supported entries, takes the first entry whose name
 * matches exactly and extracts it.
 */
package app.docreader.ui.reader

import android.content.Context
import android.net.Uri
import app.docreader.R
import app.docreader.data.ArchiveBookContainer
import app.docreader.data.parseArchiveBookUriString
import app.docreader.data.reader.ReaderDocument
import kotlinx.coroutines.CoroutineScope

internal class OpenArchiveEntryReferenceTask(
    private val initialDocument: ReaderDocument,
    private val appContext: Context
) : suspend (CoroutineScope) -> ReaderDocument {

    override suspend fun invoke(scope: CoroutineScope): ReaderDocument {
        // An unparsable reference and an unlisted entry both throw IllegalStateException with the
        // same localized message.
        val reference = parseArchiveBookUriString(initialDocument.uriString)
            ?: error(appContext.getString(R.string.zip_could_not_open_selected))
        val archiveUri = Uri.parse(reference.archiveUriString)
        val selectedEntry = ArchiveBookContainer.listSupportedEntries(appContext, archiveUri)
            .firstOrNull { entry -> entry.entryName == reference.entryName }
            ?: error(appContext.getString(R.string.zip_could_not_open_selected))

        return ArchiveBookContainer.extractEntry(appContext, selectedEntry)
    }
}
