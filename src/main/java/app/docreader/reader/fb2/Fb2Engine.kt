/*
 * Reads an FB2 book from a content uri and turns its sections into reader pages. parse opens the
 * stream on the IO dispatcher and hands it to parseFb2. parseFb2 makes one forward pass with
 * Fb2Reader over a namespace-aware pull parser. That pass collects chapters as HTML with fb2-image
 * placeholders, note texts by id and base64 images by id; parseFb2 then replaces the placeholders
 * with data URIs. render later takes one chapter, appends hidden asides for the notes it links to,
 * and wraps the result with readerHtmlDocument.
 */
package app.docreader.reader.fb2

import android.content.Context
import android.net.Uri
import android.util.Xml
import app.docreader.data.reader.ReaderPreferences
import app.docreader.data.reader.ReaderRenderPalette
import app.docreader.reader.epub.RenderedChapter
import app.docreader.reader.epub.escapeHtml
import app.docreader.reader.epub.readerHtmlDocument
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.xmlpull.v1.XmlPullParser
import java.io.IOException
import java.io.InputStream

/**
 * FB2 puts image and link hrefs in this namespace. They can only be read because parseFb2 turns on
 * namespace processing.
 */
private const val XlinkNamespace = "http://www.w3.org/1999/xlink"
/**
 * Chapters carry no relative resources: images become data URIs and note links are page fragments.
 */
private const val Fb2BaseUrl = "about:blank"
/**
 * Matches the placeholders written by the image branch of readElement; group 1 is the HTML-escaped
 * binary id.
 */
private val ImagePlaceholderRegex = Regex("src=\"fb2-image:([^\"]*)\"")
/**
 * Captures the fragment of every in-page link, note or not. Ids that are not notes simply miss in
 * book.notes.
 */
private val NoteLinkRegex = Regex("href=\"#([^\"]+)\"")

object Fb2Engine {
    // A null stream becomes an IOException. use closes the stream even when parsing throws.
    suspend fun parse(context: Context, uri: Uri, fallbackTitle: String): Fb2Book = withContext(Dispatchers.IO) {
        val input = context.contentResolver.openInputStream(uri) ?: throw IOException("Unable to read that FB2 book.")
        input.use { parseFb2(it, fallbackTitle) }
    }

    /**
     * The section as a page in the reader's style, with the notes it links to as hidden asides.
     * A previous section is opened at its end through the screen's scroll fraction, so
     * openPreviousChapterAtEnd asks nothing of the page.
     */
    suspend fun render(
        book: Fb2Book,
        chapterIndex: Int,
        preferences: ReaderPreferences,
        palette: ReaderRenderPalette,
        @Suppress("UNUSED_PARAMETER") openPreviousChapterAtEnd: Boolean,
    ): RenderedChapter = withContext(Dispatchers.Default) {
        // chapterIndex must be in range of book.chapters, or this lookup throws.
        val chapter = book.chapters[chapterIndex]
        // hrefs were escaped when written, so they are unescaped back to ids. distinct gives a
        // note linked twice a single aside. For example, links to #n1, #n1 and #top give one aside
        // for n1 and none for top.
        val notes = NoteLinkRegex.findAll(chapter.html)
            .map { unescapeHtml(it.groupValues[1]) }
            .distinct()
            .mapNotNull { id -> book.notes[id]?.let { id to it } }
            .joinToString("\n") { (id, text) ->
                "<aside id=\"${escapeHtml(id)}\" epub:type=\"footnote\">" +
                    text.lines().joinToString("") { "<p>${escapeHtml(it)}</p>" } +
                    "</aside>"
            }
        // The palette is passed as an override, so readerHtmlDocument does not resolve it again
        // from the theme mode. FB2 adds no book CSS.
        RenderedChapter(
            title = chapter.title,
            baseUrl = Fb2BaseUrl,
            html = readerHtmlDocument(
                title = chapter.title.ifBlank { book.title },
                bookCss = "",
                bodyAttributes = "",
                bodyHtml = chapter.html + "\n" + notes,
                preferences = preferences,
                paletteOverride = palette,
                scrollToEnd = false,
            ),
        )
    }

    // The input encoding is null, so the parser takes it from the XML declaration.
    private fun parseFb2(input: InputStream, fallbackTitle: String): Fb2Book {
        val parser = Xml.newPullParser().apply {
            setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true)
            setInput(input, null)
        }
        val reader = Fb2Reader(parser)
        reader.read()
        // Sections that produced only blank HTML are never stored, so a book made only of those is
        // rejected here.
        if (reader.chapters.isEmpty()) throw IOException("This FB2 book has no sections.")
        // A placeholder whose id has no binary gets an empty src.
        val chapters = reader.chapters.map { chapter ->
            chapter.copy(
                html = ImagePlaceholderRegex.replace(chapter.html) { match ->
                    "src=\"${reader.images[unescapeHtml(match.groupValues[1])].orEmpty()}\""
                },
            )
        }
        // A missing or blank book-title falls back to the caller's title.
        return Fb2Book(
            title = reader.bookTitle.ifBlank { fallbackTitle },
            chapters = chapters,
            notes = reader.notes,
        )
    }
}

