/*
 * Opens a library folder for display. It first marks the UI state, then prepares the folder on the
 * IO dispatcher and caches the result under the root. It then refreshes the visible folder, or
 * records an error if preparation fails. When a cached folder state is passed in, the first update
 * leaves the state untouched.
 */
package app.docreader.ui.reader

import android.content.Context
import app.docreader.data.library.LibraryFolderState
import app.docreader.data.library.LibraryRoot
import app.docreader.data.library.rootPickerEntries
import app.docreader.data.library.sameLibraryBooks
import app.docreader.data.library.sameLibraryFolders
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

internal class LoadLibraryFolderTask(
    private val showLoadingScreen: Boolean,
    private val cachedFolderState: LibraryFolderState?,
    private val viewModel: ReaderViewModel,
    private val appContext: Context,
    private val root: LibraryRoot,
    private val relativePath: String
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // With no cached state, showLoadingScreen = true sets loading and clears the error, while
        // false only clears the error.
        viewModel._uiState.update {
            when {
                showLoadingScreen && cachedFolderState == null -> it.copy(isLibraryLoading = true, libraryError = null)
                cachedFolderState == null -> it.copy(libraryError = null)
                else -> it
            }
        }
        runCatching {
            withContext(
                Dispatchers.IO,
                PrepareLibraryFolderTask(viewModel, appContext, root, relativePath)
            )
        }.onSuccess { folderState ->
            viewModel.cacheFolderState(root, folderState)
            // The visible folder is replaced when a loading screen was shown or when the root,
            // path, folder list or book list differs. Otherwise only the loading flag is cleared
            // and the current lists stay as they are.
            viewModel._uiState.update { state ->
                val shouldUpdateVisibleFolder =
                    (cachedFolderState == null && showLoadingScreen) ||
                        state.selectedRootUriString != root.treeUriString ||
                        state.currentRelativePath != folderState.currentRelativePath ||
                        !sameLibraryFolders(state.currentFolders, folderState.folders) ||
                        !sameLibraryBooks(state.currentBooks, folderState.books)
                if (!shouldUpdateVisibleFolder) {
                    state.copy(isLibraryLoading = false)
                } else {
                    state.copy(
                        isLibraryLoading = false,
                        rootPickerEntries = rootPickerEntries(state.libraryRoots),
                        selectedRootUriString = root.treeUriString,
                        currentRelativePath = folderState.currentRelativePath,
                        pathSegments = folderState.pathSegments,
                        currentFolders = folderState.folders,
                        currentBooks = folderState.books,
                        libraryAddedAtById = viewModel.libraryAddedAtCache,
                        libraryError = null
                    )
                }
            }
        }.onFailure { error ->
            if (error is CancellationException) {
                // Cancellation leaves the state as it is, including any loading flag set above. On
                // the JVM, kotlinx coroutines' CancellationException is this same Java class.
                return@onFailure
            }
            viewModel._uiState.update { it.copy(isLibraryLoading = false, libraryError = error.displayError("Unable to open that folder.")) }
        }
    }
}
