/*
 * Draws a thin rounded scroll thumb that slides down its container as section progress goes from 0
 * to 1. The progress is clamped and animated over 80ms so jumps glide rather than snap. The
 * thumb's offset is that animated fraction times the height left over once the 56dp thumb is
 * subtracted.
 */
package app.docreader.ui.reader

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlin.ranges.coerceIn

@Composable
fun EpubSectionScrollThumb(
    progressFraction: Float,
    thumbColor: Color = Color.Black.copy(alpha = 0.4f),
    modifier: Modifier = Modifier,
) {
    val animatedProgress by animateFloatAsState(
        targetValue = progressFraction.coerceIn(0f, 1f),
        animationSpec = tween(80),
        label = "epubSectionScrollThumb",
    )
    val thumbHeight = 56.dp
    val thumbWidth = 4.dp
    BoxWithConstraints(modifier, contentAlignment = Alignment.TopCenter) {
        // A container no taller than the thumb has no room to travel, so no thumb is drawn.
        if (maxHeight > thumbHeight) {
            // For example, maxHeight 456dp leaves 400dp of travel, and progress 0.25 places the
            // thumb 100dp down.
            val travel = maxHeight - thumbHeight
            Box(
                Modifier
                    .offset(y = travel * animatedProgress)
                    .width(thumbWidth)
                    .height(thumbHeight)
                    .background(thumbColor, CircleShape),
            )
        }
    }
}
