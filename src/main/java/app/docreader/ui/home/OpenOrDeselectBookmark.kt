package app.docreader.ui.home

/**
 * Row tap for a bookmark: in selection mode it only removes the bookmark from the selection and
 * never opens it.
 */
internal class OpenOrDeselectBookmark(
    private val selectedItemIds: androidx.compose.runtime.snapshots.SnapshotStateMap<String, Boolean>,
    private val bookmarkKey: String,
    private val onOpenBookmark: (app.docreader.data.reader.ReadingBookmark) -> Unit,
    private val bookmark: app.docreader.data.reader.ReadingBookmark,
    private val isSelectionMode: androidx.compose.runtime.State<Boolean>,
) : kotlin.jvm.functions.Function0<kotlin.Unit> {
    override fun invoke() {
        // Selection mode is read when tapped, not captured, so the current mode decides.
        if (readSelectionMode(isSelectionMode)) {
            selectedItemIds.remove(bookmarkKey)
        } else {
            onOpenBookmark(bookmark)
        }
    }
}
