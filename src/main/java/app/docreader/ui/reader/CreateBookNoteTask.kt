/*
 * Creates a text note named after a book in a given library folder, as a suspend function value
 * that takes an unused CoroutineScope and returns the new entry.
 */
package app.docreader.ui.reader

import android.content.Context
import app.docreader.data.library.LibraryBookEntry
import app.docreader.data.library.LibraryRepository
import app.docreader.data.library.LibraryRoot
import kotlinx.coroutines.CoroutineScope

internal class CreateBookNoteTask(
    private val appContext: Context?,
    private val targetRoot: LibraryRoot,
    private val targetRelativePath: String,
    private val bookTitle: String
) : suspend (CoroutineScope) -> LibraryBookEntry {
    override suspend fun invoke(scope: CoroutineScope): LibraryBookEntry {
        // The name is the book title plus " Note", with "Book" used for a blank title, so "" gives
        // "Book Note". A null result becomes an IllegalStateException with a localized message.
        return LibraryRepository.createTextNote(
            appContext!!,
            targetRoot,
            targetRelativePath,
            "${bookTitle.ifBlank { "Book" }} Note"
        ) ?: error(appContext.getString(app.docreader.R.string.could_not_create_book_note))
    }
}
