/*
 * Removes a library root in two steps. First the view model releases the stored permission for the
 * root's tree URI. Then the updated roots, pinned item ids and added-at times, computed
 * beforehand, are saved.
 */
package app.docreader.ui.reader

import android.content.Context
import android.net.Uri
import app.docreader.data.library.LibraryRoot
import app.docreader.data.reader.ReaderStateStore
import kotlinx.coroutines.CoroutineScope

internal class SaveRootRemovalTask(
    private val model: ReaderViewModel,
    private val appContext: Context?,
    private val root: LibraryRoot,
    private val updatedRoots: List<LibraryRoot>,
    private val updatedPinnedIds: Set<String>,
    private val updatedAddedAt: Map<String, Long>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Release comes first: if it throws, none of the three saves below run and the stored
        // roots stay as they were.
        model.releaseTreePermission(appContext!!, Uri.parse(root.treeUriString))
        ReaderStateStore.saveLibraryRoots(appContext!!, updatedRoots)
        ReaderStateStore.savePinnedLibraryItemIds(appContext!!, updatedPinnedIds)
        ReaderStateStore.saveLibraryAddedAt(appContext!!, updatedAddedAt)
    }
}
