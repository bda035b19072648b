/*
 * Rebuilds the library search index and publishes it to the view model only if no newer rebuild
 * was requested while it ran. The caller passes the generation and signature it recorded when
 * asking for the rebuild. After building, both are compared with the view model's current values.
 * On a match, the index and signature are stored and the current query is refiltered on the
 * Default dispatcher. UI state then gets the new folder document types and indexing is marked
 * finished.
 */
package app.docreader.ui.reader

import android.content.Context
import app.docreader.data.library.LibraryRoot
import app.docreader.data.library.buildSearchIndex
import app.docreader.data.library.folderDocumentTypesById
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

internal class RebuildSearchIndexTask(
    private val delayMillis: Long,
    private val viewModel: ReaderViewModel,
    private val appContext: Context?,
    private val roots: List<LibraryRoot>,
    private val generation: Int,
    private val signature: String
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The wait happens only while no query is typed, so someone searching gets results at
        // once; a delayMillis of 0 or less skips it.
        if (delayMillis > 0 && viewModel._uiState.value.searchQuery.isBlank()) {
            delay(delayMillis)
        }
        // appContext must be non-null here, as !! throws otherwise.
        val rebuiltIndex = buildSearchIndex(appContext!!, roots)
        // A newer rebuild was requested meanwhile; drop this result.
        if (viewModel.searchIndexGeneration != generation || viewModel.requestedSearchIndexSignature != signature) return
        val rebuiltDocumentTypes = folderDocumentTypesById(rebuiltIndex)
        // The index is swapped before the query is read and filtered, so filterSearchIndex runs
        // against the rebuilt index.
        viewModel.searchIndex = rebuiltIndex
        viewModel.searchIndexSignature = signature
        val query = viewModel._uiState.value.searchQuery
        val rebuiltResults = withContext(Dispatchers.Default) {
            viewModel.filterSearchIndex(query)
        }
        viewModel._uiState.update {
            // The query is checked again inside update, so results are not written if the query
            // was cleared during filtering.
            if (it.searchQuery.isBlank()) it.copy(folderDocumentTypes = rebuiltDocumentTypes, isSearchIndexing = false)
            else it.copy(folderDocumentTypes = rebuiltDocumentTypes, searchResults = rebuiltResults, isSearchIndexing = false)
        }
    }
}
