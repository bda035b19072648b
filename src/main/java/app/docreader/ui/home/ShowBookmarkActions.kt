package app.docreader.ui.home

/**
 * Marks one bookmark as the target of the bookmark action menu.
 */
internal class ShowBookmarkActions(
    private val bookmark: app.docreader.data.reader.ReadingBookmark,
    private val actionTarget: androidx.compose.runtime.MutableState<app.docreader.data.reader.ReadingBookmark?>,
) : kotlin.jvm.functions.Function0<kotlin.Unit> {
    override fun invoke() {
        setBookmarkActionTarget(actionTarget, bookmark)
    }
}
