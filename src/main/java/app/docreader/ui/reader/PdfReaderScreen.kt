/*
 * Shows a PDF one page at a time. It opens a page renderer off the main thread, renders the
 * current page into bitmaps held in a cache keyed by page and scale bucket, and draws the best
 * bitmap it has in a zoomable view with optional top bar, footer and page list. Page, zoom and
 * overlay flags live in state keyed by the document URI. Every path that changes the page first
 * reports progress, then resets zoom to 1, bumps a reset token and moves the index. The renderer
 * and the cached bitmaps are released through DisposableEffects, and rendering, preloading and
 * link loading run as LaunchedEffects restarted by page, width and bitmap changes.
 */
package app.docreader.ui.reader

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.docreader.R
import app.docreader.data.reader.ReaderPreferences
import app.docreader.data.reader.ReadingBookmark
import app.docreader.data.reader.pdfBookmarkId
import app.docreader.reader.pdf.PdfLinkLayer
import app.docreader.reader.pdf.PdfPageRenderer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.max

/**
 * onToggleBookmark receives the current page index and the page count; onSaveProgress receives
 * page index, page count and zoom scale, and it is called before each page change so the page
 * being left is recorded.
 */
@Composable
fun PdfReaderScreen(
    screen: ReaderScreen.Pdf,
    preferences: ReaderPreferences,
    bookmarks: List<ReadingBookmark>,
    onBack: () -> Unit,
    onPreferencesChange: (ReaderPreferences) -> Unit,
    onOpenBookNote: () -> Unit,
    onToggleBookmark: (Int, Int) -> Unit,
    onSaveProgress: (Int, Int, Float) -> Unit
) {
    // The application context, not the activity, is what the IO-thread open and the external link
    // chooser capture.
    val context = LocalContext.current.applicationContext
    // These strings are read here because stringResource only works during composition, and they
    // are later handed to coroutines that cannot resolve resources themselves.
    val unableOpenPdf = stringResource(R.string.unable_open_pdf)
    val unableRenderPage = stringResource(R.string.unable_render_page)
    val documentUri = screen.document.uriString
    // Null means the renderer is still opening; otherwise it holds success or failure. Keying on
    // the URI gives each document a fresh holder.
    val rendererResult = remember(documentUri) { mutableStateOf<Result<PdfPageRenderer>?>(null) }

    LaunchedEffect(documentUri) {
        // Clearing first makes a reopened document show the loading state instead of the previous
        // result.
        rendererResult.value = null
        val loaded = withContext(Dispatchers.IO) {
            openPdfRenderer(context, screen)
        }
        rendererResult.value = loaded
    }

    val renderer = rendererResult.value?.getOrNull()
    // Keyed on the renderer instance, so the old renderer is closed when a new one replaces it or
    // when the screen leaves composition; a failed open leaves null and nothing to close.
    DisposableEffect(renderer) {
        onDispose { renderer?.close() }
    }

    val loadingResult = rendererResult.value
    // Loading and failure both return early, so none of the page state below is created until a
    // renderer exists.
    if (loadingResult == null) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            LoadingState(stringResource(R.string.opening_pdf))
        }
        return
    }
    if (renderer == null) {
        // Uses the failure's display text with the generic message as fallback, and falls back to
        // that same message if no exception is available.
        val error = rendererResult.value?.exceptionOrNull()
            ?.let { it.displayError(unableOpenPdf) }
            ?: unableOpenPdf
        Scaffold(
            topBar = { ReaderTopBar(screen.document.title, "PDF", onBack, null) },
            containerColor = MaterialTheme.colorScheme.background
        ) { padding ->
            Box(modifier = Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.TopStart) {
                ReaderMessage(error)
            }
        }
        return
    }

    val pageCount = renderer.pageCount
    val showSettings = rememberSaveable(documentUri) { mutableStateOf(false) }
    val showToc = rememberSaveable(documentUri) { mutableStateOf(false) }
    // In this code the immersive flag always starts true and is not saved, while the tap-toggled
    // visibility survives recreation.
    val chromeHidden = remember(documentUri) { mutableStateOf(true) }
    val chromeVisible = rememberSaveable(documentUri) { mutableStateOf(false) }
    val showPageJump = rememberSaveable(documentUri) { mutableStateOf(false) }
    // The saved start page is clamped into range, for example index 12 with 10 pages becomes 9,
    // and with 0 pages the range collapses to 0..0.
    val pageIndex = rememberSaveable(documentUri) {
        mutableIntStateOf(screen.initialPageIndex.coerceIn(0, max(pageCount - 1, 0)))
    }
    val zoomScale = rememberSaveable(documentUri) {
        // Zoom is limited to 1x..5x, so a stored 7.5 opens at 5.
        mutableFloatStateOf(screen.initialZoomScale.coerceIn(1f, 5f))
    }
    // Keyed on the page index, so each page starts with no link layer until loadPdfLinkLayer fills
    // one.
    val linkLayer = remember(documentUri, pageIndex.intValue) { mutableStateOf<PdfLinkLayer?>(null) }
    val externalLink = remember(documentUri) { mutableStateOf<Uri?>(null) }
    val viewResetToken = remember(documentUri) { mutableIntStateOf(0) }
    // A page counts as bookmarked when any bookmark id equals the id built from this URI and page
    // index.
    val currentBookmark = bookmarks.any { it.id == pdfBookmarkId(screen.document.uriString, pageIndex.intValue) }
    // The contents list has one entry per page, titled with the 1-based page number.
    val tocEntries = (0 until pageCount.coerceAtLeast(0)).map { index ->
        ReaderTocEntry(index = index, title = stringResource(R.string.page_label, index + 1))
    }

    // onDispose runs when the document or page key changes and when the screen leaves, and it
    // reads the page and zoom state values current at that moment.
    DisposableEffect(documentUri, pageIndex.intValue) {
        onDispose { onSaveProgress(pageIndex.intValue, pageCount, zoomScale.floatValue) }
    }

    if (showSettings.value) {
        ReaderSettingsSheet(
            preferences = preferences,
            supportsNavigationModes = true,
            onOpenBookNote = onOpenBookNote,
            onDismiss = { showSettings.value = false },
            onPreferencesChange = onPreferencesChange
        )
    }

    if (showPageJump.value) {
        // Jumping reports progress for the current page, resets zoom to 1, increments the token
        // ZoomablePage gets as resetToken, then sets the target and closes the dialog.
        GoToPositionDialog(
            label = stringResource(R.string.page),
            currentIndex = pageIndex.intValue,
            itemCount = pageCount,
            onDismiss = { showPageJump.value = false },
            onGo = { target ->
                onSaveProgress(pageIndex.intValue, pageCount, zoomScale.floatValue)
                zoomScale.floatValue = 1f
                viewResetToken.intValue += 1
                pageIndex.intValue = target
                showPageJump.value = false
            }
        )
    }

    // A link with no page target is held here and only opened after the user confirms. The state
    // is cleared before opening, so the dialog closes either way.
    externalLink.value?.let { target ->
        OpenLinkDialog(
            onDismiss = { externalLink.value = null },
            onOpen = {
                externalLink.value = null
                openExternalLinkWithChooser(context, target)
            }
        )
    }

    // Back closes the contents list only while it is open; otherwise back handling is left to
    // other handlers.
    BackHandler(enabled = showToc.value) {
        showToc.value = false
    }

    KeepReaderScreenAwake(preferences.keepScreenOn)
    ReaderOrientationEffect(preferences.orientation)

    // Whenever the immersive flag changes, any tap-revealed bars are hidden again.
    LaunchedEffect(chromeHidden.value) {
        chromeVisible.value = false
    }

    // In immersive mode the bars appear only after a tap on the page.
    val showReaderChrome = !chromeHidden.value || chromeVisible.value

    val pdfVolumeNavigationEnabled = preferences.volumeButtonsTurnPages
    // The lambda is evaluated during composition, so volume paging is off while the settings
    // sheet, jump dialog or contents list is open.
    val isOverlayActive = {
        val settingsSheetOpen = showSettings.value
        val pageJumpOpen = showPageJump.value
        val isTocOpen = showToc.value
        settingsSheetOpen || pageJumpOpen || isTocOpen
    }
    // Both handlers check bounds first, so at page 0 previous does nothing and on the last page
    // next does nothing, with no progress saved.
    VolumePageTurnEffect(
        enabled = pdfVolumeNavigationEnabled && !isOverlayActive(),
        invertVolumeButtons = preferences.invertVolumeButtons,
        onPreviousPage = {
            val shouldNavigate = pageIndex.intValue > 0
            if (shouldNavigate) {
                onSaveProgress(pageIndex.intValue, pageCount, zoomScale.floatValue)
                zoomScale.floatValue = 1f
                viewResetToken.intValue++
                pageIndex.intValue--
            }
        },
        onNextPage = {
            val shouldNavigate = pageIndex.intValue < pageCount - 1
            if (shouldNavigate) {
                onSaveProgress(pageIndex.intValue, pageCount, zoomScale.floatValue)
                zoomScale.floatValue = 1f
                viewResetToken.intValue++
                pageIndex.intValue++
            }
        }
    )

    LaunchedEffect(documentUri, pageIndex.intValue) {
        linkLayer.value = null
    }

    Scaffold(
        containerColor = MaterialTheme.colorScheme.background
    ) { _ ->
        BoxWithConstraints(
            modifier = Modifier.fillMaxSize()
        ) {
            // The available width minus 32dp of padding is the render width, kept at 1 or more so
            // very narrow constraints never give zero or negative widths.
            val horizontalPaddingPx = with(LocalDensity.current) { 32.dp.roundToPx() }
            val targetWidth = (constraints.maxWidth - horizontalPaddingPx).coerceAtLeast(1)
            val desiredPageScale = pdfRenderScaleForZoom(zoomScale.floatValue)
            // The key pairs the page with a bucket of the render scale, so nearby zoom levels map
            // to the same cached bitmap.
            val desiredRenderKey = PdfPageBitmapKey(pageIndex.intValue, pdfRenderScaleBucket(desiredPageScale))
            // A new document or width starts an empty cache; the old cache's bitmaps are recycled
            // by the effect below.
            val bitmapCache = remember(documentUri, targetWidth) {
                mutableStateMapOf<PdfPageBitmapKey, Bitmap>()
            }
            // Keyed on page, width and render key, so moving to another page or scale drops a
            // previous render error.
            val error = remember(documentUri, pageIndex.intValue, targetWidth, desiredRenderKey) {
                mutableStateOf<String?>(null)
            }
            // An exact match is used first; otherwise any cached bitmap for this page is used,
            // keeping something on screen while a sharper render is pending.
            val bestAvailablePage = bitmapCache[desiredRenderKey]
                ?: bestPdfBitmapForPage(bitmapCache, pageIndex.intValue)

            // Bitmaps are recycled before the map is cleared, and this only runs when the cache
            // instance is replaced or removed.
            DisposableEffect(bitmapCache) {
                onDispose {
                    bitmapCache.values.forEach { it.recycle() }
                    bitmapCache.clear()
                }
            }

            // A change of page, scale bucket or width cancels the running render and starts one
            // for the new key.
            LaunchedEffect(documentUri, desiredRenderKey, targetWidth) {
                renderPageBitmap(
                    bitmapCache = bitmapCache,
                    desiredRenderKey = desiredRenderKey,
                    loadError = error,
                    renderer = renderer,
                    targetWidth = targetWidth,
                    desiredPageScale = desiredPageScale,
                    pageIndex = pageIndex,
                    unableRenderPage = unableRenderPage
                )
            }

            // Keying on the displayed bitmap means neighbour preloading restarts once the current
            // page has something to show.
            LaunchedEffect(documentUri, pageIndex.intValue, targetWidth, bestAvailablePage) {
                preloadAdjacentPages(
                    current = bestAvailablePage,
                    pageIndex = pageIndex,
                    pageCount = pageCount,
                    bitmapCache = bitmapCache,
                    renderer = renderer,
                    targetWidth = targetWidth,
                    desiredRenderKey = desiredRenderKey
                )
            }

            // The link layer is loaded against the bitmap being shown, and it reloads when that
            // bitmap or the renderer changes.
            LaunchedEffect(documentUri, pageIndex.intValue, renderer, bestAvailablePage) {
                loadPdfLinkLayer(bestAvailablePage, renderer, pageIndex, linkLayer)
            }

            val loadError = error.value
            val bitmap = bestAvailablePage
            // A render error takes precedence over any cached bitmap; with neither, the rendering
            // placeholder is shown.
            if (loadError != null) {
                ReaderMessage(loadError)
            } else if (bitmap == null) {
                LoadingState(stringResource(R.string.rendering_page))
            } else {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                    val layer = linkLayer.value
                    ZoomablePage(
                        bitmap = bitmap,
                        pageKey = pageIndex.intValue,
                        resetToken = viewResetToken.intValue,
                        backgroundColor = MaterialTheme.colorScheme.background,
                        initialScale = zoomScale.floatValue,
                        navigationMode = preferences.navigationMode,
                        onScaleChange = { zoomScale.floatValue = it },
                        onReaderTap = {
                            if (chromeHidden.value) {
                                // Taps toggle the bars only in immersive mode; otherwise the bars
                                // stay shown and taps do nothing here.
                                chromeVisible.value = !chromeVisible.value
                            }
                        },
                        onTapPrevious = TapToPreviousPdfPage(onSaveProgress, pageCount, pageIndex, zoomScale, viewResetToken),
                        onTapNext = TapToNextPdfPage(pageCount, onSaveProgress, pageIndex, zoomScale, viewResetToken),
                        onSwipePrevious = SwipeToPreviousPdfPage(onSaveProgress, pageCount, pageIndex, zoomScale, viewResetToken),
                        onSwipeNext = {
                            val shouldNavigate = pageIndex.intValue < pageCount - 1
                            if (shouldNavigate) {
                                // Same order as the other page moves: report progress, reset zoom
                                // to 1, bump the reset token, then advance.
                                onSaveProgress(pageIndex.intValue, pageCount, zoomScale.floatValue)
                                zoomScale.floatValue = 1f
                                viewResetToken.intValue += 1
                                pageIndex.intValue += 1
                            }
                        },
                        linkLayer = layer,
                        onPdfLink = { target ->
                            val targetPage = target.pageIndex
                            if (targetPage != null) {
                                // An in-document link target is clamped, for example page 40 in a
                                // 10-page file becomes 9. Progress save and zoom reset happen even
                                // when the target is the current page, but the index is only
                                // written when it differs.
                                val previous = pageIndex.intValue
                                val safeTarget = targetPage.coerceIn(0, (pageCount - 1).coerceAtLeast(0))
                                onSaveProgress(pageIndex.intValue, pageCount, zoomScale.floatValue)
                                zoomScale.floatValue = 1f
                                viewResetToken.intValue += 1
                                if (safeTarget != previous) pageIndex.intValue = safeTarget
                            } else {
                                // Without a page target the URI goes to the confirmation dialog;
                                // if both are null the tap is ignored.
                                target.uri?.let { externalLink.value = it }
                            }
                        }
                    )
                }
            }

            // Drawn after the page so the ruler overlay sits above it.
            ReaderComfortOverlay(preferences.readingRuler, preferences.readingRulerPosition)

            // This condition covers both the top bar and the footer below, so the two show and
            // hide together.
            if (showReaderChrome) {
            Box(modifier = Modifier.align(Alignment.TopCenter).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                ReaderTopBar(
                    title = screen.document.title,
                    subtitle = stringResource(R.string.page_of_count, pageIndex.intValue + 1, pageCount),
                    onBack = onBack,
                    onSettings = { showSettings.value = true },
                    onToc = { showToc.value = !showToc.value },
                    onBookmark = { onToggleBookmark(pageIndex.intValue, pageCount) },
                    isBookmarked = currentBookmark
                )
            }

            Box(
                modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth(),
                contentAlignment = Alignment.TopStart
            ) {
                ReaderFooter(
                    previousIcon = stringResource(R.string.previous),
                    nextIcon = stringResource(R.string.next),
                    middleLabel = stringResource(R.string.page_short_label, pageIndex.intValue + 1),
                    canGoPrevious = pageIndex.intValue > 0,
                    canGoNext = pageIndex.intValue < pageCount - 1,
                    onPrevious = {
                        if (pageIndex.intValue > 0) {
                            onSaveProgress(pageIndex.intValue, pageCount, zoomScale.floatValue)
                            zoomScale.floatValue = 1f
                            viewResetToken.intValue += 1
                            pageIndex.intValue -= 1
                        }
                    },
                    onMiddle = { showPageJump.value = true },
                    onNext = {
                        if (pageIndex.intValue < pageCount - 1) {
                            onSaveProgress(pageIndex.intValue, pageCount, zoomScale.floatValue)
                            zoomScale.floatValue = 1f
                            viewResetToken.intValue += 1
                            pageIndex.intValue += 1
                        }
                    }
                )
            }
            }

            // The list is drawn only while the bars are visible. Hiding the bars leaves the open
            // flag set, so the list returns with them and back still closes it.
            if (showReaderChrome && showToc.value) {
                // A chosen entry is clamped into the page range before use, and the save, zoom
                // reset and token bump happen before the index changes.
                ReaderTocOverlay(
                    title = stringResource(R.string.table_of_contents),
                    entries = tocEntries,
                    currentIndex = pageIndex.intValue,
                    onClose = { showToc.value = false },
                    onSelect = { index ->
                        onSaveProgress(pageIndex.intValue, pageCount, zoomScale.floatValue)
                        zoomScale.floatValue = 1f
                        viewResetToken.intValue += 1
                        pageIndex.intValue = index.coerceIn(0, (pageCount - 1).coerceAtLeast(0))
                        showToc.value = false
                    },
                    modifier = Modifier.align(Alignment.TopCenter)
                )
            }
        }
    }
}
