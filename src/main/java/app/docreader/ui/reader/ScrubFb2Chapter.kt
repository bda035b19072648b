/*
 * Adapts scrubCurrentSection into a (Float) -> Unit callback, with a request holder that may hold
 * null.
 */
package app.docreader.ui.reader

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class ScrubFb2Chapter(
    private val ignoreScrollCallbacksUntil: MutableState<Long>,
    private val scrollFraction: MutableFloatState,
    private val scrollRequestId: MutableIntState,
    private val sectionScrollRequest: MutableState<EpubScrollRequest?>,
) : (Float) -> Unit {
    override fun invoke(fraction: Float) {
        // Arguments go by position, so this order must match scrubCurrentSection's parameters:
        // ignore-until time, scroll fraction, request id, request, then the new fraction.
        scrubCurrentSection(ignoreScrollCallbacksUntil, scrollFraction, scrollRequestId, sectionScrollRequest, fraction)
    }
}
