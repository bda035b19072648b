/*
 * Builds the home screen: tabs for the chosen library folders, the reading list and bookmarks,
 * plus search, multi-select and the dialogs behind them. HomeScreen reads data from ReaderUiState
 * and sends changes to ReaderViewModel. Its own remembered state is UI only: which item a menu or
 * rename targets, the pending confirmation, the selection map and whether search is open. Selected
 * items are stored as keys with a kind prefix, such as folder:, book:, recent: or bookmark:, which
 * the bulk actions strip to get the ids back. Dialogs are drawn after the Scaffold, and
 * confirmations share one ConfirmPrompt slot.
 */
package app.docreader.ui.home

import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.annotation.StringRes
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Sort
import androidx.compose.material.icons.automirrored.outlined.HelpOutline
import androidx.compose.material.icons.automirrored.outlined.NoteAdd
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.FileOpen
import androidx.compose.material.icons.outlined.FilterList
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import app.docreader.R
import app.docreader.data.BookStatus
import app.docreader.data.library.LibraryBookEntry
import app.docreader.data.library.LibraryFileFilter
import app.docreader.data.library.LibraryFolderEntry
import app.docreader.data.library.LibrarySearchEntry
import app.docreader.data.library.LibrarySortMode
import app.docreader.data.reader.DocumentType
import app.docreader.data.reader.ReadingBookmark
import app.docreader.data.reader.ReadingProgress
import app.docreader.data.reader.RecentDocument
import app.docreader.ui.reader.BookRow
import app.docreader.ui.reader.LibraryScrollPosition
import app.docreader.ui.reader.LoadingState
import app.docreader.ui.reader.ReaderUiState
import app.docreader.ui.reader.ReaderViewModel
import app.docreader.ui.reader.archiveFormatLabel
import java.text.DateFormat
import java.util.Date

/** The home screen's tabs; [tabName] is the name the view model saves. */
enum class HomeTab(val tabName: String, @StringRes val label: Int) {
    /**
     * tabName is the value persisted through the view model and matched back when the screen is
     * built. Changing a tabName means a previously saved value for that tab no longer matches.
     */
    LIBRARY("Library", R.string.library),
    READING("Reading", R.string.reading),
    BOOKMARKS("Bookmarks", R.string.bookmarks),
}

/** What the library action menu acts on. */
sealed interface LibraryActionTarget {
    /**
     * id is the key the action menu uses for pinning: a book's URI string or a folder's id. name
     * is used for titles, rename seeds and copied text.
     */
    val id: String
    val name: String

    data class Book(val book: LibraryBookEntry) : LibraryActionTarget {
        override val id: String get() = book.uriString
        override val name: String get() = book.title
    }

    data class Folder(val folder: LibraryFolderEntry) : LibraryActionTarget {
        override val id: String get() = folder.id
        override val name: String get() = folder.name
    }
}

/** A question asked before an action that can't be undone. */
private class ConfirmPrompt(val question: String, @StringRes val confirmLabel: Int, val onConfirm: () -> Unit)

/**
 * Setting the target makes HomeScreen draw the library action menu for it on the next composition;
 * clearing it closes the menu.
 */
internal fun setLibraryActionTarget(actionTarget: MutableState<LibraryActionTarget?>, target: LibraryActionTarget) {
    actionTarget.value = target
}

/**
 * A non-null value shows the Reading tab's action menu for that document.
 */
internal fun setRecentActionTarget(actionTarget: MutableState<RecentDocument?>, recent: RecentDocument) {
    actionTarget.value = recent
}

/**
 * A non-null value shows the bookmark action menu for that bookmark.
 */
internal fun setBookmarkActionTarget(actionTarget: MutableState<ReadingBookmark?>, bookmark: ReadingBookmark) {
    actionTarget.value = bookmark
}

/**
 * Reading the value inside composition or a snapshot observer subscribes the reader to changes in
 * whether anything is selected.
 */
internal fun readSelectionMode(isSelectionMode: State<Boolean>): Boolean = isSelectionMode.value

internal fun readSearchFocused(searchFocused: State<Boolean>): Boolean = searchFocused.value

/**
 * Drops search focus and hides the keyboard. The flag is also reset here, so it ends up false even
 * when no field held focus to report the change.
 */
internal fun clearSearchFocus(
    keyboardController: SoftwareKeyboardController?,
    focusManager: FocusManager,
    searchFocused: MutableState<Boolean>,
) {
    // The controller can be null; then only focus is cleared and the flag reset.
    keyboardController?.hide()
    focusManager.clearFocus()
    searchFocused.value = false
}

/** Where a book was left, as its row shows it; null for a book never opened. */
@Composable
internal fun bookRowProgressLabel(type: DocumentType, progress: ReadingProgress?, status: BookStatus?): String? = when {
    // FINISHED wins over any saved progress. A book with no progress shows Not started only when
    // its status says so; with no status at all it shows no label.
    status == BookStatus.FINISHED -> stringResource(R.string.finished)
    progress == null -> if (status == BookStatus.NOT_STARTED) stringResource(R.string.not_started) else null
    // Indices are zero-based but shown one-based: pdfPageIndex 4 with pdfPageCount 120 reads as
    // page 5 of 120. A count of 0 drops the total and shows just page 5.
    type == DocumentType.PDF -> if (progress.pdfPageCount > 0) {
        stringResource(R.string.resume_page_of, progress.pdfPageIndex + 1, progress.pdfPageCount)
    } else {
        stringResource(R.string.resume_page, progress.pdfPageIndex + 1)
    }
    // FB2 progress is read from the same epubChapter fields as EPUB: chapter index 2 of 10 reads
    // as chapter 3 of 10.
    type == DocumentType.EPUB || type == DocumentType.FB2 -> if (progress.epubChapterCount > 0) {
        stringResource(R.string.resume_chapter_of, progress.epubChapterIndex + 1, progress.epubChapterCount)
    } else {
        stringResource(R.string.resume_chapter, progress.epubChapterIndex + 1)
    }
    // The fraction is scaled and truncated, not rounded: 0.999 shows 99 percent, and only 1.0
    // reaches 100.
    type == DocumentType.TXT -> stringResource(R.string.resume_percent, (progress.txtScrollFraction * 100).toInt())
    else -> null
}

