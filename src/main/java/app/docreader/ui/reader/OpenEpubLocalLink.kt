/*
 * Binds the screen, preferences, progress callback and the chapter, scroll and search state
 * holders once, so a link handler needs only the link string. Each call forwards everything to
 * openLocalChapterLink and returns its result.
 */
package app.docreader.ui.reader

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import app.docreader.data.reader.ReaderPreferences

/**
 * The state holders are the caller's own objects, so any change made through them reaches whoever
 * reads them.
 */
internal class OpenEpubLocalLink(private val screen: ReaderScreen.Epub, private val preferences: ReaderPreferences, private val onSaveProgress: (Int, Int, Float) -> Unit, private val chapterIndex: MutableIntState, private val sectionScrollRequest: MutableState<EpubScrollRequest>, private val sectionScrollable: MutableState<Boolean>, private val scrollFraction: MutableFloatState, private val chapterSearchQuery: MutableState<String>, private val chapterSearchCurrent: MutableIntState, private val chapterSearchCount: MutableIntState) : (String) -> Boolean {
    override fun invoke(link: String): Boolean = openLocalChapterLink(screen, preferences, onSaveProgress, chapterIndex, sectionScrollRequest, sectionScrollable, scrollFraction, chapterSearchQuery, chapterSearchCurrent, chapterSearchCount, link)
}
