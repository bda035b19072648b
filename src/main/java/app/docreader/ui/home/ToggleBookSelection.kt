/*
 * Flips a book's selection from the isSelected value captured when the handler was built: a
 * selected key is removed, an unselected one stored as true.
 */
package app.docreader.ui.home

import androidx.compose.runtime.snapshots.SnapshotStateMap

internal class ToggleBookSelection(
    private val isSelected: Boolean,
    private val selectedItemIds: SnapshotStateMap<String, Boolean>,
    private val bookKey: String,
) : Function0<Unit> {
    override fun invoke() {
        if (isSelected) {
            selectedItemIds.remove(bookKey)
        } else {
            selectedItemIds[bookKey] = true
        }
    }
}
