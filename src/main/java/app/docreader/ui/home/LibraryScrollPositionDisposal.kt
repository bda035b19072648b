/*
 * When the effect leaves composition, saves the list's first visible index and pixel offset into a
 * shared map under one key, so that position can be read again later.
 */
package app.docreader.ui.home

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.DisposableEffectResult
import app.docreader.ui.reader.LibraryScrollPosition

// Stores the current list position under its key when the effect leaves composition.
class LibraryScrollPositionDisposal(
    private val libraryScrollPositions: MutableMap<String, LibraryScrollPosition>,
    private val libraryScrollKey: String,
    private val libraryListState: LazyListState,
) : DisposableEffectResult {
    override fun dispose() {
        // This overwrites any earlier entry for the key, so the last disposal wins.
        libraryScrollPositions[libraryScrollKey] =
            LibraryScrollPosition(
                libraryListState.firstVisibleItemIndex,
                libraryListState.firstVisibleItemScrollOffset,
            )
    }
}
