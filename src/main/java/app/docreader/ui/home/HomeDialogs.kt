/*
 * Stateless AlertDialogs for the home screen: an action menu, a yes/no confirmation, an error, an
 * archive's book list, the folder manager and the guide. Each gets its content and callbacks as
 * parameters and holds at most a scroll state. Showing or hiding a dialog is up to the caller,
 * which clears its own flag or target in onDismiss. ActionDialog and the folder manager call
 * onDismiss before the chosen action, so an action that opens a new prompt starts with the menu
 * already closed.
 */
package app.docreader.ui.home

import androidx.annotation.StringRes
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.docreader.R
import app.docreader.data.ZipBookEntry
import app.docreader.data.library.LibraryRoot

/** A menu of [actions] (label, action) for one item; picking one closes the menu first. */
@Composable
internal fun ActionDialog(
    title: String,
    actions: List<Pair<String, () -> Unit>>,
    onDismiss: () -> Unit,
    info: List<String> = emptyList(),
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                // Info lines come first, above the action buttons; an empty list adds nothing, so
                // the dialog shows only the actions.
                info.forEach { Text(it, style = MaterialTheme.typography.bodySmall) }
                // onDismiss runs before the action. The caller's target is already cleared when
                // the action runs, but the action still acts on the item its lambda captured, and
                // any prompt the action opens is not drawn under this menu.
                actions.forEach { (label, action) ->
                    TextButton(onClick = {
                        onDismiss()
                        action()
                    }) { Text(label) }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.close)) } },
    )
}

/**
 * Asks a question with a confirm button labelled from a string resource and a cancel button.
 * Confirming does not dismiss the dialog: the caller must clear its prompt, as HomeScreen does
 * before it runs the confirmed action.
 */
@Composable
internal fun ConfirmDialog(question: String, @StringRes confirmLabel: Int, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        text = { Text(question) },
        confirmButton = { TextButton(onClick = onConfirm) { Text(stringResource(confirmLabel)) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
    )
}

/** A failure to open or save a document; dismissing it clears the error. */
@Composable
fun ErrorDialog(message: String, onDismiss: () -> Unit) {
    // The title is always the could-not-open string, whatever the message. OK, back and a tap
    // outside all go through onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.could_not_open_file)) },
        text = { Text(message) },
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.ok)) } },
    )
}

/** The books of an archive that holds several; picking one opens it. */
@Composable
internal fun ArchiveEntriesDialog(entries: List<ZipBookEntry>, onOpen: (ZipBookEntry) -> Unit, onDismiss: () -> Unit) {
    // Picking an entry calls only onOpen. The dialog stays on screen until onDismiss runs or the
    // caller stops showing it.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.books)) },
        text = {
            LazyColumn(modifier = Modifier.heightIn(max = 400.dp)) {
                // Keyed by uriString, so entries need distinct URI strings; LazyColumn rejects
                // duplicate keys.
                items(entries, key = { it.uriString }) { entry ->
                    ListItem(
                        headlineContent = { Text(entry.title) },
                        supportingContent = { Text(entry.type.name) },
                        modifier = Modifier.clickable { onOpen(entry) },
                    )
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
    )
}

/** The chosen folders: open one, remove one, or choose another. */
@Composable
internal fun ManageFoldersDialog(
    roots: List<LibraryRoot>,
    selectedRootUriString: String?,
    onOpen: (LibraryRoot) -> Unit,
    onRemove: (LibraryRoot) -> Unit,
    onChooseFolder: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.manage_folders)) },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                // The current folder is found by comparing tree URI strings; a null
                // selectedRootUriString marks no folder as current.
                roots.forEach { root ->
                    ListItem(
                        headlineContent = { Text(root.name) },
                        supportingContent = if (root.treeUriString == selectedRootUriString) {
                            { Text(stringResource(R.string.current)) }
                        } else {
                            null
                        },
                        trailingContent = { TextButton(onClick = { onRemove(root) }) { Text(stringResource(R.string.remove)) } },
                        modifier = Modifier.clickable {
                            // Opening dismisses first. Remove does not dismiss, so the caller can
                            // raise a confirmation while the folder list stays open behind it.
                            onDismiss()
                            onOpen(root)
                        },
                    )
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.close)) } },
        dismissButton = {
            TextButton(onClick = {
                onDismiss()
                onChooseFolder()
            }) { Text(stringResource(R.string.choose_folder)) }
        },
    )
}

/**
 * Shows one fixed guide string. OK, back and a tap outside all call onDismiss.
 */
@Composable
internal fun GuideDialog(onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.quick_guide_title)) },
        text = { Text(stringResource(R.string.home_tutorial_note)) },
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.ok)) } },
    )
}
