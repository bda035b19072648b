/*
 * Draws the reader's bottom bar and its optional draggable progress track. ReaderFooter only lays
 * out buttons and labels. ProgressTrack keeps a local drag position that overrides the reported
 * progress while the finger is down, and passes each position to onScrub. On release a main-looper
 * handler clears the drag position 300 ms later. ProgressTrackDisposal removes that pending reset
 * when the track leaves composition.
 */
package app.docreader.ui.reader

import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

/**
 * The reader's bottom bar: previous, a middle label that opens "go to", next. With [progress] it
 * also shows the section's progress track, which [onScrub] makes draggable, and with
 * [bookProgress] the share of the whole book read.
 */
@Composable
fun ReaderFooter(
    previousIcon: String,
    nextIcon: String,
    middleLabel: String,
    canGoPrevious: Boolean,
    canGoNext: Boolean,
    onPrevious: () -> Unit,
    onMiddle: () -> Unit,
    onNext: () -> Unit,
    progress: Float? = null,
    bookProgress: Float? = null,
    progressKey: Any? = null,
    onScrub: ((Float) -> Unit)? = null,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 2.dp,
    ) {
        // The navigation bar padding keeps the buttons clear of the system navigation area.
        Column(modifier = Modifier.navigationBarsPadding().padding(horizontal = 8.dp, vertical = 4.dp)) {
            // Without progress there is no track at all. With progress but no onScrub the track is
            // drawn but not draggable.
            if (progress != null) {
                ProgressTrack(
                    progress = progress,
                    progressKey = progressKey,
                    onScrub = onScrub,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onPrevious, enabled = canGoPrevious) {
                    Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = previousIcon)
                }
                // weight(1f) gives the middle label all the width left between the two arrows.
                TextButton(onClick = onMiddle, modifier = Modifier.weight(1f)) {
                    Text(middleLabel, maxLines = 1)
                    if (bookProgress != null) {
                        // Clamped, then rounded to a whole percent: 0.456 shows "  46%", and 1.2
                        // shows "  100%".
                        Text(
                            text = "  ${(bookProgress.coerceIn(0f, 1f) * 100f).roundToInt()}%",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 1,
                        )
                    }
                }
                IconButton(onClick = onNext, enabled = canGoNext) {
                    Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = nextIcon)
                }
            }
        }
    }
}

/**
 * A thin progress line with a thumb. While dragged it shows the finger's position, and for a
 * moment after release too, until the scrolled view has caught up with it.
 */
@Composable
private fun ProgressTrack(
    progress: Float,
    progressKey: Any?,
    onScrub: ((Float) -> Unit)?,
    modifier: Modifier,
) {
    // Keyed on progressKey, so a new key drops any drag position left from the previous one.
    var dragProgress by remember(progressKey) { mutableStateOf<Float?>(null) }
    // One handler per track on the main looper, so the delayed reset writes state on the UI
    // thread.
    val releaseHandler = remember { Handler(Looper.getMainLooper()) }
    DisposableEffect(releaseHandler) {
        ProgressTrackDisposal(releaseHandler)
    }
    // The gesture blocks are rebuilt only when progressKey changes, so they read onScrub through
    // this to reach the newest callback.
    val latestOnScrub by rememberUpdatedState(onScrub)
    val trackColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.25f)
    val fillColor = MaterialTheme.colorScheme.primary
    // A drag position, while set, wins over the reported progress.
    val shown = (dragProgress ?: progress).coerceIn(0f, 1f)

    fun scrubTo(x: Float, width: Int) {
        // Width is floored at 1 to avoid dividing by zero before layout. x 150 on a 300 px track
        // gives 0.5, and x -20 clamps to 0.
        val fraction = (x / width.coerceAtLeast(1)).coerceIn(0f, 1f)
        // Cancels a reset posted by an earlier release, so it cannot snap the thumb back in the
        // middle of a new drag.
        releaseHandler.removeCallbacksAndMessages(null)
        dragProgress = fraction
        latestOnScrub?.invoke(fraction)
    }
    fun release() {
        // Keeps the finger's position for 300 ms after release, so the thumb does not jump back
        // before the view reports its new progress.
        releaseHandler.postDelayed({ dragProgress = null }, 300L)
    }
    // With no onScrub the track takes no touch input.
    val scrubModifier = if (onScrub == null) {
        Modifier
    } else {
        // Keyed on progressKey, so the detectors restart when the key changes.
        Modifier.pointerInput(progressKey) {
            detectHorizontalDragGestures(
                onDragStart = { scrubTo(it.x, size.width) },
                onDragEnd = { release() },
                onDragCancel = { release() },
            ) { change, _ ->
                change.consume()
                // Uses the pointer's absolute x rather than the drag delta, so the thumb stays
                // under the finger.
                scrubTo(change.position.x, size.width)
            }
        }.pointerInput(progressKey) {
            // A tap jumps there and starts the release timer at once.
            detectTapGestures { offset ->
                scrubTo(offset.x, size.width)
                release()
            }
        }
    }

    // The 24dp height is the touch area, and the line itself is 3dp.
    Canvas(modifier = modifier.height(24.dp).then(scrubModifier)) {
        val y = size.height / 2f
        val stroke = 3.dp.toPx()
        // Thumb position along the track: a 300 px width at 0.25 puts it at 75 px.
        val thumbX = size.width * shown
        // Drawn in order: the full-width track, then the fill up to the thumb, then the 6dp thumb
        // on top.
        drawLine(trackColor, Offset(0f, y), Offset(size.width, y), stroke, StrokeCap.Round)
        drawLine(fillColor, Offset(0f, y), Offset(thumbX, y), stroke, StrokeCap.Round)
        drawCircle(fillColor, radius = 6.dp.toPx(), center = Offset(thumbX, y))
    }
}
