/*
 * Flips a recent document's selection; an unselected key is added with true and a selected one
 * removed, so deselection leaves no false entry behind.
 */
package app.docreader.ui.home

import androidx.compose.runtime.snapshots.SnapshotStateMap

internal class ToggleRecentSelection(
    private val isSelected: Boolean,
    private val selectedItemIds: SnapshotStateMap<String, Boolean>,
    private val recentKey: String,
) : Function0<Unit> {
    override fun invoke() {
        if (isSelected) {
            selectedItemIds.remove(recentKey)
        } else {
            selectedItemIds[recentKey] = true
        }
    }
}
