package app.docreader.ui.home

/**
 * Toggles a bookmark's membership in the multi-selection map, keyed by bookmarkKey.
 */
internal class ToggleBookmarkSelection(
    private val isSelected: Boolean,
    private val selectedItemIds: androidx.compose.runtime.snapshots.SnapshotStateMap<String, Boolean>,
    private val bookmarkKey: String,
) : kotlin.jvm.functions.Function0<kotlin.Unit> {
    override fun invoke() {
        if (isSelected) {
            selectedItemIds.remove(bookmarkKey)
        } else {
            selectedItemIds[bookmarkKey] = true
        }
    }
}
