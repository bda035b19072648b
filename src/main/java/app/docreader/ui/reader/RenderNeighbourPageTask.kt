/*
 * Produces the Bitmap for the page named by neighbourKey through PdfPageRenderer.
 */
package app.docreader.ui.reader

import android.graphics.Bitmap

import app.docreader.reader.pdf.PdfPageRenderer

import kotlinx.coroutines.CoroutineScope

/**
 * Renders the page of [neighbourKey] at a render scale of 1.
 */
internal class RenderNeighbourPageTask(
    private val renderer: PdfPageRenderer,
    private val neighbourKey: PdfPageBitmapKey,
    private val widthPx: Int,
) : suspend (CoroutineScope) -> Bitmap {
    /**
     * Only pageIndex is taken from the key. Width comes from the constructor, and the render runs
     * on the caller's dispatcher with no context switch.
     */
    override suspend fun invoke(scope: CoroutineScope): Bitmap =
        renderer.renderPage(neighbourKey.pageIndex, widthPx, 1f)
}
