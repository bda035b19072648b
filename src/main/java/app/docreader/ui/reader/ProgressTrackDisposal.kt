/*
 * Clears every pending callback and message on the progress track's handler when the effect is
 * disposed.
 */
package app.docreader.ui.reader

import android.os.Handler
import androidx.compose.runtime.DisposableEffectResult

public class ProgressTrackDisposal(
    private val releaseHandler: Handler,
) : DisposableEffectResult {
    override fun dispose() {
        releaseHandler.removeCallbacksAndMessages(null)
    }
}