/**
 * The library of the chosen folders, the Reading tab and the bookmarks, with search, the action
 * menus and their prompts. Back leaves selection, search and subfolders first, then asks to quit.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    state: ReaderUiState,
    viewModel: ReaderViewModel,
    libraryScrollPositions: MutableMap<String, LibraryScrollPosition>,
    onChooseFolder: () -> Unit,
    onOpenFile: () -> Unit,
    onDismissError: () -> Unit,
    onDismissZipEntries: () -> Unit,
    onQuit: () -> Unit,
) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // An unknown or empty saved tab name falls back to LIBRARY.
    val tab = HomeTab.entries.firstOrNull { it.tabName == state.homeTab } ?: HomeTab.LIBRARY
    // Used as a set of prefixed keys. The shown code checks only whether a key is present, both
    // for row selection and for the bulk actions.
    val selectedItemIds = remember { mutableStateMapOf<String, Boolean>() }
    // derivedStateOf makes readers recompose only when the map changes between empty and
    // non-empty, not on every toggle.
    val isSelectionMode = remember { derivedStateOf { selectedItemIds.isNotEmpty() } }
    val actionTarget = remember { mutableStateOf<LibraryActionTarget?>(null) }
    val recentActionTarget = remember { mutableStateOf<RecentDocument?>(null) }
    val bookmarkActionTarget = remember { mutableStateOf<ReadingBookmark?>(null) }
    // One slot serves every confirmation, so setting a new prompt replaces any pending one.
    val confirmPrompt = remember { mutableStateOf<ConfirmPrompt?>(null) }
    val renameTarget = remember { mutableStateOf<LibraryActionTarget?>(null) }
    // Kept apart from renameTarget so the rename dialog can be seeded with the current name and
    // then edited freely.
    val renameText = remember { mutableStateOf("") }
    val showGuide = remember { mutableStateOf(false) }
    val showManageFolders = remember { mutableStateOf(false) }
    // Seeded once from the saved query: a screen rebuilt with a non-empty query opens with search
    // showing. Later query changes do not reopen search.
    val searchOpen = remember { mutableStateOf(state.searchQuery.isNotEmpty()) }
    val searchFocused = remember { mutableStateOf(false) }
    // Null when no root matches the saved URI. In that case folder navigation below does nothing,
    // and a new note only shows a toast.
    val selectedRoot = state.libraryRoots.firstOrNull { it.treeUriString == state.selectedRootUriString }

    // Remembered per view model, so the rows receive the same lambda instances across
    // recompositions.
    val onOpenBook = remember(viewModel) { { book: LibraryBookEntry -> viewModel.openDocument(Uri.parse(book.uriString)) } }
    val onOpenRecent = remember(viewModel) { { recent: RecentDocument -> viewModel.openDocument(Uri.parse(recent.uriString)) } }
    val onOpenBookmark = remember(viewModel) { { bookmark: ReadingBookmark -> viewModel.openBookmark(bookmark) } }
    // Also keyed on selectedRoot, so the lambda always captures the current root; with no root,
    // opening a folder does nothing.
    val onOpenFolder = remember(viewModel, selectedRoot) { { path: String -> if (selectedRoot != null) viewModel.loadLibraryFolder(selectedRoot, path) } }
    // Not remembered, so each composition builds a new lambda. Closing also clears the saved
    // query, so the seeding of searchOpen does not bring search back.
    val closeSearch = {
        searchOpen.value = false
        viewModel.updateSearchQuery("")
    }

    // Selection is cleared whenever the tab, the root or the folder changes, so a selection never
    // carries over into a different list.
    LaunchedEffect(tab, state.selectedRootUriString, state.currentRelativePath) { selectedItemIds.clear() }
    // Order matters: each back press undoes one layer, first the selection, then search, then one
    // folder level. Only at the top level does it ask to quit.
    BackHandler {
        when {
            isSelectionMode.value -> selectedItemIds.clear()
            searchOpen.value -> closeSearch()
            // substringBeforeLast with an empty default goes up one level: a/b/c becomes a/b, and
            // a top-level a becomes the root path "".
            tab == HomeTab.LIBRARY && selectedRoot != null && state.currentRelativePath.isNotEmpty() ->
                viewModel.loadLibraryFolder(selectedRoot, state.currentRelativePath.substringBeforeLast('/', ""))
            else -> confirmPrompt.value = ConfirmPrompt(context.getString(R.string.quit_question), R.string.prompt_yes, onQuit)
        }
    }

    // Returns the selected ids of one kind with the prefix removed; for example, the key folder:x
    // gives x for the folder: prefix.
    val selectedIds = { prefix: String -> selectedItemIds.keys.filter { it.startsWith(prefix) }.map { it.removePrefix(prefix) } }
    // Built outside the Scaffold, so the same text serves as the bar title and as the object in
    // the delete and remove questions.
    val selectionLabel = stringResource(R.string.selected, selectedItemIds.size)
    Scaffold(
        topBar = {
            when {
                isSelectionMode.value -> TopAppBar(
                    title = { Text(selectionLabel) },
                    navigationIcon = {
                        IconButton(onClick = { selectedItemIds.clear() }) {
                            Icon(Icons.Filled.Close, contentDescription = stringResource(R.string.clear))
                        }
                    },
                    actions = {
                        if (tab == HomeTab.LIBRARY) {
                            // Folder ids and book URIs both go to togglePinnedItem, the same call
                            // the single-item menu makes with target.id. The selection is cleared
                            // after the call.
                            TextButton(onClick = {
                                (selectedIds("folder:") + selectedIds("book:")).forEach(viewModel::togglePinnedItem)
                                selectedItemIds.clear()
                            }) { Text(stringResource(R.string.pin)) }
                            // The delete waits for confirmation, and the selected ids are read
                            // when the user confirms, not when the question is asked.
                            TextButton(onClick = {
                                confirmPrompt.value = ConfirmPrompt(context.getString(R.string.delete_permanently_question, selectionLabel), R.string.delete) {
                                    val folderIds = selectedIds("folder:")
                                    val bookIds = selectedIds("book:")
                                    // Only entries still in currentFolders and currentBooks are
                                    // deleted, so a selected key with no matching entry is
                                    // skipped.
                                    state.currentFolders.filter { it.id in folderIds }.forEach(viewModel::deleteLibraryFolder)
                                    state.currentBooks.filter { it.uriString in bookIds }.forEach(viewModel::deleteLibraryBook)
                                    selectedItemIds.clear()
                                }
                            }) { Text(stringResource(R.string.delete)) }
                        } else {
                            // Reading and Bookmarks share this one Remove action: each prefix goes
                            // to its own view-model call, and the prefix that is absent simply
                            // yields no ids.
                            TextButton(onClick = {
                                confirmPrompt.value = ConfirmPrompt(context.getString(R.string.remove_question, selectionLabel), R.string.remove) {
                                    selectedIds("recent:").forEach(viewModel::removeRecent)
                                    selectedIds("bookmark:").forEach(viewModel::removeBookmark)
                                    selectedItemIds.clear()
                                }
                            }) { Text(stringResource(R.string.remove)) }
                        }
                    },
                )
                // The search bar replaces the app bar while search is open, unless items are
                // selected; the selection bar wins.
                searchOpen.value -> SearchBar(state.searchQuery, searchFocused, viewModel::updateSearchQuery, closeSearch)
                else -> TopAppBar(
                    title = { Text(stringResource(R.string.app_name)) },
                    actions = {
                        IconButton(onClick = { searchOpen.value = true }) {
                            Icon(Icons.Filled.Search, contentDescription = stringResource(R.string.search))
                        }
                        IconButton(onClick = onOpenFile) {
                            Icon(Icons.Outlined.FileOpen, contentDescription = stringResource(R.string.open_file))
                        }
                        IconButton(onClick = { showGuide.value = true }) {
                            Icon(Icons.AutoMirrored.Outlined.HelpOutline, contentDescription = stringResource(R.string.guide_icon))
                        }
                    },
                )
            }
        },
    ) { padding ->
        Column(modifier = Modifier.padding(padding).fillMaxSize()) {
            // Tabs are hidden during search, because the results cover the library folders rather
            // than one tab.
            if (!searchOpen.value) {
                // The ordinal lines up with the tab position because the tabs are drawn from
                // HomeTab.entries in declaration order.
                TabRow(selectedTabIndex = tab.ordinal) {
                    HomeTab.entries.forEach {
                        Tab(selected = it == tab, onClick = { viewModel.updateHomeTab(it.tabName) }, text = { Text(stringResource(it.label)) })
                    }
                }
            }
            when {
                // While a document is opening, the loading state replaces search results and every
                // tab's content.
                state.isOpeningDocument -> LoadingState(stringResource(R.string.loading))
                // Opening a folder result loads that folder, switches to the Library tab and
                // closes search, so the user lands in the folder itself.
                searchOpen.value -> SearchResults(
                    state = state,
                    searchFocused = searchFocused,
                    onOpenFolder = { entry ->
                        viewModel.loadLibraryFolder(entry.root, entry.folder!!.relativePath)
                        viewModel.updateHomeTab(HomeTab.LIBRARY.tabName)
                        closeSearch()
                    },
                    onOpenBook = onOpenBook,
                )
                // A new note needs a selected root; without one, a toast asks the user to choose a
                // folder first.
                tab == HomeTab.LIBRARY -> LibraryTab(
                    state = state,
                    viewModel = viewModel,
                    libraryScrollPositions = libraryScrollPositions,
                    selectedItemIds = selectedItemIds,
                    isSelectionMode = isSelectionMode,
                    actionTarget = actionTarget,
                    onOpenBook = onOpenBook,
                    onOpenFolder = onOpenFolder,
                    onChooseFolder = onChooseFolder,
                    onManageFolders = { showManageFolders.value = true },
                    onNewNote = {
                        if (selectedRoot == null) Toast.makeText(context, R.string.choose_folder_note, Toast.LENGTH_SHORT).show() else viewModel.createTextNote()
                    },
                )
                tab == HomeTab.READING -> LazyColumn(modifier = Modifier.fillMaxSize()) {
                    // The empty message is an extra leading item, so the LazyColumn stays in place
                    // and the later items call adds nothing.
                    if (state.recents.isEmpty()) item { EmptyState(R.string.no_reading_title, stringResource(R.string.no_reading_body)) }
                    items(state.recents, key = { "recent:" + it.uriString }) { recent ->
                        val recentKey = "recent:" + recent.uriString
                        // Selection is read from the map during composition, so a row recomposes
                        // when its own key is added or removed.
                        val isSelected = recentKey in selectedItemIds
                        SwipeActionBox(
                            actionLabel = stringResource(R.string.actions),
                            onSwipe = { ShowRecentActions(recent, recentActionTarget)() },
                            onSwipeEndToStart = { ToggleRecentSelection(isSelected, selectedItemIds, recentKey)() },
                        ) {
                            RecentBookRowContent(
                                recent, state.progressByUri, state.bookStatusByUri, state.pinnedLibraryItemIds, state.bookNoteLinks,
                                isSelected, recentKey, onOpenRecent, selectedItemIds, isSelectionMode,
                            )()
                        }
                        Spacer(modifier = Modifier.height(8.dp))
                    }
                }
                else -> LazyColumn(modifier = Modifier.fillMaxSize()) {
                    // Same layout as the Reading tab, with the bookmarks list and its own empty
                    // message.
                    if (state.bookmarks.isEmpty()) item { EmptyState(R.string.no_bookmarks_title, stringResource(R.string.no_bookmarks_body)) }
                    items(state.bookmarks, key = { "bookmark:" + it.id }) { bookmark ->
                        val bookmarkKey = "bookmark:" + bookmark.id
                        val isSelected = bookmarkKey in selectedItemIds
                        SwipeActionBox(
                            actionLabel = stringResource(R.string.actions),
                            onSwipe = { ShowBookmarkActions(bookmark, bookmarkActionTarget)() },
                            onSwipeEndToStart = { ToggleBookmarkSelection(isSelected, selectedItemIds, bookmarkKey)() },
                        ) {
                            // Bookmark rows show the bookmark's label in the progress slot, with
                            // no pin or note mark and no supporting text.
                            BookRow(
                                title = bookmark.title,
                                type = bookmark.type,
                                progress = bookmark.label,
                                pinned = false,
                                hasNote = false,
                                supportingText = null,
                                selected = isSelected,
                                onClick = { OpenOrDeselectBookmark(selectedItemIds, bookmarkKey, onOpenBookmark, bookmark, isSelectionMode)() },
                            )
                        }
                        Spacer(modifier = Modifier.height(8.dp))
                    }
                }
            }
        }
    }

    // The menu actions capture target, so they still act on it after ActionDialog's onDismiss has
    // cleared actionTarget.
    actionTarget.value?.let { target ->
        val pinned = target.id in state.pinnedLibraryItemIds
        // Only books get the info lines, the note link and the status actions; a folder gets
        // rename, delete, pin and copy.
        val book = (target as? LibraryActionTarget.Book)?.book
        ActionDialog(
            title = target.name,
            info = if (book != null) bookInfo(book, state) else emptyList(),
            actions = buildList {
                // Rename seeds the edit text with the current name before the rename dialog opens.
                add(stringResource(R.string.rename) to {
                    renameText.value = target.name
                    renameTarget.value = target
                })
                add(stringResource(R.string.delete) to {
                    // The menu closes first, and then this confirmation asks before anything is
                    // deleted.
                    confirmPrompt.value = ConfirmPrompt(context.getString(R.string.delete_permanently_question, target.name), R.string.delete) {
                        when (target) {
                            is LibraryActionTarget.Book -> viewModel.deleteLibraryBook(target.book)
                            is LibraryActionTarget.Folder -> viewModel.deleteLibraryFolder(target.folder)
                        }
                    }
                })
                add(stringResource(if (pinned) R.string.unpin else R.string.pin) to { viewModel.togglePinnedItem(target.id) })
                add(stringResource(R.string.copy_name) to {
                    // Copies the displayed name, a book's title or a folder's name, not a file
                    // name or URI.
                    clipboard.setText(AnnotatedString(target.name))
                    Toast.makeText(context, R.string.name_copied, Toast.LENGTH_SHORT).show()
                })
                if (book != null) {
                    // The note action appears only when bookNoteLinks has an entry for this book,
                    // and it opens the linked note as a document.
                    state.bookNoteLinks[book.uriString]?.let { link ->
                        add(stringResource(R.string.book_note) to { viewModel.openDocument(Uri.parse(link.noteUriString)) })
                    }
                    addAll(statusActions(book.uriString, viewModel))
                }
            },
            onDismiss = { actionTarget.value = null },
        )
    }
    // Move up and Move down pass -1 and 1 as the step. Removing asks first, naming the document by
    // its title.
    recentActionTarget.value?.let { recent ->
        ActionDialog(
            title = recent.title,
            actions = listOf(
                stringResource(R.string.move_up) to { viewModel.moveRecent(recent.uriString, -1) },
                stringResource(R.string.move_down) to { viewModel.moveRecent(recent.uriString, 1) },
            ) + statusActions(recent.uriString, viewModel) + (stringResource(R.string.remove) to {
                confirmPrompt.value = ConfirmPrompt(context.getString(R.string.remove_question, recent.title), R.string.remove) { viewModel.removeRecent(recent.uriString) }
            }),
            onDismiss = { recentActionTarget.value = null },
        )
    }
    bookmarkActionTarget.value?.let { bookmark ->
        ActionDialog(
            title = bookmark.title,
            actions = listOf(
                stringResource(R.string.move_up) to { viewModel.moveBookmark(bookmark.id, -1) },
                stringResource(R.string.move_down) to { viewModel.moveBookmark(bookmark.id, 1) },
                stringResource(R.string.remove) to {
                    // The question names the bookmark by its label, or by the book title when the
                    // label is empty.
                    confirmPrompt.value = ConfirmPrompt(context.getString(R.string.remove_question, bookmark.label.ifEmpty { bookmark.title }), R.string.remove) { viewModel.removeBookmark(bookmark.id) }
                },
            ),
            onDismiss = { bookmarkActionTarget.value = null },
        )
    }
    // The new name is trimmed before renaming: "  Notes " becomes "Notes". The dialog closes right
    // after the view-model call.
    renameTarget.value?.let { target ->
        RenameDialog(
            value = renameText.value,
            onValueChange = { renameText.value = it },
            onDismiss = { renameTarget.value = null },
            onConfirm = {
                when (target) {
                    is LibraryActionTarget.Book -> viewModel.renameLibraryBook(target.book, renameText.value.trim())
                    is LibraryActionTarget.Folder -> viewModel.renameLibraryFolder(target.folder, renameText.value.trim())
                }
                renameTarget.value = null
            },
        )
    }
    // Removing a folder asks through confirmPrompt while this list stays open, because
    // ManageFoldersDialog does not dismiss on remove.
    if (showManageFolders.value) {
        ManageFoldersDialog(
            roots = state.rootPickerEntries,
            selectedRootUriString = state.selectedRootUriString,
            onOpen = { viewModel.loadLibraryFolder(it, "") },
            onRemove = { root ->
                confirmPrompt.value = ConfirmPrompt(context.getString(R.string.remove_question, root.name), R.string.remove) { viewModel.removeLibraryRoot(root) }
            },
            onChooseFolder = onChooseFolder,
            onDismiss = { showManageFolders.value = false },
        )
    }
    // Shown only while the flag is true; dismissing it clears the flag.
    if (showGuide.value) GuideDialog(onDismiss = { showGuide.value = false })
    // The prompt is cleared before onConfirm runs, so an onConfirm that sets a new prompt keeps
    // it.
    confirmPrompt.value?.let { prompt ->
        ConfirmDialog(prompt.question, prompt.confirmLabel, onConfirm = {
            confirmPrompt.value = null
            prompt.onConfirm()
        }, onDismiss = { confirmPrompt.value = null })
    }
    // Shown whenever the view model holds archive entries. A pick goes straight to openZipEntry,
    // and cancel goes to the caller's dismiss callback.
    if (state.zipEntries.isNotEmpty()) ArchiveEntriesDialog(state.zipEntries, viewModel::openZipEntry, onDismissZipEntries)
    // Errors on the home screen use the home dismiss callback passed in by ReaderApp.
    state.errorMessage?.let { ErrorDialog(it, onDismissError) }
}

/**
 * Puts the query field in the app bar. The field asks for focus when first shown and copies its
 * focus into searchFocused, which SearchResults uses to drop the keyboard on scroll.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SearchBar(query: String, searchFocused: MutableState<Boolean>, onQueryChange: (String) -> Unit, onClose: () -> Unit) {
    val focusRequester = remember { FocusRequester() }
    // A LaunchedEffect keyed on Unit runs once each time the bar enters composition, so reopening
    // search focuses the field again, but recompositions do not.
    LaunchedEffect(Unit) { focusRequester.requestFocus() }
    TopAppBar(
        navigationIcon = {
            IconButton(onClick = onClose) { Icon(Icons.Filled.Close, contentDescription = stringResource(R.string.close_search)) }
        },
        title = {
            TextField(
                value = query,
                onValueChange = onQueryChange,
                placeholder = { Text(stringResource(R.string.search)) },
                singleLine = true,
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(focusRequester)
                    .onFocusChanged { searchFocused.value = it.isFocused },
            )
        },
        actions = {
            if (query.isNotEmpty()) {
                // Clearing goes through onQueryChange, so search stays open with an empty query.
                TextButton(onClick = { onQueryChange("") }) { Text(stringResource(R.string.clear_search)) }
            }
        },
    )
}

/**
 * Lists matching folders and books from the chosen folders, up to MAX_SEARCH_RESULTS. Tapping a
 * folder opens it in the library, and tapping a book opens the book.
 */
