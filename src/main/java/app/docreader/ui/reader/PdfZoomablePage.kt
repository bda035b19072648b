/*
 * Shows one PDF page bitmap in a pinch-zoomable, pannable Compose box and maps taps back into page
 * coordinates so links can be hit-tested. ZoomablePage holds scale and offset state keyed by page
 * and reset token. The transform callback updates that state, and the same holders are passed to
 * the gesture handler. transformedPageRect gives the page's on-screen rectangle,
 * viewPointToPdfPoint turns a tap inside it into page units, and findPdfLinkAt matches that point
 * against link bounds. trimPdfBitmapCache prunes a page-bitmap cache around the current page and
 * recycles evicted bitmaps.
 */
package app.docreader.ui.reader

import android.graphics.Bitmap
import android.graphics.RectF
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.TransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.docreader.R
import app.docreader.data.reader.ReaderNavigationMode
import app.docreader.reader.pdf.PdfLinkLayer
import app.docreader.reader.pdf.PdfLinkTarget

@Composable
fun ZoomablePage(
    bitmap: Bitmap,
    pageKey: Int,
    resetToken: Int,
    backgroundColor: Color,
    initialScale: Float,
    navigationMode: ReaderNavigationMode = ReaderNavigationMode.SWIPE,
    onScaleChange: (Float) -> Unit,
    onReaderTap: () -> Unit,
    onTapPrevious: () -> Unit,
    onTapNext: () -> Unit,
    onSwipePrevious: () -> Unit = {},
    onSwipeNext: () -> Unit = {},
    linkLayer: PdfLinkLayer?,
    onPdfLink: (PdfLinkTarget) -> Unit
) {
    // Scale restarts from initialScale, clamped to 1..5, whenever pageKey or resetToken changes,
    // and it survives recreation. Offset uses plain remember, so after recreation it returns to
    // zero.
    val scale = rememberSaveable(pageKey, resetToken) { mutableFloatStateOf(initialScale.coerceIn(1f, 5f)) }
    val offset = remember(pageKey, resetToken) { mutableStateOf(Offset.Zero) }
    // These wrappers let the remembered transform state and the gesture handler call the caller's
    // latest lambdas without being rebuilt when new ones arrive.
    val currentOnScaleChange = rememberUpdatedState(onScaleChange)
    val currentOnReaderTap = rememberUpdatedState(onReaderTap)
    val currentOnTapPrevious = rememberUpdatedState(onTapPrevious)
    val currentOnTapNext = rememberUpdatedState(onTapNext)
    val currentOnSwipePrevious = rememberUpdatedState(onSwipePrevious)
    val currentOnSwipeNext = rememberUpdatedState(onSwipeNext)
    val currentOnPdfLink = rememberUpdatedState(onPdfLink)

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(backgroundColor)
            .padding(vertical = 18.dp)
    ) {
        // The page is fitted to the container width, and its base height keeps the bitmap's aspect
        // ratio. For example, a 1000x1414 bitmap in a 1080-wide box gets a base height of about
        // 1527.
        val containerWidth = constraints.maxWidth.toFloat().coerceAtLeast(1f)
        val containerHeight = constraints.maxHeight.toFloat().coerceAtLeast(1f)
        val baseWidth = containerWidth
        val baseHeight = bitmap.height * baseWidth / bitmap.width

        // The page is centered, so it may pan by half its overflow on each axis. At width 1080 and
        // scale 2 it renders 2160 wide, so x stays within ±540. When the page fits, the limit is 0
        // and the page stays centered.
        fun clampOffset(nextScale: Float, proposed: Offset): Offset {
            val renderedWidth = baseWidth * nextScale
            val renderedHeight = baseHeight * nextScale
            val maxX = ((renderedWidth - containerWidth).coerceAtLeast(0f)) / 2f
            val maxY = ((renderedHeight - containerHeight).coerceAtLeast(0f)) / 2f
            return Offset(
                x = proposed.x.coerceIn(-maxX, maxX),
                y = proposed.y.coerceIn(-maxY, maxY)
            )
        }

        // The zoom factor is applied and clamped first. The offset is then re-clamped against the
        // new scale, so zooming out pulls the page back into view before the scale is reported.
        val transformableState = remember(pageKey, resetToken) {
            TransformableState { zoomChange, panChange, _ ->
                val nextScale = (scale.floatValue * zoomChange).coerceIn(1f, 5f)
                scale.floatValue = nextScale
                offset.value = clampOffset(nextScale, offset.value + panChange)
                currentOnScaleChange.value(nextScale)
            }
        }

        // The handler gets the same scale and offset holders and the layout sizes, so it can map
        // taps with the current transform.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(
                    linkLayer,
                    navigationMode,
                    PdfPageGestureHandler(
                        navigationMode,
                        currentOnSwipeNext,
                        currentOnSwipePrevious,
                        currentOnScaleChange,
                        linkLayer,
                        currentOnPdfLink,
                        currentOnTapPrevious,
                        currentOnTapNext,
                        currentOnReaderTap,
                        scale,
                        offset,
                        containerWidth,
                        containerHeight,
                        baseWidth,
                        baseHeight
                    )
                )
                .transformable(state = transformableState),
            contentAlignment = Alignment.Center
        ) {
            // graphicsLayer scales around the layer center by default and then translates by
            // offset, which matches the centered math in transformedPageRect.
            Image(
                bitmap = bitmap.asImageBitmap(),
                contentDescription = stringResource(R.string.pdf_page_description),
                modifier = Modifier
                    .fillMaxWidth()
                    .graphicsLayer(
                        scaleX = scale.floatValue,
                        scaleY = scale.floatValue,
                        translationX = offset.value.x,
                        translationY = offset.value.y
                    ),
                contentScale = ContentScale.FillWidth
            )
        }
    }
}

