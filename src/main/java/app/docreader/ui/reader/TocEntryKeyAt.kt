package app.docreader.ui.reader

// Maps a list position to the key of the entry at that position.
class TocEntryKeyAt(
    private val key: (ReaderTocEntry) -> Any,
    private val items: List<ReaderTocEntry>,
) : (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException if index is outside items; keys must stay unique across
     * items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
