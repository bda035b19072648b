/*
 * Wraps the EPUB move to the previous chapter as a no-argument function object that forwards the
 * same eleven values as the footer variant, but positionally, to goToPreviousChapter.
 */
package app.docreader.ui.reader

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback

import app.docreader.data.reader.ReaderPreferences

internal class GoToPreviousEpubChapter(private val preferences: ReaderPreferences, private val hapticFeedback: HapticFeedback, private val chapterIndex: MutableIntState, private val screen: ReaderScreen.Epub, private val onSaveProgress: (Int, Int, Float) -> Unit, private val sectionScrollRequest: MutableState<EpubScrollRequest>, private val sectionScrollable: MutableState<Boolean>, private val scrollFraction: MutableFloatState, private val chapterSearchQuery: MutableState<String>, private val chapterSearchCurrent: MutableIntState, private val chapterSearchCount: MutableIntState) : () -> Unit {
    /**
     * Keep this order in step with goToPreviousChapter: the three MutableIntState holders
     * (chapterIndex, chapterSearchCurrent, chapterSearchCount) would still compile if exchanged.
     */
    override fun invoke() = goToPreviousChapter(preferences, hapticFeedback, chapterIndex, screen, onSaveProgress, sectionScrollRequest, sectionScrollable, scrollFraction, chapterSearchQuery, chapterSearchCurrent, chapterSearchCount)
}