@Composable
private fun SearchResults(
    state: ReaderUiState,
    searchFocused: MutableState<Boolean>,
    onOpenFolder: (LibrarySearchEntry) -> Unit,
    onOpenBook: (LibraryBookEntry) -> Unit,
) {
    val listState = rememberLazyListState()
    val keyboardController = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    // Restarts only if listState changes. Each change in scroll-in-progress is passed to
    // ClearSearchFocusOnScroll along with the focus flag, the keyboard controller and the focus
    // manager.
    LaunchedEffect(listState) {
        snapshotFlow { listState.isScrollInProgress }
            .collect(ClearSearchFocusOnScroll(searchFocused, keyboardController, focusManager))
    }
    // Only the first MAX_SEARCH_RESULTS are listed: 55 matches show 40 rows plus the notice at the
    // end.
    val results = state.searchResults.take(MAX_SEARCH_RESULTS)
    LazyColumn(state = listState, modifier = Modifier.fillMaxSize()) {
        // At most one status item is shown, and the order of these checks decides which one: no
        // roots, then a blank query, then indexing with nothing found yet, then no match.
        when {
            state.libraryRoots.isEmpty() -> item { EmptyState(R.string.no_folders_selected, null) }
            // A blank query adds no status item, and the results are still listed below.
            state.searchQuery.isBlank() -> Unit
            results.isEmpty() && state.isSearchIndexing -> item { EmptyState(R.string.searching_selected_folders, null) }
            results.isEmpty() -> item { EmptyState(R.string.no_matching_books_title, stringResource(R.string.no_matching_books_body)) }
        }
        // Rows are keyed by position, since no key is given.
        items(results.size) { index ->
            val entry = results[index]
            val book = entry.book
            // The location is the last segment of relativePath, or the root's name when the path
            // is empty: a/b shows b, and "" shows the root name.
            val location = entry.relativePath.substringAfterLast('/').ifEmpty { entry.root.name }
            ListItem(
                headlineContent = { Text(entry.name) },
                supportingContent = {
                    Text(
                        if (book == null) {
                            stringResource(R.string.folder_in_location, location)
                        } else {
                            // Archives show the format label taken from the file name, falling
                            // back to the type name when that label is null; other books show
                            // their type name.
                            stringResource(R.string.file_type_in_location, archiveFormatLabel(book.fileName).takeIf { book.type == DocumentType.ARCHIVE } ?: book.type.name, location)
                        },
                    )
                },
                leadingContent = if (book == null) {
                    { Icon(Icons.Outlined.Folder, contentDescription = stringResource(R.string.folder)) }
                } else {
                    null
                },
                modifier = Modifier.clickable { if (book == null) onOpenFolder(entry) else onOpenBook(book) },
            )
        }
        // The check uses the full result count, not the trimmed list, so the notice appears only
        // when rows were actually dropped.
        if (state.searchResults.size > MAX_SEARCH_RESULTS) {
            item { Text(stringResource(R.string.showing_first_40_results), modifier = Modifier.padding(16.dp)) }
        }
    }
}

