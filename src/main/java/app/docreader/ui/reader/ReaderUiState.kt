package app.docreader.ui.reader

import app.docreader.data.BookNoteLink
import app.docreader.data.BookStatus
import app.docreader.data.ZipBookEntry
import app.docreader.data.library.LibraryBookEntry
import app.docreader.data.library.LibraryFileFilter
import app.docreader.data.library.LibraryFolderEntry
import app.docreader.data.library.LibraryRoot
import app.docreader.data.library.LibrarySearchEntry
import app.docreader.data.library.LibrarySortMode
import app.docreader.data.reader.DocumentType
import app.docreader.data.reader.ReaderPreferences
import app.docreader.data.reader.ReadingBookmark
import app.docreader.data.reader.ReadingProgress
import app.docreader.data.reader.RecentDocument

/**
 * Everything the screens show. Maps of documents are keyed by document uri string; the folder
 * fields describe the folder shown in the library.
 */
data class ReaderUiState(
    val screen: ReaderScreen = ReaderScreen.Home,
    val isOpeningDocument: Boolean = false,
    val errorMessage: String? = null,
    val zipEntries: List<ZipBookEntry> = emptyList(),
    val recents: List<RecentDocument> = emptyList(),
    val readerPreferences: ReaderPreferences = ReaderPreferences(),
    val progressByUri: Map<String, ReadingProgress> = emptyMap(),
    val bookStatusByUri: Map<String, BookStatus> = emptyMap(),
    val bookmarks: List<ReadingBookmark> = emptyList(),
    val bookNoteLinks: Map<String, BookNoteLink> = emptyMap(),
    val lastNoteSectionById: Map<String, String> = emptyMap(),
    val libraryRoots: List<LibraryRoot> = emptyList(),
    val rootPickerEntries: List<LibraryRoot> = emptyList(),
    val selectedRootUriString: String? = null,
    val currentRelativePath: String = "",
    val pathSegments: List<String> = emptyList(),
    val currentFolders: List<LibraryFolderEntry> = emptyList(),
    val currentBooks: List<LibraryBookEntry> = emptyList(),
    val librarySortMode: LibrarySortMode = LibrarySortMode.NAME,
    val libraryFileFilter: LibraryFileFilter = LibraryFileFilter.ALL,
    val homeTab: String = "",
    val pinnedLibraryItemIds: Set<String> = emptySet(),
    val libraryAddedAtById: Map<String, Long> = emptyMap(),
    val isLibraryLoading: Boolean = false,
    val libraryError: String? = null,
    val searchQuery: String = "",
    val searchResults: List<LibrarySearchEntry> = emptyList(),
    val folderDocumentTypes: Map<String, Set<DocumentType>> = emptyMap(),
    val isSearchIndexing: Boolean = false,
)