// Tries the point as given and with the y axis flipped, since link bounds may use either origin.
fun findPdfLinkAt(layer: PdfLinkLayer, pagePoint: Offset): PdfLinkTarget? {
    // With pageHeight 792, a tap at y 100 is also tried at y 692. distinct drops the second point
    // when both coincide. The tap slop is 1.2% of page width clamped to 4..18, so a 612-wide page
    // gets about 7.3. The as-given point is tried first, and within it the first matching link in
    // list order wins.
    val pdfTopLeft = Offset(pagePoint.x, layer.pageHeight - pagePoint.y)
    val candidates = listOf(pagePoint, pdfTopLeft).distinct()
    val tapSlop = (layer.pageWidth * 0.012f).coerceIn(4f, 18f)
    return candidates.firstNotNullOfOrNull { point ->
        layer.links.firstOrNull { target ->
            target.bounds.any { rect ->
                rect.normalized().expandedBy(tapSlop).contains(point.x, point.y)
            }
        }
    }
}

// Keeps pages within two of the center page; pages other than the center only at scale bucket 100.
fun trimPdfBitmapCache(cache: MutableMap<PdfPageBitmapKey, Bitmap>, centerKey: PdfPageBitmapKey) {
    // With center page 5, pages 3..7 are kept, but page 4 at bucket 150 is dropped while page 5
    // stays at any bucket. Keys are collected before removal so the map is not changed during
    // iteration.
    val keepPages = (centerKey.pageIndex - 2)..(centerKey.pageIndex + 2)
    val removeKeys = cache.keys.filter { key ->
        key.pageIndex !in keepPages || (key.pageIndex != centerKey.pageIndex && key.renderScaleBucket != 100)
    }
    removeKeys.forEach { key ->
        cache.remove(key)?.takeIf { !it.isRecycled }?.recycle()
    }
}

fun viewPointToPdfPoint(
    position: Offset,
    containerWidth: Float,
    containerHeight: Float,
    baseWidth: Float,
    baseHeight: Float,
    scale: Float,
    offset: Offset,
    pageWidth: Float,
    pageHeight: Float
): Offset? {
    // Returns null for taps outside the rendered page. Otherwise the tap's fraction across the
    // rect is scaled to page units, and coerceIn keeps edge taps inside 0..page size.
    val rect = transformedPageRect(containerWidth, containerHeight, baseWidth, baseHeight, scale, offset)
    if (!rect.contains(position.x, position.y)) return null
    return Offset(
        x = ((position.x - rect.left) / rect.width()).coerceIn(0f, 1f) * pageWidth,
        y = ((position.y - rect.top) / rect.height()).coerceIn(0f, 1f) * pageHeight
    )
}

fun transformedPageRect(
    containerWidth: Float,
    containerHeight: Float,
    baseWidth: Float,
    baseHeight: Float,
    scale: Float,
    offset: Offset
): RectF {
    val renderedWidth = baseWidth * scale
    val renderedHeight = baseHeight * scale
    // The rendered page is centered and then shifted. With container and base width 1080 at scale
    // 2, left is -540 plus offset.x.
    val left = ((containerWidth - renderedWidth) / 2f) + offset.x
    val top = ((containerHeight - renderedHeight) / 2f) + offset.y
    return RectF(left, top, left + renderedWidth, top + renderedHeight)
}

/**
 * Grows the rect outward by amount on all four sides, so a tap slightly outside a link's bounds
 * still counts.
 */
fun RectF.expandedBy(amount: Float): RectF =
    RectF(
        left - amount,
        top - amount,
        right + amount,
        bottom + amount
    )

/**
 * Orders the edges so left ≤ right and top ≤ bottom. RectF.contains rejects rects whose top is
 * below their bottom, which y-up bounds can produce.
 */
fun RectF.normalized(): RectF =
    RectF(
        minOf(left, right),
        minOf(top, bottom),
        maxOf(left, right),
        maxOf(top, bottom)
    )
