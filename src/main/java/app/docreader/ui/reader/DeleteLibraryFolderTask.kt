/*
 * Deletes a library folder, named by its relative path under the given root, through
 * LibraryRepository.deleteFolder and returns the repository's Boolean result. The context must be
 * non-null at invocation, or the !! throws.
 */
package app.docreader.ui.reader

import android.content.Context
import app.docreader.data.library.LibraryFolderEntry
import app.docreader.data.library.LibraryRepository
import app.docreader.data.library.LibraryRoot
import kotlinx.coroutines.CoroutineScope

internal class DeleteLibraryFolderTask(
    private val appContext: Context?,
    private val root: LibraryRoot,
    private val folder: LibraryFolderEntry,
) : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: CoroutineScope): Boolean {
        return LibraryRepository.deleteFolder(
            appContext!!,
            root,
            folder.relativePath,
        )
    }
}
