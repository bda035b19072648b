/*
 * Runs when its DisposableEffect leaves. It shows the status bar again and repaints the window and
 * decor view with backgroundArgb, then reapplies bar colours with the given light-bar flag.
 */
package app.docreader.ui.reader

import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.View
import android.view.Window
import android.view.WindowInsets
import androidx.compose.runtime.DisposableEffectResult

public class StatusBarRestoreDisposal(
    private val window: Window,
    private val decorView: View,
    private val previousSystemUiVisibility: Int,
    private val backgroundArgb: Int,
    private val useLightBars: Boolean,
) : DisposableEffectResult {
    override fun dispose() {
        // From API 30 the insets controller shows the status bar, and previousSystemUiVisibility
        // goes unused. Below that, the saved visibility flags are written back instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.show(WindowInsets.Type.statusBars())
        } else {
            @Suppress("DEPRECATION")
            decorView.systemUiVisibility = previousSystemUiVisibility
        }
        // The colour is set on both the window and the decor view before applyWindowBarColors
        // runs.
        window.setBackgroundDrawable(ColorDrawable(backgroundArgb))
        decorView.setBackgroundColor(backgroundArgb)
        applyWindowBarColors(window, decorView, backgroundArgb, useLightBars)
    }
}
