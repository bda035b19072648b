package app.docreader.ui.home

// Default content type: every item is treated as the same type.
object SameBookContentType : (Any?) -> Any? {
    /**
     * Null for every item puts them all in one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
