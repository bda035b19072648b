/*
 * Renders one recent document as a BookRow, taking progress, status and note link from maps keyed
 * by its URI string. It has no pin flag of its own: the row shows as pinned when the URI is in
 * pinnedLibraryItemIds. No duplicate label is passed, unlike library rows.
 */
package app.docreader.ui.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import app.docreader.data.BookNoteLink
import app.docreader.data.BookStatus
import app.docreader.data.hasBookNote
import app.docreader.data.reader.DocumentType
import app.docreader.data.reader.ReadingProgress
import app.docreader.data.reader.RecentDocument
import app.docreader.ui.reader.BookRow
import app.docreader.ui.reader.archiveFormatLabel

internal class RecentBookRowContent(
    private val recent: RecentDocument,
    private val progressByUri: Map<String, ReadingProgress>,
    private val bookStatusByUri: Map<String, BookStatus>,
    private val pinnedLibraryItemIds: Set<String>,
    private val bookNoteLinksByUri: Map<String, BookNoteLink>,
    private val isSelected: Boolean,
    private val recentKey: String,
    private val onOpenRecent: (RecentDocument) -> Unit,
    private val selectedItemIds: SnapshotStateMap<String, Boolean>,
    private val isSelectionMode: State<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The archive label treats the text after the last '/' of the URI as the file name, so
        // ".../docs/comics.cbz" gives "comics.cbz"; a URI with no '/' is used whole.
        BookRow(title = recent.title, type = recent.type, progress = bookRowProgressLabel(recent.type, progressByUri[recent.uriString], bookStatusByUri[recent.uriString]), pinned = recent.uriString in pinnedLibraryItemIds, hasNote = hasBookNote(recent.uriString, bookNoteLinksByUri), supportingText = if (recent.type == DocumentType.ARCHIVE) archiveFormatLabel(recent.uriString.substringAfterLast('/')) else null, selected = isSelected, onClick = remember(recentKey, onOpenRecent, recent) {
          {
            // In selection mode a tap only deselects the row.
            if (readSelectionMode(isSelectionMode)) {
              // Same remove-only rule as library rows.
              selectedItemIds.remove(recentKey)
            } else {
              onOpenRecent(recent)
            }
          }
        })
    }
}
