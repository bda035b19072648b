/*
 * Flips a bookmark's selection using the isSelected value captured at construction: a key counted
 * as selected is removed, otherwise it is mapped to true.
 */
package app.docreader.ui.home

import androidx.compose.runtime.snapshots.SnapshotStateMap

internal class ToggleBookmarkSelection(
    private val isSelected: Boolean,
    private val selectedItemIds: SnapshotStateMap<String, Boolean>,
    private val bookmarkKey: String,
) : Function0<Unit> {
    override fun invoke() {
        if (isSelected) {
            selectedItemIds.remove(bookmarkKey)
        } else {
            selectedItemIds[bookmarkKey] = true
        }
    }
}
