/*
 * Clears the window's keep-screen-on flag when the effect is disposed, but only if enabled was
 * true; with a null window, disposal does nothing.
 */
package app.docreader.ui.reader

import android.view.Window
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

public class KeepScreenOnDisposal(
    private val enabled: Boolean,
    private val window: Window?,
) : DisposableEffectResult {
    override fun dispose() {
        if (enabled) {
            window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }
}
