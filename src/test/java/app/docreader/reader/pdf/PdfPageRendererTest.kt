/*
 * Builds a two-page PDF by hand and checks that PdfPageRenderer reports the page count, renders a
 * page bitmap at the requested size and reads each page's links. twoPagePdf writes numbered
 * objects one after another, puts one link annotation inside a deflated object stream and leaves
 * out the cross-reference table. The test then renders page 0 and loads the link layers of both
 * pages inside use, which closes the renderer at the end.
 */
package app.docreader.reader.pdf

import android.graphics.Color
import android.graphics.RectF
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.Deflater

@RunWith(RobolectricTestRunner::class)
class PdfPageRendererTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Two pages: the first (300 x 400) links to the second by a direct destination; the second
     * inherits 612 x 792 and carries a URI link kept in a compressed object stream.
     */
    private fun twoPagePdf(): Uri {
        // Inside a PDF literal string the parentheses are escaped with backslashes, and the link
        // reader must unescape them, as the last assertion shows.
        val annotation = "<< /Type /Annot /Subtype /Link /Rect [20 30 120 60] /A << /S /URI /URI (https://example.org/a\\(1\\)) >> >>"
        val out = ByteArrayOutputStream()
        // Writes one indirect object as "N 0 obj", then its body, then "endobj".
        fun obj(number: Int, body: ByteArray) {
            out.write("$number 0 obj\n".toByteArray())
            out.write(body)
            out.write("\nendobj\n".toByteArray())
        }
        out.write("%PDF-1.5\n".toByteArray())
        obj(1, "<< /Type /Catalog /Pages 2 0 R >>".toByteArray())
        // The Pages node carries a 612 x 792 MediaBox, and page object 4 has none of its own, so
        // it has to inherit this one.
        obj(2, "<< /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 /MediaBox [0 0 612 792] >>".toByteArray())
        obj(3, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 300 400] /Annots [5 0 R] >>".toByteArray())
        obj(4, "<< /Type /Page /Parent 2 0 R /Annots [6 0 R] >>".toByteArray())
        // The destination names page object 4, which is the second kid, so it should resolve to
        // page index 1.
        obj(5, "<< /Type /Annot /Subtype /Link /Rect [10 20 110 60] /Dest [4 0 R /Fit] >>".toByteArray())
        // The object stream starts with the pair "6 0", meaning object 6 at offset 0. With its
        // trailing space that header is 4 bytes long, which is the /First value on the next line.
        val packed = deflate("6 0 $annotation".toByteArray())
        obj(7, "<< /Type /ObjStm /N 1 /First 4 /Filter /FlateDecode /Length ${packed.size} >>\nstream\n".toByteArray() + packed + "\nendstream".toByteArray())
        // No xref table: the stand-in and the link reader find objects by their headers.
        out.write("trailer\n<< /Root 1 0 R >>\n%%EOF\n".toByteArray())
        val file = File(context.filesDir, "two-pages.pdf").apply { writeBytes(out.toByteArray()) }
        return Uri.fromFile(file)
    }

    /**
     * A single deflate call fills at most 1024 bytes, and copyOf keeps only the count that the
     * call returns.
     */
    private fun deflate(data: ByteArray): ByteArray {
        // A Deflater built with no arguments writes the zlib format that FlateDecode reads.
        val deflater = Deflater().apply { setInput(data); finish() }
        val buffer = ByteArray(1024)
        return buffer.copyOf(deflater.deflate(buffer))
    }

    @Test
    fun pdfGivesPagesBitmapsAndLinks() {
        PdfPageRenderer(context, twoPagePdf()).use { renderer ->
            assertEquals(2, renderer.pageCount)
            // The width is 150 times 2, which gives 300 pixels, and the 300 x 400 page's
            // proportions then give a height of 400.
            val bitmap = renderer.renderPage(0, widthPx = 150, renderScale = 2f)
            assertEquals(300 to 400, bitmap.width to bitmap.height)
            // The page has no content stream, so the pixel at its centre stays white.
            assertEquals(Color.WHITE, bitmap.getPixel(150, 200))

            val first = renderer.loadLinkLayer(0)!!
            assertEquals(300f to 400f, first.pageWidth to first.pageHeight)
            // The link's Rect stays in PDF page units, and its Dest is resolved to a zero-based
            // page index.
            assertEquals(listOf(PdfLinkTarget(bounds = listOf(RectF(10f, 20f, 110f, 60f)), pageIndex = 1)), first.links)

            val second = renderer.loadLinkLayer(1)!!
            assertEquals(612f to 792f, second.pageWidth to second.pageHeight)
            assertEquals(listOf(Uri.parse("https://example.org/a(1)")), second.links.map { it.uri })
        }
    }
}
