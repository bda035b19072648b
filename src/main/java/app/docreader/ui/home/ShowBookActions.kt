package app.docreader.ui.home

/**
 * Marks one library book as the target of the book action menu.
 */
internal class ShowBookActions(
    private val book: app.docreader.data.library.LibraryBookEntry,
    private val actionTarget: androidx.compose.runtime.MutableState<LibraryActionTarget?>,
) : kotlin.jvm.functions.Function0<kotlin.Unit> {
    override fun invoke() {
        // Wraps the entry in LibraryActionTarget.Book so the shared target state can also hold
        // other target kinds.
        setLibraryActionTarget(actionTarget, LibraryActionTarget.Book(book))
    }
}
