/*
 * Loads the top folder of resolvedRoot and prepares it with the sort mode, pins and added-at dates
 * read from the view model's current UI state.
 */
package app.docreader.ui.reader

import android.content.Context
import app.docreader.data.library.LibraryFolderState
import app.docreader.data.library.LibraryRepository
import app.docreader.data.library.LibraryRoot
import kotlinx.coroutines.CoroutineScope

internal class LoadNewRootFolderTask(
    private val viewModel: ReaderViewModel,
    private val appContext: Context?,
    private val resolvedRoot: LibraryRoot,
) : suspend (CoroutineScope) -> LibraryFolderState {
    /**
     * The empty relative path selects the root itself. appContext must be non-null, because the
     * first `!!` throws before loading otherwise.
     */
    override suspend fun invoke(scope: CoroutineScope): LibraryFolderState {
        // Loads the root folder and applies the current sort, pins and added-at dates
        return viewModel.prepareFolderState(
            appContext!!,
            LibraryRepository.loadFolder(appContext, resolvedRoot, ""),
            viewModel._uiState.value.librarySortMode,
            viewModel._uiState.value.pinnedLibraryItemIds,
            viewModel._uiState.value.libraryAddedAtById,
        )
    }
}