/**
 * Shows the selected folder's contents with its scroll position restored, the file-type filter
 * applied and selection support. With no roots, only the choose-folder prompt is shown. A library
 * error replaces the list below the header.
 */
@Composable
private fun LibraryTab(
    state: ReaderUiState,
    viewModel: ReaderViewModel,
    libraryScrollPositions: MutableMap<String, LibraryScrollPosition>,
    selectedItemIds: SnapshotStateMap<String, Boolean>,
    isSelectionMode: State<Boolean>,
    actionTarget: MutableState<LibraryActionTarget?>,
    onOpenBook: (LibraryBookEntry) -> Unit,
    onOpenFolder: (String) -> Unit,
    onChooseFolder: () -> Unit,
    onManageFolders: () -> Unit,
    onNewNote: () -> Unit,
) {
    // With no roots, a set libraryError is shown as the body of this prompt instead of the default
    // text.
    if (state.libraryRoots.isEmpty()) {
        EmptyState(R.string.no_folder_selected_title, state.libraryError ?: stringResource(R.string.no_folder_selected_body)) {
            Button(onClick = onChooseFolder) { Text(stringResource(R.string.choose_folder)) }
        }
        return
    }
    // One key per root and folder, such as rootUri|a/b. A null root URI becomes the text null in
    // the key.
    val libraryScrollKey = state.selectedRootUriString + "|" + state.currentRelativePath
    // A new LazyListState for each key, started at the saved index and offset if there are any, so
    // returning to a folder resumes where it was left.
    val libraryListState = remember(libraryScrollKey) {
        libraryScrollPositions[libraryScrollKey]?.let { LazyListState(it.firstVisibleItemIndex, it.firstVisibleItemScrollOffset) } ?: LazyListState()
    }
    // The returned result's dispose runs when the key changes or LibraryTab leaves composition,
    // using the map, key and list state captured for that key.
    DisposableEffect(libraryScrollKey) {
        LibraryScrollPositionDisposal(libraryScrollPositions, libraryScrollKey, libraryListState)
    }
    // A null document type means no filter, which is the case for the all-files choice.
    val filterType = state.libraryFileFilter.documentType
    // A folder stays visible unless folderDocumentTypes is known to lack the filter type; a folder
    // with no entry in the map is kept.
    val folders = state.currentFolders.filter { filterType == null || state.folderDocumentTypes[it.id]?.contains(filterType) != false }
    val books = state.currentBooks.filter { filterType == null || it.type == filterType }
    // Titles that occur more than once among the visible books, compared trimmed and lowercased,
    // so "Dune" and " dune " count as one title seen twice.
    val duplicateVisibleBookTitleKeys = books.groupingBy { it.title.trim().lowercase() }.eachCount().filterValues { it > 1 }.keys
    LazyColumn(state = libraryListState, modifier = Modifier.fillMaxSize()) {
        // The header is the first list item, so it scrolls away with the list.
        item(key = "header") { LibraryHeader(state, viewModel, onChooseFolder, onManageFolders, onNewNote) }
        val libraryError = state.libraryError
        if (libraryError != null) {
            item(key = "error") {
                EmptyState(R.string.folder_access_lost_title, libraryError) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button(onClick = viewModel::refreshLibrary) { Text(stringResource(R.string.retry)) }
                        OutlinedButton(onClick = onChooseFolder) { Text(stringResource(R.string.choose_folder)) }
                    }
                }
            }
            // After an error the list ends here: no folders, books or empty state follow.
            return@LazyColumn
        }
        // While loading, a bar shows above any entries already listed and does not hide them.
        if (state.isLibraryLoading) item(key = "loading") { LinearProgressIndicator(modifier = Modifier.fillMaxWidth()) }
        // Each section label appears only when its filtered list is non-empty; folders come before
        // books.
        if (folders.isNotEmpty()) item(key = "folders") { SectionLabel(R.string.folders) }
        items(
            count = folders.size,
            key = FolderKeyAt({ folder: LibraryFolderEntry -> "folder:" + folder.id }, folders),
            contentType = FolderContentTypeAt(SameFolderContentType, folders),
        ) { index ->
            LibraryFolderItemContent(folders, selectedItemIds, actionTarget, onOpenFolder, isSelectionMode)(this, index)
        }
        if (books.isNotEmpty()) item(key = "books") { SectionLabel(R.string.books) }
        items(
            count = books.size,
            key = BookKeyAt({ book: LibraryBookEntry -> "book:" + book.uriString }, books),
            contentType = BookContentTypeAt(SameBookContentType, books),
        ) { index ->
            val book = books[index]
            val bookKey = "book:" + book.uriString
            val isSelected = bookKey in selectedItemIds
            // One swipe direction shows the book's action menu, and end-to-start toggles its
            // selection.
            SwipeActionBox(
                actionLabel = stringResource(R.string.actions),
                onSwipe = { ShowBookActions(book, actionTarget)() },
                onSwipeEndToStart = { ToggleBookSelection(isSelected, selectedItemIds, bookKey)() },
            ) {
                LibraryBookRowContent(
                    book, state.progressByUri, state.bookStatusByUri, state.bookNoteLinks, duplicateVisibleBookTitleKeys,
                    isSelected, bookKey, onOpenBook, selectedItemIds, isSelectionMode,
                )()
            }
            Spacer(modifier = Modifier.height(8.dp))
        }
        // The empty state waits until loading ends, and then tells an empty folder apart from one
        // whose entries the filter hid.
        if (folders.isEmpty() && books.isEmpty() && !state.isLibraryLoading) {
            item(key = "empty") {
                if (state.currentFolders.isEmpty() && state.currentBooks.isEmpty()) {
                    EmptyState(R.string.no_books_found_title, stringResource(R.string.no_books_found_body))
                } else {
                    EmptyState(emptyLibraryText(state.libraryFileFilter), null)
                }
            }
        }
    }
}

