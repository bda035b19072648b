/*
 * Pairs a first visible item index with its scroll offset as one value.
 */
package app.docreader.ui.reader

data class LibraryScrollPosition(
    val firstVisibleItemIndex: Int,
    val firstVisibleItemScrollOffset: Int,
)
