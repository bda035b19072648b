/*
 * Shows an FB2 book one section at a time. Fb2Engine renders the current section into a
 * RenderedChapter, and EpubWebView displays it under a top bar, a footer, a scroll thumb and
 * optional overlays. Document-wide state is keyed on the document URI, while the scroll request,
 * the scrollable flag and the render result are also keyed on chapterIndex, so each section starts
 * with fresh values. Progress is saved through onSaveProgress on every section switch and again
 * when the screen leaves composition. Scroll reports from the web view are dropped for a short
 * time after each render or scrub, so they cannot overwrite the position just set.
 */
package app.docreader.ui.reader

import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import app.docreader.R
import app.docreader.data.reader.ReaderPreferences
import app.docreader.data.reader.ReadingBookmark
import app.docreader.data.reader.epubBookmarkId
import app.docreader.reader.epub.RenderedChapter
import app.docreader.reader.fb2.Fb2Engine
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * Section changes, bookmark toggles and preference edits are reported to the caller through the
 * callbacks; this composable only holds the viewing state.
 */
@Composable
fun Fb2ReaderScreen(
    screen: ReaderScreen.Fb2,
    preferences: ReaderPreferences,
    bookmarks: List<ReadingBookmark>,
    onBack: () -> Unit,
    onPreferencesChange: (ReaderPreferences) -> Unit,
    onOpenBookNote: () -> Unit,
    onToggleBookmark: (
        chapterIndex: Int,
        chapterCount: Int,
        scrollFraction: Float,
        anchorLabel: String
    ) -> Unit,
    onSaveProgress: (chapterIndex: Int, chapterCount: Int, scrollFraction: Float) -> Unit
) {
    // The message is resolved here because stringResource is composable and cannot be called
    // inside the render coroutine's onFailure block.
    val renderSectionErrorMessage = stringResource(R.string.unable_render_section)
    val uriString = screen.document.uriString
    // rememberSaveable keyed on the URI keeps these flags across configuration changes and resets
    // them when another document is opened.
    var showSettings by rememberSaveable(uriString) { mutableStateOf(false) }
    var showToc by rememberSaveable(uriString) { mutableStateOf(false) }
    // Plain remember, so immersive mode starts again as true after the activity is recreated.
    var isImmersiveMode by remember(uriString) { mutableStateOf(true) }
    var immersiveControlsVisible by rememberSaveable(uriString) { mutableStateOf(false) }
    var noteText by rememberSaveable(uriString) { mutableStateOf<String?>(null) }
    var showGoToChapter by rememberSaveable(uriString) { mutableStateOf(false) }
    val chapterIndexState = rememberSaveable(uriString) {
        // coerceAtLeast(0) keeps the range valid for a book with no sections: lastIndex is -1
        // there, and the range becomes 0..0 instead of an invalid upper bound. For example, a
        // saved index of 7 in a 5-section book becomes 4.
        mutableIntStateOf(screen.initialChapterIndex.coerceIn(0, screen.book.chapters.lastIndex.coerceAtLeast(0)))
    }
    var chapterIndex by chapterIndexState
    val scrollFractionState = rememberSaveable(uriString) {
        mutableFloatStateOf(screen.initialScrollFraction.coerceIn(0f, 1f))
    }
    var scrollFraction by scrollFractionState
    // Keyed on chapterIndex, so each section begins as not scrollable until the web view reports
    // otherwise.
    val sectionScrollableState = remember(uriString, chapterIndex) { mutableStateOf(false) }
    var sectionScrollable by sectionScrollableState
    // This counter increases with every scrub, so two requests for the same fraction still differ
    // by requestId.
    val scrollRequestIdState = remember(uriString) { mutableIntStateOf(0) }
    var scrollRequestId by scrollRequestIdState
    val sectionScrollRequestState = remember(uriString, chapterIndex) {
        mutableStateOf<EpubScrollRequest?>(null)
    }
    var sectionScrollRequest by sectionScrollRequestState
    // Holds an uptime timestamp in milliseconds; onScrollProgress reports that arrive before it
    // are ignored.
    val ignoreScrollCallbacksUntilState = remember(uriString) { mutableStateOf(0L) }
    var ignoreScrollCallbacksUntil by ignoreScrollCallbacksUntilState
    var renderedChapter by remember(uriString, chapterIndex) { mutableStateOf<RenderedChapter?>(null) }
    var chapterError by remember(uriString, chapterIndex) { mutableStateOf<String?>(null) }

    // These holders let the disposal effect read current values after later recompositions.
    val latestChapterIndex = rememberUpdatedState(chapterIndex)
    val latestScrollFraction = rememberUpdatedState(scrollFraction)
    val latestSectionScrollable = rememberUpdatedState(sectionScrollable)
    val hapticFeedback = LocalHapticFeedback.current

    // Ignores out-of-range targets and the current section. Going back with
    // openPreviousChapterAtEnd set starts the earlier section at its end: moving from index 3 to 2
    // gives fraction 1f, while moving from 2 to 3 gives 0f. Progress is saved with the new index
    // right away.
    fun switchToChapter(nextIndex: Int) {
        if (nextIndex !in screen.book.chapters.indices || nextIndex == chapterIndex) return
        // These clear the outgoing section's holders; the chapterIndex change then makes remember
        // create new holders for the new section.
        sectionScrollRequest = null
        sectionScrollable = false
        val progressFraction = if (nextIndex < chapterIndex && preferences.openPreviousChapterAtEnd) 1f else 0f
        scrollFraction = progressFraction
        chapterIndex = nextIndex
        onSaveProgress(nextIndex, screen.book.chapters.size, progressFraction)
    }

    fun goToPreviousChapter() {
        // The bound is checked before the haptic call, so nothing vibrates at the first section.
        if (chapterIndex <= 0) return
        if (preferences.vibrateOnPageTurn) {
            hapticFeedback.performHapticFeedback(HapticFeedbackType.LongPress)
        }
        switchToChapter(chapterIndex - 1)
    }

    fun goToNextChapter() {
        // The same guard at the last section, so a next-page press at the end neither vibrates nor
        // switches.
        if (chapterIndex >= screen.book.chapters.lastIndex) return
        if (preferences.vibrateOnPageTurn) {
            hapticFeedback.performHapticFeedback(HapticFeedbackType.LongPress)
        }
        switchToChapter(chapterIndex + 1)
    }

    DisposableEffect(uriString) {
        // The latest values are read through rememberUpdatedState, because this effect is keyed
        // only on the document and would otherwise keep the values from its first composition.
        Fb2ProgressDisposal(
            screen,
            onSaveProgress,
            latestChapterIndex,
            latestSectionScrollable,
            latestScrollFraction
        )
    }

    // A change to any of these keys restarts the render effect below. Line spacing is stored as a
    // rounded whole percent, so 1.25 becomes 125.
    val renderCacheKey = remember(
        chapterIndex,
        preferences.themeMode,
        preferences.fontChoice,
        preferences.fontSizeSp,
        preferences.lineSpacing,
        preferences.openPreviousChapterAtEnd
    ) {
        EpubRenderCacheKey(
            chapterIndex = chapterIndex,
            themeMode = preferences.themeMode,
            fontChoice = preferences.fontChoice,
            fontSizeSp = preferences.fontSizeSp,
            lineSpacingPercent = (preferences.lineSpacing * 100f).roundToInt(),
            openPreviousChapterAtEnd = preferences.openPreviousChapterAtEnd
        )
    }
    val renderPalette = rememberReaderRenderPalette(themeMode = preferences.themeMode)

    // A change to the document, the cache key or the palette cancels any running render and starts
    // a new one.
    LaunchedEffect(uriString, renderCacheKey, renderPalette) {
        // Scroll reports are ignored for 650 ms, so the web view's reports while it loads and
        // repositions do not replace the restored fraction.
        ignoreScrollCallbacksUntil = SystemClock.uptimeMillis() + 650L
        // Clearing both values makes the body show the loading state until this render finishes.
        renderedChapter = null
        chapterError = null

        // Any exception from rendering becomes chapterError, with the resolved resource text
        // passed to displayError as the fallback.
        runCatching {
            Fb2Engine.render(
                book = screen.book,
                chapterIndex = chapterIndex,
                preferences = preferences,
                palette = renderPalette,
                openPreviousChapterAtEnd = preferences.openPreviousChapterAtEnd
            )
        }.onSuccess {
            renderedChapter = it
        }.onFailure {
            chapterError = it.displayError(renderSectionErrorMessage)
        }
    }

    // Uses one-based numbering: index 0 in a 12-section book is formatted with 1 and 12.
    val sectionLabel = stringResource(
        R.string.section_count_label,
        chapterIndex + 1,
        screen.book.chapters.size
    )
    // The subtitle uses the rendered title, then the book's section title, then the numbered
    // label, skipping blank titles at each step.
    val topSubtitle = renderedChapter?.title?.takeIf { it.isNotBlank() }
        ?: screen.book.chapters.getOrNull(chapterIndex)?.title
            ?.takeIf { it.isNotBlank() }
        ?: sectionLabel
    // Sections with blank titles are listed in the table of contents under a numbered fallback,
    // index + 1.
    val tocEntries = screen.book.chapters.mapIndexed { index, chapter ->
        ReaderTocEntry(
            index = index,
            title = chapter.title.ifBlank { stringResource(R.string.section_fallback, index + 1) }
        )
    }
    // The id is built from the current scroll fraction as well, so the bookmarked state is checked
    // again as the reader scrolls.
    val currentBookmarkId = epubBookmarkId(
        uri = screen.document.uriString,
        chapterIndex = chapterIndex,
        scrollFraction = scrollFraction
    )
    val currentBookmarked = bookmarks.any { it.id == currentBookmarkId }

    // Clamps the value first, so 1.3 becomes 1.0. It then mutes scroll reports for 220 ms, sets
    // the fraction and issues a new numbered scroll request to the web view.
    fun scrubCurrentSection(progress: Float) {
        val cleanProgress = progress.coerceIn(0f, 1f)
        ignoreScrollCallbacksUntil = SystemClock.uptimeMillis() + 220L
        scrollFraction = cleanProgress
        scrollRequestId += 1
        sectionScrollRequest = EpubScrollRequest(
            requestId = scrollRequestId,
            fraction = cleanProgress
        )
    }

    if (showSettings) {
        ReaderSettingsSheet(
            preferences = preferences,
            supportsNavigationModes = true,
            onOpenBookNote = onOpenBookNote,
            onDismiss = { showSettings = false },
            onPreferencesChange = onPreferencesChange
        )
    }

    // switchToChapter ignores an out-of-range or unchanged value, and the dialog closes either
    // way.
    if (showGoToChapter) {
        GoToPositionDialog(
            label = "Section",
            currentIndex = chapterIndex,
            itemCount = screen.book.chapters.size,
            markText = stringResource(R.string.go_to_section),
            onDismiss = { showGoToChapter = false },
            onGo = { value ->
                switchToChapter(value)
                showGoToChapter = false
            }
        )
    }

    // Enabled only while the table of contents is open, so in that state Back closes the list and
    // otherwise falls through to outer handlers.
    BackHandler(enabled = showToc) {
        showToc = false
    }
    KeepReaderScreenAwake(keepScreenOn = preferences.keepScreenOn)
    ReaderOrientationEffect(preferences.orientation)
    // Volume keys are disabled while the settings sheet or the go-to dialog is open.
    VolumePageTurnEffect(
        enabled = preferences.volumeButtonsTurnPages && !showSettings && !showGoToChapter,
        invertVolumeButtons = preferences.invertVolumeButtons,
        onPreviousPage = ::goToPreviousChapter,
        onNextPage = ::goToNextChapter
    )
    // Runs on first composition and whenever immersive mode changes, so the controls start hidden.
    LaunchedEffect(isImmersiveMode) {
        immersiveControlsVisible = false
    }

    // The chrome shows when immersive mode is off, or when a center tap has revealed the controls.
    val showChrome = !isImmersiveMode || immersiveControlsVisible
    ReaderStatusBarHidden(hidden = !showChrome)

    Scaffold(
        containerColor = MaterialTheme.colorScheme.background
    ) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart
        ) {
            // An error is checked before the loading state, so a failed render never shows the
            // loading indicator.
            when {
                chapterError != null -> ReaderMessage(
                    message = chapterError ?: "",
                    onDismiss = { chapterError = null }
                )

                renderedChapter == null -> LoadingState(stringResource(R.string.rendering_section))

                else -> {
                    // A delegated state property cannot be smart-cast, so the value is copied into
                    // a local first.
                    val activeRenderedChapter = renderedChapter ?: return@Box
                    // Keyed only on the document, so the web view is kept across section changes
                    // and gets new content through its parameters.
                    key(screen.document.uriString) {
                        // The index is captured at composition. The callbacks compare it with the
                        // current chapterIndex and drop reports that belong to a section the
                        // screen has already left.
                        val activeChapterIndex = chapterIndex
                        val navigationMode = preferences.navigationMode

                        EpubWebView(
                            chapter = activeRenderedChapter,
                            resourceDirectory = "",
                            preferences = preferences,
                            navigationMode = navigationMode,
                            renderPalette = renderPalette,
                            initialScrollFraction = scrollFraction,
                            scrollRequest = sectionScrollRequest,
                            modifier = Modifier
                                .fillMaxSize()
                                .navigationBarsPadding()
                                .zIndex(0f),
                            onScrollProgress = { progress ->
                                if (chapterIndex == activeChapterIndex &&
                                    SystemClock.uptimeMillis() >= ignoreScrollCallbacksUntil
                                ) {
                                    // This is reached only for the captured section and after the
                                    // mute window has passed.
                                    scrollFraction = progress
                                }
                            },
                            onCanScrollChanged = { canScroll ->
                                if (chapterIndex == activeChapterIndex) {
                                    sectionScrollable = canScroll
                                }
                            },
                            onCenterTap = {
                                if (isImmersiveMode) {
                                    immersiveControlsVisible = !immersiveControlsVisible
                                }
                            },
                            onPrevPage = GoToPreviousFb2Chapter(
                                preferences, hapticFeedback, chapterIndexState, screen, onSaveProgress,
                                sectionScrollRequestState, sectionScrollableState, scrollFractionState
                            ),
                            onNextPage = GoToNextFb2Chapter(
                                screen, preferences, hapticFeedback, chapterIndexState, onSaveProgress,
                                sectionScrollRequestState, sectionScrollableState, scrollFractionState
                            ),
                            onImageTap = { false },
                            onDoubleTap = {},
                            onOpenNote = { note -> noteText = note },
                            "",
                            0,
                            false,
                            { _, _ -> }
                        )
                    }
                }
            }

            // Drawn after the web view in the same Box, so the reading ruler sits over the text.
            ReaderComfortOverlay(preferences.readingRuler, preferences.readingRulerPosition)

            // Shown only once a section is rendered. The larger padding while the chrome is
            // visible keeps the thumb clear of the top bar and the footer.
            if (renderedChapter != null) {
                EpubSectionScrollThumb(
                    scrollFraction,
                    MaterialTheme.colorScheme.onSurfaceVariant,
                    Modifier
                        .align(Alignment.CenterEnd)
                        .zIndex(2f)
                        .fillMaxHeight()
                        .width(18.dp)
                        .padding(
                            top = if (showChrome) 86.dp else 18.dp,
                            end = 4.dp,
                            bottom = if (showChrome) 118.dp else 18.dp
                        )
                )
            }

            // zIndex 3 puts the bars above the thumb at 2 and the web view at 0.
            if (showChrome) {
                Box(
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .fillMaxWidth()
                        .zIndex(3f)
                ) {
                    // The bookmark label uses the rendered title and falls back to the book's
                    // title for this section.
                    ReaderTopBar(
                        title = screen.document.title,
                        subtitle = topSubtitle,
                        onBack = onBack,
                        onSettings = { showSettings = true },
                        onGoto = { showGoToChapter = true },
                        onToc = { showToc = !showToc },
                        onBookmark = {
                            onToggleBookmark(
                                chapterIndex,
                                screen.book.chapters.size,
                                scrollFraction,
                                renderedChapter?.title ?: screen.book.chapters[chapterIndex].title
                            )
                        },
                        isBookmarked = currentBookmarked
                    )
                }
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .zIndex(3f)
                ) {
                    // Adding chapterIndex to the key rebuilds the footer and its handler objects
                    // for each section.
                    key(screen.document.uriString, chapterIndex) {
                        // As a worked example of book-wide progress, 10 sections at index 3 with
                        // fraction 0.5 give (3 + 0.5) / 10 = 0.35. At index 9 with a section that
                        // cannot scroll, the result is (9 + 1) / 10 = 1.0.
                        ReaderFooter(
                            stringResource(R.string.previous),
                            stringResource(R.string.next),
                            sectionLabel,
                            chapterIndex > 0,
                            chapterIndex < screen.book.chapters.lastIndex,
                            FooterGoToPreviousFb2Chapter(
                                preferences, hapticFeedback, chapterIndexState, screen, onSaveProgress,
                                sectionScrollRequestState, sectionScrollableState, scrollFractionState
                            ),
                            { showGoToChapter = true },
                            FooterGoToNextFb2Chapter(
                                screen, preferences, hapticFeedback, chapterIndexState, onSaveProgress,
                                sectionScrollRequestState, sectionScrollableState, scrollFractionState
                            ),
                            scrollFraction,
                            // Book-wide progress; a last section that cannot scroll counts as fully read.
                            ((chapterIndex + (if (chapterIndex >= screen.book.chapters.size - 1 && !sectionScrollable) 1f
                            else scrollFraction.coerceIn(0f, 1f))) / screen.book.chapters.size).coerceIn(0f, 1f),
                            "${screen.document.uriString}#$chapterIndex",
                            ScrubFb2Chapter(
                                ignoreScrollCallbacksUntilState, scrollFractionState, scrollRequestIdState,
                                sectionScrollRequestState
                            )
                        )
                    }
                }
            }

            // The table of contents shows only while the chrome is visible, so hiding the controls
            // also hides the list.
            if (showChrome && showToc) {
                ReaderTocOverlay(
                    stringResource(R.string.table_of_contents),
                    tocEntries,
                    chapterIndex,
                    { showToc = false },
                    { nextIndex ->
                        switchToChapter(nextIndex)
                        // The list closes even when the chosen entry is the current section, which
                        // switchToChapter ignores.
                        showToc = false
                    },
                    Modifier.align(Alignment.TopCenter)
                )
            }

            // A note tapped in the web view sets noteText, and dismissing the popup clears it.
            noteText?.let { note ->
                NotePopup(
                    stringResource(R.string.note),
                    AnnotatedString(note),
                    { noteText = null },
                    Modifier
                        .align(Alignment.Center)
                        .padding(horizontal = 28.dp)
                )
            }
        }
    }
}
