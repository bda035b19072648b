/*
 * Writes minimal books to disk for tests and drives Robolectric's main looper while background
 * work runs. The EPUB and FB2 builders insert titles and bodies into their XML unescaped, so test
 * text must already be valid markup, and each builder creates the parent folder and returns the
 * same file. awaitMain is called after asynchronous work has started, and it alternates idling the
 * main looper with short sleeps until its condition holds or the timeout passes.
 */
package app.docreader

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Small books written by tests: each one the least that its engine reads.
 */
object TestBooks {
    /**
     * Writes the entries in the map's iteration order.
     */
    fun zip(file: File, entries: Map<String, ByteArray>): File = file.apply {
        parentFile?.mkdirs()
        // Closing the stream through use writes the zip's central directory, without which readers
        // cannot list the entries.
        ZipOutputStream(outputStream()).use { zip ->
            entries.forEach { (path, bytes) -> zip.putNextEntry(ZipEntry(path)); zip.write(bytes); zip.closeEntry() }
        }
    }

    /** An EPUB whose chapters are (title, body html) pairs, listed in an NCX. */
    fun epub(file: File, title: String, chapters: List<Pair<String, String>>): File = zip(
        file,
        mapOf(
            "mimetype" to "application/epub+zip",
            "META-INF/container.xml" to """<?xml version="1.0"?><container version="1.0" xmlns="urn:oasis:names:tc:opendocument:xmlns:container"><rootfiles><rootfile full-path="content.opf" media-type="application/oebps-package+xml"/></rootfiles></container>""",
            "content.opf" to """<?xml version="1.0"?><package xmlns="http://www.idpf.org/2007/opf" version="2.0"><metadata xmlns:dc="http://purl.org/dc/elements/1.1/"><dc:title>$title</dc:title></metadata><manifest><item id="ncx" href="toc.ncx" media-type="application/x-dtbncx+xml"/>${chapters.indices.joinToString("") { """<item id="c$it" href="c$it.xhtml" media-type="application/xhtml+xml"/>""" }}</manifest><spine toc="ncx">${chapters.indices.joinToString("") { """<itemref idref="c$it"/>""" }}</spine></package>""",
            "toc.ncx" to """<?xml version="1.0"?><ncx xmlns="http://www.daisy.org/z3986/2005/ncx/"><navMap>${chapters.withIndex().joinToString("") { (i, c) -> """<navPoint id="n$i"><navLabel><text>${c.first}</text></navLabel><content src="c$i.xhtml"/></navPoint>""" }}</navMap></ncx>""",
        ).mapValues { it.value.toByteArray() } + chapters.withIndex().associate { (i, c) ->
            "c$i.xhtml" to """<?xml version="1.0"?><html xmlns="http://www.w3.org/1999/xhtml"><head><title>${c.first}</title></head><body>${c.second}</body></html>""".toByteArray()
        },
    )

    /** An FB2 book whose sections are (title, paragraph) pairs. */
    fun fb2(file: File, title: String, sections: List<Pair<String, String>>): File = file.apply {
        parentFile?.mkdirs()
        writeText(
            """<?xml version="1.0" encoding="utf-8"?><FictionBook xmlns="http://www.gribuser.ru/xml/fictionbook/2.0"><description><title-info><book-title>$title</book-title></title-info></description><body>${
                sections.joinToString("") { """<section><title><p>${it.first}</p></title><p>${it.second}</p></section>""" }
            }</body></FictionBook>""",
        )
    }

    /** A PDF of [pages] pages of 300 x 400 points. */
    fun pdf(file: File, pages: Int): File = file.apply {
        parentFile?.mkdirs()
        // Page objects are numbered from 3, after the catalog (1) and the page tree (2): for pages
        // = 2 the kids are "3 0 R 4 0 R" and /Count is 2.
        val kids = (0 until pages).joinToString(" ") { "${it + 3} 0 R" }
        writeText(
            "%PDF-1.4\n1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n" +
                "2 0 obj\n<< /Type /Pages /Kids [$kids] /Count $pages >>\nendobj\n" +
                (0 until pages).joinToString("") { "${it + 3} 0 obj\n<< /Type /Page /Parent 2 0 R /MediaBox [0 0 300 400] >>\nendobj\n" } +
                "trailer\n<< /Root 1 0 R >>\n%%EOF\n",
        )
    }

    /** Runs the main looper until [done] holds, letting background work finish meanwhile. */
    fun awaitMain(timeoutMillis: Long = 30_000, describe: () -> Any? = { null }, done: () -> Boolean) {
        // The deadline is fixed once, so the timeout covers the whole wait rather than each round.
        val end = System.currentTimeMillis() + timeoutMillis
        while (true) {
            // Runs every task queued on the main looper, including ones posted by background
            // threads since the last round, before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            // Throws IllegalStateException carrying the describe() text once the deadline passes
            // while done() is still false.
            check(System.currentTimeMillis() < end) { "timed out waiting: ${describe()}" }
            // Gives background threads time to post their results before the next idle.
            Thread.sleep(10)
        }
    }
}
