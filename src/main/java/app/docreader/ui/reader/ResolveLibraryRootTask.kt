/*
 * Resolves a tree Uri into a LibraryRoot through LibraryRepository.resolveRoot.
 */
package app.docreader.ui.reader

import android.content.Context
import android.net.Uri
import app.docreader.data.library.LibraryRepository
import app.docreader.data.library.LibraryRoot
import kotlinx.coroutines.CoroutineScope

internal class ResolveLibraryRootTask(
    private val appContext: Context?,
    private val treeUri: Uri,
) : suspend (CoroutineScope) -> LibraryRoot? {
    override suspend fun invoke(scope: CoroutineScope): LibraryRoot? {
        // A null result is passed straight back for the caller to handle. appContext must be
        // non-null, as !! throws otherwise.
        return LibraryRepository.resolveRoot(appContext!!, treeUri)
    }
}
