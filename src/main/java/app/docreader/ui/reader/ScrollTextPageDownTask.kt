/*
 * Reads editorHeightPx at call time, so a resize of the editor before the tap is honoured.
 */
package app.docreader.ui.reader

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.CoroutineScope

// Scrolls forward by one editor height, stopping at the end.
internal class ScrollTextPageDownTask(
    private val scrollState: ScrollState,
    private val editorHeightPx: MutableIntState
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Example: value 900, height 600 and maxValue 1200 give 1500, capped to 1200. scrollTo
        // jumps without animation.
        scrollState.scrollTo(
            (scrollState.value + editorHeightPx.intValue).coerceAtMost(scrollState.maxValue)
        )
    }
}
