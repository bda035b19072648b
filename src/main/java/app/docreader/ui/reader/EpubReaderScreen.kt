/*
 * Shows an EPUB book one chapter at a time. A keyed effect renders the current chapter to HTML,
 * EpubWebView displays it, and scroll, scrollability and search results flow back into Compose
 * state. Chapter changes from the table of contents, the go-to dialog, the footer, volume keys,
 * WebView taps and local links go through openEpubChapter or helper objects. These all receive the
 * same chapterIndex, scrollFraction, sectionScrollRequest and search state holders. The chrome
 * (top bar, footer and contents) shows outside immersive mode or after a center tap. Progress is
 * saved through onSaveProgress when the screen leaves composition.
 */
package app.docreader.ui.reader

import android.net.Uri
import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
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
import app.docreader.reader.epub.renderEpubChapter
import kotlinx.coroutines.CancellationException
import kotlin.math.roundToInt

/**
 * Almost every state holder is keyed on uriString, so opening another book starts fresh. The
 * rememberSaveable ones also survive configuration changes, while the plain remember ones, such as
 * the immersive flag and the pending link, are rebuilt with their defaults.
 */
@Composable
fun EpubReaderScreen(
    screen: ReaderScreen.Epub,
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
    val context = LocalContext.current
    val renderChapterErrorMessage = stringResource(R.string.unable_render_section)
    val uriString = screen.document.uriString
    val chapters = screen.book.chapters
    val showSettings = rememberSaveable(uriString) { mutableStateOf(false) }
    val showToc = rememberSaveable(uriString) { mutableStateOf(false) }
    val showGoToChapter = rememberSaveable(uriString) { mutableStateOf(false) }
    val showSearch = rememberSaveable(uriString) { mutableStateOf(false) }
    val isImmersiveMode = remember(uriString) { mutableStateOf(true) }
    val immersiveControlsVisible = rememberSaveable(uriString) { mutableStateOf(false) }
    val noteText = rememberSaveable(uriString) { mutableStateOf<String?>(null) }
    val externalLink = remember(uriString) { mutableStateOf<Uri?>(null) }
    // The start chapter is clamped to the book: an initial index of 7 in a 5-chapter book opens
    // index 4. With no chapters, lastIndex is -1 and is raised to 0, so the range stays valid and
    // the index is 0.
    val chapterIndex = rememberSaveable(uriString) {
        mutableIntStateOf(screen.initialChapterIndex.coerceIn(0, chapters.lastIndex.coerceAtLeast(0)))
    }
    val scrollFraction = rememberSaveable(uriString) {
        mutableFloatStateOf(screen.initialScrollFraction.coerceIn(0f, 1f))
    }
    // This is keyed on the chapter index, so it drops to false for every new chapter until the
    // WebView reports whether the page can scroll.
    val sectionScrollable = remember(uriString, chapterIndex.intValue) { mutableStateOf(false) }
    // This counter is handed only to ScrubEpubChapter, together with sectionScrollRequest.
    val scrollRequestId = remember(uriString) { mutableIntStateOf(0) }
    // Always set: a freshly loaded chapter is scrolled to this request's fraction once it loads.
    val sectionScrollRequest = remember(uriString) {
        mutableStateOf(EpubScrollRequest(requestId = 0, fraction = scrollFraction.floatValue))
    }
    // An uptime deadline in milliseconds; scroll callbacks before it are ignored.
    val ignoreScrollCallbacksUntil = remember(uriString) { mutableStateOf(0L) }
    val chapterSearchQuery = rememberSaveable(uriString) { mutableStateOf("") }
    val chapterSearchCurrent = remember(uriString) { mutableIntStateOf(0) }
    val chapterSearchCount = remember(uriString) { mutableIntStateOf(0) }
    // Each Previous or Next press bumps this counter, so the WebView sees a new request even when
    // the query is unchanged.
    val searchRequest = remember(uriString) { mutableIntStateOf(0) }
    val searchBackwards = remember(uriString) { mutableStateOf(false) }
    // Keyed on the chapter index, so changing chapter clears the old page and error at once and
    // the loading state shows until the render effect finishes.
    val renderedChapter = remember(uriString, chapterIndex.intValue) { mutableStateOf<RenderedChapter?>(null) }
    val chapterError = remember(uriString, chapterIndex.intValue) { mutableStateOf<String?>(null) }

    // The onDispose lambda is created once per book, so it reads these updated states to save the
    // position current at dispose time, not the one at first composition.
    val latestChapterIndex = rememberUpdatedState(chapterIndex.intValue)
    val latestScrollFraction = rememberUpdatedState(scrollFraction.floatValue)
    val latestSectionScrollable = rememberUpdatedState(sectionScrollable.value)
    val hapticFeedback = LocalHapticFeedback.current

    // A local shorthand that passes this screen's state holders to openEpubChapter. It is used by
    // the go-to dialog and the table of contents.
    fun openChapter(nextIndex: Int) {
        openEpubChapter(
            nextIndex, screen, preferences, onSaveProgress, chapterIndex, sectionScrollRequest,
            sectionScrollable, scrollFraction, chapterSearchQuery, chapterSearchCurrent, chapterSearchCount
        )
    }

    // This runs onDispose when the screen leaves composition or the book changes. For example,
    // with 10 chapters at section 9 and a page that cannot scroll, it saves (9, 10, 1f); otherwise
    // it saves the last reported fraction.
    DisposableEffect(uriString) {
        onDispose {
            // The last chapter counts as fully read when it cannot scroll.
            val chapterCount = chapters.size
            val section = latestChapterIndex.value
            onSaveProgress(
                section,
                chapterCount,
                if (section >= chapterCount - 1 && !latestSectionScrollable.value) 1f else latestScrollFraction.value
            )
        }
    }

    // Only the preferences that change the rendered page are part of the key.
    val renderCacheKey = remember(
        chapterIndex.intValue,
        preferences.themeMode,
        preferences.fontChoice,
        preferences.fontSizeSp,
        preferences.lineSpacing,
        preferences.openPreviousChapterAtEnd
    ) {
        // Line spacing is rounded to whole percent, so 1.5 and 1.504 both give 150 and do not
        // cause a re-render, while 1.5 and 1.52 do.
        EpubRenderCacheKey(
            chapterIndex = chapterIndex.intValue,
            themeMode = preferences.themeMode,
            fontChoice = preferences.fontChoice,
            fontSizeSp = preferences.fontSizeSp,
            lineSpacingPercent = (preferences.lineSpacing * 100f).roundToInt(),
            openPreviousChapterAtEnd = preferences.openPreviousChapterAtEnd
        )
    }
    // The palette is a separate effect key, so a palette change re-renders the chapter even when
    // the cache key stays the same.
    val renderPalette = rememberReaderRenderPalette(themeMode = preferences.themeMode)

    // A change of book, cache key or palette cancels any render still running and starts a new
    // one.
    LaunchedEffect(uriString, renderCacheKey, renderPalette) {
        // Laying out the new page fires scroll callbacks that would overwrite the restored
        // fraction, so they are ignored for a moment; a reload keeps the place being read.
        ignoreScrollCallbacksUntil.value = SystemClock.uptimeMillis() + 650L
        // Clearing the page first makes the screen show the loading state rather than the old
        // chapter under new settings.
        renderedChapter.value = null
        chapterError.value = null
        // The request id is kept and only the fraction is refreshed. EpubWebView applies a request
        // only when its id differs from the one in its tag, so this does not count as a new scroll
        // request.
        sectionScrollRequest.value = sectionScrollRequest.value.copy(fraction = scrollFraction.floatValue)
        try {
            // A fraction of exactly 1, such as a chapter opened at its end, asks the renderer to
            // start at the end of the chapter.
            renderedChapter.value = renderEpubChapter(
                book = screen.book,
                chapterIndex = chapterIndex.intValue,
                preferences = preferences,
                paletteOverride = renderPalette,
                scrollToEnd = scrollFraction.floatValue >= 1f
            )
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown so that a render cut short by a newer key is not shown as
            // an error.
            throw cancelled
        } catch (failure: Throwable) {
            // Any other failure becomes a displayable message, with the localized text as
            // fallback. The message then replaces the page in the content area.
            chapterError.value = failure.displayError(renderChapterErrorMessage)
        }
    }

    // The label is one-based: index 2 in a 12-chapter book reads as chapter 3 of 12.
    val chapterLabel = stringResource(R.string.resume_chapter_of, chapterIndex.intValue + 1, chapters.size)
    // The subtitle uses the first non-blank of the rendered title and the table-of-contents title,
    // and otherwise falls back to the chapter label.
    val topSubtitle = renderedChapter.value?.title?.takeIf { it.isNotBlank() }
        ?: chapters.getOrNull(chapterIndex.intValue)?.title?.takeIf { it.isNotBlank() }
        ?: chapterLabel
    // Blank chapter titles get a numbered fallback using index + 1. The list is rebuilt on every
    // composition.
    val tocEntries = chapters.mapIndexed { index, chapter ->
        ReaderTocEntry(
            index = index,
            title = chapter.title.ifBlank { stringResource(R.string.section_fallback, index + 1) }
        )
    }
    // The bookmark icon shows as set only when a saved bookmark has exactly the id built from this
    // URI, chapter and current fraction.
    val currentBookmarkId = epubBookmarkId(
        uri = screen.document.uriString,
        chapterIndex = chapterIndex.intValue,
        scrollFraction = scrollFraction.floatValue
    )
    val currentBookmarked = bookmarks.any { it.id == currentBookmarkId }

    if (showSettings.value) {
        ReaderSettingsSheet(
            preferences = preferences,
            supportsNavigationModes = true,
            onOpenBookNote = onOpenBookNote,
            onDismiss = { showSettings.value = false },
            onPreferencesChange = onPreferencesChange
        )
    }

    // Choosing a position opens that chapter first and then closes the dialog.
    if (showGoToChapter.value) {
        GoToPositionDialog(
            label = stringResource(R.string.go_to),
            currentIndex = chapterIndex.intValue,
            itemCount = chapters.size,
            onDismiss = { showGoToChapter.value = false },
            onGo = { value ->
                openChapter(value)
                showGoToChapter.value = false
            }
        )
    }

    // An external link waits for confirmation. Dismissing or opening it clears the pending link,
    // so the dialog closes either way.
    externalLink.value?.let { target ->
        OpenLinkDialog(
            onDismiss = { externalLink.value = null },
            onOpen = {
                externalLink.value = null
                openExternalLinkWithChooser(context, target)
            }
        )
    }

    // Back first closes the table of contents and the search and clears the query. When neither is
    // open, this handler is disabled and back goes to the outer handler.
    BackHandler(enabled = showToc.value || showSearch.value) {
        showToc.value = false
        showSearch.value = false
        chapterSearchQuery.value = ""
    }
    KeepReaderScreenAwake(keepScreenOn = preferences.keepScreenOn)
    ReaderOrientationEffect(preferences.orientation)
    // The same previous and next objects serve the volume keys and the WebView tap zones. They are
    // rebuilt each composition with the current preferences and state holders.
    val goToPrevious = GoToPreviousEpubChapter(
        preferences, hapticFeedback, chapterIndex, screen, onSaveProgress, sectionScrollRequest,
        sectionScrollable, scrollFraction, chapterSearchQuery, chapterSearchCurrent, chapterSearchCount
    )
    val goToNext = GoToNextEpubChapter(
        screen, preferences, hapticFeedback, chapterIndex, onSaveProgress, sectionScrollRequest,
        sectionScrollable, scrollFraction, chapterSearchQuery, chapterSearchCurrent, chapterSearchCount
    )
    // Volume keys keep their usual behaviour while a dialog, the settings or the search is open.
    VolumePageTurnEffect(
        enabled = preferences.volumeButtonsTurnPages && !showSettings.value && !showGoToChapter.value &&
            !showSearch.value,
        invertVolumeButtons = preferences.invertVolumeButtons,
        onPreviousPage = goToPrevious,
        onNextPage = goToNext
    )
    // Entering or leaving immersive mode hides any controls that were shown by a center tap.
    LaunchedEffect(isImmersiveMode.value) {
        immersiveControlsVisible.value = false
    }

    // The chrome shows outside immersive mode, or inside it after a center tap has toggled the
    // controls on.
    val showChrome = !isImmersiveMode.value || immersiveControlsVisible.value
    // An open search bar keeps the status bar visible even when the chrome is hidden. The bar then
    // adds status bar padding itself.
    ReaderStatusBarHidden(hidden = !showChrome && !showSearch.value)

    Scaffold(
        containerColor = MaterialTheme.colorScheme.background
    ) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart
        ) {
            val activeRenderedChapter = renderedChapter.value
            when {
                // An error takes priority over the rendered page. Dismissing it clears the error,
                // which leaves the loading state until the next render.
                chapterError.value != null -> ReaderMessage(
                    message = chapterError.value ?: "",
                    onDismiss = { chapterError.value = null }
                )

                activeRenderedChapter == null -> LoadingState(stringResource(R.string.rendering_section))

                else -> key(screen.document.uriString) {
                    // The chapter index is captured at composition. The callbacks below compare
                    // against it, so a WebView still reporting for the previous chapter cannot
                    // overwrite the new chapter's scroll state.
                    val activeChapterIndex = chapterIndex.intValue
                    EpubWebView(
                        chapter = activeRenderedChapter,
                        resourceDirectory = screen.book.extractedRoot.path,
                        preferences = preferences,
                        navigationMode = preferences.navigationMode,
                        renderPalette = renderPalette,
                        initialScrollFraction = scrollFraction.floatValue,
                        scrollRequest = sectionScrollRequest.value,
                        modifier = Modifier
                            .fillMaxSize()
                            .navigationBarsPadding()
                            .zIndex(0f),
                        onScrollProgress = { progress ->
                            if (chapterIndex.intValue == activeChapterIndex &&
                                SystemClock.uptimeMillis() >= ignoreScrollCallbacksUntil.value
                            ) {
                                // Reports arriving within 650 ms of a render start are dropped, so
                                // the layout of a new page does not overwrite the restored
                                // fraction.
                                scrollFraction.floatValue = progress
                            }
                        },
                        onCanScrollChanged = { canScroll ->
                            if (chapterIndex.intValue == activeChapterIndex) {
                                sectionScrollable.value = canScroll
                            }
                        },
                        onCenterTap = {
                            if (isImmersiveMode.value) {
                                // Center taps toggle the controls only in immersive mode;
                                // otherwise the chrome is always visible.
                                immersiveControlsVisible.value = !immersiveControlsVisible.value
                            }
                        },
                        onPrevPage = goToPrevious,
                        onNextPage = goToNext,
                        onImageTap = { false },
                        onDoubleTap = {},
                        onOpenNote = { note -> noteText.value = note },
                        searchQuery = chapterSearchQuery.value,
                        searchRequest = searchRequest.intValue,
                        searchBackwards = searchBackwards.value,
                        onSearchResult = { current, count ->
                            chapterSearchCurrent.intValue = current
                            chapterSearchCount.intValue = count
                        },
                        onOpenExternalLink = { uri -> externalLink.value = uri },
                        onOpenLocalHref = OpenEpubLocalLink(
                            screen, preferences, onSaveProgress, chapterIndex, sectionScrollRequest,
                            sectionScrollable, scrollFraction, chapterSearchQuery, chapterSearchCurrent,
                            chapterSearchCount
                        )
                    )
                }
            }

            ReaderComfortOverlay(preferences.readingRuler, preferences.readingRulerPosition)

            // The scroll thumb shows only over a rendered page. Its padding leaves room for the
            // top bar and footer when the chrome is visible.
            if (activeRenderedChapter != null) {
                EpubSectionScrollThumb(
                    scrollFraction.floatValue,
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

            // A zIndex of 3 keeps the top bar and search bar above the WebView at 0 and the thumb
            // at 2.
            Column(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .fillMaxWidth()
                    .zIndex(3f)
            ) {
                if (showChrome) {
                    ReaderTopBar(
                        title = screen.document.title,
                        subtitle = topSubtitle,
                        onBack = onBack,
                        onSettings = { showSettings.value = true },
                        onToc = { showToc.value = !showToc.value },
                        onBookmark = {
                            onToggleBookmark(chapterIndex.intValue, chapters.size, scrollFraction.floatValue, topSubtitle)
                        },
                        isBookmarked = currentBookmarked,
                        onSearch = { showSearch.value = !showSearch.value }
                    )
                }
                if (showSearch.value) {
                    EpubChapterSearchBar(
                        query = chapterSearchQuery.value,
                        currentMatch = chapterSearchCurrent.intValue,
                        matchCount = chapterSearchCount.intValue,
                        onQueryChange = { chapterSearchQuery.value = it },
                        onPrevious = {
                            searchBackwards.value = true
                            searchRequest.intValue += 1
                        },
                        onNext = {
                            searchBackwards.value = false
                            searchRequest.intValue += 1
                        },
                        onClose = {
                            showSearch.value = false
                            chapterSearchQuery.value = ""
                        },
                        modifier = if (showChrome) Modifier else Modifier.statusBarsPadding()
                    )
                }
            }

            if (showChrome) {
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .zIndex(3f)
                ) {
                    // The footer is keyed on book and chapter, so its remembered state starts
                    // fresh for every chapter.
                    key(screen.document.uriString, chapterIndex.intValue) {
                        // For book-wide progress, with 10 chapters at index 3 and fraction 0.5 the
                        // footer shows (3 + 0.5) / 10 = 0.35. At index 9 with a page that cannot
                        // scroll it shows (9 + 1) / 10 = 1.
                        ReaderFooter(
                            stringResource(R.string.previous),
                            stringResource(R.string.next),
                            chapterLabel,
                            chapterIndex.intValue > 0,
                            chapterIndex.intValue < chapters.lastIndex,
                            FooterGoToPreviousEpubChapter(
                                preferences, hapticFeedback, chapterIndex, screen, onSaveProgress, sectionScrollRequest,
                                sectionScrollable, scrollFraction, chapterSearchQuery, chapterSearchCurrent,
                                chapterSearchCount
                            ),
                            { showGoToChapter.value = true },
                            FooterGoToNextEpubChapter(
                                screen, preferences, hapticFeedback, chapterIndex, onSaveProgress, sectionScrollRequest,
                                sectionScrollable, scrollFraction, chapterSearchQuery, chapterSearchCurrent,
                                chapterSearchCount
                            ),
                            scrollFraction.floatValue,
                            // Book-wide progress; a last chapter that cannot scroll counts as fully read.
                            ((chapterIndex.intValue + (if (chapterIndex.intValue >= chapters.size - 1 && !sectionScrollable.value) 1f
                            else scrollFraction.floatValue.coerceIn(0f, 1f))) / chapters.size).coerceIn(0f, 1f),
                            "${screen.document.uriString}#${chapterIndex.intValue}",
                            ScrubEpubChapter(
                                ignoreScrollCallbacksUntil, scrollFraction, scrollRequestId, sectionScrollRequest
                            )
                        )
                    }
                }
            }

            // Hiding the chrome hides the table of contents without clearing showToc, so it
            // reappears with the chrome.
            if (showChrome && showToc.value) {
                ReaderTocOverlay(
                    stringResource(R.string.table_of_contents),
                    tocEntries,
                    chapterIndex.intValue,
                    { showToc.value = false },
                    { nextIndex ->
                        openChapter(nextIndex)
                        // Picking an entry opens that chapter and closes the list.
                        showToc.value = false
                    },
                    Modifier.align(Alignment.TopCenter)
                )
            }

            // A non-null note, set by the WebView's note callback, shows as a centered popup.
            // Dismissing the popup clears it.
            noteText.value?.let { note ->
                NotePopup(
                    stringResource(R.string.note),
                    AnnotatedString(note),
                    { noteText.value = null },
                    Modifier
                        .align(Alignment.Center)
                        .padding(horizontal = 28.dp)
                )
            }
        }
    }
}

