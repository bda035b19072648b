/*
 * Draws the folder entry at a list index as a swipeable FolderRow, followed by an 8dp gap.
 * Selection is shared through selectedItemIds, keyed by the folder id with a "folder:" prefix. One
 * swipe puts the folder into actionTarget, the other toggles its key, and a tap either drops the
 * key in selection mode or opens the folder's relative path.
 */
package app.docreader.ui.home

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.docreader.R
import app.docreader.data.library.LibraryFolderEntry
import app.docreader.ui.reader.FolderRow

// Content of one folder entry in the library list.
class LibraryFolderItemContent(
    private val items: List<LibraryFolderEntry>,
    private val selectedItemIds: SnapshotStateMap<String, Boolean>,
    private val actionTarget: MutableState<LibraryActionTarget?>,
    private val onOpenFolder: (String) -> Unit,
    private val isSelectionMode: State<Boolean>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        val folder = items[index]
        // For example, id 7 gives "folder:7". The selection check, the swipe toggle and the tap
        // removal must all use this same string.
        val folderKey = "folder:" + folder.id
        // Only the presence of the key counts as selected; the stored Boolean value is never read
        // here.
        val isSelected = folderKey in selectedItemIds
        val selectActionLabel = stringResource(R.string.actions)
        // The toggle lambda is remembered on isSelected, so it is rebuilt whenever selection flips
        // and its captured isSelected stays current.
        SwipeActionBox(
            actionLabel = selectActionLabel,
            onSwipe = remember(folder) { { actionTarget.value = LibraryActionTarget.Folder(folder) } },
            onSwipeEndToStart =
                remember(isSelected, folderKey) {
                    {
                        // Swiping end to start toggles selection: a selected key is removed, an
                        // unselected one is added with true.
                        if (isSelected) {
                            selectedItemIds.remove(folderKey)
                        } else {
                            selectedItemIds[folderKey] = true
                        }
                    }
                },
        ) {
            FolderRow(
                folder.name,
                folder.pinned,
                isSelected,
                remember(folderKey, onOpenFolder, folder) {
                    {
                        // isSelectionMode is read when the tap happens, which is why it is not a
                        // remember key. A tap in selection mode can only deselect, never add.
                        if (isSelectionMode.value) {
                            selectedItemIds.remove(folderKey)
                        } else {
                            onOpenFolder(folder.relativePath)
                        }
                    }
                },
            )
        }
        Spacer(modifier = Modifier.height(8.dp))
    }
}
