/*
 * Renders the current PDF page into a Compose snapshot map of bitmaps shared with the caller, and
 * manages that page's error message. A cached bitmap short-circuits the work. Otherwise the page
 * is rendered on the IO dispatcher, stored under the desired key, and the cache is trimmed.
 */
package app.docreader.ui.reader

import android.graphics.Bitmap

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import app.docreader.reader.pdf.PdfPageRenderer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Renders the current page into the bitmap cache; a failure is shown only when no cached bitmap
 * of that page is left to display.
 */
internal class RenderPdfPageTask(
    private val pageBitmapCache: SnapshotStateMap<PdfPageBitmapKey, Bitmap>,
    private val desiredBitmapKey: PdfPageBitmapKey,
    private val renderError: MutableState<String?>,
    private val renderer: PdfPageRenderer,
    private val widthPx: Int,
    private val desiredRenderScale: Float,
    private val pageIndex: MutableIntState,
    private val unableRenderPageMessage: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Cache hit: any stale error is cleared and no render happens.
        if (pageBitmapCache[desiredBitmapKey] != null) {
            renderError.value = null
            return
        }
        // The error is cleared before rendering so an old message is not left showing during the
        // new attempt.
        renderError.value = null
        val renderResult =
            runCatching {
                withContext(Dispatchers.IO) {
                    // The page index is read from the MutableIntState when the render starts, not
                    // from desiredBitmapKey.
                    renderer.renderPage(pageIndex.intValue, widthPx, desiredRenderScale)
                }
            }
        renderResult.onSuccess { bitmap ->
            pageBitmapCache[desiredBitmapKey] = bitmap
            // Trimming runs right after each insertion and is given the key just stored.
            trimPdfBitmapCache(pageBitmapCache, desiredBitmapKey)
        }
        renderResult.exceptionOrNull()?.let { err ->
            if (bestPdfBitmapForPage(pageBitmapCache, pageIndex.intValue) == null) {
                renderError.value = err.displayError(unableRenderPageMessage)
            }
        }
    }
}
