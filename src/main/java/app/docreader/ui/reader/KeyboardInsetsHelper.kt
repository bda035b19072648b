package app.docreader.ui.reader

import android.graphics.Rect
import android.view.ViewTreeObserver
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Dp

/**
 * Returns the height of the software keyboard in Dp, tracked reactively via a ViewTreeObserver.
 */
@Composable
fun rememberKeyboardHeightDp(): Dp {
    // Stays at 0 until the first global layout callback runs.
    var keyboardHeightPx by remember { mutableIntStateOf(0) }
    val view = LocalView.current
    val density = LocalDensity.current

    DisposableEffect(view) {
        val listener = ViewTreeObserver.OnGlobalLayoutListener {
            val visibleFrame = Rect()
            view.getWindowVisibleDisplayFrame(visibleFrame)
            val rootHeight = view.rootView.height
            // Only what covers the bottom counts, so a frame starting below the status bar adds
            // nothing.
            val rawDiff = rootHeight - visibleFrame.bottom
            // Differences up to 15% of the root height are not treated as a keyboard
            keyboardHeightPx = if (rawDiff > rootHeight * 0.15) {
                rawDiff
            } else {
                0
            }
        }
        view.viewTreeObserver.addOnGlobalLayoutListener(listener)
        // Removes the listener when the view changes or the composable leaves, so no callback
        // writes to abandoned state.
        onDispose {
            view.viewTreeObserver.removeOnGlobalLayoutListener(listener)
        }
    }

    return with(density) { keyboardHeightPx.toDp() }
}
