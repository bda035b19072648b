/*
 * Binds goToPreviousPage's arguments into a no-argument tap callback, identical to
 * SwipeToPreviousPdfPage. The page index, zoom and reset token stay shared holders, and pageCount
 * is fixed at construction.
 */
package app.docreader.ui.reader

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState

/** Moves to the previous page. */
internal class TapToPreviousPdfPage(
    private val onSaveProgress: (
        pageIndex: Int,
        pageCount: Int,
        progress: Float,
    ) -> Unit,
    private val pageCount: Int,
    private val pageIndexState: MutableIntState,
    private val zoomScaleState: MutableFloatState,
    private val pdfViewResetTokenState: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        goToPreviousPage(
            onSaveProgress,
            pageCount,
            pageIndexState,
            zoomScaleState,
            pdfViewResetTokenState,
        )
    }

}
