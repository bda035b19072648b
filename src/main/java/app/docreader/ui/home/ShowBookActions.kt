/*
 * Click handler that wraps the book in LibraryActionTarget.Book and stores it as the current
 * library action target through setLibraryActionTarget.
 */
package app.docreader.ui.home

import androidx.compose.runtime.MutableState
import app.docreader.data.library.LibraryBookEntry

internal class ShowBookActions(
    private val book: LibraryBookEntry,
    private val actionTarget: MutableState<LibraryActionTarget?>,
) : Function0<Unit> {
    override fun invoke() {
        setLibraryActionTarget(actionTarget, LibraryActionTarget.Book(book))
    }
}
