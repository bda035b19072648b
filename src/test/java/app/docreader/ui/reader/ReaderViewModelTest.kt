/*
 * Tests ReaderViewModel without UI, against a folder served by a local documents provider. The
 * folder holds one file of each supported type, a book in a subfolder, a zip and an unsupported
 * file. Each test calls view model methods and waits on the main looper until uiState reaches a
 * condition. Roots, recents, bookmarks and progress go through ReaderStateStore, so some tests
 * wait for the store and then build a new view model to check what it restores.
 */
package app.docreader.ui.reader

import app.docreader.R
import app.docreader.TestBooks
import app.docreader.data.library.LibraryRoot
import app.docreader.data.parseZipBookUriString
import app.docreader.data.reader.ReaderStateStore
import app.docreader.stubs.LocalFolderDocumentsProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ReaderViewModelTest {
    private val context = RuntimeEnvironment.getApplication()
    private val folder = File(context.filesDir, "library")

    @Before
    fun serveFolder() {
        // The PNG holds plain text, and the ZIP holds one text file under a folder.
        TestBooks.epub(File(folder, "Dune.epub"), "Dune", listOf("One" to "<p>a</p>", "Two" to "<p>b</p>"))
        TestBooks.pdf(File(folder, "Atlas.pdf"), 2)
        TestBooks.fb2(File(folder, "Classics/Tale.fb2"), "Tale", listOf("Start" to "x"))
        TestBooks.zip(File(folder, "Pack.zip"), mapOf("inner/Story.txt" to "inside".toByteArray()))
        File(folder, "notes.txt").writeText("plain text")
        File(folder, "image.png").writeText("x")
        LocalFolderDocumentsProvider.register(folder)
    }

    /**
     * Waits through TestBooks.awaitMain and hands it the current state as its describe value. It
     * returns the state read once the wait is over.
     */
    private fun ReaderViewModel.await(done: (ReaderUiState) -> Boolean): ReaderUiState {
        TestBooks.awaitMain(describe = { uiState.value }) { done(uiState.value) }
        return uiState.value
    }

    /**
     * The wait covers both the listing of the root's books and the end of search indexing, so
     * later folder loads and searches start from a settled state.
     */
    private fun viewModelWithRoot() = ReaderViewModel(context).apply {
        addLibraryRoot(LocalFolderDocumentsProvider.treeUri())
        await { it.currentBooks.isNotEmpty() && !it.isSearchIndexing }
    }

    /**
     * Waits until opening has finished and either a reader screen or an error is there. It then
     * closes the reader so that the next open starts from Home, and returns the state from before
     * the close.
     */
    private fun ReaderViewModel.open(path: String): ReaderUiState {
        openDocument(LocalFolderDocumentsProvider.documentUri(path))
        return await { !it.isOpeningDocument && (it.screen != ReaderScreen.Home || it.errorMessage != null) }
            .also { closeReader() }
    }

    @Test
    fun aRootIsAddedBrowsedAndRemoved() {
        val viewModel = viewModelWithRoot()
        var state = viewModel.uiState.value
        // At the top level the PNG is not listed, Tale is listed only inside Classics, and titles
        // are file names without their extension.
        assertEquals(listOf("Classics"), state.currentFolders.map { it.name })
        assertEquals(setOf("Atlas", "Dune", "notes", "Pack"), state.currentBooks.map { it.title }.toSet())

        val root = state.libraryRoots.single()
        viewModel.loadLibraryFolder(root, state.currentFolders.single().relativePath)
        state = viewModel.await { it.currentRelativePath.isNotEmpty() && !it.isLibraryLoading }
        assertEquals(listOf("Tale"), state.currentBooks.map { it.title })

        // Removing the root clears the listed books, and the saved roots are then awaited in the
        // store as well.
        viewModel.removeLibraryRoot(root)
        state = viewModel.await { it.libraryRoots.isEmpty() }
        assertTrue(state.currentBooks.isEmpty())
        TestBooks.awaitMain { ReaderStateStore.loadLibraryRoots(context).isEmpty() }
    }

    @Test
    fun eachTypeOpensIntoItsReaderAndAnUnsupportedFileGivesItsError() {
        val viewModel = ReaderViewModel(context)
        assertTrue(viewModel.open("Atlas.pdf").screen is ReaderScreen.Pdf)
        assertEquals(listOf("One", "Two"), (viewModel.open("Dune.epub").screen as ReaderScreen.Epub).book.chapters.map { it.title })
        assertEquals("Start", (viewModel.open("Classics/Tale.fb2").screen as ReaderScreen.Fb2).book.chapters.single().title)
        // A plain .txt file opens as a read-only text screen.
        val text = viewModel.open("notes.txt").screen as ReaderScreen.Text
        assertEquals("plain text", text.initialText)
        assertFalse(text.editable)
        // The ZIP opens its inner text file, and the document gets a URI string that
        // parseZipBookUriString accepts.
        val inZip = viewModel.open("Pack.zip").screen as ReaderScreen.Text
        assertEquals("inside", inZip.initialText)
        assertNotNull(parseZipBookUriString(inZip.document.uriString))
        assertEquals(context.getString(R.string.unsupported_file_type), viewModel.open("image.png").errorMessage)
    }

    @Test
    fun aNoteIsCreatedRenamedAndDiscarded() {
        val viewModel = viewModelWithRoot()
        // The new note is editable and marked to be deleted if it is discarded.
        viewModel.createTextNote()
        val note = viewModel.await { it.screen is ReaderScreen.Text }.screen as ReaderScreen.Text
        assertTrue(note.editable && note.deleteOnDiscard)

        // Renaming writes the text to Ideas.txt in the served folder and puts the renamed document
        // first in recents.
        viewModel.renameTextDocument("Ideas", "first line")
        val renamed = viewModel.await { (it.screen as? ReaderScreen.Text)?.document?.title == "Ideas" }.screen as ReaderScreen.Text
        assertEquals("first line", File(folder, "Ideas.txt").readText())
        assertEquals(renamed.document.uriString, viewModel.uiState.value.recents.first().uriString)

        // Discarding deletes the file and removes the note from recents.
        viewModel.discardTextDocument()
        val state = viewModel.await { it.screen == ReaderScreen.Home }
        assertFalse(File(folder, "Ideas.txt").exists())
        assertTrue(state.recents.none { it.uriString == renamed.document.uriString })
    }

    @Test
    fun readingStateComesBackInANewViewModel() {
        val viewModel = viewModelWithRoot()
        viewModel.openDocument(LocalFolderDocumentsProvider.documentUri("Atlas.pdf"))
        val pdf = viewModel.await { it.screen is ReaderScreen.Pdf }.screen as ReaderScreen.Pdf
        viewModel.savePdfProgress(pdf.document, 1, 3, 1.5f)
        viewModel.togglePdfBookmark(pdf.document, 1, 3)
        viewModel.closeReader()
        // Waits until the bookmark and the progress have been saved before a second view model
        // reads them.
        TestBooks.awaitMain { ReaderStateStore.loadBookmarks(context).isNotEmpty() && ReaderStateStore.loadProgress(context).isNotEmpty() }

        val restarted = ReaderViewModel(context)
        // initialize(null) loads the stored roots, recents, bookmarks and progress into the new
        // view model.
        restarted.initialize(null)
        val state = restarted.await { it.currentBooks.isNotEmpty() && it.bookmarks.isNotEmpty() }
        assertEquals(pdf.document.uriString, state.recents.first().uriString)
        assertEquals(1, state.bookmarks.single().pdfPageIndex)
        assertEquals(setOf("Atlas", "Dune", "notes", "Pack"), state.currentBooks.map { it.title }.toSet())
        restarted.openDocument(LocalFolderDocumentsProvider.documentUri("Atlas.pdf"))
        val reopened = restarted.await { it.screen is ReaderScreen.Pdf }.screen as ReaderScreen.Pdf
        // The reopened PDF starts at the saved page and with the saved zoom.
        assertEquals(1, reopened.initialPageIndex)
        assertEquals(1.5f, reopened.initialZoomScale)
    }

    @Test
    fun aSavedRootThatCanNoLongerBeReadIsReported() {
        // A saved root points at a tree URI that the provider never registered.
        ReaderStateStore.saveLibraryRoots(context, listOf(LibraryRoot(LocalFolderDocumentsProvider.treeUri("gone").toString(), "gone")))
        val viewModel = ReaderViewModel(context)
        viewModel.initialize(null)
        val state = viewModel.await { it.libraryError != null }
        assertEquals(context.getString(R.string.folder_access_lost_body), state.libraryError)
        // The root stays in the list although its folder can no longer be read.
        assertEquals(1, state.libraryRoots.size)
    }

    @Test
    fun searchFindsABookInASubfolder() {
        val viewModel = viewModelWithRoot()
        // The lowercase query finds "Tale", which is only in the Classics subfolder.
        viewModel.updateSearchQuery("tale")
        val state = viewModel.await { it.searchResults.isNotEmpty() }
        assertEquals("Tale", state.searchResults.single().book!!.title)
    }
}
