/*
 * Wraps any content in a Material 3 swipe-to-dismiss container that treats a swipe as a button
 * press rather than a removal. A start-to-end swipe runs onSwipe. An end-to-start swipe is
 * possible, and its second coloured label shown, only when onSwipeEndToStart is given. Every swipe
 * passes through the confirmValueChange lambda, which runs the matching callback and then refuses
 * the new value, so the state never settles as dismissed.
 */
package app.docreader.ui.home

import android.os.SystemClock
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun SwipeActionBox(
    actionLabel: String,
    onSwipe: () -> Unit,
    modifier: Modifier = Modifier,
    actionContainerColor: Color = MaterialTheme.colorScheme.primary,
    actionContentColor: Color = MaterialTheme.colorScheme.onPrimary,
    onSwipeEndToStart: (() -> Unit)? = null,
    endToStartLabel: String = "Select",
    endToStartContainerColor: Color = MaterialTheme.colorScheme.secondary,
    endToStartContentColor: Color = MaterialTheme.colorScheme.onSecondary,
    content: @Composable () -> Unit
) {
    // A null onSwipeEndToStart turns that direction off and hides its background half, so the
    // end-to-start label and colours are then unused.
    val endToStartEnabled = onSwipeEndToStart != null
    // rememberUpdatedState keeps the same State object across recompositions, so the lambda
    // remembered below is built once yet always calls the newest callbacks.
    val currentOnSwipe = rememberUpdatedState(onSwipe)
    val currentOnSwipeEndToStart = rememberUpdatedState(onSwipeEndToStart)
    // Both timestamps start at 0 and uptimeMillis counts from boot, so in practice the first swipe
    // in each direction passes the 400 ms check.
    val lastEndToStartFiredAt = remember { mutableLongStateOf(0L) }
    val lastStartToEndFiredAt = remember { mutableLongStateOf(0L) }
    // Fires the action at most once per 400 ms per direction and always rejects
    // the dismiss so the row snaps back into place.
    val confirmValueChange = remember(currentOnSwipe, currentOnSwipeEndToStart) {
        { value: SwipeToDismissBoxValue ->
            val now = SystemClock.uptimeMillis()
            // Example: a start-to-end swipe at 10000 ms fires and stores 10000. Another at 10250
            // gives 250, below 400, so nothing runs. One at 10400 fires again. Each direction has
            // its own timestamp, so an end-to-start swipe at 10250 still fires.
            when (value) {
                SwipeToDismissBoxValue.StartToEnd -> {
                    if (now - lastStartToEndFiredAt.longValue >= 400L) {
                        lastStartToEndFiredAt.longValue = now
                        currentOnSwipe.value()
                    }
                }

                SwipeToDismissBoxValue.EndToStart -> {
                    if (now - lastEndToStartFiredAt.longValue >= 400L) {
                        lastEndToStartFiredAt.longValue = now
                        // The safe call skips the call when no end-to-start callback was given.
                        currentOnSwipeEndToStart.value?.invoke()
                    }
                }

                SwipeToDismissBoxValue.Settled -> Unit
            }
            false
        }
    }
    // A drag must pass 45% of the row's width before its release counts as a swipe; for example, a
    // 400 px row needs 180 px.
    val positionalThreshold = remember { { totalDistance: Float -> totalDistance * 0.45f } }
    val dismissState = rememberSwipeToDismissBoxState(
        confirmValueChange = confirmValueChange,
        positionalThreshold = positionalThreshold
    )

    // Start-to-end swiping is on whatever the arguments are.
    SwipeToDismissBox(
        state = dismissState,
        modifier = modifier,
        enableDismissFromStartToEnd = true,
        enableDismissFromEndToStart = endToStartEnabled,
        backgroundContent = {
            Row(
                modifier = Modifier.fillMaxSize()
            ) {
                // Both background surfaces use weight 1f. With both shown, each takes half the
                // row, and this one sits on the start side. Alone, it fills the full width.
                Surface(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxSize(),
                    shape = RectangleShape,
                    color = actionContainerColor
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(horizontal = 18.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = actionLabel,
                            color = actionContentColor,
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                }
                if (endToStartEnabled) {
                    Surface(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxSize(),
                        shape = RectangleShape,
                        color = endToStartContainerColor
                    ) {
                        Row(
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(horizontal = 18.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                text = endToStartLabel,
                                color = endToStartContentColor,
                                fontWeight = FontWeight.SemiBold,
                                style = MaterialTheme.typography.bodyMedium
                            )
                        }
                    }
                }
            }
        }
    ) {
        // The content is drawn above the background and slides aside during a drag to show the
        // label beneath.
        content()
    }
}
