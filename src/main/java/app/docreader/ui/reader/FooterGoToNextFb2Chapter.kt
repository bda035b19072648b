/*
 * Bundles an FB2 screen's state holders and callbacks into a no-argument function object that
 * moves to the next chapter through goToNextChapter when a footer control is pressed.
 */
package app.docreader.ui.reader

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import app.docreader.data.reader.ReaderPreferences

internal class FooterGoToNextFb2Chapter(
    private val screen: ReaderScreen.Fb2,
    private val preferences: ReaderPreferences,
    private val hapticFeedback: HapticFeedback,
    private val chapterIndex: MutableIntState,
    private val onSaveProgress: (Int, Int, Float) -> Unit,
    private val sectionScrollRequest: MutableState<EpubScrollRequest?>,
    private val sectionScrollable: MutableState<Boolean>,
    private val scrollFraction: MutableFloatState,
) : () -> Unit {
    override fun invoke() {
        // Unlike the EPUB variant, no chapter search state is passed, and the scroll request
        // holder may contain null.
        goToNextChapter(screen, preferences, hapticFeedback, chapterIndex, onSaveProgress, sectionScrollRequest, sectionScrollable, scrollFraction)
    }
}
