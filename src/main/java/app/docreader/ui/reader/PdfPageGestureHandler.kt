/*
 * Handles single-pointer gestures on a zoomable PDF page. A tap opens a link under it or navigates
 * by tap zones, a quick second tap resets the zoom, and a horizontal swipe turns the page.
 * Callbacks are read through State when each gesture ends, so the newest lambdas run.
 */
package app.docreader.ui.reader

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.changedToUpIgnoreConsumed

import app.docreader.data.reader.ReaderNavigationMode
import app.docreader.reader.pdf.PdfLinkLayer
import app.docreader.reader.pdf.PdfLinkTarget

import kotlin.math.abs

internal class PdfPageGestureHandler(
    private val navigationMode: ReaderNavigationMode,
    private val currentOnSwipeNext: State<() -> Unit>,
    private val currentOnSwipePrevious: State<() -> Unit>,
    private val currentOnScaleChange: State<(Float) -> Unit>,
    private val linkLayer: PdfLinkLayer?,
    private val currentOnPdfLink: State<(PdfLinkTarget) -> Unit>,
    private val currentOnTapPrevious: State<() -> Unit>,
    private val currentOnTapNext: State<() -> Unit>,
    private val currentOnReaderTap: State<() -> Unit>,
    private val scale: MutableFloatState,
    private val offset: MutableState<Offset>,
    private val containerWidth: Float,
    private val containerHeight: Float,
    private val baseWidth: Float,
    private val baseHeight: Float
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // The tap memory lives outside awaitEachGesture, so it carries over between gestures. A
        // value of zero means no tap is waiting for a second one.
        var lastTapTime = 0L
        var lastTapPos = Offset.Zero
        // Width of the pointer area. In tap mode a zero width makes every tap a plain reader tap.
        val widthPx = size.width.toFloat()

        fun handleSingleTap(pos: Offset) {
            // A tap on a link in the page takes precedence over navigation.
            val action = linkLayer?.let {
                // The position is mapped to page coordinates using the current zoom and pan. A
                // null point, or no link at that point, falls through to navigation.
                viewPointToPdfPoint(
                    position = pos,
                    containerWidth = containerWidth,
                    containerHeight = containerHeight,
                    baseWidth = baseWidth,
                    baseHeight = baseHeight,
                    scale = scale.floatValue,
                    offset = offset.value,
                    pageWidth = it.pageWidth,
                    pageHeight = it.pageHeight
                )?.let { pdfPoint ->
                    findPdfLinkAt(it, pdfPoint)
                }
            }
            if (action != null) {
                currentOnPdfLink.value(action)
                return
            }
            // In tap mode the left and right thirds of the width turn pages.
            if (navigationMode == ReaderNavigationMode.TAP && widthPx > 0f) {
                // On a 1080 px wide area, x = 300 gives 0.28 and goes to the previous page, while
                // x = 700 gives 0.65 and is a plain reader tap.
                val fraction = pos.x / widthPx
                when {
                    fraction < 0.33f -> currentOnTapPrevious.value()
                    fraction > 0.67f -> currentOnTapNext.value()
                    else -> currentOnReaderTap.value()
                }
            } else {
                currentOnReaderTap.value()
            }
        }

        awaitEachGesture {
            val down = awaitFirstDown(requireUnconsumed = false)
            val gestureId = down.id
            var totalDx = 0f
            var totalDy = 0f
            var multiPointer = false
            while (true) {
                val event = awaitPointerEvent()
                // Once any event has two pressed pointers, as in a pinch, the whole gesture counts
                // as multi-pointer.
                if (event.changes.count { it.pressed } > 1) {
                    multiPointer = true
                }
                // Movement follows the first finger. If its change is missing, the event's first
                // change is used instead.
                val change = event.changes.firstOrNull { it.id == gestureId }
                    ?: event.changes.firstOrNull()
                if (change == null) break
                val delta = change.position - change.previousPosition
                totalDx += delta.x
                totalDy += delta.y
                if (change.changedToUpIgnoreConsumed()) break
            }
            if (multiPointer) {
                // A multi-pointer gesture cancels any pending double tap and triggers nothing.
                lastTapTime = 0L
                return@awaitEachGesture
            }
            val absDx = abs(totalDx)
            val absDy = abs(totalDy)
            // A swipe moved more than 72 px sideways with horizontal travel over 1.25 times the
            // vertical. A gesture counts as a tap when it is no swipe and moved at most 72 px
            // vertically, so a drag of 80 px right and 70 px down is still a tap while a long
            // vertical drag is neither.
            val isSwipe = absDx > 72f && absDx > absDy * 1.25f
            if (!isSwipe && absDy <= 72f) {
                // The double-tap window is 300 ms, counted in nanoseconds, and 100 px between the
                // two down positions.
                val now = System.nanoTime()
                val pos = down.position
                // A second tap close in time and place resets the zoom.
                if (lastTapTime > 0 &&
                    now - lastTapTime < 300_000_000L &&
                    (pos - lastTapPos).getDistance() < 100f
                ) {
                    scale.floatValue = 1f
                    offset.value = Offset.Zero
                    currentOnScaleChange.value(scale.floatValue)
                    // Clearing the time makes a third quick tap start a new pair instead of
                    // resetting the zoom again.
                    lastTapTime = 0L
                } else {
                    lastTapTime = now
                    lastTapPos = pos
                    // The first tap acts at once, so a double tap also runs the first tap's link
                    // or navigation.
                    handleSingleTap(pos)
                }
            } else {
                // A swipe or a drag breaks any pending double tap.
                lastTapTime = 0L
                // Swipes turn pages only in swipe mode and while the zoom is at most 1.05, so a
                // drag on a zoomed page never navigates. A long vertical drag also ends here.
                if (!isSwipe || navigationMode != ReaderNavigationMode.SWIPE || scale.floatValue > 1.05f) {
                    return@awaitEachGesture
                }
                // Negative horizontal travel, which is a leftward swipe, goes to the next page.
                if (totalDx < 0f) currentOnSwipeNext.value() else currentOnSwipePrevious.value()
            }
        }
    }
}
