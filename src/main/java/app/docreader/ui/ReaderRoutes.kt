/*
 * Sends each non-home ReaderScreen variant to the reader composable for its format and turns
 * view-model methods into that reader's callbacks. Each branch registers a BackHandler with the
 * same remembered close callback it passes as onBack, so system back and the reader's own back
 * button behave alike. Progress and bookmark callbacks bind screen.document, so a reader reports
 * only positions. PDF reports a page, a page count and a zoom scale, and text reports a single
 * value. EPUB and FB2 share the chapter-based view-model calls.
 */
package app.docreader.ui

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.docreader.ui.reader.EpubReaderScreen
import app.docreader.ui.reader.Fb2ReaderScreen
import app.docreader.ui.reader.PdfReaderScreen
import app.docreader.ui.reader.ReaderScreen
import app.docreader.ui.reader.ReaderUiState
import app.docreader.ui.reader.ReaderViewModel
import app.docreader.ui.reader.TextReaderScreen

/**
 * The reader of the open document, wired to the view model. Back closes the reader unless the
 * reader takes it first (its contents, dialogs or note prompts).
 */
@Composable
internal fun ReaderRoutes(screen: ReaderScreen, state: ReaderUiState, viewModel: ReaderViewModel) {
    val preferences = state.readerPreferences
    when (screen) {
        // ReaderApp handles Home before it calls this, so this branch only makes the when
        // exhaustive.
        ReaderScreen.Home -> Unit
        is ReaderScreen.Pdf -> {
            // Remembered per view model, so the BackHandler and the reader's onBack receive one
            // stable instance across recompositions.
            val onBack = remember(viewModel) { PdfCloseReaderRef(viewModel) }
            // Registered before the reader composes its own handlers. Handlers added later take
            // back presses first, which lets the reader's contents, dialogs and note prompts
            // consume back before it closes the reader.
            BackHandler(onBack = onBack)
            // The progress and bookmark lambdas capture this screen's document. When a new screen
            // value arrives, recomposition builds lambdas that point at the new document.
            PdfReaderScreen(
                screen = screen,
                preferences = preferences,
                bookmarks = state.bookmarks,
                onBack = onBack,
                onPreferencesChange = viewModel::updatePreferences,
                onOpenBookNote = viewModel::openOrCreateBookNote,
                onToggleBookmark = { pageIndex, pageCount -> viewModel.togglePdfBookmark(screen.document, pageIndex, pageCount) },
                onSaveProgress = { pageIndex, pageCount, zoomScale -> viewModel.savePdfProgress(screen.document, pageIndex, pageCount, zoomScale) },
            )
        }
        is ReaderScreen.Text -> {
            val onBack = remember(viewModel) { TextCloseReaderRef(viewModel) }
            BackHandler(onBack = onBack)
            // Besides the shared progress, bookmark and preference callbacks, the text reader gets
            // editing and note callbacks: save, discard, rename, last note section and book note.
            TextReaderScreen(
                screen = screen,
                preferences = preferences,
                bookmarks = state.bookmarks,
                onBack = onBack,
                onPreferencesChange = viewModel::updatePreferences,
                onSaveText = viewModel::saveText,
                onSaveProgress = { viewModel.saveTextProgress(screen.document, it) },
                onToggleBookmark = { viewModel.toggleTextBookmark(screen.document, it) },
                onDiscardText = viewModel::discardTextDocument,
                onRenameText = viewModel::renameTextDocument,
                onNoteSectionSelected = viewModel::updateLastNoteSection,
                onOpenBookNote = viewModel::openOrCreateBookNote,
            )
        }
        is ReaderScreen.Epub -> {
            val onBack = remember(viewModel) { EpubCloseReaderRef(viewModel) }
            BackHandler(onBack = onBack)
            // EPUB and FB2 call the same toggleChapterBookmark and saveChapterProgress, so both
            // formats store positions in one shape: a chapter index and count, a scroll fraction,
            // and, for bookmarks, an anchor label.
            EpubReaderScreen(
                screen = screen,
                preferences = preferences,
                bookmarks = state.bookmarks,
                onBack = onBack,
                onPreferencesChange = viewModel::updatePreferences,
                onOpenBookNote = viewModel::openOrCreateBookNote,
                onToggleBookmark = { chapterIndex, chapterCount, scrollFraction, anchorLabel ->
                    viewModel.toggleChapterBookmark(screen.document, chapterIndex, chapterCount, scrollFraction, anchorLabel)
                },
                onSaveProgress = { chapterIndex, chapterCount, scrollFraction ->
                    viewModel.saveChapterProgress(screen.document, chapterIndex, chapterCount, scrollFraction)
                },
            )
        }
        is ReaderScreen.Fb2 -> {
            val onBack = remember(viewModel) { Fb2CloseReaderRef(viewModel) }
            BackHandler(onBack = onBack)
            // Wired exactly like the EPUB branch; only the screen type, the close callback and the
            // reader composable differ, so a change to one chapter callback needs the same change
            // in the other.
            Fb2ReaderScreen(
                screen = screen,
                preferences = preferences,
                bookmarks = state.bookmarks,
                onBack = onBack,
                onPreferencesChange = viewModel::updatePreferences,
                onOpenBookNote = viewModel::openOrCreateBookNote,
                onToggleBookmark = { chapterIndex, chapterCount, scrollFraction, anchorLabel ->
                    viewModel.toggleChapterBookmark(screen.document, chapterIndex, chapterCount, scrollFraction, anchorLabel)
                },
                onSaveProgress = { chapterIndex, chapterCount, scrollFraction ->
                    viewModel.saveChapterProgress(screen.document, chapterIndex, chapterCount, scrollFraction)
                },
            )
        }
    }
}
