/*
 * Tests the text reader screen wired to a real ReaderViewModel. It creates notes in a folder
 * served by a local documents provider and works the editor through Compose semantics. It checks
 * the note file on disk after autosave, covering undo and redo, timestamp highlighting, search,
 * sections, the save prompt on leaving and discard. It also checks the scroll place and bookmark
 * of a read-only .txt file. The view model is built lazily inside each test. Note tests call
 * newNote, which adds the root and creates the note before showing the screen, and they advance
 * the Compose clock past the autosave delay before reading the file.
 */
package app.docreader.ui.reader

import android.net.Uri
import android.os.Looper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.TextRange
import app.docreader.ComposeTestSupport
import app.docreader.R
import app.docreader.TestBooks
import app.docreader.stubs.LocalFolderDocumentsProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** The text reader as the app's screen switch wires it to the view model. */
@Composable
private fun TextReader(vm: ReaderViewModel) {
    // The screen is composed only while the view model shows a Text screen, and it disappears once
    // the screen returns to Home.
    val state by vm.uiState.collectAsState()
    val screen = state.screen
    if (screen is ReaderScreen.Text) {
        // Every callback goes to the view model. Progress and bookmark calls capture
        // screen.document, so the screen only passes its scroll fraction.
        TextReaderScreen(
            screen, state.readerPreferences, state.bookmarks, onBack = vm::closeReader, onPreferencesChange = vm::updatePreferences,
            onSaveText = vm::saveText, onSaveProgress = { vm.saveTextProgress(screen.document, it) },
            onToggleBookmark = { vm.toggleTextBookmark(screen.document, it) }, onDiscardText = vm::discardTextDocument,
            onRenameText = vm::renameTextDocument, onNoteSectionSelected = vm::updateLastNoteSection, onOpenBookNote = vm::openOrCreateBookNote,
        )
    }
}

@RunWith(RobolectricTestRunner::class)
class TextReaderScreenTest {
    private val support = ComposeTestSupport()

    @get:Rule
    val rules = support.rules
    private val compose = support.compose
    private val context = RuntimeEnvironment.getApplication()
    private val folder = File(context.filesDir, "notes")
    private val vm by lazy { ReaderViewModel(context) }

    @Before
    fun serveFolder() {
        folder.mkdirs()
        // 400 lines make the file tall enough to scroll.
        File(folder, "Long.txt").writeText((1..400).joinToString("\n") { "Line $it" })
        LocalFolderDocumentsProvider.register(folder)
    }

    private fun string(id: Int, vararg args: Any) = context.getString(id, *args)
    private fun noteFile() = File(folder, "Note.txt")
    /**
     * Waits on the main looper for up to 10 seconds with the state as its describe value, then
     * lets Compose settle so the UI shows the new state.
     */
    private fun await(done: () -> Boolean) = TestBooks.awaitMain(10_000, { vm.uiState.value }, done).also { compose.waitForIdle() }
    private fun awaitScreen(done: (ReaderScreen) -> Boolean) = await { done(vm.uiState.value.screen) }

    /** A new note in the served folder, shown in the reader; the note's uri. */
    private fun newNote(): Uri {
        // The wait for a selected root comes before createTextNote, and the note file appears in
        // the served folder as Note.txt.
        vm.addLibraryRoot(LocalFolderDocumentsProvider.treeUri())
        await { vm.uiState.value.selectedRootUriString != null }
        vm.createTextNote()
        awaitScreen { it is ReaderScreen.Text }
        compose.setContent { TextReader(vm) }
        return (vm.uiState.value.screen as ReaderScreen.Text).document.uri
    }

    /**
     * Closes the reader and opens the same Uri again, waiting until the Text screen is back.
     */
    private fun reopen(uri: Uri) {
        vm.closeReader()
        compose.waitForIdle()
        vm.openDocument(uri)
        awaitScreen { it is ReaderScreen.Text }
        compose.waitForIdle()
    }

