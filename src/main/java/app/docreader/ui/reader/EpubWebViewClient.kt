/*
 * Handles one chapter's WebView. When a page finishes, it restores the scroll position, then
 * applies any pending scroll request, schedules two forced scroll-state publishes, injects the
 * note handler and runs the chapter search. Links are routed as follows: http and https links go
 * to the external-link callback. Links to another file go to the local-href callback. Same-file
 * links with a fragment open a note through openChapterNote. Remote subresources get empty
 * responses. The Ref holders are shared with publishScrollState, which reads and updates the last
 * progress, time and scrollability.
 */
package app.docreader.ui.reader

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.State
import java.io.ByteArrayInputStream
import kotlin.jvm.internal.Ref

class EpubWebViewClient(
    private val initialScrollFraction: Float,
    private val searchQuery: String,
    private val searchRequest: Int,
    private val searchBackwards: Boolean,
    private val latestScrollRequest: State<EpubScrollRequest?>,
    private val webView: WebView,
    private val lastProgress: Ref.FloatRef,
    private val lastProgressAt: Ref.LongRef,
    private val lastCanScroll: Ref.ObjectRef<Boolean?>,
    private val latestOnScrollProgressChange: State<(Float) -> Unit>,
    private val latestOnScrollabilityChange: State<(Boolean) -> Unit>,
    private val latestOnSearchResult: State<(Int, Int) -> Unit>,
    private val currentChapterFileUrl: String,
    private val openNote: (String) -> Unit,
    private val latestOnOpenExternalLink: State<(Uri) -> Unit>,
    private val latestOnOpenLocalHref: State<(String) -> Boolean>,
) : WebViewClient() {
    override fun onPageFinished(view: WebView, url: String?) {
        view.restoreWebViewScroll(initialScrollFraction)
        // This runs after the restore, so a pending scroll request overrides
        // initialScrollFraction.
        latestScrollRequest.value?.let { view.applyEpubScrollRequest(it.fraction) }
        // Progress and scrollability are published again 170 ms and 360 ms after load, each time
        // from the WebView's state at that moment.
        view.postDelayed({
            publishScrollState(
                webView = webView,
                lastProgress = lastProgress,
                lastProgressAt = lastProgressAt,
                lastCanScroll = lastCanScroll,
                latestOnScrollProgressChange = latestOnScrollProgressChange,
                latestOnScrollabilityChange = latestOnScrollabilityChange,
                force = true,
            )
        }, 170)
        view.postDelayed({
            publishScrollState(
                webView = webView,
                lastProgress = lastProgress,
                lastProgressAt = lastProgressAt,
                lastCanScroll = lastCanScroll,
                latestOnScrollProgressChange = latestOnScrollProgressChange,
                latestOnScrollabilityChange = latestOnScrollabilityChange,
                force = true,
            )
        }, 360)
        view.injectNoteHandler()
        // The search callback is read once here, so it is the value current when the page
        // finished.
        view.applyEpubChapterSearch(
            query = searchQuery,
            request = searchRequest,
            backwards = searchBackwards,
            onSearchResult = latestOnSearchResult.value,
        )
    }

    /**
     * Only a missing request or URL returns false and lets the WebView load it; every other link
     * is consumed here.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val url = request?.url ?: return false
        val scheme = url.scheme?.lowercase()
        if (scheme == "http" || scheme == "https") {
            latestOnOpenExternalLink.value.invoke(url)
            return true
        }
        val fragment = url.fragment
        val targetUrl = url.toString()
        val targetBase = targetUrl.substringBefore('#')
        val currentBase = currentChapterFileUrl.substringBefore('#')
        // If the local-href callback returns false, the link falls through to fragment handling.
        if (targetBase != currentBase && latestOnOpenLocalHref.value.invoke(targetUrl)) {
            return true
        }
        // A link without a fragment is still consumed, so nothing loads.
        if (!fragment.isNullOrBlank() && view != null) {
            openChapterNote(view, fragment, openNote)
        }
        return true
    }

    override fun shouldInterceptRequest(
        view: WebView?,
        request: WebResourceRequest?,
    ): WebResourceResponse? {
        val scheme = request?.url?.scheme?.lowercase()
        // Schemes other than http and https keep the default WebViewClient handling.
        return if (scheme == "http" || scheme == "https") {
            // Remote resources are answered with an empty body instead of being loaded.
            WebResourceResponse("text/plain", "utf-8", ByteArrayInputStream(ByteArray(0)))
        } else {
            super.shouldInterceptRequest(view, request)
        }
    }
}
