package app.docreader.ui.reader

import android.net.Uri
import android.os.SystemClock
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import app.docreader.data.reader.ReaderPreferences
import java.io.File

/*
 * Chapter moves of the EPUB and FB2 readers, on the screens' own state holders so a move shows in
 * the live screen state.
 */

private fun vibrateOnPageTurn(preferences: ReaderPreferences, hapticFeedback: HapticFeedback) {
    if (preferences.vibrateOnPageTurn) {
        hapticFeedback.performHapticFeedback(HapticFeedbackType.LongPress)
    }
}

/**
 * Moves to [nextIndex] of [chapterCount] chapters and returns the fraction the chapter opens at,
 * or null when the index is out of range or already open. Moving backward opens the chapter at
 * its end only when the preference asks for it; every other move starts at the top. Progress is
 * saved at once with the same fraction.
 */
private fun switchChapter(
    nextIndex: Int,
    chapterCount: Int,
    preferences: ReaderPreferences,
    chapterIndex: MutableIntState,
    onSaveProgress: (Int, Int, Float) -> Unit,
    sectionScrollable: MutableState<Boolean>,
    scrollFraction: MutableFloatState,
): Float? {
    // Checked before any state changes, so a rejected move leaves scroll and progress untouched.
    if (nextIndex !in 0 until chapterCount || nextIndex == chapterIndex.intValue) return null
    sectionScrollable.value = false
    // The old index is compared before it is overwritten. Moving from 5 to 4 with the preference
    // on opens at 1, and moving from 4 to 5 always opens at 0.
    val progressFraction = if (nextIndex < chapterIndex.intValue && preferences.openPreviousChapterAtEnd) 1f else 0f
    scrollFraction.floatValue = progressFraction
    chapterIndex.intValue = nextIndex
    // Progress is saved for the chapter being entered, unlike the PDF page turn, which saves the
    // page being left.
    onSaveProgress(nextIndex, chapterCount, progressFraction)
    return progressFraction
}

internal fun goToPreviousChapter(
    preferences: ReaderPreferences,
    hapticFeedback: HapticFeedback,
    chapterIndex: MutableIntState,
    screen: ReaderScreen.Fb2,
    onSaveProgress: (Int, Int, Float) -> Unit,
    sectionScrollRequest: MutableState<EpubScrollRequest?>,
    sectionScrollable: MutableState<Boolean>,
    scrollFraction: MutableFloatState,
) {
    if (chapterIndex.intValue <= 0) return
    vibrateOnPageTurn(preferences, hapticFeedback)
    // The pending request belongs to the section being left.
    sectionScrollRequest.value = null
    // The return value is dropped because the bound check above already rules out the null cases.
    switchChapter(chapterIndex.intValue - 1, screen.book.chapters.size, preferences, chapterIndex, onSaveProgress, sectionScrollable, scrollFraction)
}

internal fun goToNextChapter(
    screen: ReaderScreen.Fb2,
    preferences: ReaderPreferences,
    hapticFeedback: HapticFeedback,
    chapterIndex: MutableIntState,
    onSaveProgress: (Int, Int, Float) -> Unit,
    sectionScrollRequest: MutableState<EpubScrollRequest?>,
    sectionScrollable: MutableState<Boolean>,
    scrollFraction: MutableFloatState,
) {
    // lastIndex is -1 for an empty book, so this also returns when there are no chapters.
    if (chapterIndex.intValue >= screen.book.chapters.lastIndex) return
    vibrateOnPageTurn(preferences, hapticFeedback)
    sectionScrollRequest.value = null
    switchChapter(chapterIndex.intValue + 1, screen.book.chapters.size, preferences, chapterIndex, onSaveProgress, sectionScrollable, scrollFraction)
}

/**
 * Opens chapter [nextIndex] of the EPUB: the scroll request takes the fraction it opens at and the
 * chapter search starts empty. Returns false when there was nothing to open.
 */
internal fun openEpubChapter(
    nextIndex: Int,
    screen: ReaderScreen.Epub,
    preferences: ReaderPreferences,
    onSaveProgress: (Int, Int, Float) -> Unit,
    chapterIndex: MutableIntState,
    sectionScrollRequest: MutableState<EpubScrollRequest>,
    sectionScrollable: MutableState<Boolean>,
    scrollFraction: MutableFloatState,
    chapterSearchQuery: MutableState<String>,
    chapterSearchCurrent: MutableIntState,
    chapterSearchCount: MutableIntState,
): Boolean {
    val fraction = switchChapter(
        nextIndex, screen.book.chapters.size, preferences, chapterIndex, onSaveProgress, sectionScrollable, scrollFraction,
    ) ?: return false
    // copy keeps the request's other fields, such as its id, and changes only the fraction.
    sectionScrollRequest.value = sectionScrollRequest.value.copy(fraction = fraction)
    // Search is cleared only when a chapter actually opens, since a rejected move has already
    // returned false.
    chapterSearchQuery.value = ""
    chapterSearchCurrent.intValue = 0
    chapterSearchCount.intValue = 0
    return true
}

