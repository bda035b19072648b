package app.docreader.ui.reader

import android.net.Uri
import android.os.SystemClock
import android.view.GestureDetector
import android.view.MotionEvent
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import app.docreader.R
import app.docreader.data.reader.ReaderFontChoice
import app.docreader.data.reader.ReaderNavigationMode
import app.docreader.data.reader.ReaderPreferences
import app.docreader.data.reader.ReaderRenderPalette
import app.docreader.data.reader.ReaderThemeMode
import app.docreader.reader.epub.RenderedChapter
import org.json.JSONObject
import org.json.JSONTokener
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * A request to scroll the open section to [fraction]; a new [requestId] makes the same fraction
 * apply again.
 */
data class EpubScrollRequest(
    val requestId: Int,
    val fraction: Float,
)

/**
 * Everything that changes the rendered HTML of a section; line spacing is held in whole percent.
 */
data class EpubRenderCacheKey(
    val chapterIndex: Int,
    val themeMode: ReaderThemeMode,
    val fontChoice: ReaderFontChoice,
    val fontSizeSp: Int,
    val lineSpacingPercent: Int,
    val openPreviousChapterAtEnd: Boolean,
)

/** Query and request last applied to the page, kept in the view tag R.id.tag_epub_search_state. */
private data class EpubSearchState(val query: String, val request: Int)

/**
 * Must match the object name used inside NoteHandlerScript; the same constant is used for both, so
 * they stay in step.
 */
private const val NoteBridgeName = "DocReaderNotes"

// Same-page links do not reach the WebViewClient, so they are caught here and opened as notes.
private const val NoteHandlerScript = """
(function() {
  if (window.__docReaderNotes) return;
  window.__docReaderNotes = true;
  document.addEventListener('click', function(event) {
    var link = event.target && event.target.closest ? event.target.closest('a[href]') : null;
    if (!link || !link.hash) return;
    if (link.href.split('#')[0] !== location.href.split('#')[0]) return;
    event.preventDefault();
    $NoteBridgeName.openFragment(decodeURIComponent(link.hash.substring(1)));
  }, true);
})();
"""

/** Receives the same-page link taps of the injected note handler (on a WebView thread). */
private class EpubNoteBridge(
    private val webView: WebView,
    private val openNote: (String) -> Unit,
) {
    /**
     * Without this annotation the method is not visible to page scripts. Calls arrive on a WebView
     * background thread.
     */
    @JavascriptInterface
    fun openFragment(fragment: String) {
        // WebView methods must run on the UI thread, so the lookup is posted there.
        webView.post { openChapterNote(webView, fragment, openNote) }
    }
}

/**
 * Shows one rendered section in a WebView: restores and reports the scroll position, applies
 * scroll requests, turns pages by tap zones or swipes, searches in the section and opens notes.
 */
