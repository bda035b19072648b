package app.docreader.ui.reader

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.ActivityInfo
import android.os.Build
import android.view.View
import android.view.Window
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.core.view.WindowCompat
import app.docreader.data.reader.ReaderOrientation

/**
 * Walks the ContextWrapper chain to the Activity. When there is none, the result is null and every
 * effect below does nothing.
 */
private tailrec fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}

/** Keeps the screen on while the reader is shown and [keepScreenOn] is set. */
@Composable
fun KeepReaderScreenAwake(keepScreenOn: Boolean) {
    val window = LocalContext.current.findActivity()?.window
    // Keyed on the flag and the window, so a change disposes of the old effect before the new one
    // runs.
    DisposableEffect(keepScreenOn, window) {
        if (keepScreenOn) window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // The returned object runs when the effect leaves or its keys change.
        KeepScreenOnDisposal(keepScreenOn, window)
    }
}

/**
 * Lets the volume keys turn pages through the activity's [VolumePageTurnHost]: volume up goes to
 * the previous page, volume down to the next one, swapped when [invertVolumeButtons] is set. The
 * host's handler gets `true` for volume up and answers whether it took the key.
 */
@Composable
fun VolumePageTurnEffect(
    enabled: Boolean,
    invertVolumeButtons: Boolean,
    onPreviousPage: () -> Unit,
    onNextPage: () -> Unit,
) {
    val host = LocalContext.current.findActivity() as? VolumePageTurnHost
    // Read through updated state, so the handler calls the latest lambdas without registering
    // again on each recomposition.
    val latestOnPreviousPage by rememberUpdatedState(onPreviousPage)
    val latestOnNextPage by rememberUpdatedState(onNextPage)
    DisposableEffect(enabled, invertVolumeButtons, host) {
        if (enabled && host != null) {
            // Volume up without inversion goes back; with inversion it goes forward. The handler
            // always answers true.
            host.setVolumePageTurnHandler { volumeUp ->
                if (volumeUp != invertVolumeButtons) latestOnPreviousPage() else latestOnNextPage()
                true
            }
        }
        VolumePageTurnDisposal(enabled, host)
    }
}

/** Hides the status bar while [hidden]; leaving restores it with the app's bar colours. */
@Composable
fun ReaderStatusBarHidden(hidden: Boolean) {
    val window = LocalContext.current.findActivity()?.window
    val background = MaterialTheme.colorScheme.background
    val backgroundArgb = background.toArgb()
    // A light background (luminance above 0.5) gets dark bar icons.
    val useLightBars = background.luminance() > 0.5f
    DisposableEffect(hidden, window) {
        // Nothing is changed, so there is nothing to restore.
        if (!hidden || window == null) {
            StatusBarUnchangedDisposal()
        } else {
            val decorView = window.decorView
            // Read before hiding, so the restore disposal can put the old flags back.
            @Suppress("DEPRECATION")
            val previousSystemUiVisibility = decorView.systemUiVisibility
            // API 30 and later hide through the insets controller, and a swipe shows the bar only
            // briefly. Older versions use the fullscreen flag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                window.insetsController?.let {
                    it.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                    it.hide(WindowInsets.Type.statusBars())
                }
            } else {
                @Suppress("DEPRECATION")
                decorView.systemUiVisibility = previousSystemUiVisibility or View.SYSTEM_UI_FLAG_FULLSCREEN
            }
            StatusBarRestoreDisposal(
                window,
                decorView,
                previousSystemUiVisibility,
                backgroundArgb,
                useLightBars,
            )
        }
    }
}

/** Gives the status and navigation bars [backgroundArgb] with dark icons when [useLightBars]. */
fun applyWindowBarColors(window: Window, decorView: View, backgroundArgb: Int, useLightBars: Boolean) {
    // Both bars get the same colour and icon brightness.
    @Suppress("DEPRECATION")
    window.statusBarColor = backgroundArgb
    @Suppress("DEPRECATION")
    window.navigationBarColor = backgroundArgb
    WindowCompat.getInsetsController(window, decorView).apply {
        isAppearanceLightStatusBars = useLightBars
        isAppearanceLightNavigationBars = useLightBars
    }
}

/** Locks the activity to the chosen [orientation] while the reader is shown. */
@Composable
fun ReaderOrientationEffect(orientation: ReaderOrientation) {
    val activity = LocalContext.current.findActivity()
    DisposableEffect(activity, orientation) {
        // FOLLOW_SYSTEM leaves the activity's orientation untouched.
        if (activity == null || orientation == ReaderOrientation.FOLLOW_SYSTEM) {
            OrientationUnchangedDisposal()
        } else {
            // Saved before the override so the disposal can restore it.
            val previousOrientation = activity.requestedOrientation
            activity.requestedOrientation = when (orientation) {
                // The USER_ variants still let either portrait or landscape direction follow the
                // sensor when the user allows rotation.
                ReaderOrientation.PORTRAIT -> ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT
                else -> ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE
            }
            OrientationRestoreDisposal(activity, previousOrientation)
        }
    }
}
