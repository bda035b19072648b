/*
 * Bundles an FB2 screen's state holders and callbacks into a no-argument function object that
 * moves to the previous chapter through goToPreviousChapter for a footer control.
 */
package app.docreader.ui.reader

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import app.docreader.data.reader.ReaderPreferences

internal class FooterGoToPreviousFb2Chapter(
    private val preferences: ReaderPreferences,
    private val hapticFeedback: HapticFeedback,
    private val chapterIndex: MutableIntState,
    private val screen: ReaderScreen.Fb2,
    private val onSaveProgress: (Int, Int, Float) -> Unit,
    private val sectionScrollRequest: MutableState<EpubScrollRequest?>,
    private val sectionScrollable: MutableState<Boolean>,
    private val scrollFraction: MutableFloatState,
) : () -> Unit {
    override fun invoke() {
        // The arguments are positional, so they must follow goToPreviousChapter's parameter order;
        // no chapter search state is passed for FB2.
        goToPreviousChapter(preferences, hapticFeedback, chapterIndex, screen, onSaveProgress, sectionScrollRequest, sectionScrollable, scrollFraction)
    }
}