@Composable
fun EpubWebView(
    chapter: RenderedChapter,
    resourceDirectory: String,
    preferences: ReaderPreferences,
    navigationMode: ReaderNavigationMode,
    renderPalette: ReaderRenderPalette,
    initialScrollFraction: Float,
    scrollRequest: EpubScrollRequest?,
    modifier: Modifier,
    onScrollProgress: (Float) -> Unit,
    onCanScrollChanged: (Boolean) -> Unit,
    onCenterTap: () -> Unit,
    onPrevPage: () -> Unit,
    onNextPage: () -> Unit,
    onImageTap: (String) -> Boolean,
    onDoubleTap: () -> Unit,
    onOpenNote: (String) -> Unit,
    searchQuery: String,
    searchRequest: Int,
    searchBackwards: Boolean,
    onSearchResult: (Int, Int) -> Unit,
    onOpenExternalLink: (Uri) -> Unit = {},
    onOpenLocalHref: (String) -> Boolean = { false },
) {
    // The views and listeners built in the factory live for the whole WebView, so they read these
    // holders to reach the newest arguments rather than the first ones.
    val latestNavigationMode = rememberUpdatedState(navigationMode)
    val latestScrollRequest = rememberUpdatedState(scrollRequest)
    val latestOnScrollProgress = rememberUpdatedState(onScrollProgress)
    val latestOnCanScrollChanged = rememberUpdatedState(onCanScrollChanged)
    val latestOnCenterTap = rememberUpdatedState(onCenterTap)
    val latestOnPrevPage = rememberUpdatedState(onPrevPage)
    val latestOnNextPage = rememberUpdatedState(onNextPage)
    val latestOnImageTap = rememberUpdatedState(onImageTap)
    val latestOnDoubleTap = rememberUpdatedState(onDoubleTap)
    val latestOnOpenNote = rememberUpdatedState(onOpenNote)
    val latestOnSearchResult = rememberUpdatedState(onSearchResult)
    val latestOnOpenExternalLink = rememberUpdatedState(onOpenExternalLink)
    val latestOnOpenLocalHref = rememberUpdatedState(onOpenLocalHref)
    // Starts at -1 so that the first real progress (0 to 1) always differs by more than the
    // threshold and is reported.
    val lastProgress = remember { Ref.FloatRef().apply { element = -1f } }
    val lastProgressAt = remember { Ref.LongRef() }
    val lastCanScroll = remember { Ref.ObjectRef<Boolean?>() }
    val lastNoteOpenAt = remember { Ref.LongRef() }
    // Compared by identity, so a new RenderedChapter instance reloads the page even when its
    // contents are equal.
    val loadedChapter = remember { Ref.ObjectRef<RenderedChapter?>() }
    // Opening a note also stamps the time, so the tap that opened it does not turn a page.
    val openNote: (String) -> Unit = remember {
        { text ->
            lastNoteOpenAt.element = SystemClock.uptimeMillis()
            latestOnOpenNote.value(text)
        }
    }
    // parseColor throws IllegalArgumentException when the hex string cannot be parsed.
    val backgroundArgb = android.graphics.Color.parseColor(renderPalette.backgroundHex)

    AndroidView(
        factory = { context ->
            WebView(context).apply {
                settings.javaScriptEnabled = true
                // File access is on only when there is a resource directory to read from.
                settings.allowFileAccess = resourceDirectory.isNotEmpty()
                settings.setSupportZoom(true)
                settings.builtInZoomControls = true
                settings.displayZoomControls = false
                isVerticalScrollBarEnabled = false
                // Registered in the factory, before update loads the first page, so the bridge is
                // present in that page.
                addJavascriptInterface(EpubNoteBridge(this, openNote), NoteBridgeName)
                val listener = EpubGestureDetectorListener(
                    lastNoteOpenAt,
                    this,
                    latestNavigationMode,
                    latestOnPrevPage,
                    latestOnNextPage,
                    latestOnCenterTap,
                )
                val detector = GestureDetector(context, listener)
                detector.setOnDoubleTapListener(object : GestureDetector.OnDoubleTapListener {
                    override fun onSingleTapConfirmed(e: MotionEvent) = listener.onSingleTapConfirmed(e)

                    override fun onDoubleTapEvent(e: MotionEvent) = listener.onDoubleTapEvent(e)

                    // Forwards to the listener first, then tells the caller, and consumes the
                    // double tap.
                    override fun onDoubleTap(e: MotionEvent): Boolean {
                        listener.onDoubleTap(e)
                        latestOnDoubleTap.value()
                        return true
                    }
                })
                setOnTouchListener { _, event ->
                    // An image tap taken by the caller counts like an opened note: no page turn.
                    if (event.actionMasked == MotionEvent.ACTION_UP) {
                        val hit = hitTestResult
                        val source = hit?.extra
                        // The hit result describes the element under the last touch; only an image
                        // with a source is offered to the caller.
                        if (hit?.type == WebView.HitTestResult.IMAGE_TYPE && source != null &&
                            latestOnImageTap.value(source)
                        ) {
                            lastNoteOpenAt.element = SystemClock.uptimeMillis()
                        }
                    }
                    detector.onTouchEvent(event)
                    // Returning false leaves the touch to the WebView, so scrolling, zoom and
                    // links still work.
                    false
                }
                setOnScrollChangeListener { _, _, _, _, _ ->
                    publishScrollState(
                        webView = this,
                        lastProgress = lastProgress,
                        lastProgressAt = lastProgressAt,
                        lastCanScroll = lastCanScroll,
                        latestOnScrollProgressChange = latestOnScrollProgress,
                        latestOnScrollabilityChange = latestOnCanScrollChanged,
                    )
                }
            }
        },
        modifier = modifier,
        update = { webView ->
            webView.setBackgroundColor(backgroundArgb)
            // A fresh client each time, so a reload restores the latest position and search.
            webView.webViewClient = EpubWebViewClient(
                initialScrollFraction = initialScrollFraction,
                searchQuery = searchQuery,
                searchRequest = searchRequest,
                searchBackwards = searchBackwards,
                latestScrollRequest = latestScrollRequest,
                webView = webView,
                lastProgress = lastProgress,
                lastProgressAt = lastProgressAt,
                lastCanScroll = lastCanScroll,
                latestOnScrollProgressChange = latestOnScrollProgress,
                latestOnScrollabilityChange = latestOnCanScrollChanged,
                latestOnSearchResult = latestOnSearchResult,
                currentChapterFileUrl = chapter.baseUrl,
                openNote = openNote,
                latestOnOpenExternalLink = latestOnOpenExternalLink,
                latestOnOpenLocalHref = latestOnOpenLocalHref,
            )
            val request = scrollRequest
            val loading = loadedChapter.element !== chapter
            if (request != null && webView.getTag(R.id.tag_epub_scroll_request_id) != request.requestId) {
                // Recording the id here means a recomposition with the same request does not
                // scroll again. It is recorded even while loading, because the client reads the
                // latest request itself.
                webView.setTag(R.id.tag_epub_scroll_request_id, request.requestId)
                // A page still to load takes the request when it finishes.
                if (!loading) webView.applyEpubScrollRequest(request.fraction)
            }
            if (loading) {
                // Set before loading, so later updates for this chapter apply search instead of
                // reloading.
                loadedChapter.element = chapter
                // Clearing the stored search makes the next applyEpubChapterSearch run on the new
                // page instead of returning early.
                webView.setTag(R.id.tag_epub_search_state, null)
                // The chapter's base URL lets relative links and resources resolve.
                webView.loadDataWithBaseURL(chapter.baseUrl, chapter.html, "text/html", "utf-8", null)
            } else {
                // A page still loading gets the query through its client instead.
                webView.applyEpubChapterSearch(searchQuery, searchRequest, searchBackwards, onSearchResult)
            }
        },
        onRelease = { it.destroy() },
    )
}

