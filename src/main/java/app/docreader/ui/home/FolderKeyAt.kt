package app.docreader.ui.home

// Maps a list index to the key of the item at that index.
class FolderKeyAt<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    /**
     * Index must be within items; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
