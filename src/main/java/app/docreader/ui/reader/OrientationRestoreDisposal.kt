/*
 * A DisposableEffect result that sets the activity's requested orientation back to
 * previousOrientation when it is disposed.
 */
package app.docreader.ui.reader

import android.app.Activity
import androidx.compose.runtime.DisposableEffectResult

public class OrientationRestoreDisposal(
    private val activity: Activity,
    private val previousOrientation: Int,
) : DisposableEffectResult {
    override fun dispose() {
        activity.requestedOrientation = previousOrientation
    }
}
