/*
 * Restores where a reader screen opens from progress saved under its document's URI string,
 * reading fields that match each format and clamping them so saved values stay within range.
 */
package app.docreader.ui.reader

import app.docreader.data.reader.ReadingProgress

/**
 * Returns this screen with its position restored from the saved progress of its document,
 * clamped to valid ranges. Screens without saved progress are returned unchanged.
 */
internal fun ReaderScreen.withLatestProgress(progressByUri: Map<String, ReadingProgress>): ReaderScreen {
    // Home has no document, so it returns early here, and so does any screen with no saved entry.
    val progress = when (this) {
        ReaderScreen.Home -> null
        is ReaderScreen.Pdf -> progressByUri[document.uriString]
        is ReaderScreen.Text -> progressByUri[document.uriString]
        is ReaderScreen.Epub -> progressByUri[document.uriString]
        is ReaderScreen.Fb2 -> progressByUri[document.uriString]
    } ?: return this

    // Fb2 reuses the epub fields. With 5 chapters, a saved index 9 becomes 4. With 0 chapters, the
    // upper bound is lifted to 0, so coerceIn never gets an inverted range, which it would reject.
    return when (this) {
        // This branch never runs after the early return, but the when must cover every case.
        ReaderScreen.Home -> this
        is ReaderScreen.Pdf -> copy(
            initialPageIndex = progress.pdfPageIndex.coerceAtLeast(0),
            initialZoomScale = progress.pdfZoomScale.coerceAtLeast(1f)
        )
        is ReaderScreen.Text -> copy(initialScrollFraction = progress.txtScrollFraction.coerceIn(0f, 1f))
        is ReaderScreen.Epub -> copy(
            initialChapterIndex = progress.epubChapterIndex.coerceIn(0, (book.chapters.size - 1).coerceAtLeast(0)),
            initialScrollFraction = progress.epubScrollFraction.coerceIn(0f, 1f)
        )
        is ReaderScreen.Fb2 -> copy(
            initialChapterIndex = progress.epubChapterIndex.coerceIn(0, (book.chapters.size - 1).coerceAtLeast(0)),
            initialScrollFraction = progress.epubScrollFraction.coerceIn(0f, 1f)
        )
    }
}
