package app.docreader.ui.reader

import androidx.compose.runtime.DisposableEffectResult

/**
 * Disposal here has nothing to undo.
 */
public class ReaderEffectsReaderOrientationEffectLambdaInlinedOnDisposeClosure0x0x1() : DisposableEffectResult {
    override fun dispose() {
    }
}
