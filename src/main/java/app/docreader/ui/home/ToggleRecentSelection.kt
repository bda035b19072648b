package app.docreader.ui.home

/**
 * Toggles a recent document's membership in the multi-selection map, keyed by recentKey.
 */
internal class ToggleRecentSelection(
    private val isSelected: Boolean,
    private val selectedItemIds: androidx.compose.runtime.snapshots.SnapshotStateMap<String, Boolean>,
    private val recentKey: String,
) : kotlin.jvm.functions.Function0<kotlin.Unit> {
    override fun invoke() {
        if (isSelected) {
            selectedItemIds.remove(recentKey)
        } else {
            selectedItemIds[recentKey] = true
        }
    }
}
