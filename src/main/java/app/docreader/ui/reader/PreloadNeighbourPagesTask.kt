/*
 * Prefetches the pages on either side of the current PDF page into the shared bitmap cache, so a
 * page turn can find its bitmap ready. It does nothing until the current page has a bitmap, waits
 * briefly, then renders each missing neighbour on the IO dispatcher and trims the cache after each
 * one is added.
 */
package app.docreader.ui.reader

import android.graphics.Bitmap
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import app.docreader.reader.pdf.PdfPageRenderer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Prefetches the neighbouring pages after a short delay. */
internal class PreloadNeighbourPagesTask(
    private val cachedBitmap: Bitmap?,
    private val pageIndexState: MutableIntState,
    private val pageCount: Int,
    private val pageBitmapCache: SnapshotStateMap<PdfPageBitmapKey, Bitmap>,
    private val renderer: PdfPageRenderer,
    private val widthPx: Int,
    private val desiredBitmapKey: PdfPageBitmapKey,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // With no bitmap for the current page yet, no neighbours are fetched.
        cachedBitmap ?: return

        delay(120L)

        // Read after the delay, so a page turn during the wait moves the neighbours with it.
        val currentPageIndex = pageIndexValue(pageIndexState)
        // The next page is listed first, so it is rendered before the previous one.
        val neighbourPageIndexes = listOf(currentPageIndex + 1, currentPageIndex - 1)
        // Keys outside 0 until pageCount or already in the cache are dropped, so on page 0 of 5
        // only page 1 is rendered.
        val neighbourKeys = neighbourPageIndexes
            .map { pageIndex ->
                PdfPageBitmapKey(
                    pageIndex = pageIndex,
                    renderScaleBucket = 100,
                )
            }
            .filter { key ->
                key.pageIndex in 0 until pageCount &&
                    pageBitmapCache[key] == null
            }

        neighbourKeys.forEach { key ->
            runCatching {
                // A render that throws is caught, so that key stays uncached and the loop moves to
                // the next one.
                withContext(
                    Dispatchers.IO,
                    RenderNeighbourPageTask(renderer, key, widthPx),
                )
            }.onSuccess { bitmap ->
                pageBitmapCache[key] = bitmap
                // Trimming runs after every insert, with desiredBitmapKey passed along as the
                // entry that matters now.
                trimPdfBitmapCache(pageBitmapCache, desiredBitmapKey)
            }
        }
    }
}
