/*
 * Bundles an EPUB screen's state holders and callbacks into a no-argument function object, so a
 * footer control can move to the previous chapter with one call. Each call forwards all eleven
 * values to goToPreviousChapter by name. These include the chapter search query, the current match
 * and the match count.
 */
package app.docreader.ui.reader

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback

import app.docreader.data.reader.ReaderPreferences

internal class FooterGoToPreviousEpubChapter(private val preferences: ReaderPreferences, private val hapticFeedback: HapticFeedback, private val chapterIndex: MutableIntState, private val screen: ReaderScreen.Epub, private val onSaveProgress: (Int, Int, Float) -> Unit, private val sectionScrollRequest: MutableState<EpubScrollRequest>, private val sectionScrollable: MutableState<Boolean>, private val scrollFraction: MutableFloatState, private val chapterSearchQuery: MutableState<String>, private val chapterSearchCurrent: MutableIntState, private val chapterSearchCount: MutableIntState) : () -> Unit {
    /**
     * Here preferences comes first and screen fourth, unlike the next-chapter classes; because the
     * arguments are named, that order does not affect the call.
     */
    override fun invoke() = goToPreviousChapter(preferences = preferences, hapticFeedback = hapticFeedback, chapterIndex = chapterIndex, screen = screen, onSaveProgress = onSaveProgress, sectionScrollRequest = sectionScrollRequest, sectionScrollable = sectionScrollable, scrollFraction = scrollFraction, chapterSearchQuery = chapterSearchQuery, chapterSearchCurrent = chapterSearchCurrent, chapterSearchCount = chapterSearchCount)
}
