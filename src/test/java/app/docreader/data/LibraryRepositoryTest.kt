/*
 * Tests LibraryRepository against a Books tree served by the local-folder provider, covering
 * folder and book listing, creating, saving and reading text notes, renaming and deleting,
 * locating a book among roots, and building the search index. Each test starts from the same tree,
 * built before it. root() resolves the provider's tree uri into the LibraryRoot that every call
 * takes, together with a relative folder path in which "" is the root itself.
 */
package app.docreader.data

import android.net.Uri
import app.docreader.data.library.LibraryBookLocation
import app.docreader.data.library.LibraryRepository
import app.docreader.data.library.buildSearchIndex
import app.docreader.data.library.folderDocumentTypesById
import app.docreader.data.reader.DocumentType
import app.docreader.data.reader.ReaderDocument
import app.docreader.stubs.LocalFolderDocumentsProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LibraryRepositoryTest {
    @get:Rule
    val temp = TemporaryFolder()

    private val context = RuntimeEnvironment.getApplication()
    private lateinit var books: File

    @Before
    fun serveFolder() {
        books = temp.newFolder("Books")
        File(books, "Sci-Fi/Classics").mkdirs()
        File(books, "Sci-Fi/Dune.epub").writeText("epub")
        File(books, "Sci-Fi/Classics/Foundation.fb2").writeText("fb2")
        File(books, "Manual.pdf").writeText("pdf")
        File(books, "notes.txt").writeText("hello")
        // Comics.tar.gz is expected as one ARCHIVE book titled Comics, so the whole two-part
        // extension is dropped.
        File(books, "Comics.tar.gz").writeText("tgz")
        // Neither photo.jpg nor the .hidden folder appears in the listings below: the first is not
        // a supported type and the second is a dot folder.
        File(books, "photo.jpg").writeText("jpg")
        File(books, ".hidden").mkdir()
        LocalFolderDocumentsProvider.register(books)
    }

    private fun root() = LibraryRepository.resolveRoot(context, LocalFolderDocumentsProvider.treeUri())!!

    @Test
    fun aPickedTreeListsItsFoldersAndSupportedBooksWithTheirTypes() {
        val root = root()
        assertEquals("Books", root.name)
        val top = LibraryRepository.loadFolder(context, root, "")
        assertEquals(listOf("Sci-Fi"), top.folders.map { it.name })
        // Lists only the books directly in the top folder; Dune and Foundation sit in subfolders
        // and are not listed here.
        assertEquals(
            listOf("Comics" to DocumentType.ARCHIVE, "Manual" to DocumentType.PDF, "notes" to DocumentType.TXT),
            top.books.map { it.title to it.type },
        )
        val inner = LibraryRepository.loadFolder(context, root, top.folders.single().relativePath)
        assertEquals("Sci-Fi", inner.currentRelativePath)
        // For Sci-Fi the path and its single segment match, and a child folder's relativePath
        // joins the parent path with a slash.
        assertEquals(listOf("Sci-Fi"), inner.pathSegments)
        assertEquals(listOf("Classics" to "Sci-Fi/Classics"), inner.folders.map { it.name to it.relativePath })
        assertEquals(listOf("Dune.epub"), inner.books.map { it.fileName })
        // A path that does not exist throws instead of returning an empty folder.
        assertTrue(runCatching { LibraryRepository.loadFolder(context, root, "Gone") }.isFailure)
    }

    @Test
    fun aNoteIsCreatedWithAUniqueNameSavedAndReadBack() {
        val root = root()
        val first = LibraryRepository.createTextNote(context, root, "Sci-Fi", "Dune Note")!!
        // The same title again gets a numbered suffix rather than overwriting, giving Dune
        // Note.txt and then Dune Note (1).txt.
        val second = LibraryRepository.createTextNote(context, root, "Sci-Fi", "Dune Note")!!
        assertEquals(listOf("Dune Note.txt", "Dune Note (1).txt"), listOf(first.fileName, second.fileName))
        assertEquals(DocumentType.TXT, first.type)
        assertTrue(LibraryRepository.saveText(context, Uri.parse(first.uriString), "Spice\nmust flow"))
        // The second save is shorter than the first, and the file ends up holding exactly Spice,
        // so the old text is replaced with nothing left over.
        assertTrue(LibraryRepository.saveText(context, Uri.parse(first.uriString), "Spice"))
        assertEquals("Spice", LibraryRepository.readText(context, Uri.parse(first.uriString)))
        assertEquals("Spice", File(books, "Sci-Fi/Dune Note.txt").readText())
        val content = LibraryRepository.readTextLikeDocumentContent(context, ReaderDocument(Uri.parse(first.uriString), first.title, first.type))
        assertEquals("Spice", content.text)
    }

    @Test
    fun textInOtherEncodingsIsDecoded() {
        // The last byte is not valid UTF-8 on its own, yet the text is expected back as café, so
        // reading falls back to another charset.
        File(books, "old.txt").writeBytes(byteArrayOf(0x63, 0x61, 0x66, 0xE9.toByte()))
        // The first three bytes are the UTF-8 byte order mark, which must not show up in the text.
        File(books, "bom.txt").writeBytes(byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte(), 0x68, 0x69))
        val byName = LibraryRepository.loadFolder(context, root(), "").books.associateBy { it.fileName }
        assertEquals("café", LibraryRepository.readText(context, Uri.parse(byName.getValue("old.txt").uriString)))
        assertEquals("hi", LibraryRepository.readText(context, Uri.parse(byName.getValue("bom.txt").uriString)))
    }

    @Test
    fun booksAndFoldersAreRenamedAndDeleted() {
        val root = root()
        val manual = LibraryRepository.loadFolder(context, root, "").books.first { it.title == "Manual" }
        // Surrounding spaces are trimmed and the old .pdf extension is kept.
        assertTrue(LibraryRepository.renameBook(context, root, "", manual, " Handbook "))
        assertTrue(File(books, "Handbook.pdf").exists())
        val handbook = LibraryRepository.loadFolder(context, root, "").books.first { it.title == "Handbook" }
        // A name that is taken in the folder is refused.
        File(books, "Other.PDF").writeText("pdf")
        // Other.PDF differs only in the case of its extension, so the name-clash check ignores
        // case.
        assertFalse(LibraryRepository.renameBook(context, root, "", handbook, "Other"))
        assertTrue(LibraryRepository.deleteBook(context, handbook.uriString))
        assertFalse(File(books, "Handbook.pdf").exists())

        assertTrue(LibraryRepository.renameFolder(context, root, "Sci-Fi", "Science Fiction"))
        assertEquals(listOf("Science Fiction"), LibraryRepository.loadFolder(context, root, "").folders.map { it.name })
        assertTrue(LibraryRepository.deleteFolder(context, root, "Science Fiction"))
        assertFalse(File(books, "Science Fiction").exists())
        // The root path "" cannot be deleted.
        assertFalse(LibraryRepository.deleteFolder(context, root, ""))
    }

    @Test
    fun aNoteIsRenamedWhereverItLivesAndKeepsItsText() {
        val root = root()
        val note = LibraryRepository.createTextNote(context, root, "Sci-Fi/Classics")!!
        LibraryRepository.saveText(context, Uri.parse(note.uriString), "psychohistory")
        val document = ReaderDocument(Uri.parse(note.uriString), note.title, DocumentType.TXT)
        // findBookLocation searches the given roots for the uri and reports the root and the
        // folder that holds it.
        assertEquals(LibraryBookLocation(root, "Sci-Fi/Classics"), LibraryRepository.findBookLocation(context, listOf(root), note.uriString))
        // The folder passed is the root, yet the note stays in Sci-Fi/Classics, so the rename
        // follows where the document actually lives.
        val renamed = LibraryRepository.renameTextDocument(context, listOf(root), root, "", document, "Foundation notes")!!
        assertEquals("Foundation notes", renamed.title)
        assertEquals("psychohistory", LibraryRepository.readText(context, renamed.uri))
        assertTrue(File(books, "Sci-Fi/Classics/Foundation notes.txt").exists())
        assertNull(LibraryRepository.findBookLocation(context, listOf(root), "file:///elsewhere/x.txt"))
    }

    @Test
    fun theSearchIndexFindsBooksInEveryFolderAndTypesEachFolder() {
        val root = root()
        val index = buildSearchIndex(context, listOf(root))
        val foundation = index.single { it.book?.title == "Foundation" }
        assertEquals("Sci-Fi/Classics", foundation.relativePath)
        assertNotNull(index.single { it.folder?.name == "Classics" })
        val sciFi = index.single { it.folder?.name == "Sci-Fi" }.folder!!
        val classics = index.single { it.folder?.name == "Classics" }.folder!!
        val types = folderDocumentTypesById(index)
        // A folder's types include those of its subfolders: Sci-Fi holds only Dune directly, but
        // it also gets FB2 from Classics.
        assertEquals(setOf(DocumentType.EPUB, DocumentType.FB2), types[sciFi.id])
        assertEquals(setOf(DocumentType.FB2), types[classics.id])
    }
}
