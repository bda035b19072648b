/*
 * Wraps discardAndLeave as a plain callback. The values it forwards, including the scroll
 * fraction, are captured when the object is built, so a later scroll is not seen. The two
 * MutableState holders are shared, so discardAndLeave can change them.
 */
package app.docreader.ui.reader

import androidx.compose.runtime.MutableState

internal class DiscardTextAndLeave(
    private val isEditable: Boolean,
    private val onSaveProgress: (Float) -> Unit,
    private val currentScrollFraction: Float,
    private val onBack: () -> Unit,
    private val showDiscardPrompt: MutableState<Boolean>,
    private val saveOnDispose: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        discardAndLeave(
            isEditable = isEditable,
            onSaveProgress = onSaveProgress,
            currentScrollFraction = currentScrollFraction,
            onBack = onBack,
            showDiscardPrompt = showDiscardPrompt,
            saveOnDispose = saveOnDispose
        )
    }
}
