package app.docreader.ui.reader

// Maps a list position to the content type of the entry at that position.
class TocEntryContentTypeAt(
    private val contentType: (ReaderTocEntry) -> Any?,
    private val items: List<ReaderTocEntry>,
) : (Int) -> Any? {
    /**
     * Must index the same items list as the key mapping, otherwise types and keys describe
     * different entries.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
