/*
 * Loads nextRelativePath under nextRoot and passes the loaded folder to the view model's folder
 * preparation. The caller supplies the pin set and the added-at dates.
 */
package app.docreader.ui.reader

import android.content.Context
import app.docreader.data.library.LibraryFolderState
import app.docreader.data.library.LibraryRepository
import app.docreader.data.library.LibraryRoot
import kotlinx.coroutines.CoroutineScope

internal class LoadFolderAfterRootRemovalTask(
    private val model: ReaderViewModel,
    private val appContext: Context?,
    private val nextRoot: LibraryRoot,
    private val nextRelativePath: String,
    private val previousState: ReaderUiState,
    private val updatedPinnedIds: Set<String>,
    private val updatedAddedAt: Map<String, Long>
) : suspend (CoroutineScope) -> LibraryFolderState {
    override suspend fun invoke(scope: CoroutineScope): LibraryFolderState {
        val context = appContext!!
        val loadedFolder = LibraryRepository.loadFolder(
            appContext!!,
            nextRoot,
            nextRelativePath
        )
        // Only the sort mode comes from previousState. The pins and added-at dates are the updated
        // values given to the constructor, not the ones held in that state.
        return model.prepareFolderState(
            context,
            loadedFolder,
            previousState.librarySortMode,
            updatedPinnedIds,
            updatedAddedAt
        )
    }
}
