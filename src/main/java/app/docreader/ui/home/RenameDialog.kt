/*
 * Shows a modal rename prompt whose text field is controlled by the caller: each edit goes out
 * through onValueChange and only appears once the caller passes a new value back in. Cancel and a
 * dismiss request both call onDismiss, while confirm only calls onConfirm, so the caller must
 * close the dialog itself.
 */
package app.docreader.ui.home

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.docreader.R

/** Asks for a new name; the caller holds the edited [value] and acts on confirm. */
@Composable
fun RenameDialog(
    value: String,
    onValueChange: (String) -> Unit,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // The title and the confirm button use the same rename string, and singleLine keeps the name
    // to one line.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.rename)) },
        text = {
            OutlinedTextField(
                value = value,
                onValueChange = onValueChange,
                singleLine = true,
            )
        },
        confirmButton = {
            TextButton(onClick = onConfirm) { Text(stringResource(R.string.rename)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) }
        },
    )
}
