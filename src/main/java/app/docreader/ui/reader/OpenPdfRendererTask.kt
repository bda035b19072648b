package app.docreader.ui.reader

import android.content.Context

import app.docreader.reader.pdf.PdfPageRenderer

import kotlinx.coroutines.CoroutineScope

/**
 * Opens a PDF renderer for the screen's document, returning any failure as a [Result].
 */
internal class OpenPdfRendererTask(
    private val context: Context?,
    private val screen: ReaderScreen.Pdf,
) : suspend (CoroutineScope) -> Result<PdfPageRenderer> {
    /**
     * runCatching turns a null context, which makes the !! throw, or a failure to open the URI
     * into a failed Result instead of an exception escaping the coroutine.
     */
    override suspend fun invoke(scope: CoroutineScope): Result<PdfPageRenderer> =
        runCatching { PdfPageRenderer(context!!, screen.document.uri) }
}
