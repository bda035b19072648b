/*
 * Turns touches on the chapter WebView into reader actions. In TAP mode, a tap in the left or
 * right third pages back or forward. In SWIPE mode, a mostly horizontal fling does the same. Any
 * other confirmed tap goes to the reader-tap callback. Taps within 700 ms after lastNoteOpenAt are
 * swallowed. handledByUp carries state from onSingleTapUp to onSingleTapConfirmed, so a tap that
 * already paged is not reported again as a reader tap.
 */
package app.docreader.ui.reader

import android.os.SystemClock
import android.view.GestureDetector
import android.view.MotionEvent
import android.webkit.WebView
import androidx.compose.runtime.State
import app.docreader.data.reader.ReaderNavigationMode
import kotlin.jvm.internal.Ref
import kotlin.math.abs

class EpubGestureDetectorListener(
    private val lastNoteOpenAt: Ref.LongRef,
    private val webView: WebView,
    private val latestNavigationMode: State<ReaderNavigationMode>,
    private val latestOnSwipePrevious: State<() -> Unit>,
    private val latestOnSwipeNext: State<() -> Unit>,
    private val latestOnReaderTap: State<() -> Unit>,
) : GestureDetector.SimpleOnGestureListener() {
    /**
     * Set only when onSingleTapUp has paged; the next onSingleTapConfirmed or onDoubleTap clears
     * it.
     */
    var handledByUp = false

    override fun onSingleTapUp(e: MotionEvent): Boolean {
        // The tap is consumed without paging while a note opened less than 700 ms ago.
        if (SystemClock.uptimeMillis() - lastNoteOpenAt.element < 700L) return true
        if (latestNavigationMode.value != ReaderNavigationMode.TAP) return false
        val width = webView.width.toFloat()
        if (width <= 0f) return false
        // The position is normalized to width, so with width 1000 a tap at x=250 gives 0.25, which
        // is below 0.33 and pages back.
        val x = e.x / width
        return when {
            x < 0.33f -> {
                latestOnSwipePrevious.value.invoke()
                handledByUp = true
                true
            }
            x > 0.67f -> {
                latestOnSwipeNext.value.invoke()
                handledByUp = true
                true
            }
            else -> false
        }
    }

    override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
        if (handledByUp) {
            handledByUp = false
            return true
        }
        if (SystemClock.uptimeMillis() - lastNoteOpenAt.element < 700L) return true
        latestOnReaderTap.value.invoke()
        return false
    }

    override fun onDoubleTap(e: MotionEvent): Boolean {
        // A double tap ends its first tap with no onSingleTapConfirmed, so the flag is cleared
        // here.
        handledByUp = false
        webView.resetWebViewZoom()
        return true
    }

    override fun onFling(
        e1: MotionEvent?,
        e2: MotionEvent,
        velocityX: Float,
        velocityY: Float,
    ): Boolean {
        if (latestNavigationMode.value != ReaderNavigationMode.SWIPE) return false
        val start = e1 ?: return false
        val dx = e2.x - start.x
        val dy = e2.y - start.y
        // Example: dx=-120, dy=40, velocityX=-500 passes, since 120>90, 120>50 and 500>350, and
        // pages forward.
        val horizontal = abs(dx) > 90f && abs(dx) > abs(dy) * 1.25f && abs(velocityX) > 350f
        if (!horizontal) return false
        // A leftward drag (negative dx) goes to the next page and a rightward drag to the previous
        // one.
        if (dx < 0f) {
            latestOnSwipeNext.value.invoke()
        } else {
            latestOnSwipePrevious.value.invoke()
        }
        return true
    }
}