/** The folder menu and path, the sort and filter menus, refresh and new note. */
@Composable
private fun LibraryHeader(
    state: ReaderUiState,
    viewModel: ReaderViewModel,
    onChooseFolder: () -> Unit,
    onManageFolders: () -> Unit,
    onNewNote: () -> Unit,
) {
    // Draws nothing when the saved root URI matches no library root.
    val root = state.libraryRoots.firstOrNull { it.treeUriString == state.selectedRootUriString } ?: return
    Column(modifier = Modifier.padding(horizontal = 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The open flag is local to the header and resets to closed when the header leaves
            // composition.
            val folderMenuOpen = remember { mutableStateOf(false) }
            Box(modifier = Modifier.weight(1f)) {
                TextButton(onClick = { folderMenuOpen.value = true }) {
                    Text(root.name)
                    Icon(
                        Icons.Filled.ArrowDropDown,
                        contentDescription = stringResource(if (folderMenuOpen.value) R.string.close_folder_menu else R.string.open_folder_menu),
                    )
                }
                DropdownMenu(expanded = folderMenuOpen.value, onDismissRequest = { folderMenuOpen.value = false }) {
                    // The menu is filled from rootPickerEntries, and the current entry is marked
                    // by matching tree URIs. Picking an entry opens that folder at its root path.
                    state.rootPickerEntries.forEach { entry ->
                        DropdownMenuItem(
                            text = { Text(entry.name) },
                            trailingIcon = if (entry.treeUriString == root.treeUriString) {
                                { Text(stringResource(R.string.current)) }
                            } else {
                                null
                            },
                            onClick = {
                                folderMenuOpen.value = false
                                viewModel.loadLibraryFolder(entry, "")
                            },
                        )
                    }
                    HorizontalDivider()
                    DropdownMenuItem(text = { Text(stringResource(R.string.choose_folder)) }, onClick = {
                        folderMenuOpen.value = false
                        onChooseFolder()
                    })
                    DropdownMenuItem(text = { Text(stringResource(R.string.manage_folders)) }, onClick = {
                        folderMenuOpen.value = false
                        onManageFolders()
                    })
                }
            }
            IconButton(onClick = viewModel::refreshLibrary) {
                Icon(Icons.Filled.Refresh, contentDescription = stringResource(R.string.refresh_library))
            }
            IconButton(onClick = onNewNote) {
                Icon(Icons.AutoMirrored.Outlined.NoteAdd, contentDescription = stringResource(R.string.add_note))
            }
        }
        // Breadcrumbs: the root button loads path "", and segment i loads the first i+1 segments
        // joined by slashes, so with [a, b, c] tapping b loads a/b.
        if (state.pathSegments.isNotEmpty()) {
            Row(modifier = Modifier.horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = { viewModel.loadLibraryFolder(root, "") }) { Text(root.name) }
                state.pathSegments.forEachIndexed { index, segment ->
                    Text("›")
                    TextButton(onClick = { viewModel.loadLibraryFolder(root, state.pathSegments.take(index + 1).joinToString("/")) }) {
                        Text(segment)
                    }
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            ChoiceMenu(
                icon = { Icon(Icons.AutoMirrored.Filled.Sort, contentDescription = null) },
                label = stringResource(sortLabel(state.librarySortMode)),
                options = LibrarySortMode.entries.map { stringResource(sortLabel(it)) to { viewModel.updateLibrarySortMode(it) } },
            )
            ChoiceMenu(
                icon = { Icon(Icons.Outlined.FilterList, contentDescription = stringResource(R.string.filter_files)) },
                label = filterLabel(state.libraryFileFilter),
                options = LibraryFileFilter.entries.map { filterLabel(it) to { viewModel.updateLibraryFileFilter(it) } },
            )
        }
    }
}

/**
 * A text button that shows the current choice and opens a dropdown. Picking an option closes the
 * menu before the option's action runs.
 */
@Composable
private fun ChoiceMenu(icon: @Composable () -> Unit, label: String, options: List<Pair<String, () -> Unit>>) {
    val expanded = remember { mutableStateOf(false) }
    Box {
        TextButton(onClick = { expanded.value = true }) {
            icon()
            Text(label, modifier = Modifier.padding(start = 4.dp))
        }
        DropdownMenu(expanded = expanded.value, onDismissRequest = { expanded.value = false }) {
            options.forEach { (text, onClick) ->
                DropdownMenuItem(text = { Text(text) }, onClick = {
                    expanded.value = false
                    onClick()
                })
            }
        }
    }
}

@Composable
private fun SectionLabel(@StringRes label: Int) {
    Text(
        stringResource(label),
        style = MaterialTheme.typography.labelLarge,
        color = MaterialTheme.colorScheme.primary,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
    )
}

/**
 * A title, an optional body and optional extra content such as buttons, centred in a padded
 * full-width column.
 */
@Composable
private fun EmptyState(@StringRes title: Int, body: String?, content: @Composable () -> Unit = {}) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(stringResource(title), style = MaterialTheme.typography.titleMedium)
        if (body != null) Text(body, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        content()
    }
}

