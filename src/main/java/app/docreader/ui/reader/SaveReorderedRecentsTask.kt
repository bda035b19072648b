/*
 * Saves the given recents list through RecentDocumentStore in the order passed. The suspending
 * task ignores its scope argument, and its non-null context rules out a null failure.
 */
package app.docreader.ui.reader

import android.content.Context
import app.docreader.data.reader.RecentDocument
import app.docreader.data.reader.RecentDocumentStore
import kotlinx.coroutines.CoroutineScope

internal class SaveReorderedRecentsTask(
    private val appContext: Context,
    private val updatedRecents: List<RecentDocument>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        RecentDocumentStore.save(appContext, updatedRecents)
    }
}
