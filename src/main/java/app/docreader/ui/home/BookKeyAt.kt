package app.docreader.ui.home

// Maps a list index to the key of the item at that index.
class BookKeyAt<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    /**
     * Index must be within items; keys should be unique across the list.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
