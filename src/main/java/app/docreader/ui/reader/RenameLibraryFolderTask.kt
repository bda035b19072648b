/*
 * Renames a folder under a library root through LibraryRepository.renameFolder and returns its
 * Boolean result unchanged.
 */
package app.docreader.ui.reader

import android.content.Context
import app.docreader.data.library.LibraryFolderEntry
import app.docreader.data.library.LibraryRepository
import app.docreader.data.library.LibraryRoot
import kotlinx.coroutines.CoroutineScope

internal class RenameLibraryFolderTask(
    private val appContext: Context?,
    private val root: LibraryRoot,
    private val folder: LibraryFolderEntry,
    private val newName: String
) : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: CoroutineScope): Boolean {
        // The repository receives only the folder's relativePath, not the entry itself. appContext
        // must be non-null, as !! throws otherwise.
        return LibraryRepository.renameFolder(
            appContext!!,
            root,
            folder.relativePath,
            newName
        )
    }
}
