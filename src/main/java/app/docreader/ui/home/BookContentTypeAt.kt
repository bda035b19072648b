package app.docreader.ui.home

// Maps a list index to the content type of the item at that index.
class BookContentTypeAt<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * Index must be within items; the type is taken from the item.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