    /**
     * The editor is taken as the last node that accepts text, because the search field comes
     * earlier in the tree.
     */
    private fun editor(): SemanticsNodeInteraction = compose.onAllNodes(hasSetTextAction()).onLast()
    /**
     * Reads one semantics property of the editor node, and throws if the node does not define it.
     */
    private fun <T> editor(key: SemanticsPropertyKey<T>): T = editor().fetchSemanticsNode().config[key]
    private fun editorText() = editor(SemanticsProperties.EditableText).text
    private fun awaitFile(text: String) {
        compose.mainClock.advanceTimeBy(800) // the autosave waits 700 ms after the last edit
        await { noteFile().readText() == text }
    }
    private fun click(description: Int) = compose.onNodeWithContentDescription(string(description)).performClick()
    /**
     * Limits the click to a clickable node inside a dialog, because the same label, such as
     * Rename, is also used outside it.
     */
    private fun clickInDialog(text: Int) = compose.onNode(hasText(string(text)) and hasClickAction() and hasAnyAncestor(isDialog())).performClick()

    @Test
    fun typingIsAutosavedUndoneRedoneAndATimestampIsInsertedHighlighted() {
        newNote()
        editor().performTextInput("hello")
        // The file opens with a "=== Note ===" header line for the first section, followed by its
        // text.
        awaitFile("=== Note ===\nhello")

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        compose.onNodeWithText(string(R.string.insert_timestamp)).performClick()
        val stamped = editorText()
        // The timestamp is inserted on its own line after "hello", followed by one space.
        assertTrue(stamped, Regex("hello\n\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d ").matches(stamped))
        val highlight = editor(SemanticsProperties.EditableText).spanStyles.single()
        // "hello\n" is 6 characters long, so the highlight runs from 6 to the end of the text,
        // trailing space included.
        assertEquals(6 until stamped.length, highlight.start until highlight.end)
        assertTrue(highlight.item.background != Color.Unspecified)
        awaitFile("=== Note ===\n$stamped")

        // The first undo removes the timestamp insertion and the second removes "hello". The two
        // redos bring both back.
        click(R.string.undo)
        assertEquals("hello", editorText())
        click(R.string.undo)
        assertEquals("", editorText())
        click(R.string.redo)
        click(R.string.redo)
        assertEquals(stamped, editorText())
    }

    @Test
    fun searchStepsThroughTheMatches() {
        newNote()
        // "one" occurs at 0, 8 and 18, so the counter shows three matches.
        editor().performTextInput("one two one three one")
        click(R.string.search_note)
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput("one")
        compose.onNodeWithText("1 / 3").assertExists()
        // The next button wraps from match 3 back to match 1, and each step selects the match's
        // range in the editor.
        listOf("2 / 3" to TextRange(8, 11), "3 / 3" to TextRange(18, 21), "1 / 3" to TextRange(0, 3)).forEach { (counter, range) ->
            click(R.string.next_match)
            compose.onNodeWithText(counter).assertExists()
            assertEquals(range, editor(SemanticsProperties.TextSelectionRange))
        }
        // The previous button wraps from match 1 to match 3.
        click(R.string.previous_match)
        compose.onNodeWithText("3 / 3").assertExists()
    }

    @Test
    fun sectionsAreAddedRenamedAndSwitchedAndTheLastOneIsRemembered() {
        val uri = newNote()
        editor().performTextInput("first")
        click(R.string.rename)
        // The rename dialog sets the current section's title to "Plan".
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement("Plan")
        clickInDialog(R.string.rename)
        // Add is the one button of the section bar without a label.
        compose.onNode(
            hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.ContentDescription) and
                SemanticsMatcher.keyNotDefined(SemanticsProperties.Text) and !hasSetTextAction(),
        ).performClick()
        // A new section starts with an empty editor.
        assertEquals("", editorText())
        editor().performTextInput("second")
        // Each section is written as its header and then its text. The new section gets the
        // default title "Section 2".
        awaitFile("=== Plan ===\nfirst\n=== Section 2 ===\nsecond")

