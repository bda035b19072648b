/*
 * Loads a library folder on a coroutine and turns it into a LibraryFolderState. It uses the view
 * model's current sorting, pins and added-at times, so the result matches the settings in effect
 * when it runs.
 */
package app.docreader.ui.reader

import android.content.Context

import app.docreader.data.library.LibraryFolderState
import app.docreader.data.library.LibraryRepository
import app.docreader.data.library.LibraryRoot

import kotlinx.coroutines.CoroutineScope

internal class PrepareLibraryFolderTask(
    private val viewModel: ReaderViewModel,
    private val appContext: Context?,
    private val root: LibraryRoot,
    private val relativePath: String
) : suspend (CoroutineScope) -> LibraryFolderState {
    override suspend fun invoke(scope: CoroutineScope): LibraryFolderState {
        // appContext must be set, or the non-null assertion throws before anything loads.
        val loadedFolder = LibraryRepository.loadFolder(appContext!!, root, relativePath)
        // The three settings are read from the UI state when this runs, not when the task is
        // built.
        return viewModel.prepareFolderState(
            context = appContext!!,
            loadedFolder = loadedFolder,
            librarySortMode = viewModel._uiState.value.librarySortMode,
            pinnedLibraryItemIds = viewModel._uiState.value.pinnedLibraryItemIds,
            libraryAddedAtById = viewModel._uiState.value.libraryAddedAtById
        )
    }
}
