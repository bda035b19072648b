/*
 * Turns an EPUB behind a content URI into an extracted cache directory with an ordered chapter
 * list, then renders single chapters into reader HTML. Parsing copies the stream into a per-URI
 * cache folder and unzips it. It then reads container.xml, then the package document, then nav or
 * NCX titles, and builds chapters in spine order. Rendering reads one extracted chapter and cleans
 * its markup with regexes. It gathers the head's linked and inline CSS, with imports inlined and
 * url() references made absolute, and hands the body to readerHtmlDocument. Rendering needs an
 * EpubBook from parseBlocking whose files are still on disk, which isCacheUsable checks.
 */
package app.docreader.reader.epub

import android.content.Context
import android.net.Uri
import android.text.Html
import android.util.Log
import android.util.Xml
import app.docreader.data.reader.ReaderPreferences
import app.docreader.data.reader.ReaderRenderPalette
import org.xmlpull.v1.XmlPullParser
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.util.zip.ZipFile
import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Name of the copied archive inside the book's cache directory; extraction skips any entry that
 * resolves onto it.
 */
private const val EpubArchiveFileName = "book.epub"
/**
 * Name of the marker file; isCacheUsable treats its absence as an incomplete extraction, and
 * extraction skips entries that resolve onto it.
 */
private const val EpubReadyMarkerName = ".areada_epub_ready_v2"
private const val EpubLogTag = "AreadaEpub"

/**
 * Group 1 is an optional opening quote that the backreference requires again at the end; group 2
 * is the reference, so url( 'a.png' ) yields a.png.
 */
internal val CssUrlRegex = Regex("url\\(\\s*(['\"]?)(.*?)\\1\\s*\\)", RegexOption.IGNORE_CASE)
internal val CssImportRegex = Regex(
    "@import\\s+(?:url\\(\\s*)?['\"](.*?)['\"](?:\\s*\\))?\\s*;?",
    RegexOption.IGNORE_CASE,
)

/**
 * Matches each whole link tag; its rel and href are then read with attributeOf.
 */
