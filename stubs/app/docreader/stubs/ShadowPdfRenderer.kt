/*
 * Stand-in for android.graphics.pdf.PdfRenderer and its Page under Robolectric, which has no native
 * PDF part. Page count and page sizes (the /MediaBox of each /Type /Page object, in points) are
 * read from the file, FlateDecode streams included; every page draws as plain white. Nothing more:
 * no page content, text or links. Registered in src/test/resources/robolectric.properties.
 */
package app.docreader.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.LoadParams
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.util.zip.InflaterInputStream

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject
    private lateinit var realRenderer: PdfRenderer

    internal var pageSizes: List<Pair<Int, Int>> = emptyList()

    @Implementation
    protected fun __constructor__(input: ParcelFileDescriptor) {
        pageSizes = readPageSizes(input)
    }

    @Implementation
    protected fun __constructor__(input: ParcelFileDescriptor, params: LoadParams) {
        pageSizes = readPageSizes(input)
    }

    @Implementation
    protected fun getPageCount(): Int = pageSizes.size

    @Implementation
    protected fun openPage(index: Int): PdfRenderer.Page {
        require(index in pageSizes.indices) { "Invalid page index" }
        return ReflectionHelpers.callConstructor(
            PdfRenderer.Page::class.java,
            ClassParameter.from(PdfRenderer::class.java, realRenderer),
            ClassParameter.from(Int::class.javaPrimitiveType, index),
        )
    }

    @Implementation
    protected fun close() = Unit

    private fun readPageSizes(input: ParcelFileDescriptor): List<Pair<Int, Int>> {
        // Positional reads leave the descriptor where it was; the stream is not closed, as that
        // would close the descriptor.
        val channel = FileInputStream(input.fileDescriptor).channel
        val buffer = ByteBuffer.allocate(channel.size().toInt())
        while (buffer.hasRemaining() && channel.read(buffer, buffer.position().toLong()) > 0) Unit
        val raw = String(buffer.array(), Charsets.ISO_8859_1)
        val inflated = Regex("(?<!end)stream\r?\n").findAll(raw).mapNotNull { start ->
            val end = raw.indexOf("endstream", start.range.last + 1).takeIf { it > 0 } ?: return@mapNotNull null
            val data = buffer.array().copyOfRange(start.range.last + 1, end)
            runCatching { String(InflaterInputStream(data.inputStream()).readBytes(), Charsets.ISO_8859_1) }.getOrNull()
        }
        val text = raw + inflated.joinToString("\n")
        val pagesBox = Regex("/Type\\s*/Pages\\b").find(text)?.let { mediaBox(text, it.range.first, 0, text.length) }
        val pages = Regex("/Type\\s*/Page(?![A-Za-z])").findAll(text).toList()
        return pages.mapIndexed { i, page ->
            val box = mediaBox(
                text,
                page.range.first,
                pages.getOrNull(i - 1)?.range?.last ?: 0,
                pages.getOrNull(i + 1)?.range?.first ?: text.length,
            ) ?: pagesBox
            if (box != null) (box[2] - box[0]).toInt() to (box[3] - box[1]).toInt() else 612 to 792
        }
    }

    /**
     * The /MediaBox of the object around [at], looked for no further than its neighbours.
     */
    private fun mediaBox(text: String, at: Int, after: Int, before: Int): List<Float>? {
        val start = maxOf(text.lastIndexOf("obj", at), after, 0)
        val endObject = text.indexOf("endobj", at).let { if (it < 0) text.length else it }
        val objectText = text.substring(start, minOf(endObject, before).coerceAtLeast(start))
        val numbers = Regex("/MediaBox\\s*\\[([^\\]]*)]").find(objectText)?.groupValues?.get(1)
            ?.trim()?.split(Regex("\\s+"))?.mapNotNull { it.toFloatOrNull() }
        return numbers?.takeIf { it.size == 4 }
    }
}

@Implements(PdfRenderer.Page::class)
class ShadowPdfRendererPage {
    private var index = 0
    private var size = 612 to 792

    @Implementation
    protected fun __constructor__(renderer: PdfRenderer, index: Int) {
        this.index = index
        size = Shadow.extract<ShadowPdfRenderer>(renderer).pageSizes[index]
    }

    @Implementation
    protected fun getIndex(): Int = index

    @Implementation
    protected fun getWidth(): Int = size.first

    @Implementation
    protected fun getHeight(): Int = size.second

    @Implementation
    protected fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {
        val area = destClip ?: Rect(0, 0, destination.width, destination.height)
        Canvas(destination).apply {
            clipRect(area)
            drawColor(Color.WHITE)
        }
    }

    @Implementation
    protected fun close() = Unit
}