/** Search in the open chapter: the query, where the current match is, and previous and next. */
@Composable
private fun EpubChapterSearchBar(
    query: String,
    currentMatch: Int,
    matchCount: Int,
    onQueryChange: (String) -> Unit,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 2.dp,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            OutlinedTextField(
                value = query,
                onValueChange = onQueryChange,
                modifier = Modifier.weight(1f),
                placeholder = { Text(stringResource(R.string.search_current_chapter)) },
                singleLine = true,
            )
            // The counter shows only for a non-blank query. The match index is zero-based, so the
            // first of 4 matches reads "1/4".
            if (query.isNotBlank()) {
                Text(
                    text = if (matchCount > 0) "${currentMatch + 1}/$matchCount" else stringResource(R.string.no_matches),
                    modifier = Modifier.padding(horizontal = 8.dp),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // The arrows only move between matches, so both are disabled while the count is 0.
            IconButton(onClick = onPrevious, enabled = matchCount > 0) {
                Icon(Icons.Filled.KeyboardArrowUp, contentDescription = stringResource(R.string.previous_match))
            }
            IconButton(onClick = onNext, enabled = matchCount > 0) {
                Icon(Icons.Filled.KeyboardArrowDown, contentDescription = stringResource(R.string.next_match))
            }
            IconButton(onClick = onClose) {
                Icon(Icons.Filled.Close, contentDescription = stringResource(R.string.close_search))
            }
        }
    }
}