/**
 * contentHeight is in CSS pixels, so it is scaled to view pixels. Example: 2000 × 1.5 − 1200 gives
 * a range of 1800 px. The range is never negative.
 */
@Suppress("DEPRECATION")
private fun WebView.scrollRangePx(): Int =
    (contentHeight * scale - height).roundToInt().coerceAtLeast(0)

private fun WebView.scrollToFraction(fraction: Float) {
    // The fraction is clamped, so out-of-range requests land at the top or bottom.
    scrollTo(scrollX, (scrollRangePx() * fraction.coerceIn(0f, 1f)).roundToInt())
}

/** Puts a freshly loaded page back at [fraction], again a little later once its layout settled. */
fun WebView.restoreWebViewScroll(fraction: Float) {
    // A fraction of 0 or less leaves the page at the top, where it already loads.
    if (fraction <= 0f) return
    post { scrollToFraction(fraction) }
    // The second try after 120 ms catches content that grew after the first layout.
    postDelayed({ scrollToFraction(fraction) }, 120L)
}

fun WebView.applyEpubScrollRequest(fraction: Float) {
    post { scrollToFraction(fraction) }
}

/**
 * Reports whether the page can scroll and its scroll fraction, each only when it changed unless
 * [force] is set.
 */
fun publishScrollState(
    webView: WebView,
    lastProgress: Ref.FloatRef,
    lastProgressAt: Ref.LongRef,
    lastCanScroll: Ref.ObjectRef<Boolean?>,
    latestOnScrollProgressChange: State<(Float) -> Unit>,
    latestOnScrollabilityChange: State<(Boolean) -> Unit>,
    force: Boolean = false,
) {
    val range = webView.scrollRangePx()
    // A page shorter than the view by a pixel or two still counts as not scrollable.
    val canScroll = range > 2
    // With force, the state is sent again even when it did not change.
    if (force || lastCanScroll.element != canScroll) {
        lastCanScroll.element = canScroll
        latestOnScrollabilityChange.value(canScroll)
    }
    // A page that cannot scroll always reports 0.
    val progress = if (canScroll) (webView.scrollY.toFloat() / range).coerceIn(0f, 1f) else 0f
    // Changes under 0.0005 are dropped. With a 4000 px range, that is moves under 2 px.
    if (!force && abs(progress - lastProgress.element) < 0.0005f) return
    lastProgress.element = progress
    lastProgressAt.element = SystemClock.uptimeMillis()
    latestOnScrollProgressChange.value(progress)
}