/**
 * Reverses escapeHtml. &amp; is replaced last, so "&amp;lt;" becomes "&lt;" and not "<".
 */
private fun unescapeHtml(text: String): String =
    text.replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&")

/**
 * Walks the document once. Each section of a main body starts a chapter unless the open chapter
 * holds only titles so far, so a part title stays with its first chapter; the first title of a
 * chapter names it.
 */
private class Fb2Reader(private val parser: XmlPullParser) {
    // Set by the first non-blank book-title; later ones are ignored.
    var bookTitle = ""
    val chapters = mutableListOf<Fb2Chapter>()
    // LinkedHashMap keeps notes in document order.
    val notes = LinkedHashMap<String, String>()
    // Maps binary ids to data URIs, which parseFb2 puts in place of the placeholders.
    val images = HashMap<String, String>()

    // HTML of the chapter being built. It is emptied by finishChapter.
    private val html = StringBuilder()
    private var chapterTitle: String? = null
    // Set only by block elements and images, not by titles. A chapter holding only titles is
    // therefore carried into the next section.
    private var hasContent = false
    // Non-null only while a title is being read. It collects the title's plain text alongside the
    // HTML.
    private var titleText: StringBuilder? = null

    fun read() {
        // Elements inside bodies and notes are consumed by readContent and readNotes. Only the
        // remaining tags, such as book-title in the description or binary, are handled at this
        // level.
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.eventType != XmlPullParser.START_TAG) continue
            when (parser.name) {
                "book-title" -> if (bookTitle.isBlank()) bookTitle = parser.nextText().trim()
                "body" -> when (parser.getAttributeValue(null, "name")) {
                    "notes", "comments" -> readNotes()
                    else -> {
                        // Depth 0 makes a title directly in the body an h1.
                        readContent(0)
                        // Closes the body's last chapter, so chapters never run on from one body
                        // into the next.
                        finishChapter()
                    }
                }
                "binary" -> {
                    val id = parser.getAttributeValue(null, "id")
                    // A binary with no content-type is assumed to be JPEG.
                    val type = parser.getAttributeValue(null, "content-type") ?: "image/jpeg"
                    // Line breaks inside the base64 text are removed so the data URI is one token.
                    val data = parser.nextText().filterNot(Char::isWhitespace)
                    // A binary with no id is discarded.
                    if (id != null) images[id] = "data:$type;base64,$data"
                }
            }
        }
    }

    private fun finishChapter() {
        // A chapter with only whitespace is not emitted. The state is still reset for the next
        // one.
        if (html.isNotBlank()) chapters += Fb2Chapter(chapterTitle.orEmpty(), html.toString())
        html.setLength(0)
        chapterTitle = null
        hasContent = false
    }

    /**
     * Writes the children of the current element until its end tag.
     */
    private fun readContent(sectionDepth: Int) {
        // For END_TAG, the parser reports the depth of its START_TAG. Nested end tags at deeper
        // levels are consumed by their own recursive calls, so this loop stops only at its own
        // element's end.
        val depth = parser.depth
        while (true) {
            when (parser.next()) {
                XmlPullParser.TEXT -> {
                    // Text is escaped for HTML. Inside a title it is also kept raw for the chapter
                    // name.
                    html.append(escapeHtml(parser.text))
                    titleText?.append(parser.text)
                }
                XmlPullParser.START_TAG -> readElement(sectionDepth)
                XmlPullParser.END_TAG -> if (parser.depth == depth) return
                // Stops at the end of a truncated document instead of looping.
                XmlPullParser.END_DOCUMENT -> return
            }
        }
    }

    private fun readElement(sectionDepth: Int) {
        when (val name = parser.name) {
            "section" -> {
                // For "<section><title>Part I</title><section><title>Ch 1</title><p>…": the inner
                // section starts no new chapter, because only titles were written. The chapter
                // keeps the name "Part I".
                if (hasContent) finishChapter()
                // Each nested section adds one heading level to its titles.
                readContent(sectionDepth + 1)
            }
            "title" -> readTitle(sectionDepth)
            "p" -> if (titleText != null) {
                if (titleText!!.isNotEmpty()) {
                    html.append("<br>")
                    titleText!!.append(' ')
                }
                readContent(sectionDepth)
            } else {
                block("<p>", "</p>", sectionDepth)
            }
            "empty-line" -> {
                // An empty-line becomes a line break; its (usually empty) body is then consumed.
                html.append("<br>")
                readContent(sectionDepth)
            }
            "image" -> {
                // For example, "#cover" becomes the placeholder src "fb2-image:cover".
                val id = parser.getAttributeValue(XlinkNamespace, "href").orEmpty().removePrefix("#")
                html.append("<img src=\"fb2-image:${escapeHtml(id)}\" alt=\"\">")
                // An image counts as content, so a section holding only an image forms its own
                // chapter.
                hasContent = true
                readContent(sectionDepth)
            }
            "a" -> {
                val href = parser.getAttributeValue(XlinkNamespace, "href").orEmpty()
                // FB2 note links get the same noteref attribute that EPUB uses.
                val noteRef = if (parser.getAttributeValue(null, "type") == "note") " epub:type=\"noteref\"" else ""
                inline("<a href=\"${escapeHtml(href)}\"$noteRef>", "</a>", sectionDepth)
            }
            "emphasis" -> inline("<em>", "</em>", sectionDepth)
            "strong" -> inline("<strong>", "</strong>", sectionDepth)
            "strikethrough" -> inline("<s>", "</s>", sectionDepth)
            "sub", "sup", "code" -> inline("<$name>", "</$name>", sectionDepth)
            "style" -> inline("<span>", "</span>", sectionDepth)
            "subtitle" -> block("<p class=\"subtitle\"><strong>", "</strong></p>", sectionDepth)
            "text-author" -> block("<p class=\"text-author\"><em>", "</em></p>", sectionDepth)
            "v" -> block("<p class=\"v\">", "</p>", sectionDepth)
            "epigraph" -> inline("<blockquote class=\"epigraph\">", "</blockquote>", sectionDepth)
            "cite" -> inline("<blockquote>", "</blockquote>", sectionDepth)
            "poem", "stanza" -> inline("<div class=\"$name\">", "</div>", sectionDepth)
            "table", "tr", "td", "th" -> inline("<$name>", "</$name>", sectionDepth)
            else -> readContent(sectionDepth)
        }
    }

    private fun readTitle(sectionDepth: Int) {
        // A title in the body is h1, one in a top-level section h2, and so on, capped at h6.
        val level = (sectionDepth + 1).coerceIn(1, 6)
        val text = StringBuilder()
        titleText = text
        html.append("<h$level>")
        readContent(sectionDepth)
        html.append("</h$level>")
        titleText = null
        // Only the first non-blank title names the chapter, with runs of whitespace collapsed to
        // single spaces.
        if (chapterTitle.isNullOrBlank()) chapterTitle = text.toString().replace(Regex("\\s+"), " ").trim()
    }

    private fun block(open: String, close: String, sectionDepth: Int) {
        // The only difference from inline is that the chapter counts as having content.
        hasContent = true
        inline(open, close, sectionDepth)
    }

    private fun inline(open: String, close: String, sectionDepth: Int) {
        html.append(open)
        readContent(sectionDepth)
        html.append(close)
    }

    /**
     * Each note section with an id becomes plain text, one line a paragraph; its title (the note
     * number) is left out.
     */
    private fun readNotes() {
        // Titles directly under the notes body are skipped. Sections without an id are walked but
        // stored nowhere.
        val depth = parser.depth
        while (true) {
            when (parser.next()) {
                XmlPullParser.START_TAG -> when (parser.name) {
                    "title" -> skip()
                    "section" -> parser.getAttributeValue(null, "id")?.let { id -> notes[id] = readNoteText() }
                }
                XmlPullParser.END_TAG -> if (parser.depth == depth) return
                XmlPullParser.END_DOCUMENT -> return
            }
        }
    }

    private fun readNoteText(): String {
        val text = StringBuilder()
        val depth = parser.depth
        while (true) {
            when (parser.next()) {
                // Runs of whitespace, including line breaks in the source, become single spaces.
                // Only the end of a p or v starts a new line.
                XmlPullParser.TEXT -> text.append(parser.text.replace(Regex("\\s+"), " "))
                XmlPullParser.START_TAG -> if (parser.name == "title") skip()
                XmlPullParser.END_TAG -> when {
                    parser.depth == depth -> break
                    parser.name == "p" || parser.name == "v" -> text.append('\n')
                }
                XmlPullParser.END_DOCUMENT -> break
            }
        }
        // For example, "  1 \n\n text\n" becomes "1\ntext".
        return text.lines().map { it.trim() }.filter { it.isNotEmpty() }.joinToString("\n")
    }

    // Consumes everything up to the end tag of the current element.
    private fun skip() {
        val depth = parser.depth
        while (!(parser.next() == XmlPullParser.END_TAG && parser.depth == depth)) {
            if (parser.eventType == XmlPullParser.END_DOCUMENT) return
        }
    }
}
