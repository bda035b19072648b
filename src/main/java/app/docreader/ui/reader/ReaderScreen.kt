package app.docreader.ui.reader

import app.docreader.data.reader.ReaderDocument
import app.docreader.reader.epub.EpubBook
import app.docreader.reader.fb2.Fb2Book

/**
 * What the app shows: the home screen or one of the readers. The initial positions are where a
 * reader opens; withLatestProgress fills them from the saved progress.
 */
sealed interface ReaderScreen {
    data object Home : ReaderScreen

    /**
     * With the defaults the document opens on its first page at zoom 1.
     */
    data class Pdf(
        val document: ReaderDocument,
        val initialPageIndex: Int = 0,
        val initialZoomScale: Float = 1f,
    ) : ReaderScreen

    /**
     * A TXT file, or a note when [editable]. A note created for this visit is deleted when it is
     * discarded ([deleteOnDiscard]).
     */
    data class Text(
        val document: ReaderDocument,
        val initialText: String,
        val editable: Boolean = false,
        val sectionedNote: Boolean = false,
        val deleteOnDiscard: Boolean = false,
        val initialNoteSectionTitle: String? = null,
        val initialScrollFraction: Float = 0f,
    ) : ReaderScreen

    /**
     * With the defaults the book opens on chapter index 0 at scroll fraction 0. Fb2 has the same
     * shape.
     */
    data class Epub(
        val document: ReaderDocument,
        val book: EpubBook,
        val initialChapterIndex: Int = 0,
        val initialScrollFraction: Float = 0f,
    ) : ReaderScreen

    data class Fb2(
        val document: ReaderDocument,
        val book: Fb2Book,
        val initialChapterIndex: Int = 0,
        val initialScrollFraction: Float = 0f,
    ) : ReaderScreen
}
