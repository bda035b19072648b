/*
 * Each test builds a folder in serveFolder, then calls launch to start the activity and fetch its
 * view model, and usually chooseFolder to answer the tree picker; close ends the scenario. Checks
 * read both the Compose tree and ReaderViewModel's uiState. Most waits poll, because listings,
 * search results and screen changes appear only after work the main thread finishes later. The
 * dialog test pauses the Compose clock and steps it by hand, reading semantics straight from the
 * dialog's window.
 */
package app.docreader

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import androidx.compose.ui.text.AnnotatedString
import androidx.core.view.children
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import app.docreader.data.reader.DocumentType
import app.docreader.data.reader.ReaderStateStore
import app.docreader.data.reader.ReadingBookmark
import app.docreader.data.reader.ReadingProgress
import app.docreader.data.reader.RecentDocument
import app.docreader.data.reader.RecentDocumentStore
import app.docreader.data.reader.txtBookmarkId
import app.docreader.stubs.LocalFolderDocumentsProvider
import app.docreader.ui.reader.ReaderScreen
import app.docreader.ui.reader.ReaderViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock
import java.io.File
import java.time.Duration

/** The home screen as a person uses it: MainActivity on a folder served like shared storage. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w420dp-h1200dp")
class HomeScreenTest {
    /**
     * Each test gets a fresh directory, so a rename or delete in one test does not reach the next.
     */
    @get:Rule
    val temp = TemporaryFolder()

    /**
     * An empty rule starts no activity; it attaches to whatever launch() creates, so node queries
     * only work after launch.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Files are checked here directly to prove a rename or delete happened on disk, not just on
     * screen.
     */
    private lateinit var books: File
    private lateinit var scenario: ActivityScenario<MainActivity>
    /**
     * This is the activity's own instance, so waitForScreen sees the state that drives the UI.
     */
    private lateinit var viewModel: ReaderViewModel

    @Before
    fun serveFolder() {
        // The folder holds one subfolder with a text book plus three top-level files with distinct
        // extensions, so sorting by name or type and filtering by type each give a different list.
        books = temp.newFolder("Books")
        File(books, "Sci-Fi").mkdir()
        File(books, "Sci-Fi/Dune.txt").writeText("Arrakis")
        File(books, "Alpha.txt").writeText("alpha")
        File(books, "Beta.pdf").writeText("pdf")
        File(books, "Zeta.epub").writeText("epub")
        // Registered before launch, so the provider already serves this folder when the app asks
        // for a tree.
        LocalFolderDocumentsProvider.register(books)
    }

    /**
     * Runs after every test; the scenario must have been launched.
     */
    @After
    fun close() = scenario.close()

    private fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // ViewModelProvider on the activity returns the instance that the activity's screens use.
        scenario.onActivity { viewModel = ViewModelProvider(it)[ReaderViewModel::class.java] }
    }

    /** Waits with the main looper running, so the view model's work on the main thread goes on. */
    private fun waitUntil(condition: () -> Boolean) = rule.waitUntil(5_000) {
        // rule.waitUntil throws if the condition is still false after 5000 ms.
        rule.waitForIdle()
        condition()
    }

    /**
     * substring = true matches text inside longer labels, such as a progress line; one matching
     * node is enough.
     */
    private fun waitFor(text: String) = waitUntil { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Checks view-model state, not the UI, so it passes as soon as the screen value changes.
     */
    private fun waitForScreen(match: (ReaderScreen) -> Boolean) = waitUntil { match(viewModel.uiState.value.screen) }

    private fun pressBack() {
        // Back goes through OnBackPressedDispatcher, so the app's registered callbacks decide the
        // outcome, as they would for the system back gesture.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
    }

    /** Answers the system folder picker the app started with the served folder. */
    private fun chooseFolder() {
        rule.onNodeWithText("Choose folder").performClick()
        scenario.onActivity {
            // Takes the launch request the click produced and checks it is a document-tree picker.
            val request = shadowOf(it).nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.action)
            // Returns RESULT_OK with the provider's tree URI as data, as if the served folder had
            // been picked.
            shadowOf(it).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(LocalFolderDocumentsProvider.treeUri()))
        }
        // Alpha shows only once the app has listed the chosen folder.
        waitFor("Alpha")
    }

    /**
     * Collects nodes for the three top-level books in tree order and keeps each one's exact title.
     * Dune and Sci-Fi never count.
     */
    private fun bookOrder(): List<String> = rule.onAllNodes(hasText("Alpha") or hasText("Beta") or hasText("Zeta"))
        .fetchSemanticsNodes().map { node -> node.config[SemanticsProperties.Text].first { it.text in listOf("Alpha", "Beta", "Zeta") }.text }

    @Test
    fun aChosenFolderListsItsBooksWhichOpenAndBackReturnsHome() {
        launch()
        // With no folder chosen, the home screen shows this empty state.
        rule.onNodeWithText("No folder selected").assertExists()
        chooseFolder()
        // The first listing is in title order.
        assertEquals(listOf("Alpha", "Beta", "Zeta"), bookOrder())

        // Opening the subfolder lists its book; back returns to the parent folder rather than
        // leaving Home.
        rule.onNodeWithText("Sci-Fi").performClick()
        waitFor("Dune")
        pressBack()
        waitFor("Alpha")

        rule.onNodeWithText("Alpha").performClick()
        // Opening a text book switches the view model to a Text reader screen with that title.
        waitForScreen { it is ReaderScreen.Text && it.document.title == "Alpha" }
        // The Bookmarks tab is absent while reading and present again at Home.
        rule.onNodeWithText("Bookmarks").assertDoesNotExist()
        pressBack()
        assertEquals(ReaderScreen.Home, viewModel.uiState.value.screen)
        rule.onNodeWithText("Bookmarks").assertExists()

        // Back at the top of Home asks before quitting instead of closing at once.
        pressBack()
        rule.onNodeWithText("Quit the app?").assertExists()
    }

    @Test
    fun sortAndFilterChangeTheList() {
        launch()
        chooseFolder()
        // Switches the sort from Name to File type. The expected order follows the extensions
        // epub, pdf, txt, not the titles.
        rule.onNodeWithText("Name").performClick()
        rule.onNodeWithText("File type").performClick()
        waitUntil { bookOrder() == listOf("Zeta", "Beta", "Alpha") }

        rule.onNodeWithContentDescription("Filter files").performClick()
        // PDF can appear more than once on screen, so the click is narrowed to the node inside the
        // popup.
        rule.onAllNodesWithText("PDF").filterToOne(hasAnyAncestor(isPopup())).performClick()
        // Sci-Fi holds no PDF, as the search index tells once it is built.
        waitUntil { bookOrder() == listOf("Beta") && rule.onAllNodesWithText("Sci-Fi").fetchSemanticsNodes().isEmpty() }
    }

    private fun runClock() {
        // Idle, advance 500 ms, idle again, so work posted by the frames the advance produces also
        // runs while autoAdvance is off.
        shadowOf(Looper.getMainLooper()).idle()
        rule.mainClock.advanceTimeBy(500)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The nodes of the open dialog, read without waiting for Compose to idle: with a text field
     * focused in a dialog window Compose never idles under Robolectric, so the clock runs by hand.
     */
    private fun dialogNodes(): List<SemanticsNode> {
        // Searches depth-first for the first view that is a Compose root. The dialog's content
        // sits in its own window, not under the activity's root.
        fun View.composeRoot(): ViewRootForTest? =
            this as? ViewRootForTest ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.composeRoot() }
        // Flattens the tree in pre-order, each parent before its children.
        fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }
        // Unmerged nodes keep the button's text as a child separate from the clickable node that
        // confirm matches on.
        return ShadowDialog.getLatestDialog().window!!.decorView.composeRoot()!!.semanticsOwner.unmergedRootSemanticsNode.all()
    }

    /**
     * Returns false for nodes with no text.
     */
    private fun SemanticsNode.hasText(text: String) = config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true

    @Test
    fun renameAndDeleteAskFirstThenAct() {
        launch()
        chooseFolder()
        // A swipe box takes its first swipe only past 400 ms of uptime; Robolectric's clock starts lower.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        // Swiping the row right reveals its Rename and Delete actions.
        rule.onNodeWithText("Alpha").performTouchInput { swipeRight() }
        waitFor("Rename")
        // From here the clock is stepped by hand until the dialog is confirmed.
        rule.mainClock.autoAdvance = false
        rule.onNodeWithText("Rename").performClick()
        runClock()
        // The first dialog node offering SetText is taken as the name field.
        val field = dialogNodes().first { SemanticsActions.SetText in it.config }
        // The SetText action is invoked directly, because performTextInput would wait for an idle
        // that never comes.
        field.config[SemanticsActions.SetText].action!!(AnnotatedString("Omega"))
        runClock()
        // Typing alone does not rename the file.
        assertTrue(File(books, "Alpha.txt").exists())
        // Confirm is the clickable node whose child text reads Rename.
        val confirm = dialogNodes().first { node -> SemanticsActions.OnClick in node.config && node.children.any { it.hasText("Rename") } }
        confirm.config[SemanticsActions.OnClick].action!!()
        runClock()
        // Automatic clock is restored after confirming, so waitFor works normally again.
        rule.mainClock.autoAdvance = true
        waitFor("Omega")
        assertTrue(File(books, "Omega.txt").exists())

        rule.onNodeWithText("Omega").performTouchInput { swipeRight() }
        // The first Delete only asks; the file survives until the second Delete confirms.
        rule.onNodeWithText("Delete").performClick()
        rule.onNodeWithText("Delete Omega permanently?").assertExists()
        assertTrue(File(books, "Omega.txt").exists())
        rule.onNodeWithText("Delete").performClick()
        waitUntil { rule.onAllNodesWithText("Omega").fetchSemanticsNodes().isEmpty() }
        // Omega is gone both from the list and from disk.
        assertTrue(!File(books, "Omega.txt").exists())
    }

    @Test
    fun searchFindsABookInASubfolder() {
        launch()
        chooseFolder()
        rule.onNodeWithContentDescription("Search").performClick()
        // The search field is found by its SetText action. The lowercase query still finds Dune.
        rule.onNode(hasSetTextAction()).performTextInput("dune")
        // The result names the type and the folder, which shows the search reached into Sci-Fi.
        waitFor("TXT in Sci-Fi")
        rule.onNodeWithText("Dune").performClick()
        waitForScreen { it is ReaderScreen.Text && it.document.title == "Dune" }
    }

    @Test
    fun theReadingAndBookmarksTabsOpenTheSavedPlace() {
        // Recents, progress and a bookmark are written before launch, so the app reads them at
        // start.
        val context = RuntimeEnvironment.getApplication()
        val uri = LocalFolderDocumentsProvider.documentUri("Alpha.txt").toString()
        RecentDocumentStore.save(context, listOf(RecentDocument(uri, "Alpha", DocumentType.TXT, openedAt = 1L)))
        // A 0.4 fraction appears as "40% read" on the Reading tab.
        ReaderStateStore.saveProgress(context, mapOf(uri to ReadingProgress(uri, txtScrollFraction = 0.4f)))
        ReaderStateStore.saveBookmarks(
            context,
            listOf(ReadingBookmark(txtBookmarkId(uri, 0.75f), uri, "Alpha", DocumentType.TXT, label = "75% read", scrollFraction = 0.75f)),
        )
        launch()
        rule.onNodeWithText("Reading").performClick()
        waitFor("40% read")
        rule.onNodeWithText("Alpha").performClick()
        // Opening from Reading resumes at the saved progress of 0.4.
        waitForScreen { it is ReaderScreen.Text && it.initialScrollFraction == 0.4f }
        pressBack()

        rule.onNodeWithText("Bookmarks").performClick()
        rule.onNodeWithText("Alpha").performClick()
        // Opening from Bookmarks uses the bookmark's 0.75 instead of the saved progress.
        waitForScreen { it is ReaderScreen.Text && it.initialScrollFraction == 0.75f }
    }

    @Test
    fun theLanguageSettingShowsTheAppInThatLanguage() {
        launch()
        chooseFolder()
        rule.onNodeWithText("Alpha").performClick()
        waitForScreen { it is ReaderScreen.Text }
        // The language options are reached from the reader's settings under More settings, after a
        // book is open.
        rule.onNodeWithContentDescription("Settings").performClick()
        rule.onNodeWithText("More settings").performScrollTo().performClick()
        // Each option is clicked by the label it shows; two labels are then awaited in that
        // language, mirroring the English pair checked last.
        rule.onNodeWithText("नेपाली").performScrollTo().performClick()
        waitFor("पुस्तकालय")
        waitFor("थप सेटिङ")
        rule.onNodeWithText("Português (Brasil)").performScrollTo().performClick()
        waitFor("Biblioteca")
        waitFor("Mais configurações")
        // Choosing English last leaves the app in its starting language.
        rule.onNodeWithText("English").performScrollTo().performClick()
        waitFor("Library")
        waitFor("More settings")
    }
}