fun WebView.injectNoteHandler() {
    // The script checks a window flag, so injecting it again adds no second click listener.
    evaluateJavascript(NoteHandlerScript, null)
}

/**
 * Finds the text of the element named by [fragment] (climbing to a parent when the target is an
 * empty anchor) and hands it to [openNote] when there is any.
 */
fun openChapterNote(view: WebView, fragment: String, openNote: (String) -> Unit) {
    // JSONObject.quote turns the fragment into a quoted, escaped JS string literal. The loop
    // climbs at most three parents.
    val script = """
        (function(id) {
          var node = document.getElementById(id) || document.getElementsByName(id)[0];
          if (!node) return '';
          for (var i = 0; i < 3 && node.parentElement && !(node.innerText || '').trim(); i++) {
            node = node.parentElement;
          }
          return (node.innerText || node.textContent || '').trim();
        })(${JSONObject.quote(fragment)})
    """.trimIndent()
    view.evaluateJavascript(script) { result ->
        val text = runCatching { JSONTokener(result ?: "").nextValue() as? String }.getOrNull()
        if (!text.isNullOrBlank()) openNote(text)
    }
}

/**
 * Searches [query] in the page: a new query finds all matches, a new [request] for the same query
 * moves to the next match (or the previous one when [backwards]). [onSearchResult] gets the
 * 0-based current match and the match count.
 */
fun WebView.applyEpubChapterSearch(
    query: String,
    request: Int,
    backwards: Boolean,
    onSearchResult: (Int, Int) -> Unit,
) {
    val state = EpubSearchState(query, request)
    val previous = getTag(R.id.tag_epub_search_state) as? EpubSearchState
    // The same query and request do nothing, so a recomposition does not move to another match.
    if (previous == state) return
    setTag(R.id.tag_epub_search_state, state)
    if (query.isBlank()) {
        setFindListener(null)
        clearMatches()
        onSearchResult(0, 0)
        return
    }
    // Only the final count is reported, not the partial ones reported while counting is still
    // running.
    setFindListener { activeMatchOrdinal, numberOfMatches, isDoneCounting ->
        if (isDoneCounting) onSearchResult(activeMatchOrdinal, numberOfMatches)
    }
    // findNext(true) moves forward, so backwards flips it.
    if (previous?.query == query) findNext(!backwards) else findAllAsync(query)
}

/** Zooms back out to the page's fit-width scale. */
fun WebView.resetWebViewZoom() {
    // zoomOut returns false once it cannot zoom further. The cap of 12 steps bounds the loop.
    repeat(12) { if (!zoomOut()) return }
}
