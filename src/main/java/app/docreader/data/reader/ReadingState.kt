package app.docreader.data.reader

/**
 * Where a document was left. PDF uses the page fields, TXT the text fraction, EPUB and FB2 the
 * chapter fields; counts are 0 while unknown.
 */
data class ReadingProgress(
    val uriString: String,
    val pdfPageIndex: Int = 0,
    val pdfPageCount: Int = 0,
    val pdfZoomScale: Float = 1f,
    val txtScrollFraction: Float = 0f,
    val epubChapterIndex: Int = 0,
    val epubChapterCount: Int = 0,
    val epubScrollFraction: Float = 0f,
    val updatedAt: Long = 0L,
)

/**
 * A saved place in a document. [id] comes from [txtBookmarkId], [pdfBookmarkId] or
 * [epubBookmarkId], so a position holds at most one bookmark.
 */
data class ReadingBookmark(
    val id: String,
    val uriString: String,
    val title: String,
    val type: DocumentType,
    val label: String = "",
    val pdfPageIndex: Int = 0,
    val pdfPageCount: Int = 0,
    val epubChapterIndex: Int = 0,
    val epubChapterCount: Int = 0,
    val scrollFraction: Float = 0f,
    val createdAt: Long = 0L,
)

/**
 * A document on the Reading tab, newest first.
 */
data class RecentDocument(
    val uriString: String,
    val title: String,
    val type: DocumentType,
    val openedAt: Long = 0L,
)

/**
 * The float's string form is part of the id ("txt|<uri>|0.25"). The same fraction always gives the
 * same id, and any difference gives a new one.
 */
fun txtBookmarkId(uriString: String, scrollFraction: Float): String = "txt|$uriString|$scrollFraction"

/**
 * The id holds only the page, so one bookmark per page.
 */
fun pdfBookmarkId(uriString: String, pageIndex: Int): String = "pdf|$uriString|$pageIndex"

/**
 * Chapter and fraction together, so one chapter can hold several bookmarks.
 */
fun epubBookmarkId(uri: String, chapterIndex: Int, scrollFraction: Float): String =
    "epub|$uri|$chapterIndex|$scrollFraction"

object RecentReadingActions {
    /**
     * Puts the opened document at the top of the recents, dropping its older entry.
     */
    fun updatedForOpen(
        recents: List<RecentDocument>,
        document: ReaderDocument,
        openedAt: Long = System.currentTimeMillis(),
    ): List<RecentDocument> =
        listOf(RecentDocument(document.uriString, document.title, document.type, openedAt)) +
            recents.filterNot { it.uriString == document.uriString }
}