/** The format, progress, status and dates of a book, for its action menu. */
@Composable
private fun bookInfo(book: LibraryBookEntry, state: ReaderUiState): List<String> {
    val unknown = stringResource(R.string.unknown)
    // Dates use the default locale's medium format, which follows the language LocalizedContent
    // set. A missing time shows as unknown.
    val dateOf = { millis: Long? -> millis?.let { DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(it)) } ?: unknown }
    // Any status other than reading or finished, including no status at all, is shown as not
    // started.
    val status = when (state.bookStatusByUri[book.uriString]) {
        BookStatus.READING -> R.string.reading
        BookStatus.FINISHED -> R.string.finished
        else -> R.string.not_started
    }
    // The same archive rule as in search results: the label from archiveFormatLabel, or the type
    // name when that label is null.
    val format = if (book.type == DocumentType.ARCHIVE) archiveFormatLabel(book.fileName) ?: book.type.name else book.type.name
    return listOf(
        stringResource(R.string.format) + ": " + format,
        stringResource(R.string.progress) + ": " +
            (bookRowProgressLabel(book.type, state.progressByUri[book.uriString], state.bookStatusByUri[book.uriString]) ?: unknown),
        stringResource(R.string.status) + ": " + stringResource(status),
        stringResource(R.string.added) + ": " + dateOf(state.libraryAddedAtById[book.uriString]),
        stringResource(R.string.last_opened) + ": " + dateOf(state.recents.firstOrNull { it.uriString == book.uriString }?.openedAt),
    )
}

