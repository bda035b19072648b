/*
 * Exercises the zip and 7z book containers against archives served through a local-folder
 * documents provider. Before each test the same five entries are written to set.zip and set.7z,
 * the folder is registered and scanned, and library maps each listed file name to its content uri.
 * Each test then lists the supported entries, extracts some into the cache and checks the
 * references encoded in their uris.
 */
package app.docreader.data

import android.net.Uri
import app.docreader.data.library.LibraryRepository
import app.docreader.data.reader.DocumentType
import app.docreader.stubs.LocalFolderDocumentsProvider
import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class ArchiveContainersTest {
    @get:Rule
    val temp = TemporaryFolder()

    private val context = RuntimeEnvironment.getApplication()
    /**
     * Only the .epub and .txt entries are books; the image, the resource-fork copy under __MACOSX
     * and the nested zip are expected to be left out of listings.
     */
    private val contents = linkedMapOf(
        "books/Dune.epub" to "epub bytes",
        "books/notes.txt" to "plain",
        "cover.jpg" to "image",
        "__MACOSX/books/._Dune.epub" to "resource fork",
        "inner.zip" to "nested",
    )
    private lateinit var library: Map<String, Uri>

    @Before
    fun serveArchives() {
        val folder = temp.newFolder("Books")
        ZipOutputStream(File(folder, "set.zip").outputStream()).use { zip ->
            contents.forEach { (name, text) -> zip.putNextEntry(ZipEntry(name)); zip.write(text.toByteArray()) }
        }
        SevenZOutputFile(File(folder, "set.7z")).use { sevenZ ->
            contents.forEach { (name, text) ->
                sevenZ.putArchiveEntry(SevenZArchiveEntry().apply { this.name = name })
                sevenZ.write(text.toByteArray())
                sevenZ.closeArchiveEntry()
            }
        }
        LocalFolderDocumentsProvider.register(folder)
        val root = LibraryRepository.resolveRoot(context, LocalFolderDocumentsProvider.treeUri())!!
        // Both archives are listed as books of the folder, keyed here by file name such as
        // set.zip.
        library = LibraryRepository.loadFolder(context, root, "").books.associate { it.fileName to Uri.parse(it.uriString) }
    }

    @Test
    fun aZipListsItsBooksAndExtractsOneUnderItsEntryUri() {
        val archive = library.getValue("set.zip")
        assertTrue(ZipBookContainer.isZip(context, archive))
        val entries = ZipBookContainer.listSupportedEntries(context, archive)
        // Entries keep archive order and their full entry path, with the type taken from the
        // extension.
        assertEquals(listOf("books/Dune.epub" to DocumentType.EPUB, "books/notes.txt" to DocumentType.TXT), entries.map { it.entryName to it.type })
        // The entry uri round-trips to the archive uri plus the entry name.
        val reference = parseZipBookUriString(entries[0].uriString)!!
        assertEquals(ArchiveBookReference(archive.toString(), "books/Dune.epub"), reference)
        val document = ZipBookContainer.extractEntry(context, entries[0])
        assertEquals("Dune", document.title)
        assertEquals(entries[0].uriString, document.uriString)
        assertEquals("epub bytes", File(document.uri.path!!).readText())
        // A zip entry uri is not read as a generic archive uri, so the two schemes stay distinct.
        assertEquals(null, parseArchiveBookUriString(entries[0].uriString))
    }

    @Test
    fun aSevenZipArchiveListsItsBooksAndExtractsOne() {
        val archive = library.getValue("set.7z")
        // The 7z file is not taken for a zip, so ArchiveBookContainer handles it.
        assertFalse(ZipBookContainer.isZip(context, archive))
        val entries = ArchiveBookContainer.listSupportedEntries(context, archive)
        // Titles drop the folder path and the extension, so books/notes.txt becomes notes.
        assertEquals(listOf("Dune", "notes"), entries.map { it.title })
        val notes = ArchiveBookContainer.extractEntry(context, entries[1])
        assertEquals("plain", File(notes.uri.path!!).readText())
        assertEquals(ArchiveBookReference(archive.toString(), "books/notes.txt"), parseArchiveBookUriString(notes.uriString))
        // Only the extracted book is left in the cache: the copy made for random access is gone.
        assertEquals(listOf(File(notes.uri.path!!)), AreadaCacheManager.extractionDir(context).walk().filter { it.isFile }.toList())
    }

    @Test
    fun cleanupKeepsOnlyTheProtectedBooks() {
        val entries = ZipBookContainer.listSupportedEntries(context, library.getValue("set.zip"))
        val open = File(ZipBookContainer.extractEntry(context, entries[0]).uri.path!!)
        val closed = File(ZipBookContainer.extractEntry(context, entries[1]).uri.path!!)
        // Cleanup is given the directories to keep; the second extraction is deleted while the
        // first one's parent is kept, which means each extraction sits in its own directory.
        AreadaCacheManager.cleanup(context, setOf(open.parentFile!!))
        assertTrue(open.exists())
        assertFalse(closed.exists())
    }
}
