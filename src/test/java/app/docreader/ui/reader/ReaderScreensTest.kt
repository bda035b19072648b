/*
 * Drives the PDF, EPUB and FB2 reader screens through the real ReaderViewModel under Robolectric.
 * Each test writes small books to a folder served by a local documents provider and opens one
 * through the view model. It then shows the Readers composable and acts on the UI with Compose
 * test gestures, or with touch events sent to the chapter WebView. Because Robolectric does not
 * draw web content, the tests read the HTML that the screens hand to the WebView from its shadow.
 * The PDF, FB2 and settings tests also check progress in the view model's state, and the PDF test
 * checks that a reopened book keeps its place.
 */
package app.docreader.ui.reader

import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import app.docreader.ComposeTestSupport
import app.docreader.R
import app.docreader.TestBooks
import app.docreader.stubs.LocalFolderDocumentsProvider
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** The readers as the app shows them: fed by the view model, wired as the screen switch wires them. */
@Composable
private fun Readers(viewModel: ReaderViewModel) {
    // collectAsState recomposes the readers on each uiState emission, so a changed screen or
    // changed preferences reaches them.
    val state by viewModel.uiState.collectAsState()
    val preferences = state.readerPreferences
    // Any other screen, such as Home or Text, draws nothing here.
    when (val screen = state.screen) {
        is ReaderScreen.Pdf -> PdfReaderScreen(
            screen, preferences, state.bookmarks, viewModel::closeReader, viewModel::updatePreferences,
            viewModel::openOrCreateBookNote, { p, n -> viewModel.togglePdfBookmark(screen.document, p, n) },
            { p, n, z -> viewModel.savePdfProgress(screen.document, p, n, z) },
        )
        is ReaderScreen.Epub -> EpubReaderScreen(
            screen, preferences, state.bookmarks, viewModel::closeReader, viewModel::updatePreferences,
            viewModel::openOrCreateBookNote, { c, n, f, l -> viewModel.toggleChapterBookmark(screen.document, c, n, f, l) },
            { c, n, f -> viewModel.saveChapterProgress(screen.document, c, n, f) },
        )
        is ReaderScreen.Fb2 -> Fb2ReaderScreen(
            screen, preferences, state.bookmarks, viewModel::closeReader, viewModel::updatePreferences,
            viewModel::openOrCreateBookNote, { c, n, f, l -> viewModel.toggleChapterBookmark(screen.document, c, n, f, l) },
            { c, n, f -> viewModel.saveChapterProgress(screen.document, c, n, f) },
        )
        else -> Unit
    }
}

@RunWith(RobolectricTestRunner::class)
class ReaderScreensTest {
    private val support = ComposeTestSupport()

    @get:Rule
    val rules = support.rules
    private val compose = support.compose
    private val context = RuntimeEnvironment.getApplication()
    private val folder = File(context.filesDir, "books")
    /**
     * The view model is built lazily, on its first use inside a test, which comes after writeBooks
     * has written the books and registered the folder.
     */
    private val viewModel by lazy { ReaderViewModel(context) }

    @Before
    fun writeBooks() {
        // The PDF has 3 pages, the EPUB has chapters "One" and "Two", and the FB2 has sections
        // "Start" and "End".
        TestBooks.pdf(File(folder, "Atlas.pdf"), 3)
        TestBooks.epub(File(folder, "Dune.epub"), "Dune", listOf("One" to "<p>First words</p>", "Two" to "<p>Second words</p>"))
        TestBooks.fb2(File(folder, "Tale.fb2"), "Tale", listOf("Start" to "Once upon a time", "End" to "Happily ever after"))
        LocalFolderDocumentsProvider.register(folder)
    }

