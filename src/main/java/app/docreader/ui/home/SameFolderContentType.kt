package app.docreader.ui.home

// Default content type: every item is treated as the same type.
object SameFolderContentType : (Any?) -> Any? {
    /**
     * Returning null for every item means all items share one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