        // The "2 of 2" label opens the section list, and picking "Plan" shows its text.
        compose.onNodeWithText(string(R.string.section_count_label, 2, 2)).performClick()
        compose.onNodeWithText("Plan").performClick()
        assertEquals("first", editorText())
        compose.onNodeWithText(string(R.string.section_count_label, 1, 2)).performClick()
        compose.onNodeWithText("Section 2").performClick()
        // The last section chosen is remembered by its title, keyed by the note's Uri string.
        assertEquals("Section 2", vm.uiState.value.lastNoteSectionById[uri.toString()])

        // A reopened note starts at the remembered section.
        reopen(uri)
        assertEquals("second", editorText())
        compose.onNodeWithText(string(R.string.section_count_label, 2, 2)).assertExists()
    }

    @Test
    fun leavingAsksToSaveChangesAndDiscardAsksFirst() {
        val uri = newNote()
        editor().performTextInput("draft")
        // With unsaved text, Back asks whether to save and leaves the screen in place.
        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.onNodeWithText(string(R.string.save_changes_title)).assertExists()
        assertTrue(vm.uiState.value.screen is ReaderScreen.Text)
        // Save closes the reader and the draft reaches the file.
        clickInDialog(R.string.save)
        awaitScreen { it == ReaderScreen.Home }
        awaitFile("=== Note ===\ndraft")

        vm.openDocument(uri)
        awaitScreen { it is ReaderScreen.Text }
        // Discard first asks for confirmation, and the file is deleted only after Yes.
        compose.onNodeWithText(string(R.string.discard)).performClick()
        compose.onNodeWithText(string(R.string.discard_question)).assertExists()
        assertTrue(noteFile().exists())
        clickInDialog(R.string.prompt_yes)
        awaitScreen { it == ReaderScreen.Home }
        await { !noteFile().exists() }
    }

    @Test
    fun aReadOnlyTxtKeepsItsScrollPositionAndBookmark() {
        val uri = LocalFolderDocumentsProvider.documentUri("Long.txt")
        vm.openDocument(uri)
        awaitScreen { it is ReaderScreen.Text }
        compose.setContent { TextReader(vm) }
        assertFalse((vm.uiState.value.screen as ReaderScreen.Text).editable)
        // Scrolls the text 1500 pixels down through the scroll action of its scrollable node.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.ScrollBy)).performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, 1500f) }
        click(R.string.add_bookmark)
        compose.onNodeWithContentDescription(string(R.string.remove_bookmark)).assertExists()
        // The bookmark stores a scroll fraction, which must be above 0 after the scroll.
        val fraction = vm.uiState.value.bookmarks.single().scrollFraction
        assertTrue("$fraction", fraction > 0f)

        compose.activity.onBackPressedDispatcher.onBackPressed()
        awaitScreen { it == ReaderScreen.Home }
        // Leaving the screen saves the same fraction as progress.
        assertEquals(fraction, vm.uiState.value.progressByUri[uri.toString()]?.txtScrollFraction)
        vm.openDocument(uri)
        awaitScreen { it is ReaderScreen.Text }
        // Reopening the file passes that fraction to the screen, and the page is still shown as
        // bookmarked.
        assertEquals(fraction, (vm.uiState.value.screen as ReaderScreen.Text).initialScrollFraction)
        compose.onNodeWithContentDescription(string(R.string.remove_bookmark)).assertExists()

        // Once restored, the place is the reader's: scrolled to the top, a larger font keeps it there.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.ScrollBy)).performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, -100_000f) }
        click(R.string.settings)
        // The font size slider is the node whose range ends at 32, and it is set to 28.
        compose.onNode(SemanticsMatcher("font size") { it.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo)?.range?.endInclusive == 32f })
            .performSemanticsAction(SemanticsActions.SetProgress) { it(28f) }
        compose.waitForIdle()
        compose.activity.onBackPressedDispatcher.onBackPressed()
        awaitScreen { it == ReaderScreen.Home }
        // After a scroll to the top and a larger font, leaving the screen saves 0 as the fraction.
        assertEquals(0f, vm.uiState.value.progressByUri[uri.toString()]?.txtScrollFraction)
    }
}