internal fun goToPreviousChapter(
    preferences: ReaderPreferences,
    hapticFeedback: HapticFeedback,
    chapterIndex: MutableIntState,
    screen: ReaderScreen.Epub,
    onSaveProgress: (Int, Int, Float) -> Unit,
    sectionScrollRequest: MutableState<EpubScrollRequest>,
    sectionScrollable: MutableState<Boolean>,
    scrollFraction: MutableFloatState,
    chapterSearchQuery: MutableState<String>,
    chapterSearchCurrent: MutableIntState,
    chapterSearchCount: MutableIntState,
) {
    if (chapterIndex.intValue <= 0) return
    vibrateOnPageTurn(preferences, hapticFeedback)
    openEpubChapter(
        chapterIndex.intValue - 1, screen, preferences, onSaveProgress, chapterIndex, sectionScrollRequest,
        sectionScrollable, scrollFraction, chapterSearchQuery, chapterSearchCurrent, chapterSearchCount,
    )
}

internal fun goToNextChapter(
    screen: ReaderScreen.Epub,
    preferences: ReaderPreferences,
    hapticFeedback: HapticFeedback,
    chapterIndex: MutableIntState,
    onSaveProgress: (Int, Int, Float) -> Unit,
    sectionScrollRequest: MutableState<EpubScrollRequest>,
    sectionScrollable: MutableState<Boolean>,
    scrollFraction: MutableFloatState,
    chapterSearchQuery: MutableState<String>,
    chapterSearchCurrent: MutableIntState,
    chapterSearchCount: MutableIntState,
) {
    if (chapterIndex.intValue >= screen.book.chapters.lastIndex) return
    vibrateOnPageTurn(preferences, hapticFeedback)
    openEpubChapter(
        chapterIndex.intValue + 1, screen, preferences, onSaveProgress, chapterIndex, sectionScrollRequest,
        sectionScrollable, scrollFraction, chapterSearchQuery, chapterSearchCurrent, chapterSearchCount,
    )
}

/**
 * Opens the chapter a link inside the book leads to ([link] is the WebView's file URL, fragment
 * and all); false when it names no chapter of the book, so the link is left to the page.
 */
internal fun openLocalChapterLink(
    screen: ReaderScreen.Epub,
    preferences: ReaderPreferences,
    onSaveProgress: (Int, Int, Float) -> Unit,
    chapterIndex: MutableIntState,
    sectionScrollRequest: MutableState<EpubScrollRequest>,
    sectionScrollable: MutableState<Boolean>,
    scrollFraction: MutableFloatState,
    chapterSearchQuery: MutableState<String>,
    chapterSearchCurrent: MutableIntState,
    chapterSearchCount: MutableIntState,
    link: String,
): Boolean {
    // Anything but a file URL, including web links or a URL with no path, returns false and is
    // left to the page.
    val uri = Uri.parse(link)
    val path = uri.path?.takeIf { uri.scheme.equals("file", ignoreCase = true) } ?: return false
    // The fragment is not part of uri.path, so a link to an anchor opens its chapter at the usual
    // fraction, not at the anchor. canonicalFile folds ".." segments before the File comparison.
    val target = File(path).canonicalFile
    val targetIndex = screen.book.chapters.indexOfFirst { it.file == target }
    if (targetIndex < 0) return false
    openEpubChapter(
        targetIndex, screen, preferences, onSaveProgress, chapterIndex, sectionScrollRequest,
        sectionScrollable, scrollFraction, chapterSearchQuery, chapterSearchCurrent, chapterSearchCount,
    )
    // This returns true even when the link targets the chapter already open: openEpubChapter then
    // changes nothing, but the link still counts as handled.
    return true
}

/**
 * Sets the section's fraction directly and asks the view to scroll there. The short 220 ms window
 * stops the view's own scroll reports from pulling the thumb back while it catches up, and the id
 * grows on every scrub so the view sees a new request even for the same fraction.
 */
internal fun scrubCurrentSection(
    ignoreScrollCallbacksUntil: MutableState<Long>,
    scrollFraction: MutableFloatState,
    scrollRequestId: MutableIntState,
    sectionScrollRequest: MutableState<in EpubScrollRequest>,
    fraction: Float,
) {
    // Out-of-range input is clamped, so -0.2 scrubs to 0 and 1.4 scrubs to 1.
    val cleanProgress = fraction.coerceIn(0f, 1f)
    ignoreScrollCallbacksUntil.value = SystemClock.uptimeMillis() + 220L
    scrollFraction.floatValue = cleanProgress
    // The id is bumped before the request is built, so the request carries the new value.
    scrollRequestId.intValue += 1
    sectionScrollRequest.value = EpubScrollRequest(requestId = scrollRequestId.intValue, fraction = cleanProgress)
}
