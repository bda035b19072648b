/*
 * Draws an optional reading ruler: a faint 4dp band in the theme's primary colour, stretched
 * across the reader with a 24dp side inset. Its vertical place comes from readingRulerPosition,
 * passed through sanitizeReadingRulerPosition and scaled over the height left between the two
 * guards.
 */
package app.docreader.ui.reader

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import app.docreader.data.reader.sanitizeReadingRulerPosition
import kotlin.ranges.coerceAtLeast

@Composable
fun ReaderComfortOverlay(
    readingRuler: Boolean,
    readingRulerPosition: Float,
    modifier: Modifier = Modifier,
) {
    // With the ruler off, nothing is composed at all, so the overlay takes no space and catches no
    // input.
    if (!readingRuler) return
    // zIndex(1f) draws this layer above siblings in the same parent that keep the default z-index.
    BoxWithConstraints(modifier.fillMaxSize().zIndex(1f)) {
        // Keep the ruler clear of the top and bottom edges of the reader.
        val rulerTopGuard = 88.dp
        val rulerBottomGuard = 88.dp
        // A reader shorter than the two guards (176dp) would give a negative span, so it is
        // floored at 1dp.
        val usableHeight = (maxHeight - rulerTopGuard - rulerBottomGuard).coerceAtLeast(1.dp)
        // For example, with maxHeight 600dp the usable span is 424dp, and a sanitized value of 0.5
        // gives 88 + 212 = 300dp.
        val rulerY = rulerTopGuard + usableHeight * sanitizeReadingRulerPosition(readingRulerPosition)
        Box(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp)
                .padding(top = rulerY)
                .height(4.dp)
                .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.2f), RectangleShape),
        )
    }
}
