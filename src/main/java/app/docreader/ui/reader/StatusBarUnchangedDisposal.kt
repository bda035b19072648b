/*
 * Its dispose is empty, so leaving the effect changes nothing.
 */
package app.docreader.ui.reader

import androidx.compose.runtime.DisposableEffectResult

public class StatusBarUnchangedDisposal() : DisposableEffectResult {
    override fun dispose() {
    }
}
