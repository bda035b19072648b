/*
 * Bundles an EPUB screen's state holders and callbacks into a no-argument function object, so a
 * footer control can move to the next chapter with one call. Each call forwards all eleven values
 * to goToNextChapter by name. It passes the mutable holders themselves rather than their current
 * values.
 */
package app.docreader.ui.reader

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback

import app.docreader.data.reader.ReaderPreferences

internal class FooterGoToNextEpubChapter(private val screen: ReaderScreen.Epub, private val preferences: ReaderPreferences, private val hapticFeedback: HapticFeedback, private val chapterIndex: MutableIntState, private val onSaveProgress: (Int, Int, Float) -> Unit, private val sectionScrollRequest: MutableState<EpubScrollRequest>, private val sectionScrollable: MutableState<Boolean>, private val scrollFraction: MutableFloatState, private val chapterSearchQuery: MutableState<String>, private val chapterSearchCurrent: MutableIntState, private val chapterSearchCount: MutableIntState) : () -> Unit {
    /**
     * Named arguments keep this call correct if goToNextChapter's parameters are reordered, but a
     * new required parameter there still needs a matching field here.
     */
    override fun invoke() = goToNextChapter(screen = screen, preferences = preferences, hapticFeedback = hapticFeedback, chapterIndex = chapterIndex, onSaveProgress = onSaveProgress, sectionScrollRequest = sectionScrollRequest, sectionScrollable = sectionScrollable, scrollFraction = scrollFraction, chapterSearchQuery = chapterSearchQuery, chapterSearchCurrent = chapterSearchCurrent, chapterSearchCount = chapterSearchCount)
}
