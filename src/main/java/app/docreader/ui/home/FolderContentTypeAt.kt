package app.docreader.ui.home

// Maps a list index to the content type of the item at that index.
class FolderContentTypeAt<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * Index must be within items; the type comes from the item, not the index.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
