package app.docreader.reader.pdf

import android.graphics.RectF
import android.net.Uri

/**
 * A page size in PDF points.
 */
data class PdfPageSize(
    val width: Float,
    val height: Float,
)

/**
 * One link of a page: its areas in page points, and either the page it jumps to or its uri.
 */
data class PdfLinkTarget(
    val bounds: List<RectF>,
    val pageIndex: Int? = null,
    val uri: Uri? = null,
)

/**
 * The links of one page, with the page size their bounds are measured against.
 */
data class PdfLinkLayer(
    val pageWidth: Float,
    val pageHeight: Float,
    val links: List<PdfLinkTarget>,
)
