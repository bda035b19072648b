package app.docreader.ui.reader

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import app.docreader.reader.pdf.PdfLinkLayer
import app.docreader.reader.pdf.PdfPageRenderer
import kotlinx.coroutines.CoroutineScope
import kotlin.math.ceil
import kotlin.math.roundToInt

/** Opens the screen's document; a failure comes back as the failed [Result]. */
internal suspend fun CoroutineScope.openPdfRenderer(context: Context, screen: ReaderScreen.Pdf): Result<PdfPageRenderer> =
    OpenPdfRendererTask(context, screen)(this)

/**
 * Runs RenderPdfPageTask in the calling scope with these arguments unchanged.
 */
internal suspend fun CoroutineScope.renderPageBitmap(
    bitmapCache: SnapshotStateMap<PdfPageBitmapKey, Bitmap>,
    desiredRenderKey: PdfPageBitmapKey,
    loadError: MutableState<String?>,
    renderer: PdfPageRenderer,
    targetWidth: Int,
    desiredPageScale: Float,
    pageIndex: MutableIntState,
    unableRenderPage: String,
) = RenderPdfPageTask(
    bitmapCache,
    desiredRenderKey,
    loadError,
    renderer,
    targetWidth,
    desiredPageScale,
    pageIndex,
    unableRenderPage,
)(this)

/**
 * Runs PreloadNeighbourPagesTask in the calling scope; it does nothing while current is null.
 */
internal suspend fun CoroutineScope.preloadAdjacentPages(
    current: Bitmap?,
    pageIndex: MutableIntState,
    pageCount: Int,
    bitmapCache: SnapshotStateMap<PdfPageBitmapKey, Bitmap>,
    renderer: PdfPageRenderer,
    targetWidth: Int,
    desiredRenderKey: PdfPageBitmapKey,
) = PreloadNeighbourPagesTask(
    current,
    pageIndex,
    pageCount,
    bitmapCache,
    renderer,
    targetWidth,
    desiredRenderKey,
)(this)

/**
 * Runs LoadPdfLinkLayerTask; with no current bitmap the previous layer is left as it is.
 */
internal suspend fun CoroutineScope.loadPdfLinkLayer(
    current: Bitmap?,
    renderer: PdfPageRenderer,
    pageIndex: MutableIntState,
    linkLayer: MutableState<PdfLinkLayer?>,
) = LoadPdfLinkLayerTask(current, renderer, pageIndex, linkLayer)(this)

/** The sharpest undamaged bitmap of [pageIndex] in the cache, whatever its scale. */
internal fun bestPdfBitmapForPage(cache: Map<PdfPageBitmapKey, Bitmap>, pageIndex: Int): Bitmap? =
    cache.entries
        .filter { it.key.pageIndex == pageIndex && !it.value.isRecycled }
        .maxByOrNull { it.key.renderScaleBucket }
        ?.value

/**
 * The scale a page is rendered at for [zoomScale]: rounded up to a half step so the zoomed page
 * stays sharp, and at most 3x to bound the bitmap's memory. For example 1.2x renders at 1.5x.
 */
internal fun pdfRenderScaleForZoom(zoomScale: Float): Float =
    (ceil(zoomScale.coerceAtLeast(1f) * 2f) / 2f).coerceAtMost(3f)

/** The render scale in whole percent, as held in [PdfPageBitmapKey.renderScaleBucket]. */
internal fun pdfRenderScaleBucket(renderScale: Float): Int = (renderScale * 100f).roundToInt()

internal fun pageIndexValue(pageIndex: MutableIntState): Int = pageIndex.intValue

internal fun setPdfLinkLayer(linkLayer: MutableState<PdfLinkLayer?>, layer: PdfLinkLayer?) {
    linkLayer.value = layer
}

/**
 * Every page turn follows the same order: save progress for the page being left, reset zoom to
 * 1x, bump the reset token so the page view drops its pan and zoom, then move the index.
 */
internal fun goToPreviousPage(
    onSaveProgress: (Int, Int, Float) -> Unit,
    pageCount: Int,
    pageIndex: MutableIntState,
    zoomScale: MutableFloatState,
    viewResetToken: MutableIntState,
) {
    // On the first page this returns before saving, so neither progress nor zoom changes.
    if (pageIndex.intValue <= 0) return
    // Progress is saved for the page being left, with its zoom, before both are reset.
    onSaveProgress(pageIndex.intValue, pageCount, zoomScale.floatValue)
    zoomScale.floatValue = 1f
    // The token changes on every turn, even when zoom was already 1x, so the view still drops its
    // pan.
    viewResetToken.intValue += 1
    pageIndex.intValue -= 1
}

internal fun goToNextPage(
    pageCount: Int,
    onSaveProgress: (Int, Int, Float) -> Unit,
    pageIndex: MutableIntState,
    zoomScale: MutableFloatState,
    viewResetToken: MutableIntState,
) {
    // This also covers pageCount 0: 0 >= -1, so nothing happens on an empty document.
    if (pageIndex.intValue >= pageCount - 1) return
    onSaveProgress(pageIndex.intValue, pageCount, zoomScale.floatValue)
    zoomScale.floatValue = 1f
    viewResetToken.intValue += 1
    pageIndex.intValue += 1
}
