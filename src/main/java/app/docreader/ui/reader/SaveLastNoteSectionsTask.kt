/*
 * Persists the map of last note sections, with String keys and String values, through
 * ReaderStateStore.
 */
package app.docreader.ui.reader

import android.content.Context

import app.docreader.data.reader.ReaderStateStore

import kotlinx.coroutines.CoroutineScope

internal class SaveLastNoteSectionsTask(
    private val appContext: Context?,
    private val updatedSections: Map<String, String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // appContext must be non-null. The map is written as given.
        ReaderStateStore.saveLastNoteSections(appContext!!, updatedSections)
    }
}
