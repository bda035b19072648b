/*
 * Click handler that stores this recent document as the current recent action target through
 * setRecentActionTarget.
 */
package app.docreader.ui.home

import androidx.compose.runtime.MutableState
import app.docreader.data.reader.RecentDocument

internal class ShowRecentActions(
    private val recent: RecentDocument,
    private val actionTarget: MutableState<RecentDocument?>,
) : Function0<Unit> {
    override fun invoke() {
        setRecentActionTarget(actionTarget, recent)
    }
}
