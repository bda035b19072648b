/*
 * Builds small EPUB files in the app's files folder and checks how EpubEngine parses them into
 * titled chapters, how renderEpubChapter turns a chapter into styled HTML, and when an extracted
 * book counts as usable. book() supplies the container, the package document and a shared second
 * chapter. epub3 adds an EPUB 3 nav document, a chapter path with an escaped space, and
 * stylesheets. Each test parses a book before it renders it or inspects the extraction.
 */
package app.docreader.reader.epub

import android.net.Uri
import app.docreader.data.reader.ReaderPreferences
import app.docreader.data.reader.ReaderRenderPalette
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class EpubEngineTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun epub(name: String, entries: Map<String, String>): Uri {
        val file = File(context.filesDir, name)
        ZipOutputStream(file.outputStream()).use { zip ->
            entries.forEach { (path, text) ->
                zip.putNextEntry(ZipEntry(path))
                zip.write(text.toByteArray())
                zip.closeEntry()
            }
        }
        return Uri.fromFile(file)
    }

    /**
     * Extra entries are added after the defaults, so an extra with the same path would replace a
     * default.
     */
    private fun book(name: String, opf: String, extra: Map<String, String>) = epub(
        name,
        mapOf(
            "mimetype" to "application/epub+zip",
            "META-INF/container.xml" to """<?xml version="1.0"?><container version="1.0" xmlns="urn:oasis:names:tc:opendocument:xmlns:container">
                <rootfiles><rootfile full-path="OEBPS/content.opf" media-type="application/oebps-package+xml"/></rootfiles></container>""",
            "OEBPS/content.opf" to opf,
            "OEBPS/text/two.xhtml" to "<html><body><p>Second chapter</p></body></html>",
        ) + extra,
    )

    /**
     * Declared as a getter, so each use rewrites epub3.epub and returns its uri.
     */
    private val epub3 get() = book(
        "epub3.epub",
        """<?xml version="1.0"?><package xmlns="http://www.idpf.org/2007/opf" xmlns:dc="http://purl.org/dc/elements/1.1/" version="3.0">
            <metadata><dc:title>The Test Book</dc:title></metadata>
            <manifest>
              <item id="nav" href="nav.xhtml" media-type="application/xhtml+xml" properties="nav"/>
              <item id="c1" href="text/one%20a.xhtml" media-type="application/xhtml+xml"/>
              <item id="c2" href="text/two.xhtml" media-type="application/xhtml+xml"/>
            </manifest>
            <spine><itemref idref="c1"/><itemref idref="c2"/></spine></package>""",
        mapOf(
            "OEBPS/nav.xhtml" to """<html xmlns:epub="http://www.idpf.org/2007/ops"><body><nav epub:type="toc"><ol>
                <li><a href="text/one%20a.xhtml">Opening &amp; <span>Start</span></a></li>
                <li><a href="text/two.xhtml#top">Second</a></li></ol></nav></body></html>""",
            "OEBPS/text/one a.xhtml" to """<?xml version="1.0" encoding="utf-8"?>
                <html xmlns="http://www.w3.org/1999/xhtml" xmlns:epub="http://www.idpf.org/2007/ops">
                <head><title/><link rel="stylesheet" type="text/css" href="../styles/book.css"/></head>
                <body class="calibre"><p>Text<a epub:type="noteref" href="#fn1">1</a> and <a href="two.xhtml">next</a>.</p>
                <aside epub:type="footnote" id="fn1"><p>The note.</p></aside></body></html>""",
            "OEBPS/styles/book.css" to "@import url('fonts.css');\np { background: url(../images/bg.png); }",
            "OEBPS/styles/fonts.css" to "@font-face { src: url(\"../fonts/a.ttf\"); }",
        ),
    )

    @Test
    fun bookParsesToItsChaptersAndRendersThemInTheReaderStyle() = runBlocking {
        // The dc:title wins over the fallback title here.
        val book = EpubEngine.parse(context, epub3, "Fallback")
        assertEquals("The Test Book", book.title)
        // Nav labels are flattened to text with entities decoded, so the link holding &amp; and a
        // span gives Opening & Start, and the #top fragment still matches the second chapter.
        assertEquals(listOf("Opening & Start", "Second"), book.chapters.map { it.title })
        // The manifest href one%20a.xhtml is percent-decoded and resolved against the OPF folder
        // to the archive path OEBPS/text/one a.xhtml.
        assertEquals(listOf("OEBPS/text/one a.xhtml", "OEBPS/text/two.xhtml"), book.chapters.map { it.archivePath })
        assertTrue(EpubEngine.isCacheUsable(book))

        // Of the six colors, the first is expected as the page background and the third as the
        // text color.
        val palette = ReaderRenderPalette("#F4ECD8", "#EADFC6", "#5B4636", "#7D6A58", "#8B5E34", "#6B5644")
        // Font size 22 is emitted as 22px, and scrollToEnd adds a data-scroll-to-end marker.
        val chapter = renderEpubChapter(book, 0, ReaderPreferences(fontSizeSp = 22), palette, scrollToEnd = true)
        val html = chapter.html
        // The base url is the extracted chapter file, so relative links such as two.xhtml resolve
        // beside it.
        assertEquals(Uri.fromFile(book.chapters[0].file).toString(), chapter.baseUrl)
        assertTrue(html.contains("background-color: #F4ECD8") && html.contains("color: #5B4636"))
        assertTrue(html.contains("font-size: 22px") && html.contains("data-scroll-to-end"))
        assertTrue(html.contains("<body class=\"calibre\">"))
        assertTrue(html.contains("href=\"#fn1\">1</a>") && html.contains("<a href=\"two.xhtml\">next</a>"))
        // Footnote references and asides are kept as written rather than stripped.
        assertTrue(html.contains("id=\"fn1\"><p>The note.</p></aside>"))
        // The stylesheet moves into the page with its import inlined and its urls made absolute.
        val styles = Uri.fromFile(File(book.extractedRoot, "OEBPS")).toString()
        assertTrue(html.contains("url(\"$styles/images/bg.png\")") && html.contains("url(\"$styles/fonts/a.ttf\")"))
        assertFalse(html.contains("@import"))
        // Without scrollToEnd the marker is absent, and a null palette is accepted.
        assertFalse(renderEpubChapter(book, 1, ReaderPreferences(), null, false).html.contains("data-scroll-to-end"))
    }

    @Test
    fun epub2BookTakesTitlesFromItsNcxAndTheFallbackTitle() = runBlocking {
        val uri = book(
            "epub2.epub",
            """<?xml version="1.0"?><package xmlns="http://www.idpf.org/2007/opf" version="2.0"><metadata/>
                <manifest><item id="ncx" href="toc.ncx" media-type="application/x-dtbncx+xml"/>
                <item id="c2" href="text/two.xhtml" media-type="application/xhtml+xml"/></manifest>
                <spine toc="ncx"><itemref idref="c2"/></spine></package>""",
            mapOf(
                "OEBPS/toc.ncx" to """<?xml version="1.0"?><ncx xmlns="http://www.daisy.org/z3986/2005/ncx/">
                    <docTitle><text>Ignored</text></docTitle><navMap><navPoint id="p"><navLabel><text>From NCX</text></navLabel>
                    <content src="text/two.xhtml"/></navPoint></navMap></ncx>""",
            ),
        )
        val book = EpubEngine.parse(context, uri, "Fallback")
        // With no dc:title the fallback is used; the NCX docTitle is not taken as the book title.
        assertEquals("Fallback", book.title)
        // Chapter titles come from the NCX navPoint that points at the chapter.
        assertEquals(listOf("From NCX"), book.chapters.map { it.title })
    }

    @Test
    fun brokenExtractionIsNotUsable() = runBlocking {
        val book = EpubEngine.parse(context, epub3, "Fallback")
        // Removing the ready marker from the extraction is enough to make the cache unusable.
        File(book.extractedRoot, ".areada_epub_ready_v2").delete()
        assertFalse(EpubEngine.isCacheUsable(book))

        // Keeps only the first 60 bytes of a valid EPUB, so the archive cannot be read.
        val truncated = File(context.filesDir, "broken.epub").apply { writeBytes(File(epub3.path!!).readBytes().copyOf(60)) }
        val failure = runCatching { EpubEngine.parse(context, Uri.fromFile(truncated), "Broken") }
        assertTrue(failure.isFailure)
        // The first book's marker was already deleted, so any marker found here would have to come
        // from the failed parse.
        assertTrue(File(context.cacheDir, "epub").walk().none { it.name == ".areada_epub_ready_v2" })
    }
}