private val StylesheetLinkRegex = Regex("<link\\b[^>]*>", RegexOption.IGNORE_CASE)
private val InlineStyleRegex = Regex("<style\\b[^>]*>(.*?)</style>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
private val HeadRegex = Regex("<head\\b[^>]*>(.*?)</head>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
/**
 * Group 1 holds the body tag's attributes; group 2 is greedy and runs to the last closing body
 * tag.
 */
private val BodyRegex = Regex("<body\\b([^>]*)>(.*)</body>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
/**
 * Removes XML declarations and DOCTYPE tags before the head and body are extracted.
 */
private val PrologRegex = Regex("<\\?xml.*?\\?>|<!DOCTYPE[^>]*>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
/**
 * An XHTML self-closed element that HTML does not know as empty (<a id="x"/>, <title/>) is opened
 * and closed, since the chapter is read as HTML.
 */
private val SelfClosedRegex = Regex(
    "<(?!(?:area|base|br|col|embed|hr|img|input|link|meta|param|source|track|wbr)\\b)([A-Za-z][\\w:.-]*)(\\s[^<>]*?)?\\s*/>",
)
/**
 * Group 1 holds the nav tag's attributes, group 2 its content.
 */
private val NavRegex = Regex("<nav\\b([^>]*)>(.*?)</nav>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
private val AnchorRegex = Regex("<a\\b([^>]*)>(.*?)</a>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
/**
 * A leading scheme such as http:, data: or file: marks a reference that CSS inlining and
 * stylesheet linking leave as written.
 */
private val UriSchemeRegex = Regex("^[a-zA-Z][a-zA-Z0-9+.-]*:")

/**
 * Builds a regex per call: the named attribute must start the string or follow whitespace, and its
 * value must sit in matching quotes. For rel="stylesheet" href='a.css' and the name href, it
 * returns a.css; it returns null when the attribute is absent.
 */
private fun attributeOf(tagAttributes: String, name: String): String? =
    Regex("(?:^|\\s)$name\\s*=\\s*([\"'])(.*?)\\1", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
        .find(tagAttributes)?.groupValues?.get(2)

object EpubEngine {
    // Makes parses run one at a time, since each parse deletes and rewrites its cache directory.
    private val parseLock = Any()

    // Delegates to parseEpubBlocking, which runs parseBlocking on the IO dispatcher.
    suspend fun parse(context: Context, uri: Uri, fallbackTitle: String): EpubBook =
        parseEpubBlocking(context, uri, fallbackTitle)

    /**
     * Copies the book into the cache, extracts it there and reads its package. Each parse extracts
     * afresh; the ready marker is written last.
     */
    fun parseBlocking(context: Context, uri: Uri, fallbackTitle: String): EpubBook = synchronized(parseLock) {
        // The cache key is the first 12 bytes of the URI string's SHA-256, as 24 hex characters,
        // so the same URI maps to the same directory.
        val key = MessageDigest.getInstance("SHA-256").digest(uri.toString().toByteArray())
            .take(12).joinToString("") { "%02x".format(it) }
        // Canonicalizing here makes the prefix checks against root.path below compare canonical
        // paths with canonical paths.
        val root = File(File(context.cacheDir, "epub"), key).canonicalFile
        // Removing the earlier extraction, marker included, means a failure later in this parse
        // leaves no usable cache.
        root.deleteRecursively()
        if (!root.mkdirs()) throw IOException("Unable to prepare the book cache.")
        val archive = File(root, EpubArchiveFileName)
        // A null stream from the content resolver becomes an IOException.
        val input = context.contentResolver.openInputStream(uri) ?: throw IOException("Unable to read that EPUB.")
        input.use { source -> archive.outputStream().use { source.copyTo(it) } }
        // The marker path is passed so that no archive entry can create the marker before parsing
        // succeeds.
        extractArchive(archive, root, File(root, EpubReadyMarkerName))

        // container.xml gives the package path relative to the archive root.
        val packagePath = readPackagePath(File(root, "META-INF/container.xml"))
        val packageFile = File(root, packagePath).canonicalFile
        val opf = readPackage(packageFile)
        // Manifest hrefs resolve against the package document's own directory.
        val packageDir = packageFile.parentFile ?: root
        // For EPUB 3, the navigation document is the manifest item whose space-separated
        // properties include nav.
        val navItem = opf.items.values.firstOrNull { "nav" in it.properties.split(' ') }
        // The NCX is the item named by the spine's toc attribute, or else the first item with the
        // NCX media type.
        val ncxItem = opf.items[opf.tocId] ?: opf.items.values.firstOrNull { it.mediaType == "application/x-dtbncx+xml" }
        // Nav titles win; NCX titles are read only when there is no nav item or it yields no
        // titles.
        val titles = navItem?.let { readNavTitles(resolveFile(packageDir, it.href)) }.orEmpty()
            .ifEmpty { ncxItem?.let { readNcxTitles(resolveFile(packageDir, it.href)) }.orEmpty() }
        // Spine order gives chapter order. Idrefs without a manifest item, missing files and files
        // outside root are dropped, and a chapter with no table-of-contents entry gets an empty
        // title.
        val chapters = opf.spine.mapNotNull { opf.items[it] }
            .map { resolveFile(packageDir, it.href) }
            .filter { it.isFile && it.path.startsWith(root.path + File.separator) }
            .map { file ->
                EpubChapter(
                    title = titles[file].orEmpty(),
                    file = file,
                    archivePath = file.relativeTo(root).invariantSeparatorsPath,
                )
            }
        // This is thrown before the marker is written, so a book with no chapters never passes
        // isCacheUsable.
        if (chapters.isEmpty()) throw IOException("This EPUB has no readable chapters.")
        // The marker's content is the source URI; isCacheUsable checks only that the file exists.
        File(root, EpubReadyMarkerName).writeText(uri.toString())
        // A blank package title falls back to the caller's title.
        EpubBook(
            title = opf.title.ifBlank { fallbackTitle },
            extractedRoot = root,
            chapters = chapters,
            archiveFile = archive,
        )
    }

    /**
     * A book is usable while its extraction is whole: the ready marker and every chapter file are
     * still on disk.
     */
    fun isCacheUsable(book: EpubBook): Boolean =
        File(book.extractedRoot, EpubReadyMarkerName).isFile && book.chapters.all { it.file.isFile }

    fun renderBlocking(
        book: EpubBook,
        chapterIndex: Int,
        preferences: ReaderPreferences,
        paletteOverride: ReaderRenderPalette?,
        scrollToEnd: Boolean,
    ): RenderedChapter {
        // An index outside the chapter list throws here; renderEpubChapter logs the failure and
        // rethrows it.
        val chapter = book.chapters[chapterIndex]
        // Relative hrefs in the chapter's head resolve against the chapter file's own directory.
        val chapterDir = chapter.file.parentFile ?: book.extractedRoot
        // The prolog is removed first, then non-void self-closed tags are expanded, so <div
        // class="x" /> becomes <div class="x"></div>.
        val source = SelfClosedRegex.replace(PrologRegex.replace(chapter.file.readText(), ""), "<$1$2></$1>")
        // Stylesheets are searched only in the head; a chapter without a head gets empty book CSS.
        val head = HeadRegex.find(source)?.groupValues?.get(1).orEmpty()
        // This set is shared by every inlineCss call for this chapter, so a sheet that is linked
        // or imported twice is inlined once, and import cycles end.
        val seen = HashSet<File>()
        val bookCss = buildString {
            // Only links whose rel contains stylesheet and whose href has no scheme are inlined;
            // other links add nothing to bookCss.
            StylesheetLinkRegex.findAll(head).forEach { link ->
                val attributes = link.value
                val href = attributeOf(attributes, "href")
                if (attributeOf(attributes, "rel")?.contains("stylesheet", ignoreCase = true) == true && href != null &&
                    !UriSchemeRegex.containsMatchIn(href)
                ) {
                    appendLine(inlineCss(resolveFile(chapterDir, href), seen))
                }
            }
            // Inline style blocks are appended after all linked sheets, so their rules come later
            // in bookCss.
            InlineStyleRegex.findAll(head).forEach { appendLine(it.groupValues[1]) }
        }
        // Without a body match, the source with its head removed serves as the body, and no body
        // attributes are passed.
        val body = BodyRegex.find(source)
        // baseUrl is the chapter file's file URI; the page title is the chapter title or, when
        // that is blank, the book title.
        return RenderedChapter(
            title = chapter.title,
            baseUrl = Uri.fromFile(chapter.file).toString(),
            html = readerHtmlDocument(
                title = chapter.title.ifBlank { book.title },
                bookCss = bookCss,
                bodyAttributes = body?.groupValues?.get(1).orEmpty(),
                bodyHtml = body?.groupValues?.get(2) ?: HeadRegex.replace(source, ""),
                preferences = preferences,
                paletteOverride = paletteOverride,
                scrollToEnd = scrollToEnd,
            ),
        )
    }

    fun logRenderFailure(book: EpubBook, chapterIndex: Int, throwable: Throwable) {
        // Only logs; renderEpubChapter rethrows afterwards.
        Log.e(EpubLogTag, "Unable to render chapter $chapterIndex of \"${book.title}\"", throwable)
    }

    /**
     * Entries that would land outside the root, or on the archive or the marker, are skipped.
     */
    private fun extractArchive(archive: File, root: File, marker: File) {
        // Each entry name is resolved against root and canonicalized, so a name like ../x lands
        // outside root and fails the prefix check.
        ZipFile(archive).use { zip ->
            for (entry in zip.entries()) {
                val target = File(root, entry.name).canonicalFile
                // The appended separator keeps a sibling such as root-other from passing the
                // prefix test and also rejects root itself.
                if (!target.path.startsWith(root.path + File.separator) || target == archive || target == marker) continue
                // Directory entries only create directories.
                if (entry.isDirectory) {
                    target.mkdirs()
                    continue
                }
                // Parents are created because an archive may list a file without, or before, its
                // directory entry.
                target.parentFile?.mkdirs()
                // An existing file at the target is overwritten.
                zip.getInputStream(entry).use { input -> target.outputStream().use { input.copyTo(it) } }
            }
        }
    }

    // Returns the first rootfile with a non-blank full-path; any later rootfiles are ignored.
    private fun readPackagePath(container: File): String {
        if (!container.isFile) throw IOException("This EPUB has no container.xml.")
        container.inputStream().use { stream ->
            val parser = newParser(stream)
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType == XmlPullParser.START_TAG && parser.name == "rootfile") {
                    // Returning here leaves the use block, which closes the stream.
                    parser.getAttributeValue(null, "full-path")?.takeIf { it.isNotBlank() }?.let { return it }
                }
            }
        }
        // Reached when the document ends without a qualifying rootfile.
        throw IOException("This EPUB names no package document.")
    }

    // A manifest entry; properties is the raw space-separated list, empty when the attribute is
    // absent.
    private class OpfItem(val href: String, val mediaType: String, val properties: String)

    // items is keyed by manifest id in document order, spine lists idrefs in reading order, and
    // tocId is the spine's toc attribute, if any.
    private class OpfPackage(val title: String, val items: Map<String, OpfItem>, val spine: List<String>, val tocId: String?)

    // Makes a single pass over every start tag, matched by local name.
    private fun readPackage(packageFile: File): OpfPackage {
        var title = ""
        val items = LinkedHashMap<String, OpfItem>()
        val spine = mutableListOf<String>()
        var tocId: String? = null
        packageFile.inputStream().use { stream ->
            val parser = newParser(stream)
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType != XmlPullParser.START_TAG) continue
                // The first non-blank title wins. Items without an id or href are skipped, and a
                // repeated id replaces the earlier item but keeps its first position. The last
                // spine tag sets tocId.
                when (parser.name) {
                    "title" -> if (title.isBlank()) title = parser.nextText().trim()
                    "item" -> {
                        val id = parser.getAttributeValue(null, "id")
                        val href = parser.getAttributeValue(null, "href")
                        if (id != null && href != null) {
                            items[id] = OpfItem(
                                href = href,
                                mediaType = parser.getAttributeValue(null, "media-type").orEmpty(),
                                properties = parser.getAttributeValue(null, "properties").orEmpty(),
                            )
                        }
                    }
                    "spine" -> tocId = parser.getAttributeValue(null, "toc")
                    "itemref" -> parser.getAttributeValue(null, "idref")?.let { spine += it }
                }
            }
        }
        return OpfPackage(title, items, spine, tocId)
    }

    /**
     * Titles by chapter file from the EPUB 3 navigation document's toc; the first entry of a file
     * names it.
     */
    private fun readNavTitles(navFile: File): Map<File, String> {
        // A missing nav file yields no titles, so the caller falls back to the NCX.
        if (!navFile.isFile) return emptyMap()
        // The navigation document is scanned with regexes over its text, not with the XML parser.
        val navs = NavRegex.findAll(navFile.readText()).toList()
        // Prefers the nav whose epub:type list contains toc, then the first nav; a file with no
        // nav yields no titles.
        val toc = navs.firstOrNull { attributeOf(it.groupValues[1], "epub:type")?.split(' ')?.contains("toc") == true }
            ?: navs.firstOrNull() ?: return emptyMap()
        val titles = LinkedHashMap<File, String>()
        // Anchors without an href are skipped.
        AnchorRegex.findAll(toc.groupValues[2]).forEach { anchor ->
            val href = attributeOf(anchor.groupValues[1], "href") ?: return@forEach
            // Markup inside the anchor is stripped and entities are decoded, leaving plain,
            // trimmed text.
            val label = Html.fromHtml(anchor.groupValues[2], Html.FROM_HTML_MODE_LEGACY).toString().trim()
            // Keys are resolved files without fragments, so ch1.xhtml#s2 after ch1.xhtml keeps the
            // first label; empty labels are skipped.
            if (label.isNotEmpty()) titles.putIfAbsent(resolveFile(navFile.parentFile!!, href), label)
        }
        return titles
    }

    /**
     * Titles by chapter file from the NCX navMap; a navLabel comes before its content element.
     */
    private fun readNcxTitles(ncxFile: File): Map<File, String> {
        // A missing NCX file yields no titles.
        if (!ncxFile.isFile) return emptyMap()
        val titles = LinkedHashMap<File, String>()
        ncxFile.inputStream().use { stream ->
            val parser = newParser(stream)
            // Text and content elements count only inside navMap, so page lists and other sections
            // add nothing.
            var inNavMap = false
            var label: String? = null
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                when (parser.eventType) {
                    XmlPullParser.START_TAG -> when (parser.name) {
                        "navMap" -> inNavMap = true
                        "text" -> if (inNavMap) label = parser.nextText().trim()
                        "content" -> {
                            val src = parser.getAttributeValue(null, "src")
                            // A content element without a pending label or src adds nothing.
                            if (inNavMap && src != null && !label.isNullOrEmpty()) {
                                titles.putIfAbsent(resolveFile(ncxFile.parentFile!!, src), label!!)
                            }
                            // Clearing the label after each content element means one label names
                            // at most one target.
                            label = null
                        }
                    }
                    XmlPullParser.END_TAG -> if (parser.name == "navMap") inNavMap = false
                }
            }
        }
        return titles
    }

    /**
     * The stylesheet with its imports inlined and its url() references made absolute, as it is
     * moved into the chapter page; each file is inlined once.
     */
    private fun inlineCss(cssFile: File, seen: MutableSet<File>): String {
        // Missing files, and files already in seen, yield an empty string; adding to seen before
        // recursing stops cycles such as a.css importing b.css importing a.css.
        if (!cssFile.isFile || !seen.add(cssFile)) return ""
        val cssDir = cssFile.parentFile!!
        // Each import is replaced in place by the imported file's processed text, resolved against
        // this stylesheet's directory; imports with a scheme stay as written.
        val withImports = CssImportRegex.replace(cssFile.readText()) { match ->
            val path = match.groupValues[1]
            if (UriSchemeRegex.containsMatchIn(path)) match.value else inlineCss(resolveFile(cssDir, path), seen)
        }
        // Imported text already has its own references rewritten to file: URIs, and the scheme
        // check leaves them alone on this second pass.
        return CssUrlRegex.replace(withImports) { match ->
            val reference = match.groupValues[2].trim()
            // Empty, fragment-only and scheme-bearing references stay as written.
            if (reference.isEmpty() || reference.startsWith("#") || UriSchemeRegex.containsMatchIn(reference)) {
                match.value
            } else {
                val fragment = reference.substringAfter('#', "").let { if (it.isEmpty()) "" else "#$it" }
                "url(\"${Uri.fromFile(resolveFile(cssDir, reference))}$fragment\")"
            }
        }
    }

    // Strips any fragment, percent-decodes the rest, resolves it against baseDir and
    // canonicalizes; Text/ch%201.xhtml#p3 from OEBPS gives OEBPS/Text/ch 1.xhtml.
    private fun resolveFile(baseDir: File, href: String): File =
        File(baseDir, Uri.decode(href.substringBefore('#'))).canonicalFile

    private fun newParser(stream: InputStream): XmlPullParser =
        Xml.newPullParser().apply {
            // Namespace processing makes parser.name the local name, so dc:title matches title;
            // the null encoding lets the parser detect the encoding itself.
            setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true)
            setInput(stream, null)
        }
}
