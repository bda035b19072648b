/*
 * The step size comes from editorHeightPx at call time, so the page step follows the editor's
 * current height.
 */
package app.docreader.ui.reader

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.CoroutineScope

// Scrolls back by one editor height, stopping at the top.
internal class ScrollTextPageUpTask(
    private val scrollState: ScrollState,
    private val editorHeightPx: MutableIntState
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Example: value 400 and height 600 give −200, raised to 0. scrollTo jumps without
        // animation.
        scrollState.scrollTo(
            (scrollState.value - editorHeightPx.intValue).coerceAtLeast(0)
        )
    }
}
