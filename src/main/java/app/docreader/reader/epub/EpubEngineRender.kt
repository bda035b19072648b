/*
 * Renders one chapter on the IO dispatcher, logging any failure with the book title and chapter
 * index before rethrowing it.
 */
package app.docreader.reader.epub

import app.docreader.data.reader.ReaderPreferences
import app.docreader.data.reader.ReaderRenderPalette
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun renderEpubChapter(
    book: EpubBook,
    chapterIndex: Int,
    preferences: ReaderPreferences,
    paletteOverride: ReaderRenderPalette?,
    scrollToEnd: Boolean,
): RenderedChapter = withContext(Dispatchers.IO) {
    try {
        EpubEngine.renderBlocking(book, chapterIndex, preferences, paletteOverride, scrollToEnd)
    } catch (throwable: Throwable) {
        EpubEngine.logRenderFailure(book, chapterIndex, throwable)
        // The original throwable, cancellation included, is rethrown unchanged to the caller.
        throw throwable
    }
}
