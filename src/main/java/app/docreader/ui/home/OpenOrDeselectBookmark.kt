/*
 * Click handler for a bookmark row: while selection mode is on, a tap drops bookmarkKey from
 * selectedItemIds; otherwise the bookmark goes to onOpenBookmark.
 */
package app.docreader.ui.home

import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import app.docreader.data.reader.ReadingBookmark

internal class OpenOrDeselectBookmark(
    private val selectedItemIds: SnapshotStateMap<String, Boolean>,
    private val bookmarkKey: String,
    private val onOpenBookmark: (ReadingBookmark) -> Unit,
    private val bookmark: ReadingBookmark,
    private val isSelectionMode: State<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        if (readSelectionMode(isSelectionMode)) {
            // Removing a key that is absent changes nothing.
            selectedItemIds.remove(bookmarkKey)
        } else {
            onOpenBookmark(bookmark)
        }
    }
}
