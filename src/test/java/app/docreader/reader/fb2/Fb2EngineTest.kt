/*
 * Checks that Fb2Engine turns an FB2 book into a title, chapters and notes, and that it renders a
 * chapter to HTML that follows the reader's settings. The test writes the inline book to app
 * storage in windows-1251, parses it through a file Uri, and checks the parsed book. It then
 * renders chapters 0 and 1 from that parsed book with a dark palette and monospace preferences,
 * and searches the HTML text for the expected tags and styles.
 */
package app.docreader.reader.fb2

import android.net.Uri
import app.docreader.data.reader.ReaderFontChoice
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

@RunWith(RobolectricTestRunner::class)
class Fb2EngineTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * The book has a part section that holds two chapters, a title split over two paragraphs, a
     * note link, an outside link, an image reference, a separate notes body and a binary whose
     * base64 runs over two indented lines.
     */
    private val fb2 = """<?xml version="1.0" encoding="windows-1251"?>
<FictionBook xmlns="http://www.gribuser.ru/xml/fictionbook/2.0" xmlns:l="http://www.w3.org/1999/xlink">
  <description><title-info><book-title>Сказки</book-title></title-info></description>
  <body>
    <section><title><p>Part One</p></title>
      <section><title><p>Chapter</p><p>One</p></title>
        <p>Text<a l:href="#n1" type="note">[1]</a> and <a l:href="https://example.org/">a site</a>.</p>
        <image l:href="#pic"/>
      </section>
      <section><title><p>Chapter Two</p></title><p>More <emphasis>text</emphasis>.</p></section>
    </section>
  </body>
  <body name="notes">
    <title><p>Notes</p></title>
    <section id="n1"><title><p>1</p></title><p>First line.</p><p>Second line.</p></section>
  </body>
  <binary id="pic" content-type="image/png">iVBORw0K
    Gg==</binary>
</FictionBook>"""

    @Test
    fun bookParsesToSectionsAndRendersThemWithNotesAndImages() = runBlocking {
        // The bytes are encoded as the XML declaration says, so the Cyrillic title only comes back
        // intact if the parser follows the declared encoding.
        val file = File(context.filesDir, "tales.fb2").apply { writeBytes(fb2.toByteArray(charset("windows-1251"))) }
        // "Fallback" is the title passed to parse, and the next assertion shows that the
        // book-title element takes its place when one is present.
        val book = Fb2Engine.parse(context, Uri.fromFile(file), "Fallback")
        assertEquals("Сказки", book.title)
        // A part title with no text of its own stays with its first chapter and names it.
        assertEquals(listOf("Part One", "Chapter Two"), book.chapters.map { it.title })
        // The note is keyed by its section id. Its "1" title is left out, and its two paragraphs
        // are joined by a newline.
        assertEquals(mapOf("n1" to "First line.\nSecond line."), book.notes)

        // The assertions below show that the first colour becomes the page background and the
        // third becomes the text colour.
        val palette = ReaderRenderPalette("#121212", "#1E1E1E", "#E6E1E5", "#A8A3AD", "#8AB4F8", "#CAC4D0")
        val preferences = ReaderPreferences(fontChoice = ReaderFontChoice.MONO, fontSizeSp = 24, lineSpacing = 1.8f)
        val html = Fb2Engine.render(book, 0, preferences, palette, openPreviousChapterAtEnd = true).html
        assertTrue(html.contains("background-color: #121212") && html.contains("color: #E6E1E5"))
        assertTrue(html.contains("font-size: 24px") && html.contains("line-height: 1.8") && html.contains("monospace"))
        // The part title is rendered as h2 and the chapter title as h3, and the chapter's two
        // title paragraphs are joined by a br.
        assertTrue(html.contains("<h2>Part One</h2>") && html.contains("<h3>Chapter<br>One</h3>"))
        // The note link keeps its href and is marked as an EPUB noteref.
        assertTrue(html.contains("<a href=\"#n1\" epub:type=\"noteref\">[1]</a>"))
        // The note cited in this chapter is appended as a footnote aside, with one p element for
        // each of its paragraphs.
        assertTrue(html.contains("<aside id=\"n1\" epub:type=\"footnote\"><p>First line.</p><p>Second line.</p></aside>"))
        assertTrue(html.contains("<a href=\"https://example.org/\">a site</a>"))
        // The image reference is replaced by a data URI built from the binary's content-type, with
        // the whitespace inside the base64 removed.
        assertTrue(html.contains("<img src=\"data:image/png;base64,iVBORw0KGg==\""))
        assertFalse(html.contains("data-scroll-to-end"))

        val second = Fb2Engine.render(book, 1, preferences, palette, openPreviousChapterAtEnd = true).html
        // Chapter 1 maps emphasis to em, and because it cites no note it gets no aside.
        assertTrue(second.contains("<em>text</em>") && !second.contains("<aside"))
    }
}
