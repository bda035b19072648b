/*
 * Contract for a PDF engine: page count, page bitmaps, link layers and page sizes, released
 * through close.
 */
package app.docreader.reader.pdf

import android.graphics.Bitmap
import java.io.Closeable

internal interface PdfRenderBackend : Closeable {
    val pageCount: Int
    fun renderPage(pageIndex: Int, widthPx: Int, renderScale: Float): Bitmap
    fun loadLinkLayer(pageIndex: Int): PdfLinkLayer?
    fun pageSize(pageIndex: Int): PdfPageSize
}