/**
 * The three status choices for one book, shared by the library menu and the Reading menu.
 */
@Composable
private fun statusActions(uriString: String, viewModel: ReaderViewModel): List<Pair<String, () -> Unit>> = listOf(
    stringResource(R.string.not_started) to { viewModel.updateBookStatus(uriString, BookStatus.NOT_STARTED) },
    stringResource(R.string.mark_as_reading) to { viewModel.updateBookStatus(uriString, BookStatus.READING) },
    stringResource(R.string.mark_as_finished) to { viewModel.updateBookStatus(uriString, BookStatus.FINISHED) },
)

@StringRes
private fun sortLabel(sortMode: LibrarySortMode): Int = when (sortMode) {
    LibrarySortMode.NAME -> R.string.sort_name_base
    LibrarySortMode.RECENTLY_OPENED -> R.string.sort_recently_opened
    LibrarySortMode.DATE_ADDED -> R.string.sort_date_added_base
    LibrarySortMode.READING_PROGRESS -> R.string.sort_reading_progress
    LibrarySortMode.FILE_TYPE -> R.string.sort_file_type
}

@Composable
private fun filterLabel(filter: LibraryFileFilter): String = when (filter) {
    LibraryFileFilter.ALL -> stringResource(R.string.all)
    LibraryFileFilter.ARCHIVE -> stringResource(R.string.collection)
    else -> filter.name
}

/**
 * This when has no else branch, so adding a LibraryFileFilter value will not compile until it gets
 * its own message here.
 */
@StringRes
private fun emptyLibraryText(filter: LibraryFileFilter): Int = when (filter) {
    LibraryFileFilter.ALL -> R.string.empty_library_all
    LibraryFileFilter.EPUB -> R.string.empty_library_epub
    LibraryFileFilter.PDF -> R.string.empty_library_pdf
    LibraryFileFilter.FB2 -> R.string.empty_library_fb2
    LibraryFileFilter.TXT -> R.string.empty_library_txt
    LibraryFileFilter.ARCHIVE -> R.string.empty_library_archive
}

/**
 * Caps how many search results are listed; any results past the cap only trigger the notice at the
 * end of the list.
 */
private const val MAX_SEARCH_RESULTS = 40