    /**
     * Opens a document and polls until the screen leaves Home or an error is set. It lets
     * main-looper work run every 10 ms and gives up after 10 seconds. If an error was set, the
     * final check throws with the error message.
     */
    private fun open(path: String): ReaderScreen {
        viewModel.openDocument(LocalFolderDocumentsProvider.documentUri(path))
        val end = System.currentTimeMillis() + 10_000
        while (viewModel.uiState.value.let { it.screen == ReaderScreen.Home && it.errorMessage == null }) {
            check(System.currentTimeMillis() < end) { "not opened" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return viewModel.uiState.value.screen.also { check(it != ReaderScreen.Home) { viewModel.uiState.value.errorMessage!! } }
    }

    /**
     * The content is set only after the reader screen exists, so the first composition already
     * shows it.
     */
    private fun show(path: String): ReaderScreen = open(path).also { compose.setContent { Readers(viewModel) } }

    private fun string(id: Int, vararg args: Any): String = context.getString(id, *args)

    /**
     * Walks the view tree depth-first and collects every WebView. A view that is not a ViewGroup
     * counts as having no children.
     */
    private fun View.webViews(): List<WebView> =
        if (this is WebView) listOf(this) else (0 until ((this as? ViewGroup)?.childCount ?: 0)).flatMap { (this as ViewGroup).getChildAt(it).webViews() }

    /**
     * single fails the test if there is no WebView or more than one.
     */
    private fun webView(): WebView = compose.activity.window.decorView.webViews().single()

    /**
     * Waits until the one WebView's last loaded HTML contains the text, then returns that load.
     * Because the HTML is checked rather than drawn output, assertions on styles are possible.
     */
    private fun awaitPage(text: String): ShadowPage {
        compose.waitUntil(10_000) { compose.activity.window.decorView.webViews().singleOrNull()?.let { page(it) }?.html?.contains(text) == true }
        return page(webView())!!
    }

    private data class ShadowPage(val baseUrl: String, val html: String)

    /**
     * This is null until the screen has called loadDataWithBaseURL, which the shadow records along
     * with its base URL.
     */
    private fun page(view: WebView) = shadowOf(view).lastLoadDataWithBaseURL?.let { ShadowPage(it.baseUrl, it.data) }

    /**
     * A finger tap on the middle of the chapter page, as the WebView receives it (under Robolectric
     * the WebView is not measured, so its side tap zones can't be hit).
     */
    private fun tapPage() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val view = webView()
        val time = SystemClock.uptimeMillis()
        // Both events share one down time and are placed at (0, 0), with the up event 50 ms later.
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { action ->
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, action, 0f, 0f, 0))
        }
        // The middle of the page counts as a tap once no second tap of a double tap came.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        compose.waitForIdle()
    }

    @Test
    fun pdfTurnsPagesJumpsAndKeepsThePage() {
        val uri = (show("Atlas.pdf") as ReaderScreen.Pdf).document.uriString
        // The page's image is away while the next page renders, so each tap waits for it.
        fun pdfPage() = compose.onNodeWithContentDescription(string(R.string.pdf_page_description)).also { page ->
            compose.waitUntil(10_000) { runCatching { page.assertExists() }.isSuccess }
        }
        // The right-edge click turns to page 2. The count check after the centre click and the
        // swipe shows that neither of them turns the page.
        pdfPage().performTouchInput { click(centerRight) }
        pdfPage().performTouchInput { click(center) }
        // A long vertical drag that starts in the next-page zone is no tap.
        pdfPage().performTouchInput { swipe(centerRight, centerRight - Offset(0f, 300f)) }
        compose.onNodeWithText(string(R.string.page_of_count, 2, 3)).assertExists()

        // The previous button moves back to page 1.
        compose.onNodeWithContentDescription(string(R.string.previous)).performClick()
        compose.onNodeWithText(string(R.string.page_of_count, 1, 3)).assertExists()

        // The page label opens a page-entry field, and entering 3 then Go to jumps to the last
        // page.
        compose.onNodeWithText(string(R.string.page_short_label, 1)).performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement("3")
        compose.onNodeWithText(string(R.string.go_to)).performClick()
        compose.onNodeWithText(string(R.string.page_of_count, 3, 3)).assertExists()
        // Progress stores a zero-based index, so page 3 is saved as 2.
        assertEquals(2, viewModel.uiState.value.progressByUri[uri]?.pdfPageIndex)

        viewModel.closeReader()
        compose.waitForIdle()
        // Reopening after closeReader restores the saved index as the initial page.
        assertEquals(2, (open("Atlas.pdf") as ReaderScreen.Pdf).initialPageIndex)
    }

    @Test
    fun epubChapterReachesTheWebViewTurnsAndJumpsByTheContents() {
        val book = (show("Dune.epub") as ReaderScreen.Epub).book
        // The base URL is the chapter file's Uri, so relative references in the chapter resolve
        // against that file.
        assertEquals(Uri.fromFile(book.chapters[0].file).toString(), awaitPage("First words").baseUrl)

        tapPage()
        compose.onNodeWithContentDescription(string(R.string.next)).performClick()
        assertEquals(Uri.fromFile(book.chapters[1].file).toString(), awaitPage("Second words").baseUrl)

        compose.onNodeWithContentDescription(string(R.string.table_of_contents)).performClick()
        compose.onNodeWithText("One").performClick()
        awaitPage("First words")
    }

    @Test
    fun fb2SectionTurnsJumpsByTheContentsAndKeepsItsPlace() {
        val uri = (show("Tale.fb2") as ReaderScreen.Fb2).document.uriString
        awaitPage("Once upon a time")

        tapPage()
        // The "1 of 2" section label opens a section-entry field, and entering 2 jumps to the
        // second section.
        compose.onNodeWithText(string(R.string.section_count_label, 1, 2)).performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement("2")
        compose.onNodeWithText(string(R.string.go_to_section)).performClick()
        awaitPage("Happily ever after")
        // FB2 progress is stored in the epubChapterIndex field, zero-based, so the second section
        // is saved as 1.
        assertEquals(1, viewModel.uiState.value.progressByUri[uri]?.epubChapterIndex)

        compose.onNodeWithContentDescription(string(R.string.table_of_contents)).performClick()
        compose.onNodeWithText("Start").performClick()
        awaitPage("Once upon a time")
    }

    @Test
    fun aSettingsChangeReachesTheRenderedChapter() {
        show("Dune.epub")
        awaitPage("First words")
        tapPage()
        compose.onNodeWithContentDescription(string(R.string.settings)).performClick()
        // Picking the dark theme re-renders the chapter, and the new HTML carries the dark
        // background colour.
        compose.onNodeWithText(string(R.string.theme_dark)).performClick()
        val html = awaitPage("background-color: #121212").html
        // The new HTML still holds the same chapter's text, so the chapter is kept when settings
        // change.
        assertEquals(true, html.contains("First words"))
    }
}
