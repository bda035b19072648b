/*
 * Finds a PDF's link annotations by parsing the file's bytes directly. parseDirectDestinationLinks
 * reads the whole file. PdfObjectTable then finds every "N G obj" header with a regex, parses each
 * body with PdfValueReader and unpacks object streams. directDestinationLinks walks the catalog's
 * page tree and turns each page's Link annotations into PdfLinkTarget values keyed by page index.
 * References stay as PdfRef and are followed on demand through resolve, so the objects map is
 * shared by every lookup and is complete before any walk starts. Parsed values are PdfName,
 * Double, String, List, Map, Boolean, PdfRef or PdfStream.
 */
package app.docreader.reader.pdf

import android.content.Context
import android.graphics.RectF
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.util.zip.InflaterInputStream

/**
 * Reads, page by page, the link annotations whose target is an explicit page destination (as /Dest
 * or in a GoTo action) or a URI action; named destinations are left out. Objects are read where
 * they stand and from FlateDecode object streams. A file that cannot be read gives no links.
 */
internal fun parseDirectDestinationLinks(context: Context, uri: Uri): Map<Int, List<PdfLinkTarget>> =
    runCatching {
        // A null stream returns an empty map straight from the function. Any exception from
        // reading or parsing reaches getOrDefault and also gives an empty map.
        val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return emptyMap()
        PdfObjectTable(bytes).directDestinationLinks()
    }.getOrDefault(emptyMap())

/**
 * Group 1 is the object number, and the generation is not kept. The lookbehind keeps "112 0 obj"
 * from also matching as object 12. The trailing \b rejects words such as "object".
 */
private val PdfObjectHeaderRegex = Regex("(?<![0-9])(\\d+)\\s+\\d+\\s+obj\\b")

/**
 * Names get their own type so they are never confused with string values.
 */
private data class PdfName(val value: String)

/**
 * Only the object number is kept, so objects that differ only in generation share one entry.
 */
private data class PdfRef(val number: Int)

/**
 * dataStart indexes source just past the line end after "stream". The data is not decoded until
 * streamData is called.
 */
private class PdfStream(val dict: Map<String, Any?>, val source: ByteArray, val dataStart: Int)

/**
 * Every object of the file by number; a later definition of a number replaces an earlier one.
 */
private class PdfObjectTable(private val bytes: ByteArray) {
    // Object number to parsed value. Every lookup of a PdfRef goes through this map.
    private val objects = HashMap<Int, Any?>()

    init {
        // ISO-8859-1 maps each byte to one char, so match offsets are byte offsets and
        // match.range.last + 1 is the first byte after "obj". A body that fails to parse is
        // skipped, and the entry for that number is left as it was.
        PdfObjectHeaderRegex.findAll(String(bytes, Charsets.ISO_8859_1)).forEach { match ->
            runCatching { PdfValueReader(bytes, match.range.last + 1).readObjectBody() }
                .onSuccess { objects[match.groupValues[1].toInt()] = it }
        }
        // filterIsInstance copies the streams into a new list first, so readObjectStream can add
        // to objects during this loop. A broken object stream is skipped on its own.
        objects.values.filterIsInstance<PdfStream>()
            .filter { nameOf(it.dict["Type"]) == "ObjStm" }
            .forEach { stream -> runCatching { readObjectStream(stream) } }
    }

    fun directDestinationLinks(): Map<Int, List<PdfLinkTarget>> {
        // Pages in tree order. Each pairs its object number (null when the page dictionary was
        // written inline) with its dictionary.
        val pages = mutableListOf<Pair<Int?, Map<*, *>>>()
        // Sorting by number and taking the last match picks the highest-numbered catalog. For
        // example, catalogs 1 and 40 give 40.
        val catalog = objects.entries.sortedBy { it.key }.map { it.value }
            .lastOrNull { it is Map<*, *> && nameOf(it["Type"]) == "Catalog" } as? Map<*, *>
        collectPages(catalog?.get("Pages"), pages, HashSet())
        // Maps a page's object number to its zero-based position, so that a destination pointing
        // at page object 12 can become, say, index 3. Inline pages cannot be found this way.
        val pageIndexByObject = pages.withIndex()
            .mapNotNull { (index, page) -> page.first?.let { it to index } }
            .toMap()
        // Pages without any usable link are left out of the map.
        return pages.withIndex().mapNotNull { (index, page) ->
            val links = (resolve(page.second["Annots"]) as? List<*>).orEmpty()
                .mapNotNull { linkOf(resolve(it) as? Map<*, *>, pageIndexByObject) }
            if (links.isEmpty()) null else index to links
        }.toMap()
    }

