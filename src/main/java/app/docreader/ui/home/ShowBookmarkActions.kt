/*
 * Click handler that stores this bookmark, unwrapped, as the current bookmark action target
 * through setBookmarkActionTarget.
 */
package app.docreader.ui.home

import androidx.compose.runtime.MutableState
import app.docreader.data.reader.ReadingBookmark

internal class ShowBookmarkActions(
    private val bookmark: ReadingBookmark,
    private val actionTarget: MutableState<ReadingBookmark?>,
) : Function0<Unit> {
    override fun invoke() {
        setBookmarkActionTarget(actionTarget, bookmark)
    }
}
