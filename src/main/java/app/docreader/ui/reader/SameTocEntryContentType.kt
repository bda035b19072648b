package app.docreader.ui.reader

// Default content type for the TOC list items: every entry shares the same (null) type.
object SameTocEntryContentType : (ReaderTocEntry) -> Any? {
    /**
     * Returning null for every entry puts all rows in one content type, so any row's composition
     * can be reused for any other.
     */
    override fun invoke(entry: ReaderTocEntry): Any? = null
}