    private fun collectPages(node: Any?, pages: MutableList<Pair<Int?, Map<*, *>>>, seen: MutableSet<Int>) {
        val number = (node as? PdfRef)?.number
        // seen stops cycles and repeated references in the tree. Inline nodes have no number and
        // are not tracked.
        if (number != null && !seen.add(number)) return
        val dict = resolve(node) as? Map<*, *> ?: return
        val kids = resolve(dict["Kids"]) as? List<*>
        // A node counts as a branch when typed /Pages, or when untyped but carrying /Kids. Any
        // other dictionary becomes a page.
        if (nameOf(dict["Type"]) == "Pages" || (dict["Type"] == null && kids != null)) {
            kids.orEmpty().forEach { collectPages(it, pages, seen) }
        } else {
            pages += number to dict
        }
    }

    private fun linkOf(annotation: Map<*, *>?, pageIndexByObject: Map<Int, Int>): PdfLinkTarget? {
        if (annotation == null || nameOf(annotation["Subtype"]) != "Link") return null
        // Every Rect entry must resolve to a number; the return inside map drops the whole
        // annotation otherwise. Integers qualify because the reader yields every number as a
        // Double.
        val rect = (resolve(annotation["Rect"]) as? List<*>)
            ?.map { (resolve(it) as? Double)?.toFloat() ?: return null }
            ?.takeIf { it.size == 4 } ?: return null
        // The four values go into RectF in file order, without sorting or flipping the y axis.
        val bounds = listOf(RectF(rect[0], rect[1], rect[2], rect[3]))
        val action = resolve(annotation["A"]) as? Map<*, *>
        // A URI action wins over any page destination on the same annotation.
        val uri = action?.takeIf { nameOf(it["S"]) == "URI" }?.let { resolve(it["URI"]) as? String }
        if (uri != null) return PdfLinkTarget(bounds = bounds, uri = Uri.parse(uri))
        // /Dest on the annotation comes before a GoTo action's /D. A named or string destination
        // does not resolve to a list, so it yields no link.
        val destination = annotation["Dest"] ?: action?.takeIf { nameOf(it["S"]) == "GoTo" }?.get("D")
        // Only the first array element is used. For [5 0 R /XYZ 0 792 0], page object 5 is looked
        // up. A bare number is taken as the index as it stands.
        val pageIndex = when (val page = (resolve(destination) as? List<*>)?.firstOrNull()) {
            is PdfRef -> pageIndexByObject[page.number]
            is Double -> page.toInt()
            else -> null
        } ?: return null
        return PdfLinkTarget(bounds = bounds, pageIndex = pageIndex)
    }

    // The header holds N pairs of object number and offset from First. For example, N=2, First=10
    // and "7 0 8 15" put object 7 at byte 10 and object 8 at byte 25.
    private fun readObjectStream(stream: PdfStream) {
        val data = streamData(stream)
        // A missing /N or /First fails the cast. That exception ends this stream inside the
        // caller's runCatching.
        val count = (resolve(stream.dict["N"]) as Double).toInt()
        val first = (resolve(stream.dict["First"]) as Double).toInt()
        val header = PdfValueReader(data, 0)
        repeat(count) {
            val number = (header.readValue() as Double).toInt()
            val offset = (header.readValue() as Double).toInt()
            // An object already defined directly, or by an earlier stream, keeps its first value.
            if (number !in objects) {
                objects[number] = PdfValueReader(data, first + offset).readValue()
            }
        }
    }

