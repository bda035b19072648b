/*
 * Adapts scrubCurrentSection into a (Float) -> Unit callback. It passes the four captured state
 * holders plus the fraction it receives, so scrubCurrentSection updates the shared state directly.
 */
package app.docreader.ui.reader

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class ScrubEpubChapter(private val ignoreScrollCallbacksUntil: MutableState<Long>, private val scrollFraction: MutableFloatState, private val scrollRequestId: MutableIntState, private val sectionScrollRequest: MutableState<EpubScrollRequest>) : (Float) -> Unit {
    /**
     * This request holder is typed non-null, unlike the one in ScrubFb2Chapter.
     */
    override fun invoke(fraction: Float) = scrubCurrentSection(ignoreScrollCallbacksUntil = ignoreScrollCallbacksUntil, scrollFraction = scrollFraction, scrollRequestId = scrollRequestId, sectionScrollRequest = sectionScrollRequest, fraction = fraction)
}
