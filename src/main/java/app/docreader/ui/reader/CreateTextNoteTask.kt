/*
 * Creates a text note in a given library folder, as a suspend function value that takes an unused
 * CoroutineScope and returns the new entry.
 */
package app.docreader.ui.reader

import android.content.Context
import app.docreader.data.library.LibraryBookEntry
import app.docreader.data.library.LibraryRepository
import app.docreader.data.library.LibraryRoot
import kotlinx.coroutines.CoroutineScope

internal class CreateTextNoteTask(
    private val appContext: Context?,
    private val root: LibraryRoot,
    private val relativePath: String,
) : suspend (CoroutineScope) -> LibraryBookEntry {
    override suspend fun invoke(scope: CoroutineScope): LibraryBookEntry {
        // No name is passed here, and a null result raises an IllegalStateException with a fixed
        // English message. A null appContext throws NullPointerException first.
        return LibraryRepository.createTextNote(
            appContext!!,
            root,
            relativePath,
        ) ?: error("Unable to create a note in this folder.")
    }
}