    private fun streamData(stream: PdfStream): ByteArray {
        val source = stream.source
        val length = (resolve(stream.dict["Length"]) as? Double)?.toInt()
        // /Length is used only if it ends inside the file; otherwise the data runs up to the next
        // "endstream". If neither is found, indexOf gives -1 and copyOfRange throws.
        val end = length?.let { stream.dataStart + it }?.takeIf { it <= source.size }
            ?: String(source, Charsets.ISO_8859_1).indexOf("endstream", stream.dataStart)
        val raw = source.copyOfRange(stream.dataStart, end)
        // /Filter may be one name or an array. FlateDecode anywhere in it inflates the bytes, and
        // other filters are left undone.
        val filters = when (val filter = resolve(stream.dict["Filter"])) {
            is List<*> -> filter.map { nameOf(it) }
            else -> listOf(nameOf(filter))
        }
        return if ("FlateDecode" in filters) InflaterInputStream(raw.inputStream()).use { it.readBytes() } else raw
    }

    // Follows up to 32 reference hops. A missing object, or a chain still unresolved after 32 hops
    // such as 1→2→1, gives null.
    private fun resolve(value: Any?): Any? {
        var current = value
        repeat(32) {
            if (current !is PdfRef) return current
            current = objects[(current as PdfRef).number]
        }
        return null
    }

    private fun nameOf(value: Any?): String? = (resolve(value) as? PdfName)?.value
}

/**
 * Reads PDF values (numbers, names, strings, arrays, dictionaries, references) from a position.
 */
private class PdfValueReader(private val data: ByteArray, private var pos: Int) {

    /**
     * A dictionary followed by the "stream" keyword becomes a PdfStream. Any other value is
     * returned as read.
     */
    fun readObjectBody(): Any? {
        val value = readValue()
        skipSpace()
        if (value is Map<*, *> && matches("stream")) {
            pos += "stream".length
            // CRLF, LF alone or CR alone after "stream" are all consumed.
            if (pos < data.size && data[pos] == '\r'.code.toByte()) pos++
            if (pos < data.size && data[pos] == '\n'.code.toByte()) pos++
            @Suppress("UNCHECKED_CAST")
            return PdfStream(value as Map<String, Any?>, data, pos)
        }
        return value
    }

    fun readValue(): Any? {
        skipSpace()
        check(pos < data.size) { "Unexpected end of PDF data." }
        val c = char(pos)
        return when {
            // "<<" is checked before the single '<', so dictionaries are not read as hex strings.
            matches("<<") -> readDictionary()
            c == '[' -> readArray()
            c == '/' -> readName()
            c == '(' -> readLiteralString()
            c == '<' -> readHexString()
            // An unknown keyword throws, and that fails only the object being parsed.
            c == '+' || c == '-' || c == '.' || c.isDigit() -> readNumberOrReference()
            else -> when (val keyword = readToken()) {
                "true" -> true
                "false" -> false
                "null" -> null
                else -> error("Unexpected PDF token $keyword.")
            }
        }
    }

    private fun readDictionary(): Map<String, Any?> {
        pos += 2
        val dictionary = LinkedHashMap<String, Any?>()
        while (true) {
            skipSpace()
            if (matches(">>")) {
                pos += 2
                return dictionary
            }
            // A repeated key keeps its last value. A missing ">>" ends in the end-of-data check.
            val key = readValue() as? PdfName ?: error("PDF dictionary key is not a name.")
            dictionary[key.value] = readValue()
        }
    }

    private fun readArray(): List<Any?> {
        pos++
        val array = ArrayList<Any?>()
        while (true) {
            skipSpace()
            check(pos < data.size) { "Unexpected end of PDF data." }
            if (char(pos) == ']') {
                pos++
                return array
            }
            array += readValue()
        }
    }

    /**
     * Decodes hex escapes; for example, /A#20B gives the name "A B".
     */
    private fun readName(): PdfName {
        pos++
        val token = readToken()
        // #xx escapes a byte of the name.
        return PdfName(Regex("#([0-9A-Fa-f]{2})").replace(token) { it.groupValues[1].toInt(16).toChar().toString() })
    }

    /**
     * An integer followed by an integer token and a delimited R becomes a PdfRef. Otherwise the
     * position rewinds to just after the first number. "5 0 R" gives PdfRef(5); "5 0 6" gives 5.0,
     * leaving 0 and 6 to be read next.
     */
    private fun readNumberOrReference(): Any? {
        val number = readToken().toDouble()
        val afterNumber = pos
        if (number % 1.0 == 0.0) {
            skipSpace()
            val generation = if (pos < data.size && char(pos).isDigit()) readToken() else null
            skipSpace()
            // The delimiter check keeps "5 0 RG" from being read as a reference.
            if (generation?.toIntOrNull() != null && matches("R") && (pos + 1 >= data.size || isDelimiterOrSpace(pos + 1))) {
                pos++
                return PdfRef(number.toInt())
            }
        }
        pos = afterNumber
        return number
    }

