/*
 * Reads the page index on the IO dispatcher and asks the renderer for that page's link layer. It
 * then writes the layer into Compose state, or writes null when loading throws.
 */
package app.docreader.ui.reader

import android.graphics.Bitmap
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import app.docreader.reader.pdf.PdfLinkLayer
import app.docreader.reader.pdf.PdfPageRenderer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Loads the link layer for the current PDF page. */
internal class LoadPdfLinkLayerTask(
    private val cachedBitmap: Bitmap?,
    private val renderer: PdfPageRenderer,
    private val pageIndexState: MutableIntState,
    private val pdfLinkLayerState: MutableState<PdfLinkLayer?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Without a rendered bitmap nothing is loaded, and the previous link layer stays in place.
        cachedBitmap ?: return

        val linkLayer = withContext(Dispatchers.IO) {
            runCatching {
                renderer.loadLinkLayer(
                    pageIndex = pageIndexValue(pageIndexState),
                )
            }.getOrNull()
        }
        // The state is written after withContext returns, back on the caller's dispatcher.
        setPdfLinkLayer(pdfLinkLayerState, linkLayer)
    }
}
