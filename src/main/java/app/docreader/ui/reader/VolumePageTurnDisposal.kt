/*
 * On dispose, sets the host's volume-key handler to null, but only when the feature was enabled
 * and a host exists. Otherwise dispose does nothing.
 */
package app.docreader.ui.reader

import androidx.compose.runtime.DisposableEffectResult

public class VolumePageTurnDisposal(
    private val enabled: Boolean,
    private val host: VolumePageTurnHost?,
) : DisposableEffectResult {
    override fun dispose() {
        if (enabled && host != null) {
            host.setVolumePageTurnHandler(null)
        }
    }
}
