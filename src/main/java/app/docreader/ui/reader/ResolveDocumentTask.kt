/*
 * Turns a Uri into a ReaderDocument by delegating to DocumentResolver.resolve. No state is kept
 * between calls.
 */
package app.docreader.ui.reader

import android.content.Context
import android.net.Uri
import app.docreader.data.DocumentResolver
import app.docreader.data.reader.ReaderDocument
import kotlinx.coroutines.CoroutineScope

internal class ResolveDocumentTask(
    private val appContext: Context?,
    private val uri: Uri
) : suspend (CoroutineScope) -> ReaderDocument {
    override suspend fun invoke(scope: CoroutineScope): ReaderDocument {
        // appContext must be non-null. Any exception from resolve reaches the caller unchanged.
        return DocumentResolver.resolve(appContext!!, uri)
    }
}
