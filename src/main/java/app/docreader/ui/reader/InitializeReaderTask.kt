/*
 * Loads all persisted reader and library state at startup and publishes it into the view model's
 * UI state with one update, then tries to open the first saved library root. With no roots, the
 * search index is cleared and the state is published with empty root lists. With roots, the first
 * root's folder is loaded and prepared: on success the listing is cached and shown, and on failure
 * the roots are kept and libraryError is set. On every path, cache cleanup is then scheduled, or
 * the external URI, when given, is opened instead.
 */
package app.docreader.ui.reader

import android.content.Context
import android.net.Uri

import app.docreader.R
import app.docreader.data.library.LibraryRepository
import app.docreader.data.library.rootPickerEntries
import app.docreader.data.reader.ReaderStateStore
import app.docreader.data.reader.RecentDocumentStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update

internal class InitializeReaderTask(
    private val appContext: Context?,
    private val viewModel: ReaderViewModel,
    private val externalOpenUri: Uri?
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // These loads run one after another in this coroutine, and each needs a non-null context;
        // if appContext is null, !! throws before any state is published.
        val recents = RecentDocumentStore.load(appContext!!)
        val preferences = ReaderStateStore.loadPreferences(appContext!!)
        val persistedProgress = ReaderStateStore.loadProgress(appContext!!)
        val persistedBookStatuses = ReaderStateStore.loadBookStatuses(appContext!!)
        val bookmarks = ReaderStateStore.loadBookmarks(appContext!!)
        val libraryRoots = ReaderStateStore.loadLibraryRoots(appContext!!)
        val librarySortMode = ReaderStateStore.loadLibrarySortMode(appContext!!)
        val libraryFileFilter = ReaderStateStore.loadLibraryFileFilter(appContext!!)
        val homeTab = ReaderStateStore.loadHomeTabName(appContext!!)
        val pinnedLibraryItemIds = ReaderStateStore.loadPinnedLibraryItemIds(appContext!!)
        val libraryAddedAtById = ReaderStateStore.loadLibraryAddedAt(appContext!!)

        // The caches are set on the view model first so that the state copies below can read
        // bookNoteLinksCache and lastNoteSectionCache from it; noteDocumentIdsCache is not copied
        // into the UI state.
        viewModel.noteDocumentIdsCache = ReaderStateStore.loadNoteDocumentIds(appContext!!)
        viewModel.bookNoteLinksCache = ReaderStateStore.loadBookNoteLinks(appContext!!)
        viewModel.lastNoteSectionCache = ReaderStateStore.loadLastNoteSections(appContext!!)
        viewModel.libraryAddedAtCache = libraryAddedAtById

        // This is computed up front but used only when roots exist; the empty path publishes
        // emptyList() instead.
        val rootPickerEntries = libraryRoots.rootPickerEntries()

        // With no roots there is nothing to browse or index, so no folder is loaded and the folder
        // listing fields keep their previous values.
        if (libraryRoots.isEmpty()) {
            viewModel.clearSearchIndex()
            viewModel._uiState.update {
                it.copy(
                    recents = recents,
                    readerPreferences = preferences,
                    progressByUri = persistedProgress,
                    bookStatusByUri = persistedBookStatuses,
                    bookmarks = bookmarks,
                    bookNoteLinks = viewModel.bookNoteLinksCache,
                    lastNoteSectionById = viewModel.lastNoteSectionCache,
                    libraryRoots = emptyList(),
                    rootPickerEntries = emptyList(),
                    librarySortMode = librarySortMode,
                    libraryFileFilter = libraryFileFilter,
                    homeTab = homeTab,
                    pinnedLibraryItemIds = pinnedLibraryItemIds,
                    libraryAddedAtById = libraryAddedAtById
                )
            }
            // Exactly one of the next two steps runs: cleanup when externalOpenUri is null,
            // otherwise opening the external document.
            if (externalOpenUri == null) {
                viewModel.scheduleCacheCleanup(appContext!!)
            }
            externalOpenUri?.let { viewModel.openExternalDocument(appContext!!, it) }
            // The early return keeps the root-loading code below from running with an empty list.
            return
        }

        // Only the first saved root is loaded; with roots [A, B], A's folder is listed, while B
        // appears only in the picker entries and the search index.
        val selectedRoot = libraryRoots.first()
        // runCatching covers both loadFolder and prepareFolderState, so a throw from either one
        // takes the onFailure branch, and neither folder state nor cache is written.
        runCatching {
            viewModel.prepareFolderState(
                appContext!!,
                LibraryRepository.loadFolder(appContext!!, selectedRoot, ""),
                librarySortMode,
                pinnedLibraryItemIds,
                libraryAddedAtById,
                persistedProgress,
                recents,
                persistedBookStatuses
            )
        }.onSuccess { folderState ->
            viewModel.cacheFolderState(selectedRoot, folderState)
            // Unlike the other two paths, libraryAddedAtById is read here from
            // viewModel.libraryAddedAtCache when the update runs, not from the locally loaded map.
            viewModel._uiState.update {
                it.copy(
                    recents = recents,
                    readerPreferences = preferences,
                    progressByUri = persistedProgress,
                    bookStatusByUri = persistedBookStatuses,
                    bookmarks = bookmarks,

                    bookNoteLinks = viewModel.bookNoteLinksCache,
                    lastNoteSectionById = viewModel.lastNoteSectionCache,
                    libraryRoots = libraryRoots,
                    rootPickerEntries = rootPickerEntries,
                    selectedRootUriString = selectedRoot.treeUriString,
                    currentRelativePath = folderState.currentRelativePath,
                    pathSegments = folderState.pathSegments,
                    currentFolders = folderState.folders,
                    currentBooks = folderState.books,
                    librarySortMode = librarySortMode,
                    libraryFileFilter = libraryFileFilter,
                    homeTab = homeTab,
                    pinnedLibraryItemIds = pinnedLibraryItemIds,
                    libraryAddedAtById = viewModel.libraryAddedAtCache
                )
            }
            // The index is rebuilt over every root, not just the selected one, with delayMillis
            // set to 250.
            viewModel.rebuildSearchIndex(appContext!!, libraryRoots, delayMillis = 250L)
            if (externalOpenUri == null) {
                viewModel.scheduleCacheCleanup(appContext!!)
            }
            externalOpenUri?.let { viewModel.openExternalDocument(appContext!!, it) }
        }.onFailure {
            // The saved root could not be opened: keep the roots and report the lost folder access.
            viewModel._uiState.update {
                // No folder listing fields are set here, so currentFolders, currentBooks,
                // pathSegments and currentRelativePath keep their prior values while the root
                // stays selected.
                it.copy(
                    recents = recents,
                    readerPreferences = preferences,
                    progressByUri = persistedProgress,
                    bookStatusByUri = persistedBookStatuses,
                    bookmarks = bookmarks,

                    bookNoteLinks = viewModel.bookNoteLinksCache,
                    lastNoteSectionById = viewModel.lastNoteSectionCache,
                    libraryRoots = libraryRoots,
                    rootPickerEntries = rootPickerEntries,
                    selectedRootUriString = selectedRoot.treeUriString,
                    librarySortMode = librarySortMode,
                    libraryFileFilter = libraryFileFilter,
                    homeTab = homeTab,
                    pinnedLibraryItemIds = pinnedLibraryItemIds,
                    libraryAddedAtById = libraryAddedAtById,
                    libraryError = appContext!!.getString(R.string.folder_access_lost_body)
                )
            }
            // The search index is still rebuilt over all roots even though the first root could
            // not be read.
            viewModel.rebuildSearchIndex(appContext!!, libraryRoots, delayMillis = 250L)
            if (externalOpenUri == null) {
                viewModel.scheduleCacheCleanup(appContext!!)
            }
            externalOpenUri?.let { viewModel.openExternalDocument(appContext!!, it) }
            // cleanupOrphanedEntries is called only on this failure path, after the cleanup or
            // external-open call.
            viewModel.cleanupOrphanedEntries(appContext!!)
        }
    }
}
