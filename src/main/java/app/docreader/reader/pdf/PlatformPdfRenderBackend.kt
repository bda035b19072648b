/*
 * Adapts the platform PdfRenderer to PdfRenderBackend for a file descriptor. Each method opens the
 * page it needs and closes it with use before returning, so no page stays open between calls.
 * close releases the renderer itself.
 */
package app.docreader.reader.pdf

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.Build
import android.os.ParcelFileDescriptor
import kotlin.math.roundToInt

internal fun createPdfRenderBackend(fileDescriptor: ParcelFileDescriptor): PdfRenderBackend =
    PlatformPdfRenderBackend(PdfRenderer(fileDescriptor))

/**
 * The backend over the platform's PdfRenderer, which opens one page at a time.
 */
private class PlatformPdfRenderBackend(private val renderer: PdfRenderer) : PdfRenderBackend {
    override val pageCount: Int
        get() = renderer.pageCount

    override fun renderPage(pageIndex: Int, widthPx: Int, renderScale: Float): Bitmap =
        renderer.openPage(pageIndex).use { page ->
            val width = (widthPx * renderScale).roundToInt().coerceAtLeast(1)
            // Keeps the page's aspect ratio. For example, widthPx 1000 at scale 1.5 gives 1500,
            // and a 612×792 page then gives 1941. The divisor is held at 1 or more so a zero width
            // cannot divide by zero.
            val height = (width.toFloat() * page.height / page.width.coerceAtLeast(1)).roundToInt().coerceAtLeast(1)
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            // Pages draw onto white, as transparent page areas would show the reader's theme.
            bitmap.eraseColor(Color.WHITE)
            // With no clip and no transform, the whole page is scaled onto the bitmap.
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
            bitmap
        }

    /**
     * The platform reads links from Android 15 on; elsewhere, or when it fails, there is no layer.
     */
    override fun loadLinkLayer(pageIndex: Int): PdfLinkLayer? {
        // Below API 35 the layer is always null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) return null
        return renderer.openPage(pageIndex).use { page ->
            val links = runCatching {
                // URI links come first, then page links. Any exception makes the list null, and an
                // empty list also gives no layer.
                page.linkContents.map { PdfLinkTarget(bounds = it.bounds, uri = it.uri) } +
                    page.gotoLinks.map { PdfLinkTarget(bounds = it.bounds, pageIndex = it.destination.pageNumber) }
            }.getOrNull()
            links?.takeIf { it.isNotEmpty() }?.let {
                PdfLinkLayer(pageWidth = page.width.toFloat(), pageHeight = page.height.toFloat(), links = it)
            }
        }
    }

    // Opens the page only to read its size in the platform's page units.
    override fun pageSize(pageIndex: Int): PdfPageSize =
        renderer.openPage(pageIndex).use { page ->
            PdfPageSize(width = page.width.toFloat(), height = page.height.toFloat())
        }

    override fun close() {
        renderer.close()
    }
}