    /**
     * Unescaped parentheses nest, so "(a(b)c)" reads as "a(b)c". A string without its closing
     * parenthesis runs to the end of data.
     */
    private fun readLiteralString(): String {
        pos++
        val out = ByteArrayOutputStream()
        var depth = 1
        while (pos < data.size) {
            val c = char(pos++)
            when {
                // A backslash as the last byte falls to the else branch and is kept.
                c == '\\' && pos < data.size -> {
                    val escaped = char(pos++)
                    when (escaped) {
                        'n' -> out.write('\n'.code)
                        'r' -> out.write('\r'.code)
                        't' -> out.write('\t'.code)
                        'b' -> out.write('\b'.code)
                        'f' -> out.write(12)
                        '\r' -> if (pos < data.size && char(pos) == '\n') pos++
                        '\n' -> Unit
                        in '0'..'7' -> {
                            // Up to three octal digits: \101 gives 'A', and \0053 reads 005 then a
                            // literal '3'. The mask keeps a byte, so \777 (511) writes 255.
                            var code = escaped - '0'
                            repeat(2) {
                                if (pos < data.size && char(pos) in '0'..'7') code = code * 8 + (char(pos++) - '0')
                            }
                            out.write(code and 0xFF)
                        }
                        else -> out.write(escaped.code)
                    }
                }
                c == '(' -> {
                    depth++
                    out.write(c.code)
                }
                c == ')' -> {
                    if (--depth == 0) break
                    out.write(c.code)
                }
                else -> out.write(c.code)
            }
        }
        return decodeText(out.toByteArray())
    }

    /**
     * Whitespace between digits is skipped. An odd count is padded with 0, so <ABC> gives the
     * bytes AB and C0.
     */
    private fun readHexString(): String {
        pos++
        val digits = StringBuilder()
        while (pos < data.size && char(pos) != '>') {
            val c = char(pos++)
            if (c.isLetterOrDigit()) digits.append(c)
        }
        // Steps past the closing '>'.
        pos++
        if (digits.length % 2 == 1) digits.append('0')
        return decodeText(ByteArray(digits.length / 2) { digits.substring(it * 2, it * 2 + 2).toInt(16).toByte() })
    }

    /**
     * A leading FE FF marks UTF-16BE, which is decoded without those two bytes. Anything else maps
     * byte for char.
     */
    private fun decodeText(raw: ByteArray): String =
        if (raw.size >= 2 && raw[0] == 0xFE.toByte() && raw[1] == 0xFF.toByte()) {
            String(raw, 2, raw.size - 2, Charsets.UTF_16BE)
        } else {
            String(raw, Charsets.ISO_8859_1)
        }

    /**
     * Returns an empty token when the position already sits on a delimiter.
     */
    private fun readToken(): String {
        val start = pos
        while (pos < data.size && !isDelimiterOrSpace(pos)) pos++
        return String(data, start, pos - start, Charsets.ISO_8859_1)
    }

    /**
     * A comment from '%' to the line end counts as whitespace.
     */
    private fun skipSpace() {
        while (pos < data.size) {
            val c = char(pos)
            when {
                c == '%' -> while (pos < data.size && char(pos) != '\n' && char(pos) != '\r') pos++
                c.isPdfSpace() -> pos++
                else -> return
            }
        }
    }

    private fun matches(token: String): Boolean =
        pos + token.length <= data.size && token.indices.all { char(pos + it) == token[it] }

    private fun isDelimiterOrSpace(index: Int): Boolean = char(index).let { it.isPdfSpace() || it in "()<>[]{}/%" }

    private fun Char.isPdfSpace(): Boolean = this == ' ' || this == '\n' || this == '\r' || this == '\t' || this == '\u000C' || this == '\u0000'

    /**
     * Masking maps each byte to a char from 0 to 255.
     */
    private fun char(index: Int): Char = (data[index].toInt() and 0xFF).toChar()
}
