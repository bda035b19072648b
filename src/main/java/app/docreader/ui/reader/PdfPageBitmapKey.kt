package app.docreader.ui.reader

/**
 * A rendered PDF page in the bitmap cache: the page and its render scale in whole percent
 * (100 = fit width).
 */
data class PdfPageBitmapKey(
    val pageIndex: Int,
    val renderScaleBucket: Int,
)
