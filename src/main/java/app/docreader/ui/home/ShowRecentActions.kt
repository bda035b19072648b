package app.docreader.ui.home

/**
 * Marks one recent document as the target of the recent-item action menu.
 */
internal class ShowRecentActions(
    private val recent: app.docreader.data.reader.RecentDocument,
    private val actionTarget: androidx.compose.runtime.MutableState<app.docreader.data.reader.RecentDocument?>,
) : kotlin.jvm.functions.Function0<kotlin.Unit> {
    override fun invoke() {
        setRecentActionTarget(actionTarget, recent)
    }
}
