/*
 * Wraps the EPUB move to the next chapter as a no-argument function object that forwards the same
 * eleven values as the footer variant, but positionally, to goToNextChapter.
 */
package app.docreader.ui.reader

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback

import app.docreader.data.reader.ReaderPreferences

internal class GoToNextEpubChapter(private val screen: ReaderScreen.Epub, private val preferences: ReaderPreferences, private val hapticFeedback: HapticFeedback, private val chapterIndex: MutableIntState, private val onSaveProgress: (Int, Int, Float) -> Unit, private val sectionScrollRequest: MutableState<EpubScrollRequest>, private val sectionScrollable: MutableState<Boolean>, private val scrollFraction: MutableFloatState, private val chapterSearchQuery: MutableState<String>, private val chapterSearchCurrent: MutableIntState, private val chapterSearchCount: MutableIntState) : () -> Unit {
    /**
     * Positional order matters here: chapterIndex, chapterSearchCurrent and chapterSearchCount all
     * share the type MutableIntState, so reordering them on either side would still compile with
     * the holders exchanged.
     */
    override fun invoke() = goToNextChapter(screen, preferences, hapticFeedback, chapterIndex, onSaveProgress, sectionScrollRequest, sectionScrollable, scrollFraction, chapterSearchQuery, chapterSearchCurrent, chapterSearchCount)
}
