package app.docreader.ui.home

/**
 * Toggles a library book's membership in the multi-selection map.
 */
internal class ToggleBookSelection(
    private val isSelected: Boolean,
    private val selectedItemIds: androidx.compose.runtime.snapshots.SnapshotStateMap<String, Boolean>,
    private val bookKey: String,
) : kotlin.jvm.functions.Function0<kotlin.Unit> {
    override fun invoke() {
        // isSelected is captured when the row is built, so the toggle reflects that composition's
        // view of the selection.
        if (isSelected) {
            selectedItemIds.remove(bookKey)
        } else {
            selectedItemIds[bookKey] = true
        }
    }
}
