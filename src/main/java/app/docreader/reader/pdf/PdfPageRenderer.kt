/*
 * Opens a PDF from a content URI read-only, hands the descriptor to a render backend, and serves
 * page count, page bitmaps and link layers, all under the instance lock. Link layers merge the
 * backend's own links with links parsed separately from the same URI. After close, pageCount reads
 * 0, and rendering or loading links throws IllegalStateException.
 */
package app.docreader.reader.pdf

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.Closeable
import java.io.IOException

internal class PdfPageRenderer @Throws(IOException::class) constructor(
    context: Context,
    uri: Uri
) : Closeable {

    /**
     * A null descriptor from the resolver throws IllegalStateException through error(), not
     * IOException.
     */
    private val fileDescriptor: ParcelFileDescriptor = context.contentResolver.openFileDescriptor(uri, "r")
        ?: error("Unable to read that PDF.")
    // A backend that fails to open closes the descriptor, as no caller gets this renderer to
    // close.
    private val backend = runCatching { createPdfRenderBackend(fileDescriptor) }
        .onFailure { fileDescriptor.close() }
        .getOrThrow()
    private var closed = false
    /**
     * Parsed at most once, on the first loadLinkLayer call, and read by page index while the lock
     * is held.
     */
    private val fallbackLinkLayers by lazy { parseDirectDestinationLinks(context, uri) }

    val pageCount: Int
        get() = synchronized(this) {
            if (closed) 0 else backend.pageCount
        }

    fun renderPage(pageIndex: Int, widthPx: Int, renderScale: Float = 1f): Bitmap = synchronized(this) {
        check(!closed) { "PDF renderer is closed." }
        backend.renderPage(pageIndex, widthPx, renderScale)
    }

    fun loadLinkLayer(pageIndex: Int): PdfLinkLayer? = synchronized(this) {
        check(!closed) { "PDF renderer is closed." }
        val nativeLayer = backend.loadLinkLayer(pageIndex)
        // A page with no entry in the parsed map contributes an empty list.
        val fallbackLinks = fallbackLinkLayers[pageIndex].orEmpty()
        // Null only when neither source has a link for this page.
        if (nativeLayer == null && fallbackLinks.isEmpty()) return null

        // The native layer's own page size is preferred; the backend is asked only when there is
        // no native layer.
        val pageSize = nativeLayer?.let {
            PdfPageSize(
                width = it.pageWidth,
                height = it.pageHeight
            )
        } ?: backend.pageSize(pageIndex)

        val nativeLinks = nativeLayer?.links.orEmpty()
        val uriLinks = nativeLinks.filter { it.uri != null }
        val internalLinks = nativeLinks.filter { it.uri == null }
        // Order is URI links, then parsed links, then links without a URI; native [A(uri), B] plus
        // parsed [C] gives [A, C, B].
        val combinedLinks = uriLinks + fallbackLinks + internalLinks

        PdfLinkLayer(
            pageWidth = pageSize.width,
            pageHeight = pageSize.height,
            links = combinedLinks
        )
    }

    override fun close() {
        synchronized(this) {
            // Repeat calls return here, so the backend and the descriptor are closed once.
            if (closed) return
            closed = true
            // Each close is wrapped on its own, so a failing backend close still lets the
            // descriptor close, and both failures are swallowed.
            runCatching { backend.close() }
            runCatching { fileDescriptor.close() }
        }
    }
}
