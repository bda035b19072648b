/*
 * Renders one library book as a BookRow, looking up its reading progress, status and note link by
 * the book's URI string in the maps it is given. The click lambda is remembered per bookKey,
 * onOpenBook and book. It passes the isSelectionMode State itself to readSelectionMode at tap
 * time, so the mode is not captured into the remembered callback.
 */
package app.docreader.ui.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.res.stringResource
import app.docreader.data.BookNoteLink
import app.docreader.data.BookStatus
import app.docreader.data.hasBookNote
import app.docreader.data.library.LibraryBookEntry
import app.docreader.data.reader.DocumentType
import app.docreader.data.reader.ReadingProgress
import app.docreader.ui.reader.BookRow
import app.docreader.ui.reader.archiveFormatLabel

internal class LibraryBookRowContent(
    private val book: LibraryBookEntry,
    private val progressByUri: Map<String, ReadingProgress>,
    private val bookStatusByUri: Map<String, BookStatus>,
    private val bookNoteLinksByUri: Map<String, BookNoteLink>,
    private val duplicateVisibleBookTitleKeys: Set<String>,
    private val isSelected: Boolean,
    private val bookKey: String,
    private val onOpenBook: (LibraryBookEntry) -> Unit,
    private val selectedItemIds: SnapshotStateMap<String, Boolean>,
    private val isSelectionMode: State<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Titles are matched trimmed and lowercased, so " The Hobbit " looks up "the hobbit"; keys
        // in duplicateVisibleBookTitleKeys must be normalized the same way. Archive books get a
        // format label taken from fileName.
        BookRow(title = book.title, type = book.type, progress = bookRowProgressLabel(book.type, progressByUri[book.uriString], bookStatusByUri[book.uriString]), pinned = book.pinned, hasNote = hasBookNote(book.uriString, bookNoteLinksByUri), supportingText = if (book.type == DocumentType.ARCHIVE) archiveFormatLabel(book.fileName) else null, duplicateLabel = if (duplicateVisibleBookTitleKeys.contains(book.title.trim().lowercase())) {
          stringResource(app.docreader.R.string.duplicate_name)
        } else {
          null
        }, selected = isSelected, onClick = remember(bookKey, onOpenBook, book) {
          {
            // In selection mode a tap only deselects the row.
            if (readSelectionMode(isSelectionMode)) {
              // Removing rather than storing false leaves no false entry behind, matching
              // ToggleBookSelection.
              selectedItemIds.remove(bookKey)
            } else {
              onOpenBook(book)
            }
          }
        })
    }
}
